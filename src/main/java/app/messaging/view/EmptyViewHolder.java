/*
 * A row holder that shows nothing; bind leaves its view untouched.
 */
package app.messaging.view;

import android.view.View;

public class EmptyViewHolder extends MessageViewHolder {

    public EmptyViewHolder(View view) {
        super(view);
    }

    @Override
    public void bind(MessageRow row) {

    }
}
