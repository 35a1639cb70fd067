/*
 * Checks that binding CustomCheckboxPreference lets a long title wrap: getView with a null
 * convertView makes the framework preference create and bind a new view, which the stub
 * CheckBoxPreference also hands to onBindViewHolder, and the title TextView must then not be
 * single-line.
 */
package com.alderix.mus2b.devapp;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleWraps() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        View view = preference.getView(null, new FrameLayout(activity));
        TextView title = view.findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
