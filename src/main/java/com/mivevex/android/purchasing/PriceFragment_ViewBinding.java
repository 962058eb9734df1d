/*
 * Wires a PriceFragment to its purchase layout. The constructor finds each required view by id,
 * casts it to the type the fragment's field expects and stores it. For the interactive views it
 * attaches listeners that forward price edits, conversion clicks, notify-me check changes, header
 * clicks and offline reload clicks to the fragment. The private view fields keep each view that
 * received a listener, so unbind can detach it after the fragment's fields are nulled. unbind may
 * run once; a second call throws.
 */
package com.mivevex.android.purchasing;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.purchasing.widget.CheckoutButtonContainer;
import com.mivevex.android.purchasing.widget.EditPrice;
import com.mivevex.android.purchasing.widget.PackageOptionSelector;
import com.mivevex.android.purchasing.widget.PurchaseNoteEditor;
import com.mivevex.android.widget.ArtView;

public class PriceFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, and it doubles as the flag that unbind has already
   * run.
   */
  private PriceFragment target;

  /**
   * Kept alongside priceWatcher because unbind needs both the view and the same watcher instance
   * to remove it.
   */
  private View editPriceView;

  private TextWatcher priceWatcher;

  /**
   * Each of these fields holds a view only so unbind can clear the listener set on it; nothing
   * else in this class reads them.
   */
  private View convertButtonView;

  private View conversionInfoView;

  /**
   * Both checkbox views are kept as View and cast back to CompoundButton in unbind.
   */
  private View notifyMeCheckboxView;

  private View notifyMeLabelCheckboxView;

  private View notifyMeTextView;

  private View notifyMeLabelTextView;

  private View purchaseHeaderView;

  private View offlineReloadView;

  /**
   * Any missing id or wrong view type makes Utils throw at that lookup. The fields set so far stay
   * in place and the rest stay unset.
   */
  public PriceFragment_ViewBinding(final PriceFragment target, View source) {
    this.target = target;

    View view;
    // Plain fields use findRequiredViewAsType, which finds and casts in one step. Views that also
    // get a listener are fetched with findRequiredView first, so the untyped view can be kept for
    // unbind.
    target.mPriceInfo = Utils.findRequiredViewAsType(source, R.id.price_info, "field 'mPriceInfo'", TextView.class);
    view = Utils.findRequiredView(source, R.id.price_edit, "field 'mEditPrice' and method 'onEditPriceChanged'");
    target.mEditPrice = Utils.castView(view, R.id.price_edit, "field 'mEditPrice'", EditPrice.class);
    editPriceView = view;
    // Only afterTextChanged forwards, handing the fragment the Editable once each edit is applied,
    // so onEditPriceChanged sees the whole new text; for example, typing 5 after 1 delivers 15.
    priceWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
        target.onEditPriceChanged(p0);
      }
    };
    ((TextView) view).addTextChangedListener(priceWatcher);
    // The convert button and the conversion info text both call onConvertPriceClick, passing the
    // view that was clicked.
    view = Utils.findRequiredView(source, R.id.price_convert_button, "field 'mPriceConvertButton' and method 'onConvertPriceClick'");
    target.mPriceConvertButton = Utils.castView(view, R.id.price_convert_button, "field 'mPriceConvertButton'", TextView.class);
    convertButtonView = view;
    // Debounced: once a click is delivered, further clicks are ignored until the main thread runs
    // a posted reset.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConvertPriceClick(p0);
      }
    });
    // Same handler as the convert button; the description string names the field and method only
    // for the error message if the lookup fails.
    view = Utils.findRequiredView(source, R.id.currency_conversion_info, "field 'mCurrencyConversionInfo' and method 'onConvertPriceClick'");
    target.mCurrencyConversionInfo = Utils.castView(view, R.id.currency_conversion_info, "field 'mCurrencyConversionInfo'", TextView.class);
    conversionInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConvertPriceClick(p0);
      }
    });
    target.mVATWarning = Utils.findRequiredViewAsType(source, R.id.vat_warning, "field 'mVATWarning'", TextView.class);
    // Containers like this one are stored as View, so no type check is done on them.
    target.mPriceInfoContainer = Utils.findRequiredView(source, R.id.price_info_container, "field 'mPriceInfoContainer'");
    target.mSubtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'mSubtitle'", TextView.class);
    target.mDetails = Utils.findRequiredViewAsType(source, R.id.details, "field 'mDetails'", TextView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mItemImage = Utils.findRequiredViewAsType(source, R.id.item_image, "field 'mItemImage'", ArtView.class);
    target.mScroller = Utils.findRequiredViewAsType(source, R.id.scroller, "field 'mScroller'", ScrollView.class);
    target.mNotifyMeOverallContainer = Utils.findRequiredView(source, R.id.notify_me_overall_container, "field 'mNotifyMeOverallContainer'");
    target.mNotifyMeContainer = Utils.findRequiredView(source, R.id.notify_me_container, "field 'mNotifyMeContainer'");
    target.mNotifyMeLabelContainer = Utils.findRequiredView(source, R.id.notify_me_label_container, "field 'mNotifyMeLabelContainer'");
    // Check changes pass only the new checked state, and the CompoundButton argument is dropped.
    // The listener fires on any change of state, including one set from code, not only on taps.
    view = Utils.findRequiredView(source, R.id.notify_me, "field 'mNotifyMeCheckbox' and method 'onNotifyMeChecked'");
    target.mNotifyMeCheckbox = Utils.castView(view, R.id.notify_me, "field 'mNotifyMeCheckbox'", CheckBox.class);
    notifyMeCheckboxView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onNotifyMeChecked(p1);
      }
    });
    // The label checkbox has its own handler, separate from the main notify-me checkbox.
    view = Utils.findRequiredView(source, R.id.notify_me_label, "field 'mNotifyMeLabelCheckbox' and method 'onNotifyMeLabelChecked'");
    target.mNotifyMeLabelCheckbox = Utils.castView(view, R.id.notify_me_label, "field 'mNotifyMeLabelCheckbox'", CheckBox.class);
    notifyMeLabelCheckboxView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onNotifyMeLabelChecked(p1);
      }
    });
    // The two notify-me text views get click handlers that take no view argument.
    view = Utils.findRequiredView(source, R.id.notify_me_text, "field 'mNotifyMeText' and method 'onNotifyMeTextClicked'");
    target.mNotifyMeText = Utils.castView(view, R.id.notify_me_text, "field 'mNotifyMeText'", TextView.class);
    notifyMeTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNotifyMeTextClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.notify_me_label_text, "field 'mNotifyMeLabelText' and method 'onNotifyMeLabelTextClicked'");
    target.mNotifyMeLabelText = Utils.castView(view, R.id.notify_me_label_text, "field 'mNotifyMeLabelText'", TextView.class);
    notifyMeLabelTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNotifyMeLabelTextClicked();
      }
    });
    // These NYP views are only looked up and stored; none gets a listener.
    target.mNYPZeroToHide = Utils.findRequiredView(source, R.id.nyp_0_toHide, "field 'mNYPZeroToHide'");
    target.mNYPZeroDescription = Utils.findRequiredViewAsType(source, R.id.nyp_0_description, "field 'mNYPZeroDescription'", TextView.class);
    target.mNYPZeroToShow = Utils.findRequiredView(source, R.id.nyp_0_toShow, "field 'mNYPZeroToShow'");
    target.mNYPZeroExtraDetails = Utils.findRequiredView(source, R.id.nyp_0_extra_details, "field 'mNYPZeroExtraDetails'");
    target.mNYPZeroEmail = Utils.findRequiredViewAsType(source, R.id.nyp_0_email, "field 'mNYPZeroEmail'", EditText.class);
    target.mNYPZeroCountry = Utils.findRequiredViewAsType(source, R.id.nyp_0_country, "field 'mNYPZeroCountry'", TextView.class);
    target.mNYPZeroZip = Utils.findRequiredViewAsType(source, R.id.nyp_0_zip, "field 'mNYPZeroZip'", EditText.class);
    target.mNYPZeroEmailExplanation = Utils.findRequiredViewAsType(source, R.id.nyp_0_email_explanation, "field 'mNYPZeroEmailExplanation'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescription'", TextView.class);
    target.mFixedPrice = Utils.findRequiredViewAsType(source, R.id.price_fixed, "field 'mFixedPrice'", TextView.class);
    target.mPriceHeader = Utils.findRequiredViewAsType(source, R.id.price_header, "field 'mPriceHeader'", TextView.class);
    target.mPurchaseParentButton = Utils.findRequiredViewAsType(source, R.id.purchase_parent_button, "field 'mPurchaseParentButton'", TextView.class);
    target.mPurchaseNoteEditor = Utils.findRequiredViewAsType(source, R.id.purchase_note_editor, "field 'mPurchaseNoteEditor'", PurchaseNoteEditor.class);
    target.mCheckoutContainer = Utils.findRequiredViewAsType(source, R.id.checkout_container, "field 'mCheckoutContainer'", CheckoutButtonContainer.class);
    // The header is stored as a plain View, so no cast is needed, yet it still gets a click
    // listener.
    view = Utils.findRequiredView(source, R.id.purchase_header, "field 'mPurchasableHeader' and method 'onPurchaseHeaderClicked'");
    target.mPurchasableHeader = view;
    purchaseHeaderView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPurchaseHeaderClicked();
      }
    });
    target.mPackageOptions = Utils.findRequiredViewAsType(source, R.id.options, "field 'mPackageOptions'", PackageOptionSelector.class);
    target.mMerchDescription = Utils.findRequiredViewAsType(source, R.id.merch_description, "field 'mMerchDescription'", TextView.class);
    target.mMerchFulfillment = Utils.findRequiredViewAsType(source, R.id.merch_fulfillment, "field 'mMerchFulfillment'", TextView.class);
    target.mDiscountHeader = Utils.findRequiredViewAsType(source, R.id.discount_header, "field 'mDiscountHeader'", TextView.class);
    target.mDiscountInfo = Utils.findRequiredViewAsType(source, R.id.discount_info, "field 'mDiscountInfo'", TextView.class);
    target.mPurchaseBanner = Utils.findRequiredViewAsType(source, R.id.purchase_banner, "field 'mPurchaseBanner'", TextView.class);
    target.mOfflineMessage = Utils.findRequiredView(source, R.id.offline_message_holder, "field 'mOfflineMessage'");
    // Last listener set in the constructor; the reload prompt calls onOfflineReloadClicked with no
    // arguments.
    view = Utils.findRequiredView(source, R.id.offline_message_reload_prompt, "field 'mOfflineReload' and method 'onOfflineReloadClicked'");
    target.mOfflineReload = Utils.castView(view, R.id.offline_message_reload_prompt, "field 'mOfflineReload'", TextView.class);
    offlineReloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOfflineReloadClicked();
      }
    });
  }

  @Override
  public void unbind() {
    PriceFragment target = this.target;
    // target is cleared before anything else, so a second call fails here instead of nulling the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields drops its references to the views. The listeners still hold
    // the fragment, which is why they are detached below.
    target.mPriceInfo = null;
    target.mEditPrice = null;
    target.mPriceConvertButton = null;
    target.mCurrencyConversionInfo = null;
    target.mVATWarning = null;
    target.mPriceInfoContainer = null;
    target.mSubtitle = null;
    target.mDetails = null;
    target.mTitle = null;
    target.mItemImage = null;
    target.mScroller = null;
    target.mNotifyMeOverallContainer = null;
    target.mNotifyMeContainer = null;
    target.mNotifyMeLabelContainer = null;
    target.mNotifyMeCheckbox = null;
    target.mNotifyMeLabelCheckbox = null;
    target.mNotifyMeText = null;
    target.mNotifyMeLabelText = null;
    target.mNYPZeroToHide = null;
    target.mNYPZeroDescription = null;
    target.mNYPZeroToShow = null;
    target.mNYPZeroExtraDetails = null;
    target.mNYPZeroEmail = null;
    target.mNYPZeroCountry = null;
    target.mNYPZeroZip = null;
    target.mNYPZeroEmailExplanation = null;
    target.mDescription = null;
    target.mFixedPrice = null;
    target.mPriceHeader = null;
    target.mPurchaseParentButton = null;
    target.mPurchaseNoteEditor = null;
    target.mCheckoutContainer = null;
    target.mPurchasableHeader = null;
    target.mPackageOptions = null;
    target.mMerchDescription = null;
    target.mMerchFulfillment = null;
    target.mDiscountHeader = null;
    target.mDiscountInfo = null;
    target.mPurchaseBanner = null;
    target.mOfflineMessage = null;
    target.mOfflineReload = null;

    ((TextView) editPriceView).removeTextChangedListener(priceWatcher);
    priceWatcher = null;
    // The view reference is cleared only after the watcher is removed, since the removal needs it.
    editPriceView = null;
    convertButtonView.setOnClickListener(null);
    convertButtonView = null;
    conversionInfoView.setOnClickListener(null);
    conversionInfoView = null;
    ((CompoundButton) notifyMeCheckboxView).setOnCheckedChangeListener(null);
    notifyMeCheckboxView = null;
    ((CompoundButton) notifyMeLabelCheckboxView).setOnCheckedChangeListener(null);
    notifyMeLabelCheckboxView = null;
    notifyMeTextView.setOnClickListener(null);
    notifyMeTextView = null;
    notifyMeLabelTextView.setOnClickListener(null);
    notifyMeLabelTextView = null;
    // Click listeners are cleared by setting null, mirroring the setOnClickListener calls in the
    // constructor.
    purchaseHeaderView.setOnClickListener(null);
    purchaseHeaderView = null;
    offlineReloadView.setOnClickListener(null);
    // After this the binding holds no views, watchers or target.
    offlineReloadView = null;
  }
}
