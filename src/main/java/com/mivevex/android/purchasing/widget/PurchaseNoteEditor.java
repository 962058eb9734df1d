/*
 * Shows an optional purchase note that starts collapsed behind a single button and expands into a
 * header, a text field and a character counter. Tapping the button, or binding a non-empty
 * message, switches to editing, which also focuses the field and raises the soft keyboard. The
 * editor collapses again only when the field loses focus while empty. Every text change recomputes
 * the counter against the 300-character cap and restyles it. Text and focus events are also passed
 * on to the optional watcher and listener stored in the public fields, and bindPurchasable sets
 * the names and the starting state for a purchasable.
 */
package com.mivevex.android.purchasing.widget;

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
import com.mivevex.android.purchasing.model.Purchasable;

public class PurchaseNoteEditor extends LinearLayout {

    public TextView              header;
    public TextView              enableButton;
    public TextView              charsRemaining;
    public EditText              messageInput;
    /**
     * Optional outside watcher; the internal watcher forwards every callback to it, so it also
     * sees the changes that setMessage causes.
     */
    public TextWatcher           messageWatcher;
    /**
     * Optional outside focus listener; it is called before the field's own collapse check runs.
     */
    public View.OnFocusChangeListener focusChangeListener;

    public PurchaseNoteEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        // All other methods use the child views looked up in initViews, so they depend on the
        // constructor having run it.
        initViews();
    }

    /**
     * Collapsed means only the button shows; editing shows the header, field and counter, moves
     * focus into the field and asks for the keyboard.
     */
    private void setIsEditing(boolean editing) {
        if (editing) {
            hideEnableButton();
            showEditViews();
            focusAndShowKeyboard();
        } else {
            showEnableButton();
            hideEditorViews();
        }
    }

    public void hideEditorViews() {
        header.setVisibility(GONE);
        messageInput.setVisibility(GONE);
        charsRemaining.setVisibility(GONE);
    }

    public void hideEnableButton() {
        enableButton.setVisibility(GONE);
    }

    public final void initViews() {
        setOrientation(VERTICAL);
        // Lets the container itself hold focus ahead of its children, so focus can leave the text
        // field without going to another view.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        // Adds the layout's views under this one; the findViewById casts below expect that layout
        // to contain these ids with these types.
        inflate(getContext(), R.layout.purchase_flow_purchase_note_editor, this);

        enableButton = (TextView) findViewById(R.id.pne_enable_button);
        header = (TextView) findViewById(R.id.pne_header);
        messageInput = (EditText) findViewById(R.id.pne_message);
        charsRemaining = (TextView) findViewById(R.id.pne_chars_remaining);

        // enable button
        enableButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsEditing(true);
            }
        });

        // message text
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (messageWatcher != null)
                    messageWatcher.onTextChanged(s, start, before, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (messageWatcher != null)
                    messageWatcher.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter is updated before the outside watcher is told about the change.
                updateCounter(s.toString());
                if (messageWatcher != null)
                    messageWatcher.afterTextChanged(s);
            }
        });
        // Hard cap that matches the 300 used by the counter code; extra input is dropped, so the
        // counter can reach 300 but never go past it.
        messageInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        messageInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChange(v, hasFocus);
                }
                // Collapses only when focus leaves and the field is empty; a field that holds text
                // stays open.
                if (!hasFocus && getMessage().isEmpty()) {
                    setIsEditing(false);
                }
            }
        });
    }

    public String getMessage() {
        return messageInput.getText().toString();
    }

    /**
     * Example: 285 characters leaves 15, under 20, so the error colour; 280 leaves exactly 20 and
     * stays normal; 300 also gets the too-many background.
     */
    public final void updateCounter(String messageString) {
        setCharsRemaining(messageString.length(), 300);
        if (300 == messageString.length()) {
            showCountTooMany();
        } else if (300 - messageString.length() < 20) {
            showCountError();
        } else {
            showCountNormal();
        }
    }

    public void focusAndShowKeyboard() {
        messageInput.requestFocus();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(messageInput,
                InputMethodManager.SHOW_IMPLICIT);
    }

    public void setCharsRemaining(int charsUsed, int maxChars) {
        charsRemaining.setText(getResources().getString(R.string.purchase_note_chars_remaining, charsUsed, maxChars));
    }

    /**
     * The band name is the purchasable's artist, with the next purchasable's artist used only when
     * the first is null; with no next purchasable a null name still reaches setBandName.
     */
    public void bindPurchasable(Purchasable purchasable, Purchasable nextPurchasable, String message) {
        String bandName = purchasable.getPurchasableMetadata().getArtist();
        if (bandName == null && nextPurchasable != null) {
            bandName = nextPurchasable.getPurchasableMetadata().getArtist();
        }
        setBandName(bandName);

        // An empty or null message starts collapsed; a non-empty one opens the editor, which also
        // focuses the field and shows the keyboard.
        if (TextUtils.isEmpty(message)) {
            setIsEditing(false);
        } else {
            setIsEditing(true);
        }
        // setText fires the text watchers, so updateCounter and any outside watcher run from here
        // as well.
        setMessage(message);

        // Same thresholds as updateCounter, with a null message counted as zero characters.
        setCharsRemaining(message != null ? message.length() : 0, 300);
        if (message != null && 300 == message.length()) {
            showCountTooMany();
        } else if (message != null && (300 - message.length()) < 20) {
            showCountError();
        } else {
            showCountNormal();
        }
    }

    /**
     * Near the limit: the field keeps its normal background and the counter turns to the
     * validation error colour.
     */
    public void showCountError() {
        messageInput.setBackgroundResource(R.drawable.purchase_note_editor_bg);
        charsRemaining.setTextColor(getResources().getColor(R.color.purchase_flow_validation_error));
    }

    public void showCountNormal() {
        messageInput.setBackgroundResource(R.drawable.purchase_note_editor_bg);
        charsRemaining.setTextColor(getResources().getColor(R.color.bcText));
    }

    /**
     * At the limit: the field switches to its too-many background as well as showing the error
     * colour.
     */
    public void showCountTooMany() {
        messageInput.setBackgroundResource(R.drawable.purchase_note_editor_bg_toomany);
        charsRemaining.setTextColor(getResources().getColor(R.color.purchase_flow_validation_error));
    }

    public void showEditViews() {
        header.setVisibility(VISIBLE);
        messageInput.setVisibility(VISIBLE);
        charsRemaining.setVisibility(VISIBLE);
    }

    public void showEnableButton() {
        enableButton.setVisibility(VISIBLE);
    }

    /**
     * Both templates get the same name, so the collapsed button and the expanded header name the
     * same artist.
     */
    public void setBandName(String bandName) {
        header.setText(getResources().getString(R.string.message_to_tmpl, bandName));
        enableButton.setText(getResources().getString(R.string.include_message_tmpl, bandName));
    }

    public void setMessage(String message) {
        messageInput.setText(message);
    }

    public void setOnMessageClickListener(View.OnClickListener listener) {
        // Clicks on the field go straight to this listener; unlike focus and text changes, no
        // field stores it.
        messageInput.setOnClickListener(listener);
    }

    public void setOnMessageFocusChangeListener(View.OnFocusChangeListener listener) {
        this.focusChangeListener = listener;
    }

    public void setOnMessageTextChangeListener(TextWatcher messageWatcher) {
        this.messageWatcher = messageWatcher;
    }
}
