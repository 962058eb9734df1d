/*
 * Shows a dialog that lets the user edit one string and hands the save to code supplied by the
 * caller. Builder packs the options into an argument Bundle, which onCreate reads back. Before
 * showing, Builder sets a target fragment, and setTargetFragment rejects any target that does not
 * implement ConfigurationTargetFragment. onAttach asks that target for a Configuration, which then
 * drives the rest. It customises the EditText, decides through canSave whether the save button is
 * enabled after every edit, and runs onSave when the user saves. During a save it can call
 * showSpinny, hideSpinny, presentError or dismiss. mConfiguration is set from attach to detach, so
 * the target must be set before the fragment is attached.
 */
package com.mivevex.android.shared.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevex.bcandroidshared.R;

/**
 * A flexible DialogFragment for editing a single string entry.
 *
 * Clients must instantiate this class with the static {@link Builder} class provided here.
 * The target fragment set on the EditTextDialogFragment must implement the
 * {@link ConfigurationTargetFragment} interface.
 */
public class EditTextDialogFragment extends AppCompatDialogFragment implements
        TextView.OnEditorActionListener, TextWatcher {

    /**
     * Assigned in onCreateView; getTextValue and therefore Configuration.canSave read it, so they
     * only work once the view exists.
     */
    private EditText mEditText;
    /**
     * Original text, read with an empty-string default when the Builder left it null, so
     * getOriginalText never returns null and canSave's equals call always has a receiver.
     */
    private String mText;
    private String mPrefix;
    private int mTitleID;
    private String mMessage;
    /**
     * Falls back to R.string.save when the argument is missing, matching the Builder's default.
     */
    private int mPositiveButtonTitleID;
    /**
     * The inflated layout must contain R.id.edit_text and R.id.save_button, which are used without
     * null checks; prefix, message_text, title, cancel_button, spinny and toolbar are optional.
     */
    private int mLayoutID;

    private Button mSaveButton;
    /**
     * Null when the layout has no R.id.spinny view; showSpinny, hideSpinny and presentError all
     * assert that it is present.
     */
    @Nullable
    private ModalSpinnyView mSpinny;

    /**
     * Keys shared by Builder.build, which writes them, and onCreate, which reads them back.
     */
    public static final String ARG_TEXT = "com.mivevex.text";
    public static final String ARG_PREFIX = "com.mivevex.prefix";
    public static final String ARG_TITLE = "com.mivevex.title";
    public static final String ARG_MESSAGE = "com.mivevex.message";
    public static final String ARG_POSITIVE_TITLE = "com.mivevex.positive_title";
    public static final String ARG_LAYOUT_ID = "com.mivevex.layout_id";
    public static final String ARG_THEME = "com.mivevex.theme";
    public static final String ARG_EXTRA_STRING = "com.mivevex.extra";

    /**
     * Supplied by the target fragment in onAttach and cleared in onDetach; onCreateView,
     * afterTextChanged and doSave all call into it.
     */
    private Configuration mConfiguration;

    /**
     * Passed through unchanged so that the configuration or target can tell dialogs apart or carry
     * context.
     */
    private String mExtraString;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast succeeds because setTargetFragment refuses any target that does not implement
        // the interface.
        ConfigurationTargetFragment target = (ConfigurationTargetFragment) getTargetFragment();
        mConfiguration = target.getEditTextDialogConfiguration(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment holds no configuration; a later attach fetches a fresh
        // one from the target.
        mConfiguration = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are expected to come from Builder.build; a fragment created without them would
        // fail on the first read.
        Bundle args = getArguments();
        mText = args.getString(ARG_TEXT, "");
        mPrefix = args.getString(ARG_PREFIX);
        mTitleID = args.getInt(ARG_TITLE);
        mMessage = args.getString(ARG_MESSAGE);
        mPositiveButtonTitleID = args.getInt(ARG_POSITIVE_TITLE, R.string.save);
        mLayoutID = args.getInt(ARG_LAYOUT_ID);
        mExtraString = args.getString(ARG_EXTRA_STRING);

        // Builder always writes a theme; a missing key would yield 0 and leave the style choice to
        // setStyle.
        int theme = args.getInt(ARG_THEME);
        setStyle(AppCompatDialogFragment.STYLE_NORMAL, theme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(mLayoutID, container, false);

        mEditText = (EditText) v.findViewById(R.id.edit_text);

        // Basic, common configuration.
        mConfiguration.configureEditText(mEditText);

        // Text is set before the TextWatcher is added, so this initial value does not fire
        // afterTextChanged, which would reach mSaveButton before it is assigned further down.
        mEditText.setText(mText);
        mEditText.setOnEditorActionListener(this);
        mEditText.addTextChangedListener(this);

        // Optional views are null-checked because a custom layout passed to Builder.setLayout may
        // omit them.
        TextView prefixText = (TextView) v.findViewById(R.id.prefix);
        if (prefixText != null) {
            if (mPrefix != null) {
                prefixText.setText(mPrefix);
            } else {
                prefixText.setVisibility(View.GONE);
            }
        }

        TextView messageText = (TextView) v.findViewById(R.id.message_text);
        if (messageText != null) {
            if (mMessage != null) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(mMessage);
            } else {
                messageText.setVisibility(View.GONE);
            }
        }

        TextView title = (TextView) v.findViewById(R.id.title);
        if (title != null) {
            title.setText(mTitleID);
        }

        mSaveButton = (Button) v.findViewById(R.id.save_button);
        mSaveButton.setText(mPositiveButtonTitleID);
        // Initial state only; afterTextChanged updates it from then on. With the default
        // configuration and untouched text, canSave is false, so the button starts disabled.
        mSaveButton.setEnabled(mConfiguration.canSave());
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // Stays null when the layout has no spinny; callers of showSpinny must use a layout that
        // includes one.
        mSpinny = (ModalSpinnyView) v.findViewById(R.id.spinny);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted to the view's queue so the work runs after the current pass, when the EditText is
        // attached and can take focus and the soft keyboard.
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                // Places the cursor after the last character; for the text "abc" the selection
                // index is 3.
                mEditText.setSelection(mEditText.getText().length());
                showKeyboard(mEditText);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        View v = getView();
        if (v != null) {
            // An optional toolbar becomes the activity's support action bar, which requires the
            // host activity to be an AppCompatActivity; its navigation button closes the dialog.
            Toolbar tb = (Toolbar) v.findViewById(R.id.toolbar);
            if (tb != null) {
                AppCompatActivity a = (AppCompatActivity) getActivity();
                a.setSupportActionBar(tb);
                tb.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }
    }

    /**
     * The string value of the edit text field.
     *
     * @return The string value of the edit text field.
     */
    @NonNull
    public String getTextValue() {
        // Reads the live field, so it reflects each keystroke; it is valid only after
        // onCreateView.
        return mEditText.getText().toString();
    }

    /**
     * The original string value of the edit text field, before any editing.
     */
    @NonNull
    public String getOriginalText() {
        // Compared against getTextValue in canSave to detect whether an edit was made.
        return mText;
    }

    /**
     * Get the extra string argument.
     *
     * @return The extra string argument.
     */
    @Nullable
    public String getExtraString() {
        return mExtraString;
    }

    /**
     * Meant for Configuration.onSave to signal work in progress; the layout must include the
     * spinny view.
     */
    public void showSpinny(boolean animated) {
        assert mSpinny != null;
        mSpinny.show(animated);
    }

    public void hideSpinny(boolean animated) {
        assert mSpinny != null;
        mSpinny.hide(animated);
    }

    /**
     * Stops the spinny without animation, refocuses the field and shows the throwable's localized
     * message; pressing OK closes the alert and reopens the keyboard so the user can correct the
     * text.
     */
    public void presentError(Throwable t) {
        hideSpinny(false);
        mEditText.requestFocus();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Error Saving")
                .setMessage(t.getLocalizedMessage())
                .setPositiveButton(R.string.shared_ok_capital, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showKeyboard(mEditText);
                    }
                })
                .create()
                .show();
    }

    //
    // Builder
    //

    /**
     * The interface that a fragment referenced by an EditTextDialogFragment must implement
     * in order to configure the fragment.
     */
    public interface ConfigurationTargetFragment {

        /**
         * Provide a custom configuration for the EditTextDialogFragment.
         *
         * @param fragment your EditTextDialogFragment prior to configuration.
         * @return a Configuration instance.
         */
        Configuration getEditTextDialogConfiguration(@NonNull EditTextDialogFragment fragment);

    }

    /**
     * Builder stores string options only when non-null, so options that were never set come back
     * as defaults in onCreate: text as the empty string, prefix, message and extra as null.
     */
    public static class Builder {

        private int mLayout;
        private String mText;
        private String mPrefix;
        private String mMessage;
        private String mTag;
        private int mTitleID;
        private int mTheme;
        private int mPositiveTitleID;
        private String mExtraString;

        /**
         * Tag used with the FragmentManager unless setTag overrides it.
         */
        private static final String DEFAULT_FRAGMENT_TAG = "edit_text_dialog_fragment";

        /**
         * Title is the only required option; layout, theme and positive-button title start from
         * the shared defaults.
         */
        public Builder(@StringRes int titleID) {
            mLayout = R.layout.shared_edit_text_dialog_fragment;
            mText = null;
            mPrefix = null;
            mTag = DEFAULT_FRAGMENT_TAG;
            mTitleID = titleID;
            mTheme = R.style.SharedTheme_EditTextDialogFragment;
            mPositiveTitleID = R.string.save;
            mExtraString = null;
        }

        public Builder setTheme(@StyleRes int theme) {
            mTheme = theme;
            return this;
        }

        public Builder setLayout(@LayoutRes int layout) {
            mLayout = layout;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setTitleID(@StringRes int titleID) {
            mTitleID = titleID;
            return this;
        }

        public Builder setPositiveTitleID(@StringRes int saveTextID) {
            mPositiveTitleID = saveTextID;
            return this;
        }


        public Builder setText(@Nullable String text) {
            mText = text;
            return this;
        }

        public Builder setPrefix(String prefix) {
            mPrefix = prefix;
            return this;
        }

        public Builder setTag(@NonNull String tag) {
            mTag = tag;
            return this;
        }

        /**
         * Optional method for setting an extra string that can be retrieved with
         * {@link EditTextDialogFragment#getExtraString()}.
         *
         * @param extraString An extra string to use.
         * @return This Builder.
         */
        public Builder setExtraString(@Nullable String extraString) {
            mExtraString = extraString;
            return this;
        }

        /**
         * Ints are always written, so title, layout, theme and positive title are always present
         * in the Bundle.
         */
        public EditTextDialogFragment build() {
            Bundle args = new Bundle();

            if (mText != null) {
                args.putString(ARG_TEXT, mText);
            }
            args.putInt(ARG_TITLE, mTitleID);

            if (mMessage != null) {
                args.putString(ARG_MESSAGE, mMessage);
            }

            if (mPrefix != null) {
                args.putString(ARG_PREFIX, mPrefix);
            }

            args.putInt(ARG_POSITIVE_TITLE, mPositiveTitleID);

            args.putInt(ARG_LAYOUT_ID, mLayout);

            args.putInt(ARG_THEME, mTheme);

            if (mExtraString != null) {
                args.putString(ARG_EXTRA_STRING, mExtraString);
            }

            // Runs after the standard keys are written, so a subclass can add keys or overwrite
            // any of them.
            extendArguments(args);

            // Subclasses can override makeIt to return a subclass of the fragment; the arguments
            // are attached to whatever instance it returns.
            EditTextDialogFragment frag = makeIt();
            frag.setArguments(args);
            return frag;
        }

        /**
         * Allows additional classes to extend the Builder and act on the provided
         * arguments before passing them to the EditTextDialogFragment.
         */
        public void extendArguments(Bundle b) {
        }

        public EditTextDialogFragment makeIt() {
            return new EditTextDialogFragment();
        }

        /**
         * The target is set before show because onAttach reads it. A target that is not a
         * ConfigurationTargetFragment, or a null target, makes setTargetFragment throw an
         * AssertionError.
         */
        public EditTextDialogFragment show(FragmentManager mgr, Fragment targetFragment, int requestCode) {
            EditTextDialogFragment frag = build();
            frag.setTargetFragment(targetFragment, requestCode);
            frag.show(mgr, mTag);
            return frag;
        }

    }

    /**
     * Basic configuration abstract class for an EditTextDialogFragment.
     * <p>
     * Extend this class to configure the fragment's save button and perform
     * actions at various stages of the lifecycle.
     */
    public static abstract class Configuration {

        /**
         * The same fragment that was passed to getEditTextDialogConfiguration; the helper methods
         * below go through it.
         */
        protected final EditTextDialogFragment mDialogFragment;

        public Configuration(@NonNull EditTextDialogFragment fragment) {
            this.mDialogFragment = fragment;
        }

        /**
         * Perform configuration like setting a filter on the EditText.
         */
        protected void configureEditText(@NonNull EditText editText) {

        }

        /**
         * Called by doSave only when canSave is true. The implementation decides what follows, for
         * example showSpinny, then dismiss on success or presentError on failure.
         */
        protected abstract void onSave();

        /**
         * Whether the editor state is sufficient to allow saving. The basic behavior
         * requires the text length to lie within {@link #minLength()} and, if positive,
         * {@link #maxLength()}, and requires a change to be made to the text when
         * {@link #requiresChange()} is true.
         *
         * @return whether the editor state is sufficient to allow saving.
         */
        protected boolean canSave() {
            // Example: original "abc", default limits. Text "abcd" gives requiredChangeMade,
            // validLength and okLength all true, so the result is true. Text "abc" gives false
            // because requiresChange defaults to true. With maxLength 3, "abcd" gives false.
            final String text = mDialogFragment.getTextValue();
            final boolean requiredChangeMade = !(mDialogFragment.getOriginalText().equals(text));
            final boolean validLength = (text.length() >= minLength());
            final boolean okLength;
            // A maxLength of zero or less means there is no upper bound.
            if (maxLength() > 0) {
                okLength = text.length() <= maxLength();
            } else {
                okLength = true;
            }
            return ((!requiresChange() || requiredChangeMade) && validLength && okLength);
        }

        /**
         * Indicates whether the save button should require a change from the original.
         *
         * @return whether the save button should require a change from the original.
         */
        protected boolean requiresChange() {
            return true;
        }

        /**
         * The defaults of 0 for both limits accept any length, including empty text.
         */
        protected int minLength() {
            return 0;
        }

        protected int maxLength() {
            return 0;
        }

        /**
         * Dismisses the EditTextDialogFragment.
         */
        protected void dismiss() {
            mDialogFragment.dismiss();
        }

        /**
         * The current text in the EditText.
         *
         * @return The current text in the EditText.
         */
        @NonNull
        protected String getTextValue() {
            return mDialogFragment.getTextValue();
        }
    }

    /**
     * Enforced here, not just in Builder.show, so that any target set on this fragment is usable
     * by onAttach; instanceof is false for null, so a null target is refused too.
     */
    @Override
    public void setTargetFragment(Fragment targetFragment, int requestCode) {
        if (!(targetFragment instanceof ConfigurationTargetFragment)) {
            throw new AssertionError("target fragment for " + this
                    + " must implement ConfigurationTargetFragment");
        }
        super.setTargetFragment(targetFragment, requestCode);
    }

    /**
     * For single-line input, any editor action, such as Done or Enter, attempts a save and is
     * consumed. For multi-line input it returns false and the EditText keeps its default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        int inputType = v.getInputType();
        // Example: an input type of TYPE_CLASS_TEXT combined with TYPE_TEXT_FLAG_MULTI_LINE has
        // this bit set, so the action is not treated as a save.
        if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
            doSave();
            handled = true;
        }

        return handled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Runs after every edit, so the save button tracks canSave keystroke by keystroke.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateSaveButtonState();
    }

    /**
     * Does nothing when the fragment has no activity, for example when a posted runnable or alert
     * callback fires after the fragment was detached.
     */
    public void showKeyboard(@NonNull View v) {
        Activity a = getActivity();
        if (a != null) {
            v.requestFocus();
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, 0);
        }
    }

    private void updateSaveButtonState() {
        boolean canSave = mConfiguration.canSave();
        mSaveButton.setEnabled(canSave);
    }

    /**
     * canSave is checked again because the editor-action path bypasses the button's enabled state.
     */
    private void doSave() {
        if (mConfiguration.canSave()) {
            // Focus is cleared and the keyboard hidden before onSave, so any spinny or error alert
            // that onSave shows is not covered by the keyboard.
            mEditText.clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            mConfiguration.onSave();
        }
    }

}
