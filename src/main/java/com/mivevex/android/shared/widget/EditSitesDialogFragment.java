/*
 * Shows a dialog in which the user edits up to five text entries, filled in from argument strings,
 * and passes saving to a Configuration object provided by its target fragment. setTargetFragment
 * accepts only a ConfigurationTargetFragment, and onAttach asks it for the Configuration. That
 * object's canSave result sets the save button's enabled state after every text change and also
 * gates doSave. By default, canSave reports whether the non-empty field texts differ from the
 * original values. Fields past the supplied values start hidden, and addAnother reveals them one
 * at a time in order. On save, the keyboard is hidden and Configuration.onSave runs; it can use
 * the spinny and presentError to report progress and failures.
 */
package com.mivevex.android.shared.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevex.android.shared.ui.ModalSpinnyView;
import com.mivevex.bcandroidshared.R;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditSitesDialogFragment extends AppCompatDialogFragment
  implements TextView.OnEditorActionListener, TextWatcher {

  public final static String FRAGMENT_TAG = "edit_sites_dialog";

  public final static String ARG_TEXT_PREFIX = "com.mivevex.text";    // first field gets ARG_TEXT_PREFIX + "0", etc
  public final static String ARG_LAYOUT_ID = "com.mivevex.layout";

  int DEFAULT_MAX_LENGTH = 100;
  /**
   * Used only by validate1; a value of zero or less turns the length check off entirely.
   */
  int mMaxLength = DEFAULT_MAX_LENGTH;
  /**
   * Whatever layout is used must provide the save button, the add-another view, all five fields
   * and containers 2 to 5, since they are used without null checks; the cancel button, toolbar and
   * spinny are optional.
   */
  int mLayoutId = R.layout.shared_editsites_fragment;
  private Button mSaveButton;
  EditText mSiteField1;
  EditText mSiteField2;
  EditText mSiteField3;
  EditText mSiteField4;
  EditText mSiteField5;

  @Nullable
  private ModalSpinnyView mSpinny;

  /**
   * Holds the original values in argument order after nulls are dropped; empty when there are no
   * arguments. dataChanged compares against it and getOriginalText reads from it.
   */
  private String[] mValues = new String[0];

  /**
   * The GONE state of these containers records how many fields are showing; addAnother and
   * onCreateView both rely on it.
   */
  View mSiteFieldContainer2;
  View mSiteFieldContainer3;
  View mSiteFieldContainer4;
  View mSiteFieldContainer5;

  TextView mAddAnother;

  // == lifecycle ==

  @Override
  public void onAttach(Context context)
    {
      super.onAttach(context);
      // The target fragment must be set before attach, because mConfiguration is needed as early
      // as onCreateView. setTargetFragment rejects targets that do not implement the interface, so
      // this cast cannot fail.
      mConfiguration = ((ConfigurationTargetFragment) getTargetFragment()).getEditSitesDialogConfiguration(this);
    }


  @Override
  public void onDetach()
    {
      super.onDetach();
      // Once cleared, any later canSave or onSave call through this field would fail, so those
      // paths rely on the fragment being attached.
      mConfiguration = null;
    }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      // fetch any args, or assign defaults
      Bundle args = getArguments();
      List<String> values = new ArrayList<>(5);
      if (args != null)
      {
        for (int i = 0; i < 5; i++)
        {
          // Only keys with suffixes 0 to 4 are read, and missing keys are skipped rather than kept
          // as gaps. For example, keys ending in 0 and 2 give two values, which appear in fields 1
          // and 2.
          String value = args.getString(ARG_TEXT_PREFIX + i);
          if (value != null)
            values.add(value);
        }
        mValues = values.toArray(new String[values.size()]);

        // The layout can be overridden only when arguments exist; otherwise the default set on the
        // field stays.
        mLayoutId = args.getInt(ARG_LAYOUT_ID, R.layout.shared_editsites_fragment);
      }

      // The style must be set in onCreate, before the dialog is built, for it to take effect.
      setStyle(STYLE_NORMAL, R.style.SharedTheme_EditTextDialogFragment);
    }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
      View result = inflater.inflate(mLayoutId, container, false);

      // find and wire up save and cancel buttons
      mSaveButton = (Button) result.findViewById(R.id.shared_save_button);
      mSaveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v)
          {
            doSave();
          }
      });

      // The cancel button is optional; without it, the toolbar navigation or dismissing the dialog
      // closes it.
      Button cancelButton = (Button) result.findViewById(R.id.shared_cancel_button);
      if (cancelButton != null)
        cancelButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v)
          {
            dismiss();
          }
        });

      mAddAnother = (TextView) result.findViewById(R.id.shared_editsites_add_another);
      mAddAnother.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v)
          {
            addAnother();
          }});

      // show provided values; hide the containers of unused fields
      mSiteField1 = (EditText) result.findViewById(R.id.shared_editsites_1);
      // Field 1 is always visible, even with no values; only its text depends on mValues.
      if (mValues.length > 0)
      {
        mSiteField1.setText(mValues[0]);
      }

      mSiteFieldContainer2 = result.findViewById(R.id.shared_editsites_container2);
      mSiteField2 = (EditText) result.findViewById(R.id.shared_editsites_2);
      if (mValues.length > 1)
      {
        mSiteField2.setText(mValues[1]);
      } else
      {
        mSiteFieldContainer2.setVisibility(View.GONE);
      }

      mSiteFieldContainer3 = result.findViewById(R.id.shared_editsites_container3);
      mSiteField3 = (EditText) result.findViewById(R.id.shared_editsites_3);
      if (mValues.length > 2)
      {
        mSiteField3.setText(mValues[2]);
      } else
      {
        mSiteFieldContainer3.setVisibility(View.GONE);
      }

      mSiteFieldContainer4 = result.findViewById(R.id.shared_editsites_container4);
      mSiteField4 = (EditText) result.findViewById(R.id.shared_editsites_4);
      if (mValues.length > 3)
      {
        mSiteField4.setText(mValues[3]);
      } else
      {
        mSiteFieldContainer4.setVisibility(View.GONE);
      }

      mSiteFieldContainer5 = result.findViewById(R.id.shared_editsites_container5);
      mSiteField5 = (EditText) result.findViewById(R.id.shared_editsites_5);
      if (mValues.length > 4)
      {
        mSiteField5.setText(mValues[4]);
        // With all five fields already showing, nothing is left to reveal, so the add-another
        // control is hidden.
        mAddAnother.setVisibility(View.GONE);
      } else
      {
        mSiteFieldContainer5.setVisibility(View.GONE);
      }

      // listen for editor actions and text changes on every field
      mSiteField1.setOnEditorActionListener(this);
      mSiteField1.addTextChangedListener(this);
      mSiteField2.setOnEditorActionListener(this);
      mSiteField2.addTextChangedListener(this);
      mSiteField3.setOnEditorActionListener(this);
      mSiteField3.addTextChangedListener(this);
      mSiteField4.setOnEditorActionListener(this);
      mSiteField4.addTextChangedListener(this);
      mSiteField5.setOnEditorActionListener(this);
      mSiteField5.addTextChangedListener(this);

      // Sets the initial state. With the default canSave, save starts disabled when the fields
      // match mValues. An original empty string counts as a change: values "a" and "" give
      // getValues ["a"], which differs from mValues.
      mSaveButton.setEnabled(mConfiguration.canSave());

      // find spinny
      mSpinny = (ModalSpinnyView)result.findViewById(R.id.spinny);
      return result;
    }

    public void addAnother()
    {
      // Reveals the first hidden container, checking in the order 2, 3, 4, 5, and focuses its
      // field. Containers are never hidden again, so this order keeps the visible fields
      // contiguous.
      if (mSiteFieldContainer2.getVisibility() == View.GONE) {
        mSiteFieldContainer2.setVisibility(View.VISIBLE);
        mSiteField2.requestFocus();
      } else if (mSiteFieldContainer3.getVisibility() == View.GONE) {
        mSiteFieldContainer3.setVisibility(View.VISIBLE);
        mSiteField3.requestFocus();
      } else if (mSiteFieldContainer4.getVisibility() == View.GONE) {
        mSiteFieldContainer4.setVisibility(View.VISIBLE);
        mSiteField4.requestFocus();
      } else if (mSiteFieldContainer5.getVisibility() == View.GONE) {
        mSiteFieldContainer5.setVisibility(View.VISIBLE);
        mSiteField5.requestFocus();
        mAddAnother.setVisibility(View.GONE);
      }
    }

  public boolean validate(boolean displayErrors)
  {
    // The && chain stops at the first field that is too long, so at most one field receives an
    // error per call.
    boolean result = validate1(mSiteField1, displayErrors) &&
            validate1(mSiteField2, displayErrors) &&
            validate1(mSiteField3, displayErrors) &&
            validate1(mSiteField4, displayErrors) &&
            validate1(mSiteField5, displayErrors);
    return result;
  }

  public boolean validate1(EditText field, boolean displayErrors)
  {
    boolean result = true;
    if (field != null)
    {
      CharSequence text = field.getText();
      // With mMaxLength 100, a 101-character entry fails and a 100-character entry passes.
      if (mMaxLength > 0 && text.length() > mMaxLength)
      {
        if (displayErrors)
          field.setError(getString(R.string.shared_editsites_error_too_long, mMaxLength));
        result = false;
      }
    }
    return result;
  }

  // assemble site fields into array of string
  public String[] getValues()
  {
    // Empty fields are dropped and the rest are compacted in field order. For example, fields "a",
    // "", "b" give ["a","b"]. Whitespace-only text is not empty and is kept.
    List<String> vals = new ArrayList<String>(5);
    String val1 = mSiteField1.getText().toString();
    if (!val1.isEmpty())
      vals.add(val1);
    val1 = mSiteField2.getText().toString();
    if (!val1.isEmpty())
      vals.add(val1);
    val1 = mSiteField3.getText().toString();
    if (!val1.isEmpty())
      vals.add(val1);
    val1 = mSiteField4.getText().toString();
    if (!val1.isEmpty())
      vals.add(val1);
    val1 = mSiteField5.getText().toString();
    if (!val1.isEmpty())
      vals.add(val1);
    return vals.toArray(new String[vals.size()]);
  }

  @Override
  public void onStart()
    {
      super.onStart();
      // select first edit field, show soft input keyboard
      mSiteField1.post(new Runnable() {
        @Override
        public void run()
        {
          mSiteField1.selectAll();
          showKeyboard(mSiteField1);
        }
      });
    }

    @Override
    public void onResume()
    {
      super.onResume();
      View view = getView();
      if (view != null)
      {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null)
            {
              ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
              toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                  dismiss();
                }
              });
            }
      }
    }

    public Boolean dataChanged() {
      // The comparison is element by element and order-sensitive, so swapping two entries counts
      // as a change.
      return !Arrays.equals(getValues(), mValues);
    }

    /**
     * Unlike getValues, this returns a field's raw text, including an empty string. Indices
     * outside 0 to 4 return null after a warning is logged.
     */
    @Nullable public String getTextValue(int index)
    {
      String result = null;
      switch (index) {
        case 0:
          result = mSiteField1.getText().toString();
          break;
        case 1:
          result = mSiteField2.getText().toString();
          break;
        case 2:
          result = mSiteField3.getText().toString();
          break;
        case 3:
          result = mSiteField4.getText().toString();
          break;
        case 4:
          result = mSiteField5.getText().toString();
          break;
        default:
          BCLog.UI_LOG.warn("bogus error index passed to sites editor getTextValue:", index);
      }
      return result;
    }

  @NonNull
  public String getOriginalText(int index) {
    // The index refers to the original values after nulls were dropped; this matches field
    // positions because field i+1 was filled from mValues[i].
    if (mValues != null && index >= 0 && index < mValues.length) {
      return mValues[index];
    }
    return "";
  }

  public void showSpinny(boolean fadeIn)
    {
      assert(mSpinny != null);
      mSpinny.show(fadeIn);
    }


    public void hideSpinny(boolean fadeOut)
    {
      assert(mSpinny != null);
      mSpinny.hide(fadeOut);
    }


    /** If index is present, the error is presented for a specific field; if not present, it becomes an Alert Dialog
     */
    public void presentError(String message, int index)
    {
      // Any spinny in progress is hidden first, so this needs a spinny in the layout.
      hideSpinny(false);
      switch (index) {
        case 0:
          mSiteField1.setError(message);
          mSiteField1.requestFocus();
          break;
        case 1:
          mSiteField2.setError(message);
          mSiteField2.requestFocus();
          break;
        case 2:
          mSiteField3.setError(message);
          mSiteField3.requestFocus();
          break;
        case 3:
          mSiteField4.setError(message);
          mSiteField4.requestFocus();
          break;
        case 4:
          mSiteField5.setError(message);
          mSiteField5.requestFocus();
          break;
        // Any index other than 0 to 4, such as -1, shows the message in an alert with a fixed
        // title instead of on a field.
        default:
          // no valid field index: show the error in an alert
          AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
          alert.setTitle("Error Saving").setMessage(message).setPositiveButton(R.string.shared_ok_capital, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          alert.create().show();
          break;
      }
    }

    public void presentError(Exception ex, int index) {
      // The exception's localized message can be null, and it is passed along unchanged.
      presentError(ex.getLocalizedMessage(), index);
    }

    // == interface ==

    public interface ConfigurationTargetFragment {
      // configuration properties and callbacks
      Configuration getEditSitesDialogConfiguration(@NonNull EditSitesDialogFragment fragment);
    }

    /**
     * Abstract, public data and callback interface for implementations of EditSitesDialogFragment.
     */
    public static abstract class Configuration {
        /**
         * Each Configuration belongs to a single dialog instance; its convenience methods forward
         * to this fragment.
         */
        protected final EditSitesDialogFragment mDialogFragment;

        public Configuration(@NonNull EditSitesDialogFragment fragment) {
          mDialogFragment = fragment;
        }

        /**
          * Returns true if it is legal for the user to save the current changes.  Determined based on the
          * current values of the site fields, and the original values.
          */
        protected boolean canSave()
          {
            // Subclasses may override this to add rules, such as validation; the save button and
            // doSave both use it.
            return mDialogFragment.dataChanged();
          }

        /**
          * Callback invoked when the user hits "save" and {@code canSave()} returns {@code true}. It is the
          * responsibility of implementations to call {@code dismiss()} in a timely fashion.
          */
        protected abstract void onSave();

        /**
          * Convenience method that shuts down the edit fragment.
          */
        protected void dismiss()
          {
            mDialogFragment.dismiss();
          }

        /**
          * Convenience method that returns the site values contained in this fragment
          */
        @NonNull
        protected String[] getValues()
          {
            return mDialogFragment.getValues();
          }
        }

      // == OnEditorActionListener and TextWatcher impl ==

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        // Returning false leaves editor actions, such as the IME next or done key, to the default
        // TextView handling.
        return false;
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
        // keep save button enabled state correct
        updateSaveButtonState();
      }

    // == utilities ==

    /** Focuses the given view and shows the soft keyboard for it, if the fragment is attached to an activity.
     */
      public void showKeyboard(@NonNull final View v)
      {
        // Without an attached activity, this does nothing, so the focus request is skipped as
        // well.
        Activity activity = getActivity();
        if (activity != null) {
          v.requestFocus();
          InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(v, 0);
        }

      }

    // == privates ==

    private EditSitesDialogFragment.Configuration mConfiguration;

    /**
      * Updates the save button to reflect the current state of the fields.  Uses the configuration item canSave()
      * override to determine whether it is valid for this instance of the fragment to save.
      */
    private void updateSaveButtonState()
      {
        // Runs after every edit to any of the five fields, so canSave should be inexpensive.
        mSaveButton.setEnabled(mConfiguration.canSave());
      }

   /**
    * Hides the keyboard and invokes the configured saver, if the fields currently contain changes that should
    * be saved.
     */
    private void doSave()
      {
        // The check is repeated here, so a save cannot start unless canSave is true at the moment
        // of the click.
        if (mConfiguration.canSave())
        {
          View view = getView();
          if (view != null) {
            // Moving focus to the container takes it away from the fields before the keyboard is
            // hidden; this step is skipped if the layout has no such container.
            view = view.findViewById(R.id.shared_editsites_container);
          }
          if (view != null) {
            view.requestFocus();
          }
          InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          // Field 1's window token is used because all the fields share the dialog's window.
          imm.hideSoftInputFromWindow(mSiteField1.getWindowToken(), 0);
          // onSave is responsible for dismissing the dialog or reporting errors; the dialog stays
          // open until then.
          mConfiguration.onSave();
        }
      }

    @Override
    public void setTargetFragment(Fragment fragment, int requestCode)
    {
      // A null target also fails this instanceof check, so the target cannot be cleared through
      // this method.
      if (!(fragment instanceof ConfigurationTargetFragment)) throw new AssertionError(
              "target fragment for " + this + " must implement ConfigurationTargetFragment");
      super.setTargetFragment(fragment, requestCode);
    }
}
