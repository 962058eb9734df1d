/*
 * Runs a single-item purchase screen for a release, track or merch package. It reads the item, an
 * optional parent release and a referrer from the arguments, applies any subscriber discount, and
 * draws the price, descriptions, image, notification and seller sections. Loading is a chain:
 * onStart fetches extras when the user is logged in, loadPurchaseData may swap in a fuller
 * preorder record, and loadFollowState fetches seller details and follow state, then re-renders.
 * Price edits, option and quantity picks and country changes update shared fields, and
 * renderPurchaseViews redraws the screen from them. Checkout packs those fields into an order for
 * the host activity, while a zero name-your-price leads to a free download.
 */
package com.mivevex.android.purchasing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import api.Controllers;

import app.auth.LoginController;

import app.checkout.ClientPrefs2;
import app.checkout.Refreshable;
import app.checkout.ReturnPolicyFragment;
import app.checkout.TraderDetailsDialog;

import app.support2.CurrencyFormatter;
import app.support2.MerchFulfillmentText;

import logging.Logs;

import platform.NetworkMonitor;

import tellato.purchasing.PurchaseRepository;

import app.ui.base.TextLinkSpan;

import app.stats.StatsController;

import app.text.LocalizedStrings;

import app.ui.common.BaseFragment;
import app.ui.common.TrackingActivity;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.purchasing.model.Country;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.android.purchasing.widget.CheckoutButtonContainer;
import com.mivevex.android.purchasing.widget.EditPrice;
import com.mivevex.android.purchasing.widget.PackageOptionSelector;
import com.mivevex.android.purchasing.widget.PurchaseNoteEditor;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.PackageOption;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.ArtView;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.purchasing.data.Discount;
import com.mivevex.tellato.purchasing.data.ExtrasResponse;
import com.mivevex.tellato.purchasing.data.ShippingAndTaxResponse;
import com.mivevex.tellato.purchasing.data.TraderDetails;
import com.mivevex.shared.checkout.data.BuyerInfo;
import com.mivevex.shared.checkout.data.ClientPrefs;
import com.mivevex.shared.checkout.data.DiscountType;
import com.mivevex.shared.checkout.data.DownloadType;
import com.mivevex.shared.checkout.data.NotificationPrefs;
import com.mivevex.shared.checkout.data.PackageInfo;
import com.mivevex.shared.checkout.data.SaleItem;
import com.mivevex.shared.checkout.data.SaleItemDisplay;
import com.mivevex.shared.checkout.data.SaleItemType;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes network status changes and receives the three PurchaseRepository callbacks (extras,
 * shipping and tax, trader details) that feed the loading chain. The repository calls back into
 * this instance, so results can arrive after the view is gone. That is why several callbacks check
 * isAdded or getContext first.
 */
public class BuyDialogFragment extends BaseFragment implements Observer,
        PurchaseRepository.ExtrasCallback, PurchaseRepository.ShippingAndTaxCallback,
        PurchaseRepository.TraderDetailsCallback {
  /**
   * Argument key for the item being bought. onCreate casts and uses the value without a null
   * check, so a Purchasable must be supplied under this key.
   */
  public static String ARG_PURCHASABLE = "com.mivevex.buyDialog.args.purchasable";
  /**
   * Optional key. For a track it holds the containing release, which drives the parent purchase
   * button, the image and artist fallbacks, and preorder details.
   */
  public static String ARG_PARENT_PURCHASABLE = "com.mivevex.buyDialog.args.parentPurchasable";
  /**
   * Optional key whose string is passed to the order as its payment id, or an empty string when it
   * is absent.
   */
  public static String ARG_REFERRER = "com.mivevex.buyDialog.args.referrer";

  public View rootView;
  public TextView priceInfo;
  public EditPrice priceEdit;
  public View priceInfoContainer;
  public TextView priceConvertButton;
  public TextView currencyConversionInfo;
  public TextView vatWarning;
  public TextView subtitle;
  public TextView details;
  public TextView title;
  public ArtView itemImage;
  public TextView fixedPrice;
  public TextView priceHeader;
  public View notifyMeOverall;
  public View notifyMeContainer;
  public View notifyMeLabelContainer;
  public CheckBox notifyMeCheck;
  public CheckBox notifyMeLabelCheck;
  public TextView notifyMeText;
  public TextView notifyMeLabelText;
  public View nypHideView;
  public TextView nypDescription;
  public View nypShowView;
  public View nypExtraDetails;
  public EditText nypEmail;
  public TextView nypCountry;
  public EditText nypZip;
  public TextView nypEmailExplanation;
  public TextView description;
  public TextView parentButton;
  public PurchaseNoteEditor noteEditor;
  public CheckoutButtonContainer checkoutContainer;
  public ScrollView scroller;
  public View header;
  public PackageOptionSelector optionSelector;
  public TextView merchDescription;
  public TextView merchFulfillment;
  public TextView soldBy;
  public TextView returnPolicy;
  public TextView discountHeader;
  public TextView discountInfo;
  public TextView giftCardBanner;
  /**
   * Result of applying band and selling-band subscriber discounts in onCreate. It stays null when
   * the item has no discount, and getDiscountedPrice then falls back to the list price.
   */
  public Discount.DiscountedResult discountResult;
  public View offlineHolder;
  public TextView offlineReloadPrompt;
  /**
   * Number of units from the option selector. Displayed prices, converted totals, the shipping
   * request and the sale item all multiply by or carry this value.
   */
  public int quantity = 1;
  /**
   * This is the unit price sent at checkout. For fixed-price items onCreate seeds it with the list
   * price; otherwise it is parsed from the price field and becomes 0 when the text is unparseable.
   */
  public double nameYourPrice;
  /**
   * Label id when the item's label id is positive, otherwise the band id. It is the seller key for
   * the trader details request and appears in that request's error message.
   */
  public long labelOrBandId;
  public boolean notifyMe;
  public boolean notifyMeLabel;
  /**
   * Raised while renderPurchaseViews copies notifyMe and notifyMeLabel into the checkboxes. The
   * change listeners then skip storing the value and re-rendering during that copy.
   */
  public boolean ignoringCheckChanges;
  /**
   * Whether the logged-in user follows the label, set by the follow lookup. A logged-in user sees
   * the label notification row only while this is false.
   */
  public boolean labelFollowed;
  /**
   * Buyer country and currency. onAttach seeds it from client prefs and onCountryChanged replaces
   * it; every conversion uses its currency code as the target.
   */
  public Country country;
  /**
   * Most recent total converted into the buyer currency, written by both updateConvertedTotal and
   * updateMerchTotal.
   */
  public double convertedPrice;
  /**
   * Text typed into the note editor, mirrored on every change. renderPurchaseViews rebinds it so
   * it survives redraws, and startCheckout sends it as the order id.
   */
  public String message;
  public Purchasable purchasable;
  public Purchasable parentPurchasable;
  /**
   * A weak reference does not keep the activity alive. It stays null when the attaching context is
   * not a BuyDialogHost, and each use reads get() and skips its work when the host has been
   * collected.
   */
  public WeakReference<BuyDialogHost> hostRef;
  public TraderDetails traderDetails;
  /**
   * Extras from the repository. It is null for logged-out users or after a failed fetch, and the
   * gift-card banner then stays hidden.
   */
  public ExtrasResponse extras;
  /**
   * Created only by setupEmailForm, for items that require an email. The zero-price click listener
   * and the country picker read it, so they rely on that form existing.
   */
  public BuyerForm buyerForm;
  /**
   * Keeps the gift-card banner stats event to at most once per fragment instance, even though
   * renderPurchaseViews runs many times.
   */
  public boolean giftCardBannerShown;
  /**
   * Image ids remembered while the picture is rendered. startCheckout passes artworkId as the
   * display image and merchImageId as the package image; either stays null when the other kind of
   * image, or none, was shown.
   */
  public Long artworkId;
  public Long merchImageId;
  /**
   * Last successful shipping and tax response for a package. updateMerchTotal draws nothing until
   * it is set, and a failed later request leaves the old value in place.
   */
  public ShippingAndTaxResponse shippingAndTax;
  public String referrer;
  /**
   * Starts true and is re-read from the platform in onCreateView and on each network event. While
   * it is false the click handlers reset the host instead of proceeding, and loadFollowState shows
   * the offline panel.
   */
  public boolean online = true;

  /**
   * Handles the button shown for a zero name-your-price. Online, it opens the free-download screen
   * with the buyer form's email, country code and postal code plus the item; offline, it resets
   * the host.
   */
  public final View.OnClickListener nypZeroClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (BuyDialogFragment.this.online) {
        // The stats event is recorded only for albums.
        if (BuyDialogFragment.this.purchasable.getPurchasableMetadata().isAlbum()) {
          StatsController.getInstance().recordEvent("nyp_zero_download_album");
        }
        Intent freeDownloadIntent = new Intent(view.getContext(), ThanksForNothingActivity.class);
        freeDownloadIntent.putExtra("email", BuyDialogFragment.this.buyerForm.email);
        freeDownloadIntent.putExtra("country", BuyDialogFragment.this.buyerForm.country.getCode());
        freeDownloadIntent.putExtra("postal_code", BuyDialogFragment.this.buyerForm.postalCode);
        freeDownloadIntent.putExtra("purchasable", BuyDialogFragment.this.purchasable);
        startActivity(freeDownloadIntent);
      } else {
        BuyDialogFragment.this.advanceHost();
      }
    }
  };

  /**
   * Country picker for the email form. Unlike showCountryPicker, it changes only buyerForm.country
   * and the shown name, not client prefs or prices.
   */
  public final View.OnClickListener countryClickListener = new CountryPickerListener(this);

  /**
   * Validates before checkout. A price below the discounted price gets state 3 and stops; a
   * package with options but no choice gets state 4; anything else starts checkout. Offline, it
   * resets the host instead.
   */
  public final View.OnClickListener checkoutClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (BuyDialogFragment.this.online) {
        double price = BuyDialogFragment.this.getDiscountedPrice();
        // The 0.00001 tolerance keeps floating-point noise from rejecting an exact match. With a
        // discounted price of 7.00, an entry of 5.00 is below 6.99999 and is rejected, while 7.00
        // passes.
        if (BuyDialogFragment.this.nameYourPrice < (price - 0.00001)) {
          BuyDialogFragment.this.checkoutContainer.setState(3);
          return;
        }
        // Short-circuit evaluation means the PackageDetails cast runs only after isPackage() is
        // true.
        if (BuyDialogFragment.this.selectedOption == null && BuyDialogFragment.this.purchasable.getPurchasableMetadata().isPackage()
                && ((PackageDetails) BuyDialogFragment.this.purchasable).hasOptions()) {
          BuyDialogFragment.this.checkoutContainer.setState(4);
        } else {
          BuyDialogFragment.this.startCheckout();
        }
      } else {
        BuyDialogFragment.this.advanceHost();
      }
    }
  };

  /**
   * Package option chosen in the option selector. It stays null until a choice is made, which
   * blocks checkout for packages that have options.
   */
  public PackageOption selectedOption;

  /**
   * Contract for the hosting activity. Besides these two methods, dismissHost and advanceHost call
   * onDismissed and reset, which come from Refreshable.
   */
  public interface BuyDialogHost extends Refreshable {
    void startPurchase(ConfirmOrderFragment.OrderInfo info);

    void openPurchasable(Purchasable purchasable);
  }

  public BuyDialogFragment() {
  }

  /**
   * A failed extras fetch is logged and ignored. Either way, the loading chain continues with
   * loadPurchaseData.
   */
  @Override
  public void onExtrasLoaded(ExtrasResponse response, Throwable t) {
    if (t == null) {
      this.extras = response;
    } else {
      BCLog.API_LOG.error("Error fetching purchase view extras... continuing without.");
    }
    this.loadPurchaseData();
  }

  /**
   * Removes one [[ ]] marker pair and colours both the text that was inside it and the first
   * occurrence of the highlight string. It returns null when detached. Because the two opening
   * brackets are removed, the marked text sits from linkStart up to linkEnd minus 2 in the result.
   */
  @SuppressWarnings("ConstantConditions")
  public final SpannableStringBuilder highlightCurrency(String input, String highlight) {
    Context ctx = getContext();
    if (ctx == null) {
      return null;
    }
    // strip the [[ ]] markers and colour the enclosed text and the currency code
    SpannableStringBuilder str = new SpannableStringBuilder();
    // Example: "Pay [[about]] 5 EUR" gives linkStart 4 and linkEnd 11. The result "Pay about 5
    // EUR" gets a span from 4 to 9 over "about", and the highlight "EUR" is found at 12 and
    // coloured from 12 to 15.
    int linkStart = input.indexOf("[[");
    int linkEnd = input.indexOf("]]");
    // The input must contain both markers in order; otherwise indexOf yields -1 and substring
    // throws.
    str.append(input.substring(0, linkStart));
    str.append(input.substring(linkStart + 2, linkEnd));
    str.append(input.substring(linkEnd + 2));
    // The search runs on the stripped text, so its position is already in result coordinates. It
    // is -1 when the code does not appear, and that span is then skipped.
    int start = str.toString().indexOf(highlight);
    str.setSpan(
            new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.bcLink)),
            linkStart,
            linkEnd - 2,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    if (start > -1) {
      str.setSpan(
              new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.bcLink)),
              start,
              highlight.length() + start,
              Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }
    return str;
  }

  /**
   * Asks for a five-digit postal code for a country that requires one. OK saves the country with
   * the code and dismisses the host; Cancel only dismisses the host. The dismiss and cancel
   * listeners also call dismissHost, so the host is told on each way out, possibly more than once.
   */
  public final void showZipDialog(final Country country) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.purchase_flow_zip_dialog_title);
    final EditText input = new EditText(getActivity());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.BOTTOM;
    input.setGravity(Gravity.START | Gravity.BOTTOM);
    input.setLayoutParams(lp);
    builder.setView(input);
    builder.setPositiveButton(R.string.purchase_flow_zip_dialog_positive, (dialog, which) -> {
      String zipCode = input.getText().toString();
      BuyDialogFragment.this.saveCountryAndPostal(country, zipCode);
      BuyDialogFragment.this.dismissHost();
      dialog.dismiss();
    });
    builder.setNegativeButton(R.string.purchase_flow_zip_dialog_negative, (dialog, which) -> {
      BuyDialogFragment.this.dismissHost();
      dialog.dismiss();
    });
    AlertDialog dialog = builder.create();
    // Digits-only keyboard. Together with the length filter and the watcher below, the code can be
    // confirmed only at exactly five characters.
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    // Refuses any new input once the existing text already has five or more characters. Returning
    // null keeps the proposed change.
    input.setFilters(new InputFilter[]{(src, start, end, dst, dstart, dend) -> {
      if (dst.length() >= 5) {
        return "";
      }
      return null;
    }});
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Enables OK only at exactly five characters: "1234" keeps it disabled and "12345" enables
        // it.
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setEnabled(s.length() == 5);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    // Posting defers the keyboard request until focus has settled. It is skipped when the fragment
    // has no activity.
    input.setOnFocusChangeListener((view, hasFocus) -> {
      view.post(() -> {
        Activity ctx = BuyDialogFragment.this.getActivity();
        if (ctx == null) {
          return;
        }
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
      });
    });
    // Runs once the dialog is shown. It clears the minimum height of the custom panel's parent so
    // the dialog fits the single field, focuses the field, and disables OK to match the empty
    // text.
    dialog.setOnShowListener(dialogInterface -> {
      if (dialog.getWindow() == null) {
        return;
      }
      View topView = dialog.getWindow().findViewById(android.R.id.custom);
      ((View) topView.getParent()).setMinimumHeight(0);
      input.requestFocus();
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    });
    dialog.setOnDismissListener(dialogInterface -> BuyDialogFragment.this.dismissHost());
    dialog.setOnCancelListener(dialogInterface -> BuyDialogFragment.this.dismissHost());
    dialog.show();
  }

  /**
   * Returns the typed price, or -1 when the field is empty or not a number; the not-a-number case
   * also logs a warning. For example, "4.5" gives 4.5, while "" and "abc" give -1, which falls
   * below any zero or positive minimum.
   */
  public final double parseNameYourPrice() {
    double price = -1;
    try {
      if (!TextUtils.isEmpty(this.priceEdit.getText())) {
        price = Double.parseDouble(this.priceEdit.getText().toString());
      }
    } catch (NumberFormatException e) {
      Logs.PURCHASING.warnException(e, "Invalid format:", this.priceEdit.getText().toString());
    }
    return price;
  }

  /**
   * Clamps the entered price to at least zero and at least the discounted price. With a discounted
   * price of 7, an entry of 10 gives 10, while an empty field gives max(max(-1, 0), 7) = 7.
   */
  public final double getEffectivePrice() {
    return Math.max(Math.max(this.parseNameYourPrice(), 0), this.getDiscountedPrice());
  }

  /**
   * Returns the list price, unless a discount was applied, in which case it returns the discount's
   * final price.
   */
  public final double getDiscountedPrice() {
    if (this.discountResult == null || !this.discountResult.isDiscounted()) {
      return this.purchasable.getPurchaseInfo().getPrice();
    } else {
      return this.discountResult.getFinalPrice();
    }
  }

  /**
   * Formats the zero-price explanation with the artist and a minimum price text (small for tracks,
   * medium otherwise), then makes the [[ ]] section a TextLinkSpan in the given colour that runs
   * linkListener. It returns null when detached. The span bounds are read from the builder's
   * length, so no offset arithmetic is needed, but the resource text must contain both markers.
   */
  public final CharSequence buildNypDescription(int linkColor, View.OnClickListener linkListener) {
    Context ctx = this.getContext();
    if (ctx == null) {
      return null;
    }

    String descriptionString =
            this.getResources().getString(this.purchasable.getPurchasableMetadata().isTrack() ? R.string.purchase_flow_nyp0_description_track : R.string.purchase_flow_nyp0_description,
                    this.purchasable.getPurchasableMetadata().getArtist(),
                    this.purchasable.getPurchasableMetadata().isTrack() ?
                            CurrencyFormatter.formatSmallMinPrice(this.purchasable.getPurchaseInfo().getCurrency()) :
                            CurrencyFormatter.formatMediumMinPrice(this.purchasable.getPurchaseInfo().getCurrency()));
    SpannableStringBuilder str = new SpannableStringBuilder();
    int linkStart = descriptionString.indexOf("[[");
    int linkEnd = descriptionString.indexOf("]]");
    str.append(descriptionString.substring(0, linkStart));
    int spanStart = str.length();
    str.append(descriptionString.substring(linkStart + 2, linkEnd));
    int spanEnd = str.length();
    str.append(descriptionString.substring(linkEnd + 2));
    str.setSpan(new TextLinkSpan(ContextCompat.getColor(ctx, linkColor), true, linkListener),
            spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return str;
  }

  /**
   * Appends the trader name to the "sold by" label and colours only the name, from the label's
   * length to the end. It returns null when detached or before trader details load.
   */
  @SuppressWarnings("ConstantConditions")
  public final SpannableStringBuilder buildSoldByText() {
    Context ctx = this.getContext();
    if (ctx == null || this.traderDetails == null) {
      return null;
    }
    String soldByString = ctx.getString(R.string.purchase_flow_buy_dialog_sold_by);
    SpannableStringBuilder str = new SpannableStringBuilder();
    str.append(soldByString);
    str.append(this.traderDetails.getName());
    int pageNameStart = soldByString.length();
    int pageNameEnd = str.length();
    str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.bcLink)),
            pageNameStart, pageNameEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    return str;
  }

  /**
   * Type codes "a", "t" and "p" select album, track or merch titles, each with a preorder variant.
   * Any other code, and a missing purchasable, fall back to the album wording.
   */
  public CharSequence buildTitle() {
    if (this.purchasable == null) {
      return this.getString(R.string.purchase_flow_title_buy_album);
    }
    switch (this.purchasable.getPurchasableMetadata().getType()) {
      case "a":
        return this.getString(this.purchasable.getPurchasableMetadata().isPreorder() ? R.string.purchase_flow_title_preorder_album : R.string.purchase_flow_title_buy_album);
      case "t":
        return this.getString(this.purchasable.getPurchasableMetadata().isPreorder() ? R.string.purchase_flow_title_preorder_track : R.string.purchase_flow_title_buy_track);
      case "p":
        return this.getString(this.purchasable.getPurchasableMetadata().isPreorder() ? R.string.purchase_flow_title_preorder_merch : R.string.purchase_flow_title_buy_merch);
    }
    return this.getString(this.purchasable.getPurchasableMetadata().isPreorder() ? R.string.purchase_flow_title_preorder_album : R.string.purchase_flow_title_buy_album);
  }

  /**
   * Seeds country from client prefs before any view is built. It keeps a host reference only when
   * the activity implements BuyDialogHost.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.country = new Country(
            Controllers.getClientPrefs().getCountry(), Controllers.getClientPrefs().getCurrency());
    if (context instanceof BuyDialogHost) {
      this.hostRef = new WeakReference<>((BuyDialogHost) context);
    }
  }

  /**
   * Redraws the whole screen from the fragment's fields, so it can be called after any change. It
   * returns early when detached, without an item, or before onCreateView has bound priceInfo. It
   * ends by refreshing the seller section and the price summary and, for packages, sending a new
   * shipping and tax request.
   */
  public final void renderPurchaseViews() {
    if (this.getContext() == null || this.purchasable == null || this.priceInfo == null) {
      return;
    }
    Resources r = this.getResources();
    this.priceInfo.setText(CurrencyFormatter.getPriceInfo(this.getContext(), this.purchasable, this.discountResult));
    // Discount rows stay hidden unless a discount was applied and its type is "a". The text then
    // names the percentage and differs for band subscribers and other supporters.
    discountHeader.setVisibility(View.GONE);
    discountInfo.setVisibility(View.GONE);
    if (discountResult != null && discountResult.isDiscounted()) {
      Discount bandDiscount = discountResult.getAppliedDiscount();
      if (bandDiscount != null && "a".equals(bandDiscount.getType())) {
        discountHeader.setVisibility(View.VISIBLE);
        discountInfo.setVisibility(View.VISIBLE);

        boolean followedBand = Controllers.getSubscriptionsController().isSubscribed(this.purchasable.getPurchasableMetadata().getBandId());
        int resId = followedBand ? R.string.purchase_flow_discount_text_subscribers : R.string.purchase_flow_discount_text_supporters;
        discountInfo.setText(getString(resId, bandDiscount.getPercent()));
      }
    }

    // A fixed price shows the discounted unit price times quantity (for example 12.00 × 3 = 36.00)
    // instead of the editable field. Otherwise the editable field gets the item currency and, for
    // packages, a per-item header.
    if (this.purchasable.getPurchaseInfo().isFixedPrice()) {
      this.priceHeader.setText(R.string.purchase_flow_price);
      this.priceEdit.setVisibility(View.GONE);
      this.fixedPrice.setVisibility(View.VISIBLE);
      double fixedPrice = this.getDiscountedPrice();
      CharSequence priceText = CurrencyFormatter.formatFixedPrice(
              this.purchasable.getPurchaseInfo().getCurrency(),
              fixedPrice * this.quantity);
      this.fixedPrice.setText(priceText);
    } else {
      this.priceHeader.setText(this.purchasable.getPurchasableMetadata().isPackage() ?
              R.string.purchase_flow_name_your_price_per_item :
              R.string.purchase_flow_name_your_price);
      this.fixedPrice.setVisibility(View.GONE);
      this.priceEdit.setVisibility(View.VISIBLE);
      this.priceEdit.setCurrency(this.purchasable.getPurchaseInfo().getCurrency());
    }

    this.optionSelector.setPurchasable(this.purchasable);

    PurchasableMetaData itemMetaData = this.purchasable.getPurchasableMetadata();
    PurchasableMetaData parentMetaData = this.parentPurchasable == null ? null : this.parentPurchasable.getPurchasableMetadata();
    // talrevia is the item itself or its parent, or null when neither is a TalreviaInfo. The
    // preorder text needs its date and track count.
    TalreviaInfo talrevia = this.purchasable instanceof TalreviaInfo ?
            (TalreviaInfo) this.purchasable :
            (this.parentPurchasable == null || !(this.parentPurchasable instanceof TalreviaInfo) ? null : (TalreviaInfo) this.parentPurchasable);
    // Both merch rows are hidden first and shown again only in the package branch.
    this.merchDescription.setVisibility(View.GONE);
    this.merchFulfillment.setVisibility(View.GONE);
    if (itemMetaData.isPackage()) {
      PackageDetails details = (PackageDetails) this.purchasable;

      if (!TextUtils.isEmpty(details.getDescription())) {
        this.merchDescription.setVisibility(View.VISIBLE);
        this.merchDescription.setText(details.getDescription());
      }

      this.merchFulfillment.setVisibility(View.VISIBLE);
      this.merchFulfillment.setText(MerchFulfillmentText.getFulfillmentBlurb(this.getActivity(), details));

      // describe the digital download included with the package
      if (details.hasDownload()) {
        // The download text depends on the parent. With no parent title it uses the generic
        // digital text; a preorder parent or an ordinary parent is named by its title; each case
        // has a logged-out variant.
        final String downloadDescriptionText;
        if (parentMetaData == null || TextUtils.isEmpty(parentMetaData.getTitle())) {
          int id = Login.getInstance().isLoggedIn() ? R.string.digital_purchase_description : R.string.digital_purchase_description_loggedout;
          downloadDescriptionText = this.getString(id);
        } else if (parentMetaData.isPreorder()) {
          int id = Login.getInstance().isLoggedIn() ? R.string.merch_purchase_description_with_preorder_download : R.string.merch_purchase_description_with_preorder_download_loggedout;
          downloadDescriptionText = this.getResources().getString(id, parentMetaData.getTitle());
        } else {
          int id = Login.getInstance().isLoggedIn() ? R.string.merch_purchase_description_with_download : R.string.merch_purchase_description_with_download_loggedout;
          downloadDescriptionText = this.getString(id, parentMetaData.getTitle());
        }

        // The [[ ]] markers are stripped and the marked text italicised only when both appear in
        // order; otherwise the text is shown as is. As in highlightCurrency, the marked text ends
        // at linkEnd minus 2 after stripping.
        SpannableStringBuilder descWText = new SpannableStringBuilder();
        int linkStart = downloadDescriptionText.indexOf("[[");
        int linkEnd = downloadDescriptionText.indexOf("]]");
        if (linkStart >= 0 && linkEnd > linkStart) {
          descWText.append(downloadDescriptionText.substring(0, linkStart));
          descWText.append(downloadDescriptionText.substring(linkStart + 2, linkEnd));
          descWText.append(downloadDescriptionText.substring(linkEnd + 2));

          descWText.setSpan(new StyleSpan(Typeface.ITALIC), linkStart, linkEnd - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
          descWText.append(downloadDescriptionText);
        }
        this.description.setText(descWText);
      } else {
        this.description.setVisibility(View.GONE);
      }
    } else if (itemMetaData.isPreorder() && talrevia != null) {
      // Preorder text comes from the release record. It uses the release date, in seconds
      // multiplied by 1000 for milliseconds, and the downloadable track count, which also picks
      // the plural form. A count of zero switches to a separate no-tracks string.
      final String buyText;
      String formattedDate = DateUtils.formatDateTime(
              this.getActivity(),
              talrevia.getReleaseDate() * 1000L,
              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
      buyText = this.getResources().getQuantityString(
              R.plurals.price_fragment_preorder_download_description_digital,
              talrevia.getNumDownloadableTracks(),
              talrevia.getTitle(),
              talrevia.getNumDownloadableTracks(),
              formattedDate);

      String digbuy = buyText;
      if (talrevia.getNumDownloadableTracks() == 0) {
        digbuy = this.getResources().getString(R.string.price_fragment_preorder_download_description_digital_no_tracks,
                talrevia.getTitle(),
                formattedDate);
      }
      SpannableStringBuilder descWText = new SpannableStringBuilder();
      int linkStart = digbuy.indexOf("[[");
      int linkEnd = digbuy.indexOf("]]");
      if (linkStart >= 0 && linkEnd > linkStart) {
        descWText.append(digbuy.substring(0, linkStart));
        descWText.append(digbuy.substring(linkStart + 2, linkEnd));
        descWText.append(digbuy.substring(linkEnd + 2));

        descWText.setSpan(new StyleSpan(Typeface.ITALIC), linkStart, linkEnd - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      } else {
        descWText.append(digbuy);
      }
      this.description.setText(descWText);
    } else {
      // Items that are neither packages nor preorders with release details get the generic digital
      // description.
      this.description.setText(Login.getInstance().isLoggedIn() ? R.string.digital_purchase_description : R.string.digital_purchase_description_loggedout);
    }

    itemImage.setVisibility(View.VISIBLE);
    // Uses the item's first image id when it is positive, else the parent's first image, else
    // hides the image. imagesAreArt picks the artwork or merch loader and decides whether
    // artworkId or merchImageId is recorded for checkout.
    if (itemMetaData.getImageIds().length > 0 && itemMetaData.getImageIds()[0] > 0) {
      if (itemMetaData.imagesAreArt()) {
        artworkId = itemMetaData.getImageIds()[0];
        Artwork.loadIntoPurchasingImage(itemImage, artworkId);
      } else {
        merchImageId = itemMetaData.getImageIds()[0];
        Image.loadMerchIntoPurchasingImage(itemImage, merchImageId);
      }
    } else if (parentMetaData != null && parentMetaData.getImageIds().length > 0) {
      if (parentMetaData.imagesAreArt()) {
        artworkId = parentMetaData.getImageIds()[0];
        Artwork.loadIntoPurchasingImage(itemImage, artworkId);
      } else {
        merchImageId = parentMetaData.getImageIds()[0];
        Image.loadMerchIntoPurchasingImage(itemImage, merchImageId);
      }
    } else {
      itemImage.setVisibility(View.GONE);
    }

    // Passing the stored message keeps the note text across redraws.
    this.noteEditor.bindPurchasable(this.purchasable, this.parentPurchasable, this.message);

    this.title.setText(itemMetaData.getTitle());
    String artistName = itemMetaData.getArtist();
    // Falls back to the parent's artist when the item has none.
    if (artistName == null && parentMetaData != null) {
      artistName = parentMetaData.getArtist();
    }
    this.subtitle.setText(r.getString(R.string.purchase_flow_by_artist, artistName));

    // Packages show their type name, with a digital track or album suffix when a download is
    // included. Other items are labelled as a digital track or album.
    if (this.purchasable instanceof PackageDetails) {
      PackageDetails packageDetails = (PackageDetails) this.purchasable;
      if (packageDetails.hasDownload()) {
        int resId = packageDetails.isDownloadATrack() ? R.string.package_details_type_name_and_digital_track : R.string.package_details_type_name_and_digital_album;
        this.details.setText(this.getContext().getString(resId, packageDetails.getTypeName()));
      } else {
        this.details.setText(packageDetails.getTypeName());
      }
    } else {
      this.details.setText(itemMetaData.isTrack() ? R.string.digital_track : R.string.digital_album);
    }


    PurchaseInfo purchaseInfo = this.purchasable.getPurchaseInfo();
    // Gives the checkout container the price, type and discount for its own validation.
    // Fixed-price items then go straight to state 1, the state updateCheckoutButton uses for an
    // acceptable price.
    this.checkoutContainer.updatePriceValidation(purchaseInfo, itemMetaData.getType(), this.discountResult);
    if (this.purchasable.getPurchaseInfo().isFixedPrice()) {
      this.checkoutContainer.setState(1);
    }
    this.notifyMeText.setText(r.getString(
            R.string.purchase_flow_notify_me_band,
            itemMetaData.getArtist()));
    if (itemMetaData.getLabelName() != null) {
      this.notifyMeLabelText.setText(r.getString(
              R.string.purchase_flow_notify_me_label,
              Utils.formatDisplayName(itemMetaData.getLabelName())));
    }
    // Logged-out users see the band row and, when there is a label, the label row. Logged-in users
    // see only the label row, and only for a label they do not follow. Otherwise the section is
    // hidden.
    this.notifyMeOverall.setVisibility(View.GONE);
    if (!Login.getInstance().isLoggedIn()) {
      this.notifyMeOverall.setVisibility(View.VISIBLE);
      this.notifyMeContainer.setVisibility(View.VISIBLE);
      if (itemMetaData.getLabelName() != null) {
        this.notifyMeLabelContainer.setVisibility(View.VISIBLE);
      } else {
        this.notifyMeLabelContainer.setVisibility(View.GONE);
      }
    } else if (itemMetaData.getLabelName() != null && !this.labelFollowed) {
      this.notifyMeOverall.setVisibility(View.VISIBLE);
      this.notifyMeLabelContainer.setVisibility(View.VISIBLE);
      this.notifyMeContainer.setVisibility(View.GONE);
    } else {
      this.notifyMeOverall.setVisibility(View.GONE);
    }

    // This guard stops the stored values from feeding back through onNotifyMeToggled and
    // triggering another render.
    this.ignoringCheckChanges = true;
    this.notifyMeCheck.setChecked(this.notifyMe);
    this.notifyMeLabelCheck.setChecked(this.notifyMeLabel);
    this.ignoringCheckChanges = false;

    // A buy-parent button appears only for a track whose parent release is purchasable. Its text
    // mentions options when the parent has extra packages; otherwise it shows the parent's price
    // text.
    if (parentPurchasable != null &&
            this.purchasable.getPurchasableMetadata().isTrack() &&
            this.parentPurchasable.getPurchasableMetadata().isPurchasable()) {
      this.parentButton.setVisibility(View.VISIBLE);
      this.rootView.findViewById(R.id.purchase_parent_border).setVisibility(View.VISIBLE);
      this.parentButton.setText(this.parentPurchasable.getPurchasableMetadata().hasAdditionalPackages() ?
              this.getString(R.string.purchase_flow_purchase_full_album_options) :
              this.getString(R.string.purchase_flow_purchase_full_album, CurrencyFormatter.getBuyText(this.getResources(), parentPurchasable)));
      this.parentButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          BuyDialogFragment.this.openParentPurchase();
        }
      });
    } else {
      this.parentButton.setVisibility(View.GONE);
      this.rootView.findViewById(R.id.purchase_parent_border).setVisibility(View.GONE);
    }

    // The gift-card banner stays hidden unless extras report a balance and an item or parent URL
    // exists. The link carries from=app_gc_wishlist, and the presentation event is recorded once.
    this.giftCardBanner.setVisibility(View.GONE);

    if (this.extras != null) {
      if (this.extras.hasGiftCardBalance()) {
        int id;
        if (this.purchasable.getPurchasableMetadata().isTrack()) {
          id = R.string.purchase_flow_price_gift_card_balance_track;
        } else if (this.purchasable.getPurchasableMetadata().isPackage()) {
          id = R.string.purchase_flow_price_gift_card_balance_merch;
        } else {
          id = R.string.purchase_flow_price_gift_card_balance_album;
        }
        String itemURL = this.purchasable.getPurchasableMetadata().getURL();
        if (TextUtils.isEmpty(itemURL) && this.parentPurchasable != null) {
          itemURL = this.parentPurchasable.getPurchasableMetadata().getURL();
        }
        if (!TextUtils.isEmpty(itemURL)) {
          Uri url = Uri.parse(itemURL);
          url = url.
                  buildUpon().
                  appendQueryParameter("from", "app_gc_wishlist").
                  build();
          giftCardBanner.setText(LocalizedStrings.getFormattedText(this.getContext(), id, url.toString()));
          giftCardBanner.setMovementMethod(LinkMovementMethod.getInstance());
          if (!this.giftCardBannerShown && this.giftCardBanner.getVisibility() != View.VISIBLE) {
            this.giftCardBannerShown = true;
            StatsController.getInstance().recordEvent("purchase_gift_card_banner_presented");
          }
          this.giftCardBanner.setVisibility(View.VISIBLE);
        }
      } else {
        this.giftCardBanner.setVisibility(View.GONE);
      }
    }

    // These three calls run on every render, so each redraw of a package sends a fresh shipping
    // and tax request.
    this.updateTraderSection();

    this.updatePriceDisplay();
    this.fetchPackageCosts();

  }

  /**
   * A complete email form (valid email, postal code and country) moves the container to state 2
   * and scrolls to the bottom after the next layout pass. Otherwise it sets state 0.
   */
  public final void refreshCheckoutState() {
    if (buyerForm.isValid()) {
      checkoutContainer.setState(2);
      scroller.post(new Runnable() {
        @Override
        public void run() {
          scroller.fullScroll(View.FOCUS_DOWN);
        }
      });
    } else {
      checkoutContainer.setState(0);
    }
  }

  /**
   * Shows the zero-price description without a link. Items that need an email get a new BuyerForm,
   * prefilled from the primary email and client prefs for logged-in users, whose fields follow the
   * edits. Other items go straight to the free download, or reset the host when offline.
   */
  public final void setupEmailForm() {
    nypDescription.setText(buildNypDescription(R.color.bcText, null));
    if (purchasable.getPurchaseInfo().requiresEmail()) {
      buyerForm = new BuyerForm();
      buyerForm.country = country;
      this.nypExtraDetails.setVisibility(View.VISIBLE);
      if (LoginController.isLoggedIn()) {
        buyerForm.email = Controllers.getBioController().getPrimaryEmail();
        buyerForm.country = Controllers.getPaymentController().getCountry(Controllers.getClientPrefs().getCountry());
        buyerForm.postalCode = Controllers.getClientPrefs().getUsZip();
        nypEmail.setText(Controllers.getBioController().getPrimaryEmail());
        nypCountry.setText(Controllers.getPaymentController().getCountry(Controllers.getClientPrefs().getCountry()).getCommonName());
        // A missing saved postal code becomes an empty field.
        nypZip.setText(Controllers.getClientPrefs().getUsZip() == null ? "" : Controllers.getClientPrefs().getUsZip());
      }
      nypEmailExplanation.setText(this.getResources().getString(R.string.purchase_flow_nyp0_email_description, purchasable.getPurchasableMetadata().getArtist()));
      nypCountry.setOnClickListener(countryClickListener);
      // Each edit updates the form and checks again whether checkout can proceed.
      nypEmail.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          buyerForm.email = s.toString();
          BuyDialogFragment.this.refreshCheckoutState();
        }
      });
      nypZip.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          buyerForm.postalCode = s.toString();
          BuyDialogFragment.this.refreshCheckoutState();
        }
      });
      // Starts from state 0; refreshCheckoutState then moves it to 2 when the prefilled values
      // already form a valid form.
      checkoutContainer.setState(0);
      refreshCheckoutState();
    } else {
      if (this.online) {
        if (purchasable.getPurchasableMetadata().isAlbum()) {
          StatsController.getInstance().recordEvent("nyp_zero_download_album");
        }
        Intent freeDownloadIntent = new Intent(getActivity(), ThanksForNothingActivity.class);
        freeDownloadIntent.putExtra("purchasable", purchasable);
        startActivity(freeDownloadIntent);
      } else {
        this.advanceHost();
      }
    }
  }

  /**
   * Inflates the layout and sets the action bar title when hosted by a TrackingActivity. It binds
   * every view and listener, hides the scroll content and zero-price panels until loadFollowState
   * reveals them, reads connectivity and draws a first pass.
   */
  @SuppressWarnings("ConstantConditions")
  @Override
  public View onCreateView(
          LayoutInflater inflater,
          ViewGroup container,
          Bundle savedInstanceState) {
    this.rootView = inflater.inflate(R.layout.purchase_flow_fragment_buy_dialog, container, false);
    if (this.getActivity() instanceof TrackingActivity) {
      Controllers.getViewUtils().setupActionBar(
              (TrackingActivity) this.getActivity(),
              R.layout.action_bar_text,
              this.buildTitle());
    }
    this.priceInfo = this.rootView.findViewById(R.id.price_info);
    this.priceEdit = this.rootView.findViewById(R.id.price_edit);
    this.priceConvertButton = this.rootView.findViewById(R.id.price_convert_button);
    this.currencyConversionInfo = this.rootView.findViewById(R.id.currency_conversion_info);
    this.vatWarning = this.rootView.findViewById(R.id.vat_warning);
    this.priceInfoContainer = this.rootView.findViewById(R.id.price_info_container);
    this.subtitle = this.rootView.findViewById(R.id.subtitle);
    this.details = this.rootView.findViewById(R.id.details);
    this.title = this.rootView.findViewById(R.id.title);
    this.itemImage = this.rootView.findViewById(R.id.item_image);
    this.scroller = this.rootView.findViewById(R.id.scroller);
    this.notifyMeOverall = this.rootView.findViewById(R.id.notify_me_overall_container);
    this.notifyMeContainer = this.rootView.findViewById(R.id.notify_me_container);
    this.notifyMeLabelContainer = this.rootView.findViewById(R.id.notify_me_label_container);
    this.notifyMeCheck = this.rootView.findViewById(R.id.notify_me);
    this.notifyMeLabelCheck = this.rootView.findViewById(R.id.notify_me_label);
    this.notifyMeText = this.rootView.findViewById(R.id.notify_me_text);
    this.notifyMeLabelText = this.rootView.findViewById(R.id.notify_me_label_text);

    nypHideView = this.rootView.findViewById(R.id.nyp_0_toHide);
    nypDescription = this.rootView.findViewById(R.id.nyp_0_description);
    nypShowView = this.rootView.findViewById(R.id.nyp_0_toShow);
    nypExtraDetails = this.rootView.findViewById(R.id.nyp_0_extra_details);
    nypEmail = this.rootView.findViewById(R.id.nyp_0_email);
    nypCountry = this.rootView.findViewById(R.id.nyp_0_country);
    nypZip = this.rootView.findViewById(R.id.nyp_0_zip);
    nypEmailExplanation = this.rootView.findViewById(R.id.nyp_0_email_explanation);
    this.description = this.rootView.findViewById(R.id.description);
    this.fixedPrice = this.rootView.findViewById(R.id.price_fixed);
    this.priceHeader = this.rootView.findViewById(R.id.price_header);
    this.parentButton = this.rootView.findViewById(R.id.purchase_parent_button);
    this.noteEditor = this.rootView.findViewById(R.id.purchase_note_editor);
    this.checkoutContainer = this.rootView.findViewById(R.id.checkout_container);
    this.header = this.rootView.findViewById(R.id.purchase_header);
    this.optionSelector = this.rootView.findViewById(R.id.options);
    this.merchDescription = this.rootView.findViewById(R.id.merch_description);
    this.merchFulfillment = this.rootView.findViewById(R.id.merch_fulfillment);
    this.soldBy = this.rootView.findViewById(R.id.sold_by);
    this.returnPolicy = this.rootView.findViewById(R.id.return_policy);
    this.discountHeader = this.rootView.findViewById(R.id.discount_header);
    this.discountInfo = this.rootView.findViewById(R.id.discount_info);
    this.giftCardBanner = this.rootView.findViewById(R.id.purchase_banner);
    this.offlineHolder = this.rootView.findViewById(R.id.offline_message_holder);
    this.offlineReloadPrompt = this.rootView.findViewById(R.id.offline_message_reload_prompt);

    this.notifyMeText.setOnClickListener(v -> this.toggleNotify());
    this.notifyMeLabelText.setOnClickListener(v -> this.toggleNotifyLabel());
    this.header.setOnClickListener(v -> this.openBandPage());
    this.offlineReloadPrompt.setOnClickListener(v -> this.onOfflineReloadClick());
    this.priceConvertButton.setOnClickListener(this::showCountryPicker);
    this.currencyConversionInfo.setOnClickListener(this::showCountryPicker);
    this.priceEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        BuyDialogFragment.this.onPriceTextChanged(s);
      }
    });
    this.notifyMeCheck.setOnCheckedChangeListener((buttonView, isChecked) -> this.onNotifyMeToggled(isChecked));
    this.notifyMeLabelCheck.setOnCheckedChangeListener((buttonView, isChecked) -> this.onNotifyMeLabelToggled(isChecked));

    // scroll the note editor into view, summing offsets up to the scroller
    this.noteEditor.setOnMessageFocusChangeListener((v, hasFocus) -> {
      // Only gaining focus triggers the scroll.
      if (!hasFocus) {
        return;
      }
      // After a 300 ms delay, sums getTop of each ancestor up to the scroller. Parent tops of 40
      // and then 600 give y = 640, which brings the editor's parent container to the top. The loop
      // expects the editor to sit inside the scroller.
      v.postDelayed(() -> {
        int y = 0;
        View child = (View) v.getParent();
        do {
          y += child.getTop();
          child = (View) child.getParent();
        } while (child != BuyDialogFragment.this.scroller);
        BuyDialogFragment.this.scroller.scrollTo(0, y);
      }, 300);
    });
    // Same scroll as on focus, run on each click of the message field, including when it already
    // has focus.
    this.noteEditor.setOnMessageClickListener((v) -> {
      v.postDelayed(() -> {
        int y = 0;
        View child = (View) v.getParent();
        do {
          y += child.getTop();
          child = (View) child.getParent();
        } while (child != BuyDialogFragment.this.scroller);
        BuyDialogFragment.this.scroller.scrollTo(0, y);
      }, 300);
    });

    this.noteEditor.setOnMessageTextChangeListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Mirrored into message so redraws and checkout see the current note.
        BuyDialogFragment.this.message = s.toString();
      }
    });

    this.checkoutContainer.setOnCheckoutClicked(this.checkoutClickListener);
    this.checkoutContainer.setOnNYPZeroClicked(this.nypZeroClickListener);
    // Picking an option stores it, re-checks the checkout state and redraws. Picking a quantity
    // stores it and redraws, so displayed totals and the package cost request use the new count.
    this.optionSelector.setListener(new PackageOptionSelector.PackageOptionListener() {
      @Override
      public void onOptionSelected(PackageOption option) {
        BuyDialogFragment.this.selectedOption = option;
        BuyDialogFragment.this.updateCheckoutButton();
        BuyDialogFragment.this.renderPurchaseViews();
      }

      @Override
      public void onQuantitySelected(int quantity) {
        BuyDialogFragment.this.quantity = quantity;
        BuyDialogFragment.this.renderPurchaseViews();
        BuyDialogFragment.this.updatePriceDisplay();
      }
    });

    // Content stays hidden until loadFollowState finds the network up.
    this.scroller.setVisibility(View.GONE);
    this.nypShowView.setVisibility(View.GONE);
    this.nypExtraDetails.setVisibility(View.GONE);

    this.offlineHolder.setVisibility(View.GONE);

    // Initial connectivity; update() keeps it current while the fragment is resumed.
    this.online = Platform.getNetwork().isConnected();

    this.renderPurchaseViews();

    return rootView;
  }

  /**
   * Handles typing in the price field for name-your-price items. Unlike parseNameYourPrice, text
   * that fails to parse counts as 0 here. A non-empty entry other than "." whose value is 0, such
   * as "0" or "0.00", switches to the zero-price panel when the item allows name-your-price. Any
   * other entry, including an empty field, shows the normal price entry.
   */
  @SuppressWarnings("ConstantConditions")
  public void onPriceTextChanged(Editable s) {
    if (this.purchasable == null || this.purchasable.getPurchaseInfo().isFixedPrice()) {
      return;
    }

    double nyp = 0;
    try {
      nyp = Double.parseDouble(s.toString());
    } catch (Exception ignore) {
    }
    // Stored before rendering so the redraw and the price summary see the new amount.
    this.nameYourPrice = nyp;
    this.renderPurchaseViews();
    if (s.length() > 0 && !s.toString().equalsIgnoreCase(".") &&
            nyp == 0 && this.purchasable.getPurchaseInfo().isNameYourPrice()) {
      showNypZeroEntry();
    } else {
      this.showPriceEntry();
    }
    this.updatePriceDisplay();
  }

  @SuppressWarnings("ConstantConditions")
  public final void showPriceEntry() {
    this.nypHideView.setVisibility(View.VISIBLE);
    this.nypShowView.setVisibility(View.GONE);
    this.updateCheckoutButton();
  }

  /**
   * Lists all countries with the current one preselected. A pick goes through selectCountry, which
   * may ask for a postal code first.
   */
  public void showCountryPicker(View v) {
    AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
    CountryAdapter adapter = new CountryAdapter(this.getContext());
    b.setSingleChoiceItems(adapter, adapter.getPosition(country), (dialog, which) -> {
      Country country = adapter.getItem(which);
      if (country != null) {
        selectCountry(country);
      }
      dialog.dismiss();
    });
    b.show();
  }

  /**
   * Countries that need a postal code go through the zip dialog, which saves only when confirmed.
   * Other countries are saved at once with no postal code.
   */
  public final void selectCountry(Country country) {
    if (country.isZipCodeRequired()) {
      showZipDialog(country);
    } else {
      saveCountryAndPostal(country, null);
    }
  }

  /**
   * Writes country, currency and postal code to client prefs before notifying. fetchPackageCosts
   * reads country and zip from prefs, so it sees the new values.
   */
  public final void saveCountryAndPostal(Country country, String postalCode) {
    Controllers.getClientPrefs()
            .setCountry(country.getCode())
            .setCurrency(country.getCurrencyCode())
            .setUsZip(postalCode)
            .save();
    this.onCountryChanged(country);
  }

  /**
   * Runs before any view exists, so the arguments, the seeded fixed price and the discount are
   * ready for the first render.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Controllers.getPaymentController().refresh();

    final Bundle bundle = this.getArguments();
    if (bundle != null) {
      this.purchasable = (Purchasable) bundle.getSerializable(ARG_PURCHASABLE);
      this.parentPurchasable = (Purchasable) bundle.getSerializable(ARG_PARENT_PURCHASABLE);
      this.referrer = bundle.getString(ARG_REFERRER);
    }

    if (this.purchasable.getPurchaseInfo().isFixedPrice()) {
      this.nameYourPrice = this.purchasable.getPurchaseInfo().getPrice();
    }

    // The discount is computed once, from the list price. The band discount is tied to the band
    // id, and the selling discount to the label id or, when that is not positive, the band id. The
    // user's subscribed band ids decide which applies, and the result's final price replaces the
    // list price wherever a discount applied.
    if (this.purchasable.getPurchasableMetadata().hasDiscount()) {
      PurchasableMetaData data = this.purchasable.getPurchasableMetadata();
      Discount bandDiscount = data.getBandDiscount();
      Discount labelDiscount = data.getSellingBandDiscount();
      this.discountResult = Discount.apply(this.purchasable.getPurchaseInfo().getPrice()).
              bandSubscriptionDiscount(data.getBandId(), bandDiscount).
              sellingBandSubscriptionDiscount(data.getLabelId() <= 0 ? data.getBandId() : data.getLabelId(), labelDiscount).
              subscribedBandIds(Controllers.getSubscriptionsController().getSubscribedBandIds()).
              finish();
    }
  }

  /**
   * Stores the new choice and redraws, except while renderPurchaseViews itself is setting the box.
   */
  public void onNotifyMeToggled(boolean isChecked) {
    if (!this.ignoringCheckChanges && this.purchasable != null) {
      this.notifyMe = isChecked;
      this.renderPurchaseViews();
    }
  }

  public void onNotifyMeLabelToggled(boolean isChecked) {
    if (!this.ignoringCheckChanges && this.purchasable != null) {
      this.notifyMeLabel = isChecked;
      this.renderPurchaseViews();
    }
  }

  /**
   * Tapping the label text toggles the checkbox, whose change listener then stores the value.
   */
  public void toggleNotifyLabel() {
    this.notifyMeLabelCheck.toggle();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  public void toggleNotify() {
    this.notifyMeCheck.toggle();
  }

  /**
   * When online, detaching and re-attaching the fragment rebuilds its view, rerunning onCreateView
   * and the first render.
   */
  public void onOfflineReloadClick() {
    if (this.online) {
      this.getParentFragmentManager().beginTransaction().detach(this).attach(this).commit();
    } else {
      // When offline, this shows the offline dialog.
      OfflineMessageView.showOfflineDialog();
    }
  }

  /**
   * Opens a preview of the release. For a package with a parent it uses the parent's metadata. It
   * copies the values it needs, finishes the current activity, then launches the preview.
   */
  public void openBandPage() {
    PurchasableMetaData itemMetaData = this.purchasable.getPurchasableMetadata();

    // for merch, use the parent release when there is one
    if (itemMetaData.isPackage() && this.parentPurchasable != null) {
      itemMetaData = this.parentPurchasable.getPurchasableMetadata();
    }
    long bandId = itemMetaData.getBandId();
    long talreviaId = itemMetaData.getId();
    String talreviaType = itemMetaData.getType();
    String title = itemMetaData.getTitle();
    String artist = itemMetaData.getArtist();

    Activity ctx = this.getActivity();
    if (ctx != null) {
      ctx.finish();
    }

    TellaTo.getInstance().
            newTalreviaPreview(talreviaType, talreviaId, bandId).
            setTalreviaTitle(title).
            setTalreviaArtist(artist).
            launch();
  }

  /**
   * Stores the country, then redraws only the price summary and, for packages, sends the shipping
   * request.
   */
  public final void onCountryChanged(Country country) {
    this.country = country;
    this.updatePriceDisplay();
    this.fetchPackageCosts();
  }

  /**
   * Builds the summary for a digital item priced in another currency. floorPrice is the discounted
   * price × quantity and tippedPrice the effective price × quantity; the tipped total is converted
   * from seller to buyer currency. Fixed prices get a plain total. An entry at or above the
   * minimum gets tip wording when it exceeds the floor. An entry below the minimum, or empty and
   * parsed as -1, gets the flexible wording. Each case has a VAT variant.
   */
  public final void updateConvertedTotal() {
    PurchaseInfo info = this.purchasable.getPurchaseInfo();
    final double floorPrice = getDiscountedPrice() * this.quantity;
    final double tippedPrice = this.getEffectivePrice() * this.quantity;

    String buyerCur = this.country.getCurrencyCode();
    String sellerCur = info.getCurrency();

    // The converted tipped total is kept in convertedPrice and formatted as the total that the
    // strings show.
    this.convertedPrice = Controllers.getPaymentController().convert(tippedPrice, sellerCur, buyerCur);
    CharSequence price = CurrencyFormatter.formatPlain(this.convertedPrice, buyerCur);

    String conversionText;
    boolean isFlatPrice = info.isFixedPrice();
    boolean countryHasVAT = Controllers.getPaymentController().hasVat(country);

    if (isFlatPrice) {
      conversionText = countryHasVAT ?
              this.getResources().getString(R.string.purchase_flow_converted_price_unspecified_with_vat, price, buyerCur) :
              this.getResources().getString(R.string.purchase_flow_converted_price_unspecified, price, buyerCur);
    } else if (parseNameYourPrice() >= getDiscountedPrice()) {
      // entered price meets the minimum
      if (tippedPrice > floorPrice) {
        // Example: a discounted price of 5, an entry of 8 and a quantity of 2 give a floor of 10
        // and a tipped total of 16, so the tip text shows 16 - 10 = 6 next to the converted total.
        CharSequence tip = CurrencyFormatter.formatPlain(tippedPrice - floorPrice, buyerCur);
        conversionText = countryHasVAT ?
                this.getResources().getString(R.string.purchase_flow_converted_price_with_tip_total_tax, tip, buyerCur, price) :
                this.getResources().getString(R.string.purchase_flow_converted_price_with_tip_total, tip, buyerCur, price);
      } else {
        conversionText = countryHasVAT ?
                this.getResources().getString(R.string.purchase_flow_converted_price_unspecified_with_vat, price, buyerCur) :
                this.getResources().getString(R.string.purchase_flow_converted_price_unspecified, price, buyerCur);
      }
    } else {
      conversionText = countryHasVAT ?
              this.getResources().getString(R.string.purchase_flow_converted_price_specified_flexible_with_vat, price, buyerCur) :
              this.getResources().getString(R.string.purchase_flow_converted_price_specified_flexible, price, buyerCur);
    }
    // Colours the marked part and the buyer currency code in the chosen text.
    this.currencyConversionInfo.setText(this.highlightCurrency(conversionText, buyerCur));
  }

  /**
   * Builds the package summary once a shipping and tax response exists. It picks a string by price
   * kind, the presence of tax and shipping, quantity, and whether the tax region is known. The
   * local double shippingAndTax, the sum of the shipping and tax amounts, shadows the field, which
   * is read through this.
   */
  public final void updateMerchTotal() {
    if (this.shippingAndTax == null) {
      return;
    }

    Resources resources = this.getResources();
    String conversionText;
    PurchaseInfo info = this.purchasable.getPurchaseInfo();
    final double floorPrice = this.getDiscountedPrice() * this.quantity;
    final double tippedPrice = getEffectivePrice() * this.quantity;
    String buyerCur = country.getCurrencyCode();
    boolean isFlatPrice = info.isFixedPrice();
    boolean curMatch = buyerCur.equals(info.getCurrency());
    // A saved postal code counts as a known location. A country that needs one is a valid tax
    // region only when it is set.
    boolean haveLocation = !TextUtils.isEmpty(Controllers.getClientPrefs().getUsZip());
    // Any non-zero tax counts, while shipping must be positive.
    boolean haveTax = this.shippingAndTax.getTax() != null && this.shippingAndTax.getTax().getAmt() != 0;
    boolean haveShipping = this.shippingAndTax.getShipping() != null
            && this.shippingAndTax.getShipping().getAmt() > 0;
    double shippingAndTax = (this.shippingAndTax.getShipping() != null ?
            this.shippingAndTax.getShipping().getAmt() : 0) +
            (this.shippingAndTax.getTax() != null ? this.shippingAndTax.getTax().getAmt() : 0);
    boolean multiQuantity = this.quantity > 1;
    boolean isValidTaxRegion = !country.isZipCodeRequired() || haveLocation;
    boolean priceHasTip = !isFlatPrice && tippedPrice > floorPrice;
    String countryName = Controllers.getPaymentController().getCountry(country.getCode()).getCommonName();
    // With a postal code, the country name is expanded with the response's state and the code.
    if (haveLocation) {
      countryName = resources.getString(R.string.purchase_flow_us_country_pref,
              Controllers.getPaymentController().getCountry(country.getCode()).getCommonName(),
              this.shippingAndTax.getUsState(), Controllers.getClientPrefs().getUsZip());
    }
    // The assignment inside the argument also stores the converted total in convertedPrice.
    CharSequence total = CurrencyFormatter.formatPlain(
            this.convertedPrice = Controllers.getPaymentController().convert(
                    tippedPrice, info.getCurrency(), buyerCur), buyerCur);
    CharSequence shippingTotal = CurrencyFormatter.formatPlain(
            Controllers.getPaymentController().convert(shippingAndTax, info.getCurrency(), buyerCur), buyerCur);

    // Fixed-price items in the buyer's own currency show only the extras; a fixed-price item in
    // another currency falls through to the later branches. For example, a 20.00 item in the
    // buyer's currency with 5.00 shipping, no tax and a valid region gets the fixed shipping text
    // with 5.00.
    if (isFlatPrice && curMatch) {
      if (isValidTaxRegion) {
        if (haveTax && haveShipping) {
          conversionText = resources.getString(R.string.purchase_flow_converted_price_fixed_shipping_and_tax,
                  shippingTotal, countryName);
        } else if (haveShipping) {
          conversionText = resources.getString(R.string.purchase_flow_converted_price_fixed_shipping,
                  shippingTotal, countryName);
        } else if (haveTax) {
          conversionText = resources.getString(R.string.purchase_flow_converted_price_fixed_tax,
                  shippingTotal, countryName);
        } else {
          conversionText = resources.getString(R.string.purchase_flow_converted_price_fixed,
                  countryName);
        }
      } else {
        if (haveShipping) {
          conversionText = resources.getString(R.string.purchase_flow_converted_price_fixed_shipping_unset_location,
                  shippingTotal, countryName);
        } else {
          conversionText = resources.getString(R.string.purchase_flow_converted_price_fixed_unset_location,
                  countryName);
        }
      }
    } else if (priceHasTip) {
      // Name-your-price entries above the floor show the tip, computed as tippedPrice minus
      // floorPrice, together with the converted total.
      CharSequence tip = CurrencyFormatter.formatPlain(tippedPrice - floorPrice, buyerCur);
      if (haveTax && haveShipping) {
        conversionText = resources.getString(R.string.purchase_flow_converted_price_with_tip_total_shipping_and_tax,
                tip, buyerCur, total);
      } else if (haveTax) {
        conversionText = resources.getString(R.string.purchase_flow_converted_price_with_tip_total_tax,
                tip, buyerCur, total);
      } else if (haveShipping) {
        conversionText = resources.getString(R.string.purchase_flow_converted_price_with_tip_total_shipping,
                tip, buyerCur, total);
      } else {
        conversionText = resources.getString(R.string.purchase_flow_converted_price_with_tip_total,
                tip, buyerCur, total);
      }
    } else {
      // The remaining cases pick single or multi-quantity wording. Without a valid tax region,
      // only shipping can be mentioned.
      if (multiQuantity) {
        if (isValidTaxRegion) {
          if (haveTax && haveShipping) {
            conversionText = resources.getString(R.string.purchase_flow_converted_price_merch_total_shipping_and_tax,
                    total, buyerCur, shippingTotal, countryName);
          } else if (haveTax) {
            conversionText = resources.getString(R.string.purchase_flow_converted_price_merch_total_tax,
                    total, buyerCur, shippingTotal, countryName);
          } else if (haveShipping) {
            conversionText = resources.getString(R.string.purchase_flow_converted_price_merch_total_shipping,
                    total, buyerCur, shippingTotal, countryName);
          } else {
            conversionText = resources.getString(R.string.purchase_flow_converted_price_merch_total,
                    total, buyerCur, countryName);
          }
        } else {
          if (haveShipping) {
            conversionText = resources.getString(R.string.purchase_flow_converted_price_merch_total_shipping_unset_location,
                    total, buyerCur, shippingTotal, countryName);
          } else {
            conversionText = resources.getString(R.string.purchase_flow_converted_price_merch_total_unset_location,
                    total, buyerCur, countryName);
          }
        }
      } else {
        if (isValidTaxRegion) {
          if (haveTax && haveShipping) {
            conversionText = resources.getString(R.string.purchase_flow_converted_price_merch_shipping_and_tax,
                    total, buyerCur, shippingTotal, countryName);
          } else if (haveTax) {
            conversionText = resources.getString(R.string.purchase_flow_converted_price_merch_tax,
                    total, buyerCur, shippingTotal, countryName);
          } else if (haveShipping) {
            conversionText = resources.getString(R.string.purchase_flow_converted_price_merch_shipping,
                    total, buyerCur, shippingTotal, countryName);
          } else {
            conversionText = resources.getString(R.string.purchase_flow_converted_price_merch,
                    total, buyerCur, countryName);
          }
        } else {
          if (haveShipping) {
            conversionText = resources.getString(R.string.purchase_flow_converted_price_merch_shipping_unset_location,
                    total, buyerCur, shippingTotal, countryName);
          } else {
            conversionText = resources.getString(R.string.purchase_flow_converted_price_merch_unset_location,
                    total, buyerCur, countryName);
          }
        }
      }
    }
    this.currencyConversionInfo.setText(this.highlightCurrency(conversionText, buyerCur));
  }

  /**
   * Swaps to the zero-price panel, resets the container to state 0 and records the album stats
   * event. The description's link dismisses the host and then builds the email form.
   */
  @SuppressWarnings("ConstantConditions")
  public final void showNypZeroEntry() {
    this.nypHideView.setVisibility(View.GONE);
    this.nypShowView.setVisibility(View.VISIBLE);
    this.nypExtraDetails.setVisibility(View.GONE);
    this.checkoutContainer.setState(0);
    if (this.purchasable.getPurchasableMetadata().isAlbum()) {
      StatsController.getInstance().recordEvent("nyp_zero_entered_album");
    }
    nypDescription.setText(buildNypDescription(R.color.bcLink,
            v -> {
              BuyDialogFragment.this.dismissHost();
              BuyDialogFragment.this.setupEmailForm();
            }));
    nypDescription.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Shows the seller's return policy in a dialog; it does nothing before trader details load.
   */
  public final void openReturnPolicy() {
    if (this.traderDetails == null) {
      return;
    }
    ReturnPolicyFragment policyDialog = new ReturnPolicyFragment(this.traderDetails.getPolicyURL());
    policyDialog.show(requireActivity().getSupportFragmentManager(), null);
  }

  /**
   * The result is posted to the main looper before fields and views are touched. A detached
   * fragment ignores it, and a failure is only logged, leaving the seller section hidden.
   */
  @Override
  public void onTraderDetailsLoaded(TraderDetails details, final Throwable t) {
    if (getContext() == null) {
      return;
    }

    if (t != null) {
      Logs.PURCHASING.errorException(t, "Error fetching trader details for " + labelOrBandId);
    } else {
      new Handler(Looper.getMainLooper()).post(() -> {
        BuyDialogFragment.this.traderDetails = details;
        BuyDialogFragment.this.updateTraderSection();
      });
    }
  }

  /**
   * Shows the seller's details in a dialog; it does nothing before they load.
   */
  public final void openTraderPage() {
    if (this.traderDetails == null) {
      return;
    }
    TraderDetailsDialog profileDialog = new TraderDetailsDialog(this.traderDetails);
    profileDialog.show(requireActivity().getSupportFragmentManager(), null);
  }

  /**
   * Stops network updates. This must stay paired with the addObserver call in onResume().
   */
  @Override
  public void onPause() {
    Platform.getNetwork().getObservable().deleteObserver(this);
    super.onPause();
  }

  /**
   * An empty field gives state 0. An entry below the discounted price or the formatter's minimum
   * price, with a 0.001 tolerance, gives 3. A package with options and none chosen gives 4;
   * otherwise the state is 1. For example, a minimum of 1.00 and an entry of 0.50 give state 3.
   */
  public final void updateCheckoutButton() {
    double discountedPrice = this.getDiscountedPrice();
    if (TextUtils.isEmpty(this.priceEdit.getText())) {
      this.checkoutContainer.setState(0);
    } else if (this.parseNameYourPrice() < (discountedPrice - 0.001) ||
            this.parseNameYourPrice() < (CurrencyFormatter.getMinPrice(
                    this.purchasable) - 0.001)) {
      this.checkoutContainer.setState(3);
    } else {
      if (this.selectedOption == null
              && this.purchasable.getPurchasableMetadata().isPackage()
              && ((PackageDetails) this.purchasable).hasOptions()) {
        this.checkoutContainer.setState(4);
      } else {
        this.checkoutContainer.setState(1);
      }
    }
  }

  /**
   * Packs the current choices into an OrderInfo and hands it to the host; nothing happens when the
   * host is gone.
   */
  @SuppressWarnings("ConstantConditions")
  public final void startCheckout() {
    BuyDialogHost host = this.hostRef.get();
    if (host == null) {
      return;
    }

    PurchasableMetaData meta = this.purchasable.getPurchasableMetadata();

    ClientPrefs2 defaults = Controllers.getClientPrefs();
    // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO 4217
    // currency, so both the item currency and the saved currency must be valid codes.
    Currency itemCurrency = Currency.getInstance(this.purchasable.getPurchaseInfo().getCurrency());
    Currency paymentCurrency = Currency.getInstance(defaults.getCurrency());
    SaleItem saleItem = new SaleItem();
    saleItem.setItemType(SaleItemType.fromString(String.valueOf(meta.getType())));
    saleItem.setItemId(meta.getId());
    saleItem.setQuantity(this.quantity);
    // The unit price is nameYourPrice in the item currency: the list price for fixed items, the
    // typed amount otherwise. The discount is sent separately, by id and type.
    saleItem.setUnitPrice(new Money(this.nameYourPrice, itemCurrency));

    if (this.discountResult != null && this.discountResult.getAppliedDiscount() != null) {
      saleItem.setDiscountId(this.discountResult.getAppliedDiscount().getId());
      saleItem.setDiscountType(DiscountType.fromString(this.discountResult.getAppliedDiscount().getType()));
    }

    // Packages add the included download, the chosen option, and a PackageInfo with type and
    // option display text and the merch image recorded while rendering.
    if (meta.isPackage()) {
      PackageDetails pkg = (PackageDetails) this.purchasable;
      if (pkg.hasDownload()) {
        PurchasableMetaData downloadMeta = pkg.getDownloadMetaData();
        saleItem.setDownloadId(downloadMeta.getId());
        saleItem.setDownloadType(DownloadType.fromString(String.valueOf(downloadMeta.getType())));
      }
      if (this.selectedOption != null) {
        saleItem.setOptionId(this.selectedOption.getId());
      }
      PackageInfo pkgInfo = new PackageInfo();
      pkgInfo.setPackageId(pkg.getId());
      pkgInfo.setImageId(this.merchImageId);
      pkgInfo.setTypeId(pkg.getTypeID());
      pkgInfo.setTypeDisplay(pkg.getTypeName().toString());
      pkgInfo.setOptionDisplay(this.selectedOption == null ? null : this.selectedOption.getTitle());
      pkgInfo.setOptionTitle(pkg.getOptionTitle());
      saleItem.setTransientPackageInfo(pkgInfo);
    }

    // Display data uses artworkId, which is null when only a merch image, or none, was shown.
    SaleItemDisplay itemDisplay = new SaleItemDisplay();
    itemDisplay.setItemID(meta.getId());
    itemDisplay.setImageID(this.artworkId);
    itemDisplay.setItemTitle(meta.getTitle());
    itemDisplay.setArtistName(meta.getArtist());
    itemDisplay.setPreorder(meta.isPreorder());
    saleItem.setTransientItemDisplay(itemDisplay);

    // The note text becomes the order id and the referrer the payment id; both default to empty
    // strings.
    String orderId = this.message == null ? "" : this.message;
    BuyerInfo buyerInfo = new BuyerInfo(defaults.getCurrency(), null);
    ClientPrefs clientPrefs = new ClientPrefs(defaults.getCountry(), defaults.getUsZip());
    NotificationPrefs notifyMe = new NotificationPrefs(this.notifyMe, this.notifyMeLabel);
    String paymentId = this.referrer != null ? this.referrer : "";

    ConfirmOrderFragment.OrderInfo orderInfo = new ConfirmOrderFragment.OrderInfo();
    orderInfo.setSaleItem(saleItem);
    orderInfo.setCurrency(itemCurrency);
    orderInfo.setPaymentCurrency(paymentCurrency);
    orderInfo.setBuyerInfo(buyerInfo);
    orderInfo.setOrderId(orderId);
    orderInfo.setClientPrefs(clientPrefs);
    orderInfo.setNotificationPrefs(notifyMe);
    orderInfo.setPaymentId(paymentId);
    host.startPurchase(orderInfo);
  }

  /**
   * Tells the host the flow was dismissed, if the host is still alive.
   */
  public final void dismissHost() {
    BuyDialogHost host = this.hostRef.get();
    if (host != null) {
      host.onDismissed();
    }
  }

  /**
   * Asks the host to reset; the click paths use this when offline.
   */
  public final void advanceHost() {
    BuyDialogHost host = this.hostRef.get();
    if (host != null) {
      host.reset();
    }
  }

  /**
   * Switches the host to the parent release's purchase screen.
   */
  public final void openParentPurchase() {
    BuyDialogHost host = this.hostRef.get();
    if (host == null) {
      return;
    }
    if (this.parentPurchasable != null) {
      host.openPurchasable(this.parentPurchasable);
    }
  }

  /**
   * Only platform events matter, and connectivity is re-read from the platform rather than taken
   * from the event.
   */
  @Override
  public void update(Observable observable, Object connStatus) {
    if (connStatus instanceof NetworkMonitor.PlatformEvent) {
      this.online = Platform.getNetwork().isConnected();
    }
  }

  /**
   * Paired with onPause. Re-rendering here picks up changes made while paused, such as login
   * state.
   */
  @Override
  public void onResume() {
    super.onResume();
    Platform.getNetwork().getObservable().addObserver(this);
    this.renderPurchaseViews();
  }

  /**
   * Digital items in the buyer's currency show the convert button and, for VAT countries, a
   * warning instead of a conversion. Digital items in another currency go through
   * updateConvertedTotal. Packages go through updateMerchTotal, which does nothing until shipping
   * and tax arrive.
   */
  public final void updatePriceDisplay() {
    this.vatWarning.setVisibility(View.GONE);
    this.priceConvertButton.setVisibility(View.GONE);
    this.currencyConversionInfo.setVisibility(View.VISIBLE);

    boolean isMerchItem = this.purchasable.getPurchasableMetadata().isPackage();
    if (!isMerchItem && this.country.getCurrencyCode().equalsIgnoreCase(this.purchasable.getPurchaseInfo().getCurrency())) {
      this.currencyConversionInfo.setVisibility(View.GONE);
      this.priceConvertButton.setVisibility(View.VISIBLE);
      if (Controllers.getPaymentController().hasVat(this.country)) {
        this.vatWarning.setVisibility(View.VISIBLE);
      }
    } else if (!isMerchItem) { // digital item shown in another currency
      this.updateConvertedTotal();
    } else {
      this.updateMerchTotal();
    }

  }

  /**
   * For preorders, the full TalreviaInfo is fetched first because rendering needs its release date
   * and track count. loadFollowState runs whether or not the fetch succeeds.
   */
  public final void loadPurchaseData() {
    // The item is checked first, then its parent. Only an album preorder is fetched, and the
    // returned TalreviaInfo replaces purchasable or parentPurchasable respectively.
    if (this.purchasable == null) {
      return;
    }
    PurchasableMetaData meta = this.purchasable.getPurchasableMetadata();
    PurchasableMetaData parentMeta = (this.parentPurchasable == null ? null : this.parentPurchasable.getPurchasableMetadata());

    if (meta.isAlbum() && meta.isPreorder()) {
      Controllers.getTalreviaCache().fetchTalrevia(meta.getBandId(), meta.getType(), meta.getId()).
              addSuccessListener(new Promise.MainThreadSuccessListener<TalreviaInfo>() {
                @Override
                public void onSuccessOnMainThread(TalreviaInfo talreviaInfo) {
                  BuyDialogFragment.this.purchasable = talreviaInfo;
                }
              }).
              addCompletionListener(new Promise.MainThreadCompletionListener() {
                @Override
                public void runOnMainThread() {
                  BuyDialogFragment.this.loadFollowState();
                }
              });
    } else if (parentMeta != null && parentMeta.isAlbum() && parentMeta.isPreorder()) {
      Controllers.getTalreviaCache().fetchTalrevia(parentMeta.getBandId(), parentMeta.getType(), parentMeta.getId()).
              addSuccessListener(new Promise.MainThreadSuccessListener<TalreviaInfo>() {
                @Override
                public void onSuccessOnMainThread(TalreviaInfo talreviaInfo) {
                  BuyDialogFragment.this.parentPurchasable = talreviaInfo;
                }
              }).
              addCompletionListener(new Promise.MainThreadCompletionListener() {
                @Override
                public void runOnMainThread() {
                  BuyDialogFragment.this.loadFollowState();
                }
              });
    } else {
      this.loadFollowState();
    }
  }

  /**
   * Runs on every start, so returning to the screen repeats the loading chain. Logged-in users
   * fetch extras first, and onExtrasLoaded continues from there.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (!Login.getInstance().isLoggedIn()) {
      this.loadPurchaseData();
    } else {
      PurchaseRepository.getInstance().fetchExtras(this);
    }
  }

  /**
   * Final loading step. Offline, it hides checkout and shows the offline panel. Online, it reveals
   * the content, requests trader details for the label or band, and sets the notification
   * defaults. Logged out, both are off. Logged in, the band is on and the label is on only if
   * already followed, with both follow lookups run together.
   */
  private void loadFollowState() {
    if (this.purchasable == null) {
      return;
    }
    if (this.online) {
      if (this.scroller != null) {
        this.scroller.setVisibility(View.VISIBLE);
      }
      long bandId = this.purchasable.getPurchasableMetadata().getBandId();
      long labelId = this.purchasable.getPurchasableMetadata().getLabelId();
      this.labelOrBandId = labelId > 0 ? labelId : bandId;
      PurchaseRepository.getInstance().fetchTraderDetails(this.labelOrBandId, this);

      if (Login.getInstance().isLoggedIn()) {
        List<Promise<Boolean>> lookups = new ArrayList<>();
        lookups.add(Controllers.getBandFollowController().checkFollowing(this.purchasable.getPurchasableMetadata().getBandId()));
        if (this.purchasable.getPurchasableMetadata().getLabelId() > 0) {
          lookups.add(Controllers.getBandFollowController().checkFollowing(this.purchasable.getPurchasableMetadata().getLabelId()));
        } else {
          // Without a label, an already-resolved false keeps the list at two entries, so index 1
          // always refers to the label.
          lookups.add(new Promise<Boolean>().resolve(false));
        }
        new Promise.AllPromise<>(lookups).
                addSuccessListener(new Promise.MainThreadSuccessListener<List<Boolean>>() {
                  @Override
                  public void onSuccessOnMainThread(List<Boolean> result) {
                    // Results can arrive after the fragment is removed; they are dropped then.
                    if (!BuyDialogFragment.this.isAdded()) {
                      return;
                    }
                    final boolean labelFollowed = result.get(1);

                    BuyDialogFragment.this.labelFollowed = labelFollowed;

                    BuyDialogFragment.this.notifyMe = true;
                    BuyDialogFragment.this.notifyMeLabel = labelFollowed;
                    BuyDialogFragment.this.renderPurchaseViews();
                  }
                }).
                addFailureListener(new Promise.MainThreadFailureListener() {
                  @Override
                  public void onFailureOnMainThread(String message, Throwable t) {
                    if (!BuyDialogFragment.this.isAdded()) {
                      return;
                    }
                    BuyDialogFragment.this.labelFollowed = false;
                    // On failure the label is treated as not followed, and the band notification
                    // follows login state.
                    BuyDialogFragment.this.notifyMe = Login.getInstance().isLoggedIn();
                    BuyDialogFragment.this.notifyMeLabel = false;
                    BuyDialogFragment.this.renderPurchaseViews();
                  }
                });
      } else {
        this.notifyMe = false;
        this.notifyMeLabel = false;
        this.renderPurchaseViews();
      }
    } else {
      checkoutContainer.setVisibility(View.GONE);
      this.offlineHolder.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Requests shipping and tax for packages only. It sends the discounted unit price as a float,
   * the quantity, the buyer currency, and the country and postal code saved in client prefs. The
   * answer arrives in onShippingAndTaxLoaded.
   */
  public final void fetchPackageCosts() {
    if (!this.purchasable.getPurchasableMetadata().isPackage()) {
      return;
    }

    long packageId = this.purchasable.getPurchasableMetadata().getId();
    float price = (float) this.getDiscountedPrice();
    String currencyCode = this.country.getCurrencyCode();
    String countryCode = Controllers.getClientPrefs().getCountry();
    String postalCode = Controllers.getClientPrefs().getUsZip();

    PurchaseRepository.getInstance()
            .fetchShippingAndTax(packageId, price, this.quantity, currencyCode, countryCode, postalCode, this);
  }

  /**
   * Errors are logged and the previous response is kept; null results, or results for a removed
   * fragment, are dropped.
   */
  @Override
  public void onShippingAndTaxLoaded(ShippingAndTaxResponse results, Throwable t) {
    if (t != null) {
      Logs.PURCHASING.errorException(t);
      return;
    }
    if (!this.isAdded() || results == null) {
      return;
    }

    shippingAndTax = results;
    this.updateMerchTotal();
  }

  /**
   * Returns before views exist. It hides both rows until trader details load, then shows the
   * seller line, and shows the return policy only for packages whose seller has a policy URL.
   */
  public final void updateTraderSection() {
    if (this.soldBy == null || this.returnPolicy == null) {
      return;
    }
    if (this.traderDetails == null) {
      soldBy.setVisibility(View.GONE);
      returnPolicy.setVisibility(View.GONE);
      return;
    }

    soldBy.setVisibility(View.VISIBLE);
    soldBy.setText(buildSoldByText());
    soldBy.setOnClickListener(view -> openTraderPage());

    boolean isPackage = purchasable.getPurchasableMetadata().isPackage();
    boolean hasPolicyURL = !TextUtils.isEmpty(this.traderDetails.getPolicyURL());
    returnPolicy.setVisibility((isPackage && hasPolicyURL) ? View.VISIBLE : View.GONE);
    returnPolicy.setOnClickListener(view -> openReturnPolicy());
  }

  /**
   * Holds all countries from the payment controller. getPosition finds the current country by
   * equals and returns -1 when it is absent.
   */
  public static class CountryAdapter extends ArrayAdapter<Country> {

    public CountryAdapter(Context context) {
      super(context, R.layout.country_selector_item);
      addAll(Controllers.getPaymentController().getCountries());
    }
  }

  public static class BuyerForm {
    public String email;
    public Country country;
    public String postalCode;

    public boolean isValid() {
      return email != null && Patterns.EMAIL_ADDRESS.matcher(
              email).matches() && !TextUtils.isEmpty(postalCode) && country != null;
    }
  }
}
