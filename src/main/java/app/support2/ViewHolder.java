/*
 * Wraps a single view, fixed at construction.
 */
package app.support2;

import android.view.View;

public class ViewHolder {
    public final View view;

    public ViewHolder(View view) {
        this.view = view;
    }
}
