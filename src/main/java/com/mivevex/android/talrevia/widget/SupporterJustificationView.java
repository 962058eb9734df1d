/*
 * Shows a fan's supporter justification for an owned talrevia and lets them edit it inline.
 * setEditorState switches among three panels (an empty prompt button, the read-only text, and an
 * editor with save and cancel), and bindJustification fills both the text and the editor from the
 * model's why text or a pending draft. setTalrevia must run first, since refresh, cancel and
 * bindJustification read the talrevia field. Saving trims the editor text, binds it as the
 * committed text and reports it through OnJustificationChangedListener, while logged-out users get
 * a login prompt instead of editing. Unsaved text survives detach and instance-state restore
 * through draftText and SavedState.
 */
package com.mivevex.android.talrevia.widget;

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

import util.MathUtils;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.widget.RoundedCornerImageView;
import com.mivevex.shared.platform.Platform;

import services.AppServices;

/**
 * Displays/edits supporter justification.
 */
public class SupporterJustificationView extends LinearLayout {

    /**
     * Because changes can come from anywhere, not just the widget interactions, it's possible that the listener
     * may receive events. For this reason, a boolean that lets you know if the change is programmatic or not,
     * is useful information.
     */
    public boolean programmaticUpdate;

    /**
     * Shows and hides the soft keyboard for the editor.
     */
    private InputMethodManager        inputMethodManager;

    private RoundedCornerImageView    editorFanImage; // for the editor
    private RoundedCornerImageView    fanImage;       // for the "content" presentation
    private EditText                  editor;         // editor content
    private TextView                  contentText;    // non-editor content
    /**
     * May be null; only the save click calls it.
     */
    private OnJustificationChangedListener changeListener;

    private OwnedTalreviaDeets         talrevia;
    private Button                    noJustificationButton;
    private View                      justificationContent;
    private View                      justificationEditor;
    private Button                    saveButton;
    private Button                    cancelButton;
    private TextView                  charsRemaining;
    /**
     * Last text passed to bindJustification; the TextWatcher compares the trimmed editor text with
     * it to enable save.
     */
    private String                    committedText;
    /**
     * Unsaved editor text kept across detach and restore. When it is null, bindJustification shows
     * the committed text instead; save and applyTalrevia clear it.
     */
    private String                    draftText;
    /**
     * One of the setEditorState values, 0 until set; state 2 makes bindJustification focus the
     * editor.
     */
    private int                       editorState;

    public SupporterJustificationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setUpViews();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Only the editor text is saved. Editor state and committedText are rebuilt from the
        // talrevia.
        ss.setText(editor.getText().toString());

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // setText fires the TextWatcher. draftText is set as well so that the next bind shows the
        // restored text rather than the model's.
        editor.setText(ss.getText());
        draftText = ss.getText();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Keeps unsaved text so that refresh on reattach puts it back instead of overwriting it
        // with talrevia.why.
        draftText = editor.getText().toString();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Has no effect until setTalrevia has been called.
        refresh();
    }

    /**
     * Performs view setup; called from the constructor.
     */
    public void setUpViews() {
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        LayoutInflater.from(getContext()).inflate(R.layout.talrevia_supporter_justification, this, true);

        noJustificationButton = (Button) findViewById(R.id.no_justification);
        justificationContent = findViewById(R.id.justification_content);
        justificationEditor = findViewById(R.id.justification_editor);

        fanImage = (RoundedCornerImageView) findViewById(R.id.justification_fan_image);
        editorFanImage = (RoundedCornerImageView) findViewById(R.id.justification_editor_fan_image);

        contentText = (TextView) findViewById(R.id.justification_content_text);
        editor = (EditText) findViewById(R.id.justification_editor_content);
        saveButton = (Button) findViewById(R.id.justification_editor_save);
        cancelButton = (Button) findViewById(R.id.justification_editor_cancel);
        charsRemaining = (TextView) findViewById(R.id.sjv_chars_remaining);

        // committedText is still null at this point, so the counter starts at 0 of 500.
        updateCharsRemaining(committedText == null ? 0 : committedText.length(), 500);

        // Acts only on ACTION_UP. Logged-in touches return false and are handled normally, while
        // logged-out touches show the login prompt and are consumed, so the click listeners on
        // these views do not fire.
        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (Platform.getInstance().isLoggedIn()) {
                        return false;
                    } else {
                        AppServices.getUiHelper().showLoginPrompt(getContext());
                        return true;
                    }
                }

                return false;
            }
        };

        editor.setOnTouchListener(touchListener);
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String saveValue = s.toString().trim();
                // Save turns on whenever the trimmed text differs from committedText. With "great
                // record" committed, typing "great record  " leaves it off. With a null
                // committedText, any non-empty text turns it on.
                if (committedText == null ? !saveValue.isEmpty() : !saveValue.equals(committedText)) {
                    saveButton.setEnabled(true);
                } else {
                    saveButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows characters used out of 500. At 481 used (19 left) it turns to
                // the error color, and at 480 used (20 left) it stays dark gray.
                int used = s == null ? 0 : s.length();
                updateCharsRemaining(used, 500);

                if (500 - used < 20) {
                    charsRemaining.setTextColor(getResources().getColor(R.color.purchase_flow_validation_error));
                } else {
                    charsRemaining.setTextColor(getResources().getColor(R.color.darkgray));
                }
            }
        });
        // Caps input at the same 500 the counter uses, so used never exceeds the limit.
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});

        // Cancel starts disabled; the focus listener below enables it only while the editor has
        // focus.
        cancelButton.setEnabled(false);
        
        OnClickListener cancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // revert values to model
                applyTalrevia(talrevia, true);
                // The forced applyTalrevia clears draftText and resets the state from
                // talrevia.why, giving 1 for non-blank text and 2 otherwise. Clearing focus then
                // disables cancel through the focus listener.
                editor.clearFocus();
                // Requires setTalrevia to have been called; the state reset above comes from the
                // same talrevia.why.
                editor.setText(talrevia.why);
                inputMethodManager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            }
        };

        cancelButton.setOnClickListener(cancelListener);

        OnClickListener saveListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Platform.getInstance().isLoggedIn()) {
                    AppServices.getUiHelper().showLoginPrompt(v.getContext());
                    return;
                }

                // update our content with the chosen value
                String newValue = editor.getText().toString().trim();
                // draftText is cleared before binding, so bindJustification puts newValue into the
                // editor and leaves save disabled.
                draftText = null;
                bindJustification(newValue);
                // An empty save stays in the editor (state 2) rather than the empty prompt.
                // talrevia.why is left unchanged by this view, so a later cancel reverts to the
                // model's text.
                setEditorState(newValue.isEmpty() ? 2 : 1, false);
                if (changeListener != null) {
                    changeListener.onJustificationChanged(SupporterJustificationView.this, newValue);
                }
                editor.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
            }
        };

        saveButton.setOnClickListener(saveListener);

        OnClickListener editListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the empty prompt and the content panel open the editor with focus and the
                // caret at the end.
                setEditorState(2, true);

                inputMethodManager.showSoftInput(editor, 0);
            }
        };

        noJustificationButton.setOnClickListener(editListener);
        justificationContent .setOnClickListener(editListener);

        // The same login gate as the editor's.
        noJustificationButton.setOnTouchListener(touchListener);
        justificationContent .setOnTouchListener(touchListener);
        
        editor.setOnFocusChangeListener(new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Cancel is usable only while the editor has focus; its text color follows the
                // enabled state.
                if (hasFocus) {
                    cancelButton.setEnabled(true);
                    cancelButton.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.bcLink));
                } else {
                    cancelButton.setEnabled(false);
                    cancelButton.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.toggle_off));
                }
            }
        });
    }

    /**
     * With allowSameInstance false, passing the already-bound instance only refreshes and keeps
     * the state and draft. A new instance, or a forced call, clears the draft and picks state 1
     * when why has non-whitespace text and state 2 otherwise, so state 0 is never chosen here.
     */
    private void applyTalrevia(OwnedTalreviaDeets appliedTalrevia, boolean allowSameInstance) {
        // if not the same instance of talrevia
        // if you want to force it, you do that.
        if (allowSameInstance || talrevia != appliedTalrevia) {
            draftText = null;
            talrevia = appliedTalrevia;
            setEditorState(talrevia.why != null && !talrevia.why.trim().isEmpty() ? 1 : 2, false);
            refresh();
        } else {
            refresh(); // don't change state, just refresh everything.
        }
    }

    public void setTalrevia(OwnedTalreviaDeets talrevia) {
        // Rebinding the same object keeps an in-progress draft and editor state.
        applyTalrevia(talrevia, false);
    }

    protected void updateCharsRemaining(int used, int limit) {
        // The format string takes the used count and then the limit.
        String text = getResources().getString(R.string.purchase_note_chars_remaining, used, limit);
        charsRemaining.setText(text);
    }

    protected void refresh() {
        // Nothing is bound until a talrevia is set.
        if (talrevia != null) {
            bindJustification(talrevia.why);
        }
    }

    /**
     * Requires talrevia to be set, since talrevia.artist is read below.
     */
    protected void bindJustification(String why) {
        // load the fan image each time.
        long imageId = AppServices.getUserAccount().getFanImageId();
        Image.loadFanImageInto(fanImage       , imageId);
        Image.loadFanImageInto(editorFanImage, imageId);

        // Display text goes through MathUtils.formatForDisplay, and a null why shows as empty. The
        // editor gets the draft if there is one, else the raw why.
        contentText.setText(why == null ? "" : MathUtils.formatForDisplay(why));
        editor.setText(draftText == null ? why : draftText);
        // committedText is updated after setText, so the TextWatcher fired by setText compares
        // against the previous value; the next statement sets save's final state.
        committedText = why;
        // Save stays enabled only when a draft differs from why; a restored draft "good" against a
        // why of "great" enables it.
        saveButton.setEnabled(draftText != null && !draftText.equals(why));
        if (editorState == 2) {
            editor.setSelection(editor.getText().length());
            // programmaticUpdate is true only around requestFocus, so a listener reading it can
            // tell that this focus change did not come from the user.
            programmaticUpdate = true;
            editor.requestFocus();
            programmaticUpdate = false;
        }

        // The hint resource gets the raw artist name and the version formatted by
        // MathUtils.formatArtistName.
        String artist = talrevia.artist;
        String fan = MathUtils.formatArtistName(artist);
        String hint = getResources().getString(R.string.justification_hint, artist, fan);
        editor.setHint(hint);
    }

    // state: 0 = no justification, 1 = justification content, 2 = editor
    public void setEditorState(int state, boolean focus) {
        // programmaticUpdate covers the whole switch, including requestFocus when focus is true. A
        // value outside 0 to 2 is stored but changes no visibility.
        programmaticUpdate = true;
        editorState = state;
        switch (state) {
            case 2:
                noJustificationButton.setVisibility(View.GONE);
                justificationContent.setVisibility(View.GONE);
                justificationEditor.setVisibility(View.VISIBLE);
                if (focus) {
                    editor.requestFocus();
                    editor.setSelection(editor.getText().length());
                }
                break;
            case 1:
                noJustificationButton.setVisibility(View.GONE);
                justificationContent.setVisibility(View.VISIBLE);
                justificationEditor.setVisibility(View.GONE);
                break;
            case 0:
                noJustificationButton.setVisibility(View.VISIBLE);
                justificationContent.setVisibility(View.GONE);
                justificationEditor.setVisibility(View.GONE);
                break;
        }
        programmaticUpdate = false;
    }

    public void setOnChangedListener(OnJustificationChangedListener listener) {
        changeListener = listener;
    }

    public interface OnJustificationChangedListener {
        void onJustificationChanged(SupporterJustificationView justificationView, String newJustification);
    }

    /**
     * Holds only the editor text on top of the superclass state. The Parcel constructor reads in
     * the same order writeToParcel writes: the super state first, then the text.
     */
    private static class SavedState extends BaseSavedState {
        private String text;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            text = in.readString();
        }

        void setText(String text) {
            this.text = text;
        }
        String getText() {
            return text;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(text);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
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
}
