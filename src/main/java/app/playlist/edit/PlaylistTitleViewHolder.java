/*
 * Binds the playlist title row: it puts the current title into an editable field, focuses and
 * selects it, and opens the keyboard. The note text and the label's top margin depend on the
 * editable flag, which is fixed at construction.
 */
package app.playlist.edit;

import api.Controllers;

import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;

public class PlaylistTitleViewHolder extends RecyclerView.ViewHolder {

  public final Context context;

  public final TextView titleLabel;
  public final EditText titleEdit;
  public final TextView noteView;

  public final TextWatcher titleWatcher;
  public final boolean editable;

  public PlaylistTitleViewHolder(final View itemView, final Context context, final TextWatcher titleWatcher, final boolean editable) {
    super(itemView);

    this.context = context;

    this.titleWatcher = titleWatcher;
    this.editable = editable;

    this.titleLabel = itemView.findViewById(R.id.edit_title_label);
    this.titleEdit = itemView.findViewById(R.id.edit_title);
    this.noteView = itemView.findViewById(R.id.note);
  }

  public void bindTitle(final String title) {
    // The watcher is detached while the text is set, so filling in the stored title is not
    // reported back as a user edit. It is reattached afterwards.
    titleEdit.removeTextChangedListener(titleWatcher);
    titleEdit.setText(title);
    titleEdit.addTextChangedListener(titleWatcher);
    titleEdit.requestFocus();
    // Selecting all lets the first keystroke replace the whole title.
    titleEdit.selectAll();
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.titleLabel.getLayoutParams();
    if (editable) {
      // The dp value is converted to pixels and truncated to int. The non-editable case places the
      // label much lower, at 92 dp instead of 20 dp.
      layoutParams.topMargin = (int) Controllers.getViewUtils().dpToPx(20f);
      noteView.setText(context.getString(R.string.you_can_edit_your_playlist));
    } else {
      layoutParams.topMargin = (int) Controllers.getViewUtils().dpToPx(92f);
      noteView.setText(Controllers.getViewUtils().getPlaylistHintText(context));
    }
    // Setting the params again applies the changed margin, because changing the object alone does
    // not request a new layout.
    this.titleLabel.setLayoutParams(layoutParams);
    final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Runs 100 ms after binding. Shows the keyboard for the field, keeping it open if it is
    // already showing.
    titleEdit.postDelayed(new Runnable() {
      @Override
      public void run() {
        inputMethodManager.showSoftInput(titleEdit, InputMethodManager.SHOW_FORCED);
      }
    }, 100);
  }
}
