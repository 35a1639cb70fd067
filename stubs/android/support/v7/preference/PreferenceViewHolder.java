/*
 * Stand-in for the support library's PreferenceViewHolder, which no registry serves: it holds a
 * preference's bound view and finds the views in it.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    /**
     * Private here; the library's itemView is public.
     */
    private final View itemView;

    PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return this.itemView.findViewById(id);
    }
}
