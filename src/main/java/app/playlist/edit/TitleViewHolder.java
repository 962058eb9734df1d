/*
 * Holds the editable title row. bindTitle detaches the shared watcher while it sets the text and
 * then reattaches it, so binding never reports a title change. getScreenY returns the field's
 * vertical position on screen.
 */
package app.playlist.edit;

import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;

public class TitleViewHolder extends RecyclerView.ViewHolder {
    public final EditText titleEdit;
    public final TextWatcher titleWatcher;


    public TitleViewHolder(final View itemView, TextWatcher titleWatcher) {
        super(itemView);

        titleEdit = itemView.findViewById(R.id.edit_title);
        this.titleWatcher = titleWatcher;
    }

    public float getScreenY() {
        int[] position = new int[2];
        // getLocationOnScreen fills the array as x then y, so index 1 is the top edge in screen
        // pixels.
        titleEdit.getLocationOnScreen(position);
        return position[1];
    }

    public void bindTitle(final String title) {
        titleEdit.removeTextChangedListener(titleWatcher);
        titleEdit.setText(title);
        titleEdit.addTextChangedListener(titleWatcher);
    }
}
