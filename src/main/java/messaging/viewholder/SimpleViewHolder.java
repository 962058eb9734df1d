/*
 * Concrete holder that only wraps an item view, with no fields or binding.
 */
package messaging.viewholder;

import android.view.View;

public class SimpleViewHolder extends BaseViewHolder {

    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
