/*
 * Row holder for a single text message in a RecyclerView, showing the playlist hint text from the
 * shared view utilities.
 */
package app.ui.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;

import api.Controllers;

public class MessageViewHolder extends RecyclerView.ViewHolder {
    public final Context context;
    public final TextView messageView;

    public MessageViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        messageView = itemView.findViewById(R.id.message);
    }

    /**
     * Takes no item data, so every bind sets the same hint text.
     */
    public void bind() {
        messageView.setText(Controllers.getViewUtils().getPlaylistHintText(context));
    }
}
