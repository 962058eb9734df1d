/*
 * Shows one text field whose positive button is enabled only while a Validator accepts the input.
 * The Validator comes from the target fragment. Builder packs settings into the argument bundle,
 * and onCreate reads them back. onAttach asks the target, a ValidatorProvider, for the validator.
 * onCreateView inflates the layout, fills the optional prefix, message and title views, and wires
 * the buttons. Each edit re-runs isValid. submit is reached from the button or the keyboard
 * action; it hides the keyboard and hands off to validator.onSubmit, and the fragment itself does
 * not dismiss on submit.
 */
package app.search4;

import android.app.Activity;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import app.resources2.StyleIds;
import app.resources2.ViewIdRes;

import com.mivevex.android.shared.ui.ModalSpinnyView;
import com.mivevex.shared.util.BCLog;

public class EditTextDialogFragment extends AppCompatDialogFragment implements TextView.OnEditorActionListener, TextWatcher
{
    /**
     * Non-null only between onAttach and onDetach; updatePositiveEnabled and submit dereference it
     * without a check.
     */
    public Validator validator;
    public EditText editText;
    public Button positiveButton;
    public ModalSpinnyView spinner;

    /**
     * Initial text from the arguments, or "" when none was given; isValid compares the current
     * input with it.
     */
    public String text;
    public String prefix;
    public int titleRes;
    public String message;
    public int positiveTitleRes;
    /**
     * Inflated in onCreateView; the layout must contain the editText and positiveButton views,
     * because both are used without null checks.
     */
    public int layoutId;
    public String extra;

    /**
     * Implemented by the target fragment and called on each attach, so a re-attached dialog gets a
     * fresh Validator.
     */
    public interface ValidatorProvider
    {
        Validator createValidator(EditTextDialogFragment fragment);
    }

    /**
     * Subclasses give the length limits, whether the text must change, and what submitting does.
     */
    public static abstract class Validator
    {
        public final EditTextDialogFragment fragment;

        abstract public int getMaxLength();

        abstract public boolean requiresChange();

        abstract public void onSubmit();

        public Validator(EditTextDialogFragment fragment)
        {
            this.fragment = fragment;
        }

        public int getMinLength()
        {
            return 0;
        }

        /**
         * Called in onCreateView before the initial text is set and before the listeners are
         * added, so anything it installs already applies to that first setText.
         */
        public void attachTo(EditText editText)
        {
            // no-op
        }

        /**
         * Needs the edit text, so it is valid only after onCreateView has run. Max length 0 or
         * less means no upper limit. With requiresChange true, max 10 and initial "abc": "abc"
         * fails, "" passes, and 11 characters fail.
         */
        public boolean isValid()
        {
            String text = fragment.getInputText();

            boolean matchesExisting = fragment.getInitialText().equals(text);
            boolean minLengthMet = text.length() >= getMinLength();
            boolean maxLengthMet = !(getMaxLength() > 0 && text.length() > getMaxLength());

            return (!requiresChange() || !matchesExisting) && minLengthMet && maxLengthMet;
        }

        /**
         * Only dismisses, with no call to onSubmit.
         */
        public void cancel()
        {
            fragment.dismiss();
        }
    }

    /**
     * The argument keys written in build must match the ones read back in onCreate.
     */
    public static class Builder
    {
        public int title;
        public int positiveTitle = ResourceIds.positiveTitle;
        public int layoutId = LayoutIds.editTextDialog;
        public int theme = StyleIds.themeDialog;
        public String text = null;
        public String message;
        public String prefix = null;
        /**
         * Fragment tag that show passes to the FragmentManager.
         */
        public String tag = "edit_text_dialog_fragment";
        public String extra = null;

        public Builder(int title)
        {
            this.title = title;
        }

        public Builder setTitle(int title)
        {
            this.title = title;

            return this;
        }

        public Builder setPositiveTitle(int positiveTitle)
        {
            this.positiveTitle = positiveTitle;

            return this;
        }

        public Builder setLayoutId(int layoutId)
        {
            this.layoutId = layoutId;

            return this;
        }

        public Builder setText(String text)
        {
            this.text = text;

            return this;
        }

        public Builder setTheme(int theme)
        {
            this.theme = theme;

            return this;
        }

        /**
         * Hook for subclasses. It runs after the standard keys are written, so writing one of
         * those keys here replaces it.
         */
        public void addArguments(Bundle args)
        {
        }

        /**
         * Subclasses return their own fragment type; build sets the arguments on whatever is
         * returned.
         */
        public EditTextDialogFragment createFragment()
        {
            return new EditTextDialogFragment();
        }

        public EditTextDialogFragment build()
        {
            Bundle args = new Bundle();

            // A null text is left out, so onCreate falls back to "".
            if (text != null) {
                args.putString("com.mivevex.text", text);
            }

            // The title is always written; onCreate reads it with no default.
            args.putInt("com.mivevex.title", title);

            if (message != null) {
                args.putString("com.mivevex.message", message);
            }

            if (prefix != null) {
                args.putString("com.mivevex.prefix", prefix);
            }

            args.putInt("com.mivevex.positive_title", positiveTitle);
            args.putInt("com.mivevex.layout_id", layoutId);
            args.putInt("com.mivevex.theme", theme);

            if (extra != null) {
                args.putString("com.mivevex.extra", extra);
            }

            addArguments(args);

            EditTextDialogFragment fragment = createFragment();

            fragment.setArguments(args);

            return fragment;
        }

        public EditTextDialogFragment show(FragmentManager fragmentManager, Fragment target, int requestCode)
        {
            // setTargetFragment below throws unless the target is a ValidatorProvider, so a wrong target fails
            // before show runs.
            EditTextDialogFragment fragment = build();

            fragment.setTargetFragment(target, requestCode);
            fragment.show(fragmentManager, tag);

            return fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments must have been set, as build does; a fragment created without them fails on
        // the first read below.
        BaseBundle args = getArguments();

        text = args.getString("com.mivevex.text", "");
        prefix = args.getString("com.mivevex.prefix");
        titleRes = args.getInt("com.mivevex.title");
        message = args.getString("com.mivevex.message");
        // Only the positive title has a default, which matches the Builder's. A missing layout id
        // or theme reads as 0.
        positiveTitleRes = args.getInt("com.mivevex.positive_title", ResourceIds.positiveTitle);
        layoutId = args.getInt("com.mivevex.layout_id");
        extra = args.getString("com.mivevex.extra");

        setStyle(STYLE_NORMAL, args.getInt("com.mivevex.theme"));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Throws ClassCastException if getTargetFragment() does not return a ValidatorProvider. The validator
        // must exist before onCreateView runs, because onCreateView uses it.
        ValidatorProvider provider = (ValidatorProvider)getTargetFragment();

        validator = provider.createValidator(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getDialog is assumed non-null, which holds when the fragment is shown as a dialog. A
        // null window only logs, and the keyboard mode stays unset.
        Window window = getDialog().getWindow();

        if (window != null) {
            // Keeps the keyboard open and resizes the window so the buttons stay visible above it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            BCLog.UI_LOG.warn(this, "dialog window was null in onCreateView()");
        }

        View view = inflater.inflate(layoutId, container, false);

        editText = (EditText)view.findViewById(ViewIdRes.editText);
        validator.attachTo(editText);
        editText.setText(text);
        editText.setOnEditorActionListener(this);
        // The watcher is added after setText, so the initial text does not fire afterTextChanged
        // while positiveButton is still null.
        editText.addTextChangedListener(this);

        TextView prefixView = (TextView)view.findViewById(ViewIdRes.prefixText);

        // The prefix, message, title and cancel views are optional in the layout, so each is
        // null-checked.
        if (prefixView != null) {
            if (prefix != null) {
                prefixView.setText(prefix);
            } else {
                prefixView.setVisibility(View.GONE);
            }
        }

        TextView messageView = (TextView)view.findViewById(ViewIdRes.messageText);

        if (messageView != null) {
            if (message != null) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(message);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }

        TextView title = view.findViewById(ViewIdRes.titleText);

        if (title != null) {
            title.setText(titleRes);
        }

        positiveButton = (Button)view.findViewById(ViewIdRes.positiveButton);
        positiveButton.setText(positiveTitleRes);
        // Sets the first enabled state, since the watcher did not see the initial text. With
        // requiresChange true, the unchanged initial text starts disabled.
        positiveButton.setEnabled(validator.isValid());

        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });

        // Cancel dismisses directly and never calls validator.cancel.
        Button cancelButton = (Button)view.findViewById(ViewIdRes.cancelButton);

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    dismiss();
                }
            });
        }

        spinner = (ModalSpinnyView)view.findViewById(ViewIdRes.spinner);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        View view = getView();

        if (view != null) {
            // Only some layouts have a toolbar. Making it the action bar needs an
            // AppCompatActivity host, otherwise the cast throws; this runs again on each resume.
            Toolbar toolbar = (Toolbar) view.findViewById(ViewIdRes.toolbar);

            if (toolbar != null) {
                ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // After detach, isValid, submit and updatePositiveEnabled would throw until a new attach
        // creates a validator.
        validator = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // post defers the work to a later pass of the view's message queue. The cursor then goes
        // after the initial text ("abc" gives position 3), and the keyboard is requested.
        editText.post(new Runnable()
        {
            @Override
            public void run()
            {
                editText.setSelection(editText.getText().length());

                showKeyboard(editText);
            }
        });
    }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode)
    {
        // Rejects a target that cannot supply a validator before super stores it, so onAttach's
        // cast cannot meet a wrong type set through this method.
        if (!(fragment instanceof ValidatorProvider)) {
            throw new AssertionError("target fragment for " + this + " must implement ConfigurationTargetFragment");
        }

        super.setTargetFragment(fragment, requestCode);
    }

    public void showKeyboard(View parent)
    {
        Activity activity = getActivity();

        // Does nothing once detached from its activity.
        if (activity == null) {
            return;
        }

        parent.requestFocus();

        InputMethodManager imm = (InputMethodManager)activity.
                getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(parent, 0);
    }

    public String getInitialText()
    {
        return text;
    }

    public String getInputText()
    {
        // Valid only after onCreateView has assigned editText.
        return editText.getText().toString();
    }

    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        int inputType = view.getInputType();

        // multi-line fields keep the action key for new lines
        boolean consumed = (inputType & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) == 0;

        // actionId is not checked, so any editor action on a single-line field submits.
        if (consumed) {
            submit();
        }

        return consumed;
    }

    public final void updatePositiveEnabled()
    {
        positiveButton.setEnabled(validator.isValid());
    }

    public final void submit()
    {
        // The keyboard action reaches submit even while the button is disabled, so validity is
        // checked again here.
        if (!validator.isValid()) {
            return;
        }

        editText.clearFocus();

        InputMethodManager imm = (InputMethodManager)getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden before onSubmit runs, so whatever onSubmit does next starts with
        // the keyboard down.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        validator.onSubmit();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Every edit re-evaluates the validator and updates the positive button.
        updatePositiveEnabled();
    }
}
