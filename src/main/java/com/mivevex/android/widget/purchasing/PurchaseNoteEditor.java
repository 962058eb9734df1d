/*
 * Lets a buyer add an optional note of up to 300 characters to a sale item. It starts as a
 * collapsed button that expands into a header, a text box and a character counter. The view only
 * wires widgets and exposes show, hide and styling calls; the nested Presenter holds the item and
 * decides the state. Clicks, text changes and focus changes go from the view to the Presenter,
 * which writes the text into the SaleItem and calls back into the view. Each public setter on the
 * view forwards straight to the Presenter.
 */
package com.mivevex.android.widget.purchasing;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.model.purchasing.Purchasable;
import com.mivevex.android.model.purchasing.SaleItem;

public class PurchaseNoteEditor extends LinearLayout {
    private Presenter mPresenter;
    private TextView mEnableButton;
    private TextView mHeader;
    private EditText mMessage;
    private TextView mCharsRemaining;
    /**
     * An outside listener for focus changes on the text box, called before the Presenter sees the
     * change.
     */
    private OnFocusChangeListener mMessageFocusListener;

    public PurchaseNoteEditor(Context context) {
        super(context);
        init();
    }

    public PurchaseNoteEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PurchaseNoteEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public PurchaseNoteEditor(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // Making the layout focusable with FOCUS_BEFORE_DESCENDANTS lets it take focus before its
        // children are offered focus, so focus can rest here instead of in the text box.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        // Inflates into this layout, so the findViewById calls below must run after it.
        inflate(getContext(), R.layout.purchase_flow_purchase_note_editor, this);

        mPresenter = new Presenter();

        mEnableButton = (TextView) findViewById(R.id.pne_enable_button);
        mHeader = (TextView) findViewById(R.id.pne_header);
        mMessage = (EditText) findViewById(R.id.pne_message);
        mCharsRemaining = (TextView) findViewById(R.id.pne_chars_remaining);

        mEnableButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.setIsEditing(true);
            }
        });

        mMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires for typing and also for setMessage, so the Presenter sees every text the
                // box holds.
                mPresenter.messageChanged(editable.toString());
            }
        });

        // This 300 limit must match the 300 used throughout Presenter, or the counter and colour
        // thresholds would disagree with what can be typed.
        mMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        mMessage.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (mMessageFocusListener != null) {
                    mMessageFocusListener.onFocusChange(view, hasFocus);
                }
                mPresenter.focusChanged(hasFocus);
            }
        });

        // setView comes last; the listeners above only reach the Presenter when events arrive, by
        // which point the view is set.
        mPresenter.setView(this);
    }

    public void setSaleItem(SaleItem item) {
        mPresenter.setSaleItem(item);
    }

    public void setPurchasable(Purchasable p, Purchasable parent) {
        mPresenter.setPurchasable(p, parent);
    }

    protected void showNonEditableStateViews() {
        mEnableButton.setVisibility(VISIBLE);
    }

    protected void hideNonEditableStateViews() {
        mEnableButton.setVisibility(GONE);
    }

    protected void showEditableStateViews() {
        mHeader.setVisibility(VISIBLE);
        mMessage.setVisibility(VISIBLE);
        mCharsRemaining.setVisibility(VISIBLE);
    }

    /**
     * SHOW_IMPLICIT asks for the soft keyboard as an implicit request rather than a forced one.
     */
    protected void requestMessageFocus() {
        mMessage.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mMessage, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void hideEditableStateViews() {
        mHeader.setVisibility(GONE);
        mMessage.setVisibility(GONE);
        mCharsRemaining.setVisibility(GONE);
    }

    protected void setMessage(String purchaseNote) {
        mMessage.setText(purchaseNote);
    }

    /**
     * Passes the used count and the total into the format string, not a remaining count.
     */
    protected void setCharsUsed(int used, int total) {
        mCharsRemaining.setText(getResources().getString(R.string.purchase_note_chars_remaining, used, total));
    }

    protected void setBandName(String purchasableArtist) {
        mHeader.setText(getResources().getString(R.string.message_to_tmpl, purchasableArtist));
        mEnableButton.setText(getResources().getString(R.string.include_message_tmpl, purchasableArtist));
    }

    protected void showCharsUsedIsMaxedOut() {
        mMessage.setBackgroundResource(R.drawable.purchase_note_editor_bg_toomany);
        mCharsRemaining.setTextColor(getResources().getColor(R.color.purchase_flow_validation_error));
    }

    protected void showCharsUsedGettingClose() {
        mMessage.setBackgroundResource(R.drawable.purchase_note_editor_bg);
        mCharsRemaining.setTextColor(getResources().getColor(R.color.purchase_flow_validation_error));
    }

    protected void showCharsUsedIsFine() {
        mMessage.setBackgroundResource(R.drawable.purchase_note_editor_bg);
        mCharsRemaining.setTextColor(getResources().getColor(R.color.bcText));
    }

    /**
     * Holds the editor's state and logic apart from the Android widgets. setView must be called
     * before every other method, as each one dereferences mView.
     */
    public static class Presenter {
        private PurchaseNoteEditor mView;
        private Purchasable mPurchasable;
        private SaleItem mItem;
        private boolean mIsEditable;

        public void setView(PurchaseNoteEditor v) {
            mView = v;
        }

        /**
         * Only toggles views; the editing state itself is not stored, so the views' visibility is
         * the only record of it.
         */
        public void setIsEditing(boolean isEditing) {
            if (isEditing) {
                mView.hideNonEditableStateViews();
                mView.showEditableStateViews();
                mView.requestMessageFocus();
            } else {
                mView.showNonEditableStateViews();
                mView.hideEditableStateViews();
            }
        }

        public void setPurchasable(Purchasable p, Purchasable parent) {
            // Compared by identity, so passing the same object again leaves the header alone. p
            // must not be null. When p has no artist and a parent is given, the parent's artist is
            // used.
            if (mPurchasable != p) {
                mPurchasable = p;
                String artist = p.getPurchasableMetadata().getArtist();
                if (artist == null && parent != null) {
                    artist = parent.getPurchasableMetadata().getArtist();
                }
                mView.setBandName(artist);
            }
        }

        public void setSaleItem(SaleItem item) {
            // Identity check again; a new item starts expanded only when it already carries a
            // note, and collapsed otherwise.
            if (mItem != item) {
                // mItem is set before setMessage, whose text change reaches messageChanged and
                // writes the box's text back into this new item rather than the old one.
                mItem = item;
                if (TextUtils.isEmpty(mItem.getPurchaseNote())) {
                    setIsEditing(false);
                } else {
                    setIsEditing(true);
                }
                mView.setMessage(mItem.getPurchaseNote());
                mView.setCharsUsed(mItem.getPurchaseNote() != null ? mItem.getPurchaseNote().length() : 0, 300);
                // Uses the same thresholds as messageChanged: 300 is maxed out, 281 to 299 is
                // getting close, and anything below is fine. A null note counts as fine.
                if (mItem.getPurchaseNote() != null && 300 == mItem.getPurchaseNote().length()) {
                    mView.showCharsUsedIsMaxedOut();
                } else if (mItem.getPurchaseNote() != null && 300 - mItem.getPurchaseNote().length() < 20) {
                    mView.showCharsUsedGettingClose();
                } else {
                    mView.showCharsUsedIsFine();
                }
            }
        }

        public void messageChanged(String s) {
            mView.setCharsUsed(s.length(), 300);
            // Example: 285 characters leaves 15, which is under 20, so the counter takes the
            // warning colour while the box keeps its normal background. At 300 the background
            // changes too.
            if (300 == s.length()) {
                mView.showCharsUsedIsMaxedOut();
            } else if (300 - s.length() < 20) {
                mView.showCharsUsedGettingClose();
            } else {
                mView.showCharsUsedIsFine();
            }
            // Edits made before any sale item is set change only the view.
            if (mItem != null) {
                mItem.setPurchaseNote(s);
            }
        }

        /**
         * Collapses back to the button when the box loses focus while empty, so a blank note never
         * stays expanded.
         */
        public void focusChanged(boolean hasFocus) {
            if (!hasFocus && mView.getMessage().length() == 0) {
                setIsEditing(false);
            }
        }
    }

    protected String getMessage() {
        return mMessage.getText().toString();
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setOnMessageFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        mMessageFocusListener = onFocusChangeListener;
    }

    /**
     * Sets the click listener directly on the text box, replacing any listener set on it before.
     */
    public void setOnMessageClickListener(OnClickListener onClickListener) {
        mMessage.setOnClickListener(onClickListener);
    }
}
