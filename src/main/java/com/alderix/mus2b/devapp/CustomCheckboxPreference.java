/*
 * A CheckBoxPreference whose title can wrap across several lines; its four constructors only
 * forward to the matching superclass constructors.
 */
package com.alderix.mus2b.devapp;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }




    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // Super runs first so that the title view is bound before its single-line limit is lifted,
        // and this repeats on every bind because holders are reused.
        super.onBindViewHolder(holder);
        // Allow the title to wrap onto multiple lines
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        // A layout without android.R.id.title gives null here, and that case is skipped.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
