/*
 * Buy button whose text, enabled state and click behavior come from a bound Purchasable and an
 * integer buttonMode read from XML attributes. setPurchasable records a presented stats event,
 * takes the source from a hosting TrackingActivity when there is one, and calls updateText.
 * updateText applies a server override, the out-of-stock state or mode-specific price text, and
 * may add an external-link icon, which sets externalLinkShown. A click runs onBuyClicked, which
 * records stats and, in mode 2 with a parent, asks track or album in a dialog before
 * startPurchase. startPurchase opens the item URL when externalLinkShown is set, and otherwise
 * opens purchase info or the purchase flow.
 */
package com.mivevex.android.purchasing.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;

import app.billing.CountryCodeChecker;
import app.resources.StyleableIds;
import app.stats.StatsController;
import app.support2.CurrencyFormatter;
import app.ui.common.TrackingActivity;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.PurchaseInfo;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.tellato.sync.data.ServerInfo;
import com.mivevex.shared.util.BCLog;

import androidx.core.content.ContextCompat;

import widget.AppButton;

import util.StringUtils;

/**
 * A Buy button whose text depends on the purchasable.
 *
 * <p>Use setPurchasable() to bind this view once inflated. When setPurchasable() is provided with a
 * PackageDetails, setParentPurchasable() passes along the parent of the PackageDetails.
 */
public class BuyButton extends AppButton {
  // constants
  public static final BCLog log = BCLog.UI_LOG;

  // fields
  public boolean externalLinkShown;
  /**
   * Null until setPurchasable; while null, updateText does nothing and onBuyClicked logs an error
   * and returns.
   */
  public Purchasable purchasable;
  /**
   * Passed on to startPurchase; in mode 2 a non-null parent also triggers the track-or-album
   * dialog.
   */
  public Purchasable parentPurchasable;
  public String bindSource;
  /**
   * The TrackingActivity referrer, which startPurchase prefers over bindSource when it is
   * non-null.
   */
  public String contextSource;
  public String clickEvent;
  /**
   * Recorded instead of clickEvent when the external-link icon is shown.
   */
  public String buyOnWebClickEvent;
  /**
   * When set, this replaces pressedEventFor as the event name passed to the purchase flow.
   */
  public String previousPressedEvent;
  /**
   * Read from the first styleable attribute with default 1; it picks the text in updateText, while
   * mode 4 suppresses stats events and modes 3 and 4 skip purchase info.
   */
  public int buttonMode;

  public BuyButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initButton(context, attrs);
  }

  /**
   * Case-insensitive map from a pressed event to its checkout event; for example
   * "preorder_button_pressed" gives "preorder_check_out". Each of the seven names pressedEventFor
   * can return has an entry, and null or unknown input yields null.
   */
  public static String checkoutEventFor(String pressedEvent) {
    String result = null;
    if (pressedEvent != null) {
      if (pressedEvent.equalsIgnoreCase("fixed_price_button_pressed_album")) {
        result = "fixed_price_check_out_album";
      } else if (pressedEvent.equalsIgnoreCase("nyp_button_pressed_album")) {
        result = "nyp_check_out_album";
      } else if (pressedEvent.equalsIgnoreCase("nyp_with_min_button_pressed_album")) {
        result = "nyp_with_min_check_out_album";
      } else if (pressedEvent.equalsIgnoreCase("purchase_info_button_pressed")) {
        result = "purchase_info_check_out";
      } else if (pressedEvent.equalsIgnoreCase("preorder_button_pressed")) {
        result = "preorder_check_out";
      } else if (pressedEvent.equalsIgnoreCase("nyp_with_min_button_pressed_merch")) {
        result = "nyp_with_min_check_out_merch";
      } else if (pressedEvent.equalsIgnoreCase("fixed_price_button_pressed_merch")) {
        result = "fixed_price_check_out_merch";
      }
    }

    return result;
  }

  /**
   * Returns null for a null purchasable, a track or mode 4. Preorder wins over additional
   * packages, which wins over album pricing, so a fixed-price preorder album gives
   * "preorder_button_presented".
   */
  public static String presentedEventFor(Purchasable purchasable, int buttonMode) {
    String eventName = null;
    if (purchasable != null
        && !purchasable.getPurchasableMetadata().isTrack()
        && buttonMode != 4) {
      PurchaseInfo purchaseInfo = purchasable.getPurchaseInfo();
      if (purchasable.getPurchasableMetadata().isPreorder()) {
        eventName = "preorder_button_presented";
      } else if (purchasable.getPurchasableMetadata().hasAdditionalPackages()) {
        eventName = "purchase_info_button_presented";
      } else if (purchasable.getPurchasableMetadata().isAlbum()) {
        if (purchaseInfo.isFixedPrice()) {
          eventName = "fixed_price_button_presented_album";
        } else if (purchaseInfo.isNameYourPrice()) {
          eventName = "nyp_button_presented_album";
        } else if (purchaseInfo.isFlexiblePrice()) {
          eventName = "nyp_with_min_button_presented_album";
        }
      }
      // Runs whenever no name was chosen above, including an album that matched none of the three
      // pricing checks.
      if (eventName == null && purchasable.getPurchasableMetadata().isPackage()) {
        if (purchaseInfo.isFixedPrice()) {
          eventName = "fixed_price_button_presented_merch";
        } else if (purchaseInfo.isFlexiblePrice()) {
          eventName = "nyp_with_min_button_presented_merch";
        }
      }
    }
    return eventName;
  }

  /**
   * Same precedence as presentedEventFor, but album and package are exclusive branches here, so an
   * album never gets a merch event.
   */
  public static String pressedEventFor(Purchasable purchasable, int buttonMode) {
    String eventName = null;
    if (purchasable != null
        && !purchasable.getPurchasableMetadata().isTrack()
        && buttonMode != 4) {
      PurchaseInfo purchaseInfo = purchasable.getPurchaseInfo();
      if (purchasable.getPurchasableMetadata().isPreorder()) {
        eventName = "preorder_button_pressed";
      } else if (purchasable.getPurchasableMetadata().hasAdditionalPackages()) {
        eventName = "purchase_info_button_pressed";
      } else if (purchasable.getPurchasableMetadata().isAlbum()) {
        if (purchaseInfo.isFixedPrice()) {
          eventName = "fixed_price_button_pressed_album";
        } else if (purchaseInfo.isNameYourPrice()) {
          eventName = "nyp_button_pressed_album";
        } else if (purchaseInfo.isFlexiblePrice()) {
          eventName = "nyp_with_min_button_pressed_album";
        }
      } else if (purchasable.getPurchasableMetadata().isPackage()) {
        if (purchaseInfo.isFixedPrice()) {
          eventName = "fixed_price_button_pressed_merch";
        } else if (purchaseInfo.isFlexiblePrice()) {
          eventName = "nyp_with_min_button_pressed_merch";
        }
      }
    }
    return eventName;
  }

  /**
   * Same seven inputs as checkoutEventFor, mapped to thank-you events; for example
   * "nyp_button_pressed_album" gives "nyp_thank_you_album".
   */
  public static String thankYouEventFor(String pressedEvent) {
    String result = null;
    if (pressedEvent != null) {
      if (pressedEvent.equalsIgnoreCase("fixed_price_button_pressed_album")) {
        result = "fixed_price_thank_you_album";
      } else if (pressedEvent.equalsIgnoreCase("nyp_button_pressed_album")) {
        result = "nyp_thank_you_album";
      } else if (pressedEvent.equalsIgnoreCase("nyp_with_min_button_pressed_album")) {
        result = "nyp_with_min_thank_you_album";
      } else if (pressedEvent.equalsIgnoreCase("purchase_info_button_pressed")) {
        result = "purchase_info_thank_you";
      } else if (pressedEvent.equalsIgnoreCase("preorder_button_pressed")) {
        result = "preorder_thank_you";
      } else if (pressedEvent.equalsIgnoreCase("nyp_with_min_button_pressed_merch")) {
        result = "nyp_with_min_thank_you_merch";
      } else if (pressedEvent.equalsIgnoreCase("fixed_price_button_pressed_merch")) {
        result = "fixed_price_thank_you_merch";
      }
    }

    return result;
  }

  /**
   * Styles 1 and 2 get the blue icon and any other value gets the light one; updateText passes
   * buttonMode.
   */
  public static Drawable externalLinkIcon(Context context, int buttonStyle) {
    Drawable icon;
    switch (buttonStyle) {
      case 1:
      case 2:
        icon = ContextCompat.getDrawable(context, R.drawable.external_link_bcblue);
        break;
      default:
        icon = ContextCompat.getDrawable(context, R.drawable.external_link_light);
        break;
    }
    return icon;
  }

  public void setAlsoDoThisOnClickListener(OnClickListener onClickListener) {
    return;
  }

  /**
   * Order decides the result: no purchasable leaves the button untouched, a server override wins,
   * an out-of-stock package disables the button, and otherwise the mode picks the text.
   */
  private void updateText() {
    // Null check for when the button is used before we have Purchasable data.
    // Must come first.
    if (purchasable == null) {
      return;
    }

    Resources resources = getContext().getResources();
    PurchasableMetaData metaData = purchasable.getPurchasableMetadata();

    // check the server's buy button override
    ServerInfo sInfo = ServerInfo.get();
    // This path and the out-of-stock path return before externalLinkShown is assigned, so it keeps
    // its previous value.
    if (sInfo != null
        && !StringUtils.isEmpty(sInfo.getFlags().getBuyButtonOverride())) {
      setEnabled(true);
      setText(sInfo.getFlags().getBuyButtonOverride());
      return;
    }

    // for physical product, show out of stock or purchase flow button text
    if (purchasable instanceof PackageDetails
        && !((PackageDetails) purchasable).isInStock()) {
      setEnabled(false);
      setText(R.string.merch_out_of_stock);
      return;
    }
    setEnabled(true);

    boolean isExternalLinkButton = false;
    CharSequence buttonText = "";

    // get button text
    switch (buttonMode) {
      // Mode 1 is eligible for the external link only when the item is neither a preorder nor has
      // additional packages.
      case 1:
        buttonText = CurrencyFormatter.getBuyText(resources, purchasable);
        if (!metaData.isPreorder() && !metaData.hasAdditionalPackages()) {
          isExternalLinkButton = true;
        }
        break;
      // Mode 2 is always eligible for the external link.
      case 2:
        buttonText = CurrencyFormatter.getTrackListBuyText(resources, purchasable);
        isExternalLinkButton = true;
        break;
      // The default mode makes every item except a PackageDetails eligible.
      default:
        buttonText = CurrencyFormatter.getPlainPurchaseText(resources, purchasable);
        if (!(purchasable instanceof PackageDetails)) {
          isExternalLinkButton = true;
        }
        break;
    }

    // set button
    if (isExternalLinkButton
        && !CountryCodeChecker.checkCountryAllowed()
        && CountryCodeChecker.isPurchaseAllowed()) {
      // This flag later chooses the click event and makes startPurchase open the URL instead of
      // the in-app flow.
      externalLinkShown = true;
      Drawable linkIcon = externalLinkIcon(getContext(), buttonMode);
      linkIcon.setBounds(0, 0, linkIcon.getIntrinsicWidth(), linkIcon.getMinimumHeight());
      // The image span covers only the last of the three appended spaces, so "Buy $5" becomes "Buy
      // $5", two spaces, then the icon.
      SpannableString buttonSpanString = new SpannableString(buttonText + "   ");
      buttonSpanString.setSpan(
          new ImageSpan(linkIcon, ImageSpan.ALIGN_CENTER),
          buttonSpanString.length() - 1,
          buttonSpanString.length(),
          Spannable.SPAN_INCLUSIVE_INCLUSIVE);
      setText(buttonSpanString);
    } else {
      externalLinkShown = false;
      setText(buttonText);
    }
  }

  public final void onBuyClicked(View v) {
    Context context = v.getContext();

    if (purchasable == null) {
      log.error("BuyButton - purchasable is null");
      return;
    }

    // Recorded before any branching, so every click logs one of these two events.
    String eventName = (externalLinkShown) ? buyOnWebClickEvent : clickEvent;
    StatsController.getInstance().recordEvent(eventName);

    // in track list mode, let the user choose between track and album if parentPurchasable exists
    if (buttonMode == 2 && parentPurchasable != null) {
      StatsController.getInstance().recordEvent("tracklist_buy_track_pressed");

      // If the album cannot be bought, the track is bought directly with no dialog.
      if (!parentPurchasable.getPurchasableMetadata().isPurchasable()) {
        // The album is not buyable, no need to present the dialog.
        startPurchase(purchasable, parentPurchasable);
        return;
      }

      // default option 2: buy album
      String option2 =
          context.getString(
              R.string.buy_button_dialog_option_album,
                  CurrencyFormatter.getBuyText(context.getResources(), parentPurchasable));

      // Replaces the default album label: preorders get a fixed label, and albums with packages
      // that are not name-your-price show the formatted fixed price. A name-your-price album shows
      // the name-your-price text in the album label.
      if (parentPurchasable.getPurchasableMetadata().isPreorder()) {
        option2 = context.getString(R.string.buy_button_dialog_option_album_preorder);
      } else if (parentPurchasable.getPurchasableMetadata().hasAdditionalPackages() && !parentPurchasable.getPurchaseInfo().isNameYourPrice()) {
        option2 =
            context.getString(
                R.string.buy_button_dialog_option_album_with_packages,
                CurrencyFormatter.formatFixedPrice(
                    parentPurchasable.getPurchaseInfo().getCurrency(), parentPurchasable.getPurchaseInfo().getPrice()));
      } else if (parentPurchasable.getPurchaseInfo().isNameYourPrice()) {
        option2 =
            context.getString(
                R.string.buy_button_dialog_option_album,
                    context.getString(R.string.collection_control_buy_text_nyp));
      }

      // Index 0 is the track and index 1 the album; the dialog callback depends on this order.
      CharSequence[] options =
          new CharSequence[] {
            context.getString(
                R.string.buy_button_dialog_option_track,
                    CurrencyFormatter.getBuyText(context.getResources(), purchasable)),
            option2,
          };

      new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.TrackAlbumDialogTheme))
          .setItems(
              options,
              (dialog, which) -> {
                // option track
                if (which == 0) {
                  StatsController.getInstance()
                      .recordEvent("tracklist_buy_track_confirmed");
                  startPurchase(purchasable, parentPurchasable);
                  // album
                } else {
                  StatsController.getInstance()
                      .recordEvent("tracklist_buy_album_instead");
                  // The album is bought as a top-level item with no parent.
                  startPurchase(parentPurchasable, null);
                }

                dialog.dismiss();
              })
          .setOnCancelListener(
              dialog -> StatsController.getInstance().recordEvent("tracklist_dismiss_dialog"))
          .show();

      // Ends the dialog path so that the checkout recording and the direct purchase below do not
      // run.
      return;
    }

    // Null for tracks, mode 4 and unmatched pricing, in which case no checkout is recorded.
    String presentEvent = pressedEventFor(purchasable, buttonMode);
    if (presentEvent != null) {
      StatsController.getInstance().recordCheckout(presentEvent, null);
    }

    startPurchase(purchasable, parentPurchasable);
  }

  public final void initButton(Context context, AttributeSet attrs) {
    // In the layout editor buttonMode stays 0 and no click listener is attached.
    if (isInEditMode()) {
      return;
    }

    TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.BUY_BUTTON_ATTRS);
    try {
      // Index 0 refers to the first attribute in BUY_BUTTON_ATTRS; the finally block recycles the
      // array even if reading fails.
      buttonMode = a.getInt(0, 1);
    } finally {
      a.recycle();
    }

    // custom onclick listener
    setOnClickListener(v -> BuyButton.this.onBuyClicked(v));
  }

  /**
   * Sets a Purchasable into this view.
   *
   * <p>Initialize your BuyButton in XML, then call this function with a Purchasable.
   *
   * @param purchasable The album, track or package represented by this button.
   * @param fromLocation The source where this BuyButton is instantiated.
   */
  public void setPurchasable(Purchasable purchasable, String fromLocation) {
    // Compares references, so rebinding the same object records nothing; mode 4 never records a
    // presented event.
    if (this.purchasable != purchasable && buttonMode != 4) {
      String presentEvent =
          BuyButton.presentedEventFor(purchasable, buttonMode);
      StatsController.getInstance().recordEvent(presentEvent);
    }
    this.purchasable = purchasable;
    bindSource = fromLocation;
    // If a TrackingActivity is the context, use its referrer as the source.
    contextSource = null;
    Context context = getContext();
    if (context instanceof TrackingActivity) {
      contextSource = ((TrackingActivity) context).getReferrerValue();
    }
    updateText();
  }

  /**
   * Sets the parent Purchasable.
   *
   * @param parentPurchasable The parent of the purchasable, passed along when starting a purchase.
   */
  public void setParentPurchasable(Purchasable parentPurchasable) {
    this.parentPurchasable = parentPurchasable;
  }

  public void setClickEvent(String clickEvent) {
    this.clickEvent = clickEvent;
  }

  public void setBuyOnWebClickEvent(String clickEvent) {
    this.buyOnWebClickEvent = clickEvent;
  }

  public void setPreviousPressedEvent(String previousPressedEvent) {
    this.previousPressedEvent = previousPressedEvent;
  }

  public final void startPurchase(Purchasable item, Purchasable parentItem) {
    // contextSource takes precedence, and bindSource is used only when no TrackingActivity
    // referrer was found.
    String source = (contextSource == null) ? bindSource : contextSource;

    // If this item is supposed to be bought external, intercept the buy flow.
    if (externalLinkShown) {
      // externalLinkShown reflects this button's current text, so it also applies when the album
      // is bought from the dialog.
      TellaTo.getInstance().openDownloadUrl(item.getPurchasableMetadata().getURL());
      return;
    }

    // If the purchasable has additional packages and the button mode allows it, show purchase info.
    if (item.getPurchasableMetadata().hasAdditionalPackages()
        && buttonMode != 3
        && buttonMode != 4) {
      TellaTo.getInstance()
          .openPurchaseInfo(item, parentItem, source, pressedEventFor(item, buttonMode));
    } else {
      String preEventName = (previousPressedEvent != null) ? previousPressedEvent : pressedEventFor(item, buttonMode);
      TellaTo.getInstance().openPurchaseFlow(item, parentItem, source, preEventName);
    }
  }
}
