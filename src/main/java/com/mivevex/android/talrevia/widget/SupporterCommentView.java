/*
 * Lets the user add, show and edit a personal comment on a CollectionItem by switching between an
 * add-comment button, the formatted comment and an editor. setItem picks editing or showing mode
 * from the item's comment, then calls populate. populate fills both the display text and the
 * editor, preferring an unsaved draft held on the item. Save trims the text, clears the draft,
 * repopulates and reports the result through a weakly held CommentListener, while cancel reloads
 * the saved comment. Drafts survive detaching through the item's edited field and survive
 * instance-state saves through SavedState.
 */
package com.mivevex.android.talrevia.widget;

import api.Controllers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.widget.RoundedCornerImageView;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.shared.platform.Platform;

import java.lang.ref.WeakReference;

import androidx.core.content.ContextCompat;

/**
 * Control to showing add/edit/display of a supporter comment.
 * Expects a {@link com.mivevex.tellato.collection.data.CollectionItem} to be set.
 */
public class SupporterCommentView extends LinearLayout {

    /**
     * Hard cap, enforced by the editor's length filter and shown in the counter.
     */
    private static final int MAX_CHARS = 500;
    /**
     * When fewer than this many characters remain, the counter switches to the validation error
     * color.
     */
    private static final int CHAR_VALIDATION_THRESHOLD = 20;

    public Button noCommentButton;
    public View contentView;
    public View editorView;
    public RoundedCornerImageView fanImage;
    public RoundedCornerImageView editorFanImage;
    public TextView contentText;
    public EditText editText;
    public Button saveButton;
    public Button cancelButton;
    public TextView charsRemaining;
    public InputMethodManager inputMethodManager;

    /**
     * Holds one of MODE_EMPTY, MODE_SHOWING_CONTENT or MODE_EDITING. It is written only by setMode
     * and read by populate.
     */
    public int mode;
    public CollectionItem item;
    public WeakReference<CommentListener> listenerRef;
    /**
     * The comment last passed to populate. onTextChanged compares edits against it to decide
     * whether save is enabled.
     */
    public String savedComment;
    public boolean updating;

    public SupporterCommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void init() {

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // inflate and hook up to members
        inflater.inflate(R.layout.talrevia_comment_editor, this, true);
        noCommentButton = (Button) findViewById(R.id.no_comment_button);
        contentView = findViewById(R.id.comment_content);
        editorView = findViewById(R.id.comment_editor);
        fanImage = (RoundedCornerImageView) findViewById(R.id.comment_fan_image);
        editorFanImage = (RoundedCornerImageView) findViewById(R.id.comment_editor_fan_image);
        contentText = (TextView) findViewById(R.id.comment_content_text);
        editText = (EditText) findViewById(R.id.comment_editor_content);
        saveButton = (Button) findViewById(R.id.comment_editor_save);
        cancelButton = (Button) findViewById(R.id.comment_editor_cancel);
        charsRemaining = (TextView) findViewById(R.id.sjv_chars_remaining);

        // init runs from the constructor, so savedComment is still null here and the counter
        // starts at 0 against 500.
        updateCharCount(savedComment == null ? 0 : savedComment.length(), MAX_CHARS);

        // On finger-up while offline, this shows the offline alert and returns true. That consumes
        // the event, so the tap neither focuses the editor nor reaches the edit click listener.
        // Otherwise it returns false and normal handling continues.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Check for online
                    if (Platform.getNetwork().isConnected()) {
                        return false;
                    }
                    Controllers.getViewUtils().showOfflineAlert(getContext());
                    return true;
                }
                return false;
            }
        };

        editText.setOnTouchListener(touchListener);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                // Without a saved comment, save needs non-empty text. The text is trimmed first, so
                // adding only spaces to a saved comment ("hi" to "hi  ") does not enable save.
                if (savedComment == null ? !text.isEmpty() : !text.equals(savedComment)) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For example, 481 characters leave 19 remaining, below the threshold of 20, so
                // the counter takes the error color. 480 characters leave exactly 20 and stay
                // gray.
                int len = editable == null ? 0 : editable.length();
                updateCharCount(len, MAX_CHARS);
                if ((MAX_CHARS - len) < CHAR_VALIDATION_THRESHOLD) {
                    charsRemaining.setTextColor(getResources().getColor(R.color.purchase_flow_validation_error));
                } else {
                    charsRemaining.setTextColor(getResources().getColor(R.color.darkgray));
                }
            }
        });

        // Input beyond 500 characters is dropped, so afterTextChanged never sees a longer length.
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(MAX_CHARS)
        });

        // dim cancel button by default
        cancelButton.setEnabled(false);

        // reverts comment text back to what is displayed
        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setItem calls populate while the draft is still set, so the editor briefly
                // receives the draft. The draft is then cleared and the editor is reset to the
                // saved comment, which is why setText comes after setWhyEdited.
                setItem(item, true);
                item.setWhyEdited(null);

                // clear focus so cancel button is disabled
                editText.clearFocus();
                // reset edit text to original text
                editText.setText(item.getWhy());
                // hide keyboard
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        };
        cancelButton.setOnClickListener(cancel);

        // save the edited text
        View.OnClickListener save = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!Platform.getNetwork().isConnected()) {
                    Controllers.getViewUtils().showOfflineAlert(view.getContext());
                } else {
                    // The draft is cleared before populate so the editor receives the new comment
                    // rather than an old draft. An empty result returns to editing mode, the same
                    // choice setItem makes for a blank comment.
                    String c = editText.getText().toString().trim();
                    item.setWhyEdited(null);
                    populate(c);
                    setMode(c.isEmpty() ? MODE_EDITING : MODE_SHOWING_CONTENT, false);
                    // Expects setOnChangedListener to have been called first. The listener itself
                    // may already have been collected, which is what the null check covers.
                    CommentListener l = listenerRef.get();
                    if (l != null) {
                        l.onCommentSaved(SupporterCommentView.this, c);
                    }
                    // clear focus so cancel button is disabled
                    editText.clearFocus();
                    // hide keyboard
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
            }
        };
        saveButton.setOnClickListener(save);

        // initiate edit of new, or already present comment
        View.OnClickListener edit = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(MODE_EDITING, true);
                inputMethodManager.showSoftInput(editText, 0);
            }
        };
        // Both the add button and the shown comment open the editor with focus, the cursor at the
        // end and the soft keyboard.
        noCommentButton.setOnClickListener(edit);
        contentView.setOnClickListener(edit);

        noCommentButton.setOnTouchListener(touchListener);
        contentView.setOnTouchListener(touchListener);
        // Focus drives the cancel button, so clearing focus after save or cancel disables it
        // again.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // enable (and colorize) cancel button when text editor has focus
                if (hasFocus) {
                    cancelButton.setEnabled(true);
                    cancelButton.setTextColor(ContextCompat.getColor(getContext(), R.color.bcLink));
                } else {
                    cancelButton.setEnabled(false);
                    cancelButton.setTextColor(ContextCompat.getColor(getContext(), R.color.toggle_off));
                }
            }
        });
    }

    /**
     * Passes the current length and the maximum to the format string, for example 120 and 500.
     */
    public void updateCharCount(int len, int max) {
        charsRemaining.setText(getResources().getString(R.string.purchase_note_chars_remaining, len, max));
    }

    public static final int MODE_EMPTY = 0;
    public static final int MODE_SHOWING_CONTENT = 1;
    public static final int MODE_EDITING = 2;

    /**
     * For the three known modes, exactly one of the add button, the content view and the editor is
     * shown. focus only matters for editing, where it focuses the editor and moves the cursor to
     * the end. The updating flag is true only while this method runs.
     */
    public void setMode(int mode, boolean focus) {
        this.updating = true;
        this.mode = mode;
        switch (mode) {
            case MODE_EMPTY:
                // If no why and user has not added one, show add link
                noCommentButton.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);
                editorView.setVisibility(View.GONE);
                break;
            case MODE_SHOWING_CONTENT:
                // if we get why, show view
                noCommentButton.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                editorView.setVisibility(View.GONE);
                break;
            case MODE_EDITING:
                // When editing text
                noCommentButton.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
                editorView.setVisibility(View.VISIBLE);
                if (focus) {
                    editText.requestFocus();
                    // move cursor to end of edit text
                    editText.setSelection(editText.getText().length());
                }
                break;
        }
        this.updating = false;
    }

    /**
     * A repeat call with the same item and no force only repopulates, keeping the current mode.
     * Otherwise the item is stored, and a null or whitespace-only comment such as "  " selects
     * editing while anything else selects showing. The item must not be null.
     */
    public final void setItem(CollectionItem item, boolean force) {
        if (!force && this.item == item) {
            refresh();
        } else {
            this.item = item;
            setMode(item.getWhy() == null || this.item.getWhy().trim().isEmpty() ?
                    MODE_EDITING :
                    MODE_SHOWING_CONTENT, false);
            refresh();
        }
    }

    public void refresh() {
        if (item != null) {
            populate(item.getWhy());
        }
    }

    /**
     * Requires item to be set, since it reads the draft and the band info. Save starts enabled
     * only when a draft exists and differs from why. A draft "great" with why "good" enables it,
     * while a draft equal to why, as stored by a detach without edits, leaves it disabled.
     */
    public void populate(String why) {
        long fanImageId = Controllers.getBioController().getId();
        Image.loadFanImageInto(fanImage, fanImageId);
        Image.loadFanImageInto(editorFanImage, fanImageId);
        contentText.setText(why == null ? "" : Utils.formatForDisplay(why));
        editText.setText(item.getWhyEdited() != null ? item.getWhyEdited() : why);
        savedComment = why;
        saveButton.setEnabled(item.getWhyEdited() != null &&
                !item.getWhyEdited().equals(why));

        // In editing mode the editor takes focus with the cursor at the end, which also enables
        // cancel through the focus listener.
        if (mode == MODE_EDITING) {
            editText.setSelection(editText.getText().length());
            updating = true;
            editText.requestFocus();
            updating = false;
        }

        // The hint is built from the owner name, both as given and as formatted by
        // Utils.formatArtistName.
        String ownerName = item.getBandInfo().getName();
        String ownerTypeName = Utils.formatArtistName(ownerName);
        String hint = getResources().getString(R.string.collection_item_comment_hint, ownerName, ownerTypeName);
        editText.setHint(hint);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keep unsaved edits on the item
        if (item != null && editText != null) {
            Editable text = editText.getText();
            if (text != null) {
                item.setWhyEdited(text.toString());
            }
        }
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState. Only the editor text is
        // restored, not the mode or the draft.
        final SavedState inState = (SavedState) state;
        super.onRestoreInstanceState(inState.getSuperState());
        editText.setText(inState.getText2());
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the parent state and adds the editor's current text.
        final SavedState outState = new SavedState(super.onSaveInstanceState());
        outState.setText2(editText.getText().toString());
        return outState;
    }

    /**
     * The listener is held weakly, so the caller must keep its own reference for it to stay
     * reachable.
     */
    public void setOnChangedListener(CommentListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Same as a non-forced setItem, so passing the item already shown only repopulates.
     */
    public void setTalrevia(CollectionItem item) {
        setItem(item, false);
    }

    /**
     * Carries the editor text across instance-state saves alongside the parent state.
     */
    public static class SavedState extends BaseSavedState {
        public String text;

        /**
         * Constructor called from {@link SupporterCommentView#onSaveInstanceState()}
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        public SavedState(Parcel in) {
            super(in);
            text = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The string is written after the parent data, in the same order the Parcel
            // constructor reads it back.
            super.writeToParcel(dest, flags);
            dest.writeString(text);
        }

        public String getText2() {
            return text;
        }

        public void setText2(String text) {
            this.text = text;
        }

        /**
         * Required by the Parcelable contract to rebuild SavedState objects from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Listener interface for when a comment changes
     */
    public interface CommentListener {

        void onCommentSaved(SupporterCommentView sjv, String comment);
    }
}
