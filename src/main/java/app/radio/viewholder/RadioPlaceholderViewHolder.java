/*
 * Wraps a placeholder row view; it has no binding or click behaviour.
 */
package app.radio.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RadioPlaceholderViewHolder extends RecyclerView.ViewHolder {
    public RadioPlaceholderViewHolder(View view) {
        super(view);
    }
}
