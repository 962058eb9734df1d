/*
 * Shows a supporter's justification in one of three panes (a prompt button, a read-only linkified
 * view or an inline editor) and switches among them through setState. setTalrevia supplies the
 * data object and picks the pane from its why field. update then copies the text into both the
 * display and the editor and records it as mCurrentJustification, which the text watcher compares
 * against to enable Save. Tapping the prompt or the text opens the editor, Save pushes the trimmed
 * text through update and reports it to the change listener, and Cancel reloads from the data
 * object. When the editor gains focus the request-focus listener is notified, except while
 * setState runs its own focus request.
 */
package com.mivevex.android.widget;

import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import android.content.Context;
import android.text.Editable;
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

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.shared.platform.Platform;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.util.Utils;

import api.Controllers;

public class SupporterJustificationView extends LinearLayout {

    private Button mNoJustificationButton;
    private View mJustificationContentView;
    private TextView mJustification;
    private RoundedCornerImageView mJustificationFanImage;

    private View mJustificationEditorView;
    private RoundedCornerImageView mJustificationEditorFanImage;
    private EditText mJustificationEditorContent;
    private Button mSaveButton;
    private Button mCancelButton;

    private OwnedTalreviaDeets mTalrevia;
    /**
     * Text last loaded by update, exactly as given, so it may be untrimmed when it comes from why.
     * The watcher compares the trimmed editor text against it, and a null value counts as matching
     * an empty editor.
     */
    private String mCurrentJustification;

    private OnStateChangedListener onStateChangedListener;

    private OnChangedListener mOnChangedListener;
    private OnRequestFocusListener mOnRequestFocusListener;

    private TellaTo mApp;
    private InputMethodManager mInputMethodManager;

    /**
     * Within this class only setTalrevia, Save and the edit handler choose a state, and they use
     * only edit or view; STATE_NO_JUSTIFICATION is reached only through an outside setState call.
     */
    public static final int STATE_NO_JUSTIFICATION = 0;
    public static final int STATE_VIEW_JUSTIFICATION = 1;
    public static final int STATE_EDIT_JUSTIFICATION = 2;

    /**
     * True only while setState runs, so a focus gain caused by its own requestFocus is not
     * reported to the request-focus listener.
     */
    public boolean mIgnoreFocusChange;


    public SupporterJustificationView(Context context) {
        super(context);
        init();
    }
    public SupporterJustificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public SupporterJustificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init(){
        // Skipped in the layout editor preview, where mApp stays null.
        if (!isInEditMode()) {
            mApp = (TellaTo) (getContext().getApplicationContext());
        }

        mInputMethodManager = (InputMethodManager) (getContext().getSystemService(Context.INPUT_METHOD_SERVICE));

        LayoutInflater.from(getContext()).inflate(R.layout.talrevia_supporter_justification, this, true);

        mNoJustificationButton = (Button)findViewById(R.id.no_justification);
        mJustificationContentView = findViewById(R.id.justification_content);
        mJustificationEditorView = findViewById(R.id.justification_editor);

        mJustificationFanImage = (RoundedCornerImageView)findViewById(R.id.justification_fan_image);
        mJustificationEditorFanImage = (RoundedCornerImageView)findViewById(R.id.justification_editor_fan_image);
        mJustification = (TextView)findViewById(R.id.justification_content_text);

        mJustificationEditorContent = (EditText)findViewById(R.id.justification_editor_content);
        mSaveButton = (Button)findViewById(R.id.justification_editor_save);
        mCancelButton = (Button)findViewById(R.id.justification_editor_cancel);

        // Consumes the touch and shows a no-connection dialog when offline
        View.OnTouchListener networkCheckListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift is checked, and returning true there skips the view's own
                // touch handling, so the click or caret placement never happens while offline;
                // returning false lets normal handling go on.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (!Platform.getNetwork().isConnected()) {
                        Controllers.getViewUtils().showOfflineAlert(getContext());
                        return true;
                    }
                }

                return false;
            }
        };

        mJustificationEditorContent.setOnTouchListener(networkCheckListener);

        mJustificationEditorContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString().trim();
                // if, initially, current j was null and now it isn't, enable
                // if content changed at all, enable. if content isn't changed, disable
                if (mCurrentJustification == null ? !value.isEmpty() : !value.equals(mCurrentJustification)) {
                    mSaveButton.setEnabled(true);
                } else {
                    mSaveButton.setEnabled(false);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Cancel starts disabled; the focus listener below enables it and sets its color only
        // while the editor holds focus.
        mCancelButton.setEnabled(false);
        OnClickListener cancelClicked = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forcing the reload throws away the edits: it picks the state from mTalrevia.why
                // again and rewrites the editor even though mTalrevia is the same object.
                setTalrevia(mTalrevia, true);
                // Clearing focus fires the focus listener, which disables Cancel again.
                mJustificationEditorContent.clearFocus();
                mInputMethodManager.hideSoftInputFromWindow(mJustificationEditorContent.getWindowToken(), 0);
            }
        };
        mCancelButton.setOnClickListener(cancelClicked);

        OnClickListener saveClicked = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content is trimmed, so whitespace-only input saves as empty and the state
                // below keeps the editor open instead of showing an empty view.
                String content = mJustificationEditorContent.getText().toString().trim();
                // update resets mCurrentJustification to the saved text, so the watcher leaves
                // Save disabled until the next edit; mTalrevia.why is not written here, so a later
                // Cancel reloads whatever why holds at that time.
                update(content);
                setState(content.isEmpty() ? STATE_EDIT_JUSTIFICATION : STATE_VIEW_JUSTIFICATION, false);

                if (mOnChangedListener != null) {
                    mOnChangedListener.onChanged(SupporterJustificationView.this, content);
                }
                mJustificationEditorContent.clearFocus();
                mInputMethodManager.hideSoftInputFromWindow(mJustificationEditorContent.getWindowToken(), 0);
            }
        };
        mSaveButton.setOnClickListener(saveClicked);

        OnClickListener editClicked = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true focuses the editor and moves the caret to the end; that focus gain
                // happens inside setState, so it is not reported to the request-focus listener.
                setState(STATE_EDIT_JUSTIFICATION, true);
                mInputMethodManager.showSoftInput(mJustificationEditorContent, 0);
            }
        };
        mNoJustificationButton.setOnClickListener(editClicked);
        mJustificationContentView.setOnClickListener(editClicked);

        mNoJustificationButton.setOnTouchListener(networkCheckListener);
        mJustificationContentView.setOnTouchListener(networkCheckListener);

        mJustificationEditorContent.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only a user-driven focus gain notifies; in both branches Cancel's color is set
                // to match its enabled state.
                if (hasFocus) {
                    if (!mIgnoreFocusChange) {
                        notifyOnRequestFocus();
                    }

                    mCancelButton.setEnabled(true);
                    mCancelButton.setTextColor(getResources().getColor(R.color.bcLink));
                } else {
                    mCancelButton.setEnabled(false);
                    mCancelButton.setTextColor(getResources().getColor(R.color.toggle_off));
                }
            }
        });
    }

    /**
     * The object is compared by reference, so a new object with the same content still resets the
     * state. Null or blank why opens the editor, anything else shows the text. If the object is
     * unchanged, only the content is refreshed. talrevia must be non-null.
     */
    private void setTalrevia(OwnedTalreviaDeets talrevia, boolean force) {
        if (force || mTalrevia != talrevia) {
            this.mTalrevia = talrevia;
            // Example: a why of "   " trims to empty and opens the editor, while "ok" shows the
            // view pane.
            setState((mTalrevia.why == null || mTalrevia.why.trim().isEmpty()) ? STATE_EDIT_JUSTIFICATION : STATE_VIEW_JUSTIFICATION, false);
            update();
        }
        else {
            update();
        }
    }

    /**
     * mTalrevia must be set through here before update, Save or Cancel run, because each of them
     * dereferences it.
     */
    public void setTalrevia(OwnedTalreviaDeets talrevia) {
        setTalrevia(talrevia, false);
    }


    /**
     * Updates the associated UI elements with the current mTalrevia data.
     */
    protected void update() {
        // Reloads from mTalrevia.why, so anything typed in the editor is overwritten.
        update(mTalrevia.why);
    }

    protected void update(String content) {
        // Both avatar slots load the same default image id from the settings store, not an image
        // taken from mTalrevia.
        Image.loadFanImageForCollectionInto(mJustificationFanImage, Controllers.getSettingsStore().getDefaultImageId());
        Image.loadFanImageForCollectionInto(mJustificationEditorFanImage, Controllers.getSettingsStore().getDefaultImageId());

        // A null value shows empty text in the display; passing null to the editor's setText also
        // leaves it empty.
        mJustification.setText(content == null ? "" : FeedUtils.linkifyText(content));
        mJustificationEditorContent.setText(content);
        mCurrentJustification = content;
        // This must come after the editor's setText, because that call fires the watcher, which
        // compares against the old mCurrentJustification and may enable Save; this line turns it
        // back off.
        mSaveButton.setEnabled(false);


        // String.replace throws on a null replacement, so mTalrevia.artist must be non-null.
        String bandName = mTalrevia.artist;
        // The name and its possessive fill two hint placeholders. Replacing {{band_name}} first
        // leaves {{band_name_possessive}} intact, because the closing braces of the first token
        // keep it from matching inside the second.
        String possessifiedBandName = Utils.possessify(bandName);

        // TODO: templatize all this somehow.
        String hint = getResources().getString(R.string.justification_hint)
                .replace("{{band_name}}", bandName)
                .replace("{{band_name_possessive}}", possessifiedBandName);
        mJustificationEditorContent.setHint(hint);
    }


    /**
     * Only toggles pane visibility and never loads text. A value that is not one of the three
     * constants matches no case and changes nothing, but it is still passed to the state listener.
     */
    public void setState(int state, boolean requestFocus) {
        mIgnoreFocusChange = true;

        switch (state) {
            case STATE_NO_JUSTIFICATION: {
                mNoJustificationButton.setVisibility(View.VISIBLE);
                mJustificationContentView.setVisibility(View.GONE);
                mJustificationEditorView.setVisibility(View.GONE);
                break;
            }
            case STATE_VIEW_JUSTIFICATION: {
                mNoJustificationButton.setVisibility(View.GONE);
                mJustificationContentView.setVisibility(View.VISIBLE);
                mJustificationEditorView.setVisibility(View.GONE);
                break;
            }
            case STATE_EDIT_JUSTIFICATION: {
                mNoJustificationButton.setVisibility(View.GONE);
                mJustificationContentView.setVisibility(View.GONE);
                mJustificationEditorView.setVisibility(View.VISIBLE);
                if (requestFocus) {
                    // Setting the selection after the focus request puts the caret after any
                    // existing text; for example, a 12-character justification gets its caret at
                    // 12.
                    mJustificationEditorContent.requestFocus();
                    mJustificationEditorContent.setSelection(mJustificationEditorContent.getText().length());
                }
                break;
            }
        }

        // The flag is cleared before the listener is notified, so focus changes made by the state
        // listener do reach the request-focus listener.
        mIgnoreFocusChange = false;
        triggerStateChanged(state, requestFocus);
    }

    private void triggerStateChanged(int state, boolean focusRequested) {
        if (onStateChangedListener != null) {
            onStateChangedListener.onStateChanged(state, focusRequested);
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        onStateChangedListener = listener;
    }

    public void setOnChangedListener(OnChangedListener listener) {
        mOnChangedListener = listener;
    }

    public void setOnRequestFocusHandler(OnRequestFocusListener listener) {
        mOnRequestFocusListener = listener;
    }

    public void notifyOnRequestFocus() {
        if (mOnRequestFocusListener != null) {
            mOnRequestFocusListener.onJustificationFocusRequested(this);
        }
    }

    /**
     * Lets a parent hide the keyboard without changing focus; the editor's window token is used
     * whichever pane is showing.
     */
    public void hideSoftInput() {
        if (mInputMethodManager != null) {
            mInputMethodManager.hideSoftInputFromWindow(mJustificationEditorContent.getWindowToken(), 0);
        }
    }


    /**
     * state is the value given to setState, and focusRequested echoes its requestFocus argument.
     */
    public static interface OnStateChangedListener {
        public void onStateChanged(int state, boolean focusRequested);
    }

    /**
     * Fired when the editor gains focus outside setState, for example from a user tap.
     */
    public static interface OnRequestFocusListener {
        public void onJustificationFocusRequested(SupporterJustificationView view);
    }
    /**
     * content is the trimmed editor text at the moment Save is pressed, and may be empty.
     */
    public static interface OnChangedListener {
        public void onChanged(SupporterJustificationView view, String content);
    }
}
