/*
 * Bottom sheet for editing a playlist description. The caller sets the starting text and the save
 * listener before showing it. onCreateView fills the editor and picks a text size: 24sp when
 * empty, 16sp otherwise. The max-count view becomes visible past 1500 characters, and a
 * TextWatcher applies the same rules after every edit. Done hands the current text to the
 * listener. Cancel asks for confirmation only when the text differs from the starting text.
 */
package app.playlist.edit;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.android.R;

import app.playlist2.PlaylistActionListener;
import app.ui.common.FixedBottomSheet;

public class DescriptionEditorSheet extends FixedBottomSheet {
    public PlaylistActionListener saveListener;

    public TextView promptView;
    public TextView doneButton;
    public TextView cancelButton;

    public LinearLayout descriptionBox;
    public EditText descriptionEdit;
    public TextView maxCountView;

    /**
     * The starting text. It fills the editor in onCreateView and is also the baseline the cancel
     * button compares against, so it must be set before the sheet is shown.
     */
    public String description = "";

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Done calls this listener directly, so it has to be set before the sheet is shown.
     */
    public void setSaveListener(PlaylistActionListener saveListener) {
        this.saveListener = saveListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle instanceState) {
        lockSheet();
        final View view = inflater.inflate(R.layout.playlist_description_bottom_sheet, parent, false);

        promptView = view.findViewById(R.id.tell_your_story);
        descriptionBox = view.findViewById(R.id.description_box);
        doneButton = view.findViewById(R.id.done_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        maxCountView = view.findViewById(R.id.max_count);

        descriptionEdit = view.findViewById(R.id.description);
        descriptionEdit.setText(description);
        if (descriptionEdit.getText().length() != 0) {
            descriptionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Example: 1501 characters makes the count view visible, while exactly 1500 keeps it
            // invisible.
            if (descriptionEdit.getText().length() > 1500) {
                maxCountView.setVisibility(View.VISIBLE);
            } else {
                maxCountView.setVisibility(View.INVISIBLE);
            }
        } else {
            descriptionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }

        // The four prompt strings are joined into one content description, so a screen reader
        // announces the whole prompt at once.
        String contentDescription =
            getString(R.string.playlist_description_prompt) +
            getString(R.string.playlist_description_prompt_2) +
            getString(R.string.playlist_description_prompt_3) +
            getString(R.string.playlist_description_prompt_4);

        promptView.setContentDescription(contentDescription);
        bindClicks();

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text returns before the count check and only switches back to the 24sp
                // size.
                if (s.length() == 0) {
                    descriptionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    return;
                }
                descriptionEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                if (s.length() > 1500) {
                    maxCountView.setVisibility(View.VISIBLE);
                } else {
                    maxCountView.setVisibility(View.INVISIBLE);
                }
            }
        });

        return view;
    }

    public final void bindClicks() {
        doneButton.setOnClickListener((view) -> {
            // The current text is passed to onDescriptionChanged, then dismiss runs.
            saveListener.onDescriptionChanged(descriptionEdit.getText().toString());
            dismiss();
        });

        cancelButton.setOnClickListener((view) -> {
            // ask before discarding a changed description
            if (!description.equals(descriptionEdit.getText().toString()) && getContext() != null)
            {
                // The discard dialog needs getContext(); when that is null, or the text is
                // unchanged, dismiss runs directly.
                new androidx.appcompat.app.AlertDialog.Builder(getContext(), R.style.DialogTheme)
                        .setTitle(R.string.playlist_discard_changes_title)
                        .setMessage(R.string.playlist_description_edit_discard)
                        .setNegativeButton(R.string.cancel, ((dialog, which) -> dialog.dismiss()))
                        .setPositiveButton(R.string.discard, ((dialog, which) -> {
                            // Discard closes both the sheet and the confirmation dialog; the
                            // dialog's cancel closes only the dialog and leaves the edit open.
                            dismiss();
                            dialog.dismiss();
                        }))
                        .show();
            } else {
                dismiss();
            }
        });

        // If the user taps anywhere inside the description box (not just in the text area),
        // we want to focus the text field and bring up the keyboard
        descriptionBox.setOnClickListener((view) -> {
            // Focus is requested and the caret moved to the end before the keyboard is shown, so
            // typing continues after the last character.
            descriptionEdit.requestFocus();
            descriptionEdit.setSelection(descriptionEdit.getText().length());
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(descriptionEdit, InputMethodManager.SHOW_FORCED);
        });
    }
}
