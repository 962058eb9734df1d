/*
 * Shows the thank-you receipt at the end of the purchase flow. Once a sale item, purchasable,
 * receipt, attached application and inflated root view are all present, it fills in the digital
 * and package item headers, the email message, an optional pre-order note, the money lines, the
 * shipping address and a policies dialog. It also wires buttons that lead to the collection, an
 * item view, login or signup. The flow host supplies data through setters that may run before or
 * after onAttach and onCreateView; all five of these entry points call initializeIfReady, so
 * binding happens at most once, after whichever arrives last. Click handlers check LoginController
 * at click time and mostly finish the hosting activity after starting the next screen.
 */
package com.mivevex.android.purchasing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.auth.AuthActivity;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.purchasing.model.Country;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.android.purchasing.model.PurchasableMetaData;
import com.mivevex.android.purchasing.model.Receipt;
import com.mivevex.android.purchasing.model.SaleItem;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.util.CurrencyUtils;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BCActivity;
import com.mivevex.android.view.BCFragment;
import com.mivevex.generated.Controllers;

/**
 * Acts as a PurchaseFlowStep so the flow host can hand over the sale item, purchasable and
 * receipt; setListener keeps nothing, so this step never reports back through a listener.
 */
public class ReceiptFragment extends BCFragment implements PurchaseFlowStep {

  // App singleton, convenience reference
  private PlayerApplication mApp;

  // Text view containing the email message
  private TextView mEmailMessage;

  // Container for digital info
  private View mDigitalItemContainer;

  // The digital item's image
  private ImageView mDigitalItemImage;

  // Text views for the digital item and purchase receipt
  private TextView mDigitalTitle;
  private TextView mDigitalSubtitle;
  private TextView mDigitalDetails;
  private View mDigitalItemDivider;

  // Container for merch info
  private View mMerchItemContainer;

  // The merch item's image
  private ImageView mMerchItemImage;

  // Text views for the merch item and purchase receipt
  private TextView mMerchTitle;
  private TextView mMerchSubtitle;
  private TextView mMerchDetails;
  private TextView mMerchQuantity;
  private View mMerchItemDivider;

  // Listen now button
  private Button mListenNow;

  // The total cost of the transaction
  private TextView mTotal;

  // View collection button
  private TextView mViewCollection;
  private View mViewCollectionDivider;

  // Contact band button
  private TextView mContactBand;

  // Create account button
  private Button mCreateAccountButton;
  private TextView mLoginButton;

  // Shipping and return policies dialog launcher
  private TextView mShippingReturnsLink;
  private View mShippingReturnsDivider;

  // Our root view
  private View mRootView;

  // The purchased SaleItem.
  private SaleItem mSaleItem;

  // The purchased object.
  private Purchasable mPurchasable;

  // If the mPurchasable is embedded in another Purchasable, this is the parent. (Ex: an Album
  // Purchasable's parent is null. A Package within an Album' Purchasable's parent is the Album.)
  private Purchasable mPurchasableParent;

  // The purchase receipt
  private Receipt mReceipt;

  /**
   * Set only after initialize returns, so later setter or lifecycle calls do not bind views or
   * attach listeners a second time.
   */
  private boolean mInitialized;

  /**
   * Shared by the listen-now button and the digital item row. When logged in, it opens the item
   * view in the collection stack. For type 'p' the purchasable is a PackageDetails, so it opens
   * the target named by getDownloadMetaData rather than the package itself. When logged out, it
   * starts login-after-purchase with the receipt. In every case the host activity is finished, so
   * the receipt screen closes.
   */
  private OnClickListener mOnListenNowClicked = new OnClickListener() {
    @Override
    public void onClick(View v) {
      if (LoginController.loggedIn()) {
        if (mPurchasable.getPurchasableMetadata().getType() != 'p') {
          Intent intent = Controllers.views().createTalreviaIntent(v.getContext(), mPurchasable.getPurchasableMetadata().getType(),
              mPurchasable.getPurchasableMetadata().getId(), -1, false);
          intent.putExtra("RootActivityStackID", R.id.switcher_collection);
          startActivity(intent);
        } else {
          PackageDetails pdeets = (PackageDetails) mPurchasable;
          Intent intent = Controllers.views().createTalreviaIntent(v.getContext(), pdeets.getDownloadMetaData().getType(),
              pdeets.getDownloadMetaData().getId(), -1, false);
          intent.putExtra("RootActivityStackID", R.id.switcher_collection);
          startActivity(intent);
        }
      } else {
        AuthActivity.startForLoginAfterPurchase(v.getContext(), mReceipt, true);
      }
      getBCActivity().finish();
    }
  };

  /**
   * Caches the application, which is one of isReady's conditions, and sets up the action bar with
   * getTitle's thank-you text when hosted by a BCActivity. It then tries to bind, because the
   * setters may already have supplied all data.
   */
  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    mApp = (PlayerApplication) activity.getApplicationContext();

    // Setup ActionBar
    if (activity instanceof BCActivity) {
      Controllers.views().setupActionBar((BCActivity) activity, R.layout.action_bar_text, getTitle());
    }

    initializeIfReady();
  }

  /**
   * Inflates the receipt layout and caches the views initialize writes to. mRootView becoming
   * non-null here is required by isReady, so binding cannot start before this runs.
   */
  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.purchase_flow_fragment_receipt, container, false);
    // Setup views
    mEmailMessage = (TextView) mRootView.findViewById(R.id.email_message);
    mDigitalItemContainer = mRootView.findViewById(R.id.digital_item);
    mDigitalItemImage = (ImageView) mRootView.findViewById(R.id.digital_item_image);
    mDigitalTitle = (TextView) mRootView.findViewById(R.id.digital_title);
    mDigitalSubtitle = (TextView) mRootView.findViewById(R.id.digital_subtitle);
    mDigitalDetails = (TextView) mRootView.findViewById(R.id.digital_details);
    mDigitalItemDivider = mRootView.findViewById(R.id.digital_item_divider);
    mMerchItemContainer = mRootView.findViewById(R.id.merch_item);
    mMerchItemImage = (ImageView) mRootView.findViewById(R.id.merch_item_image);
    mMerchTitle = (TextView) mRootView.findViewById(R.id.merch_title);
    mMerchSubtitle = (TextView) mRootView.findViewById(R.id.merch_subtitle);
    mMerchDetails = (TextView) mRootView.findViewById(R.id.merch_details);
    mMerchQuantity = (TextView) mRootView.findViewById(R.id.merch_quantity);
    mMerchItemDivider = mRootView.findViewById(R.id.merch_item_divider);
    mListenNow = (Button) mRootView.findViewById(R.id.listen_now_button);
    mTotal = (TextView) mRootView.findViewById(R.id.total);
    mViewCollection = (TextView) mRootView.findViewById(R.id.view_collection);
    mViewCollectionDivider = mRootView.findViewById(R.id.view_collection_divider);
    mContactBand = (TextView) mRootView.findViewById(R.id.contact_band);
    mCreateAccountButton = (Button) mRootView.findViewById(R.id.create_account_button);
    mLoginButton = (TextView) mRootView.findViewById(R.id.login_button);
    mShippingReturnsLink = (TextView) mRootView.findViewById(R.id.shipping_returns_link);
    mShippingReturnsDivider = mRootView.findViewById(R.id.shipping_returns_divider);
    initializeIfReady();
    return mRootView;
  }

  /**
   * Binds all receipt content and must run only when isReady holds. downloadMetaData names what
   * the digital header shows. For type 'p' it is the parent's metadata when there is a parent,
   * otherwise the package's own download metadata; for any other type it is the item itself. For
   * example, a package bought from within an album uses the album's metadata for the digital row.
   */
  private void initialize() {
    PurchasableMetaData metaData = mPurchasable.getPurchasableMetadata();
    final PurchasableMetaData parentMetaData = (mPurchasableParent == null) ? null : mPurchasableParent.getPurchasableMetadata();
    final PurchasableMetaData downloadMetaData = (metaData.getType() == 'p') ?
        ((parentMetaData != null) ? parentMetaData : ((PackageDetails) mPurchasable).getDownloadMetaData()) : metaData;
    // Falls back to the parent's artist when the item's artist is null or empty, so a package with
    // a blank artist field still shows the parent's artist in the merch subtitle.
    String bandName = metaData.getArtist();
    if (TextUtils.isEmpty(bandName) && parentMetaData != null) {
      bandName = parentMetaData.getArtist();
    }

    // Set download item header
    if (mReceipt.hasDownload() && downloadMetaData != null) {
      // The first image id is loaded with either the artwork loader or the merch image loader,
      // depending on imagesAreArt. Without a download, or without metadata to show, the whole
      // digital row and its divider are removed instead.
      if (downloadMetaData.imagesAreArt()) {
        Artwork.loadIntoPurchasingImage(mDigitalItemImage, downloadMetaData.getImageIds()[0]);
      } else {
        Image.loadMerchIntoPurchasingImage(mDigitalItemImage, downloadMetaData.getImageIds()[0]);
      }
      mDigitalTitle.setText(downloadMetaData.getTitle());
      mDigitalSubtitle.setText(getString(R.string.purchase_flow_by_artist, downloadMetaData.getArtist()));
      // Type 'a' picks the album label; every other type gets the track label.
      mDigitalDetails.setText((downloadMetaData.getType() == 'a') ? R.string.digital_album : R.string.digital_track);
    } else {
      mDigitalItemContainer.setVisibility(View.GONE);
      mDigitalItemDivider.setVisibility(View.GONE);
    }

    // Set merch item header
    if (metaData.getType() == 'p') {
      // A package with no image ids gets INVISIBLE rather than GONE, so the image slot keeps its
      // space and the text still lines up. The quantity shown comes from the sale item, not the
      // receipt.
      if (metaData.getImageIds().length > 0) {
        if (metaData.imagesAreArt()) {
          Artwork.loadIntoPurchasingImage(mMerchItemImage, metaData.getImageIds()[0]);
        } else {
          Image.loadMerchIntoPurchasingImage(mMerchItemImage, metaData.getImageIds()[0]);
        }
      } else {
        mMerchItemImage.setVisibility(View.INVISIBLE);
      }
      mMerchTitle.setText(metaData.getTitle());
      mMerchSubtitle.setText(getString(R.string.util_talrevia_from_tpl, bandName));
      PackageDetails packageDeets = (PackageDetails) mPurchasable;
      mMerchDetails.setText(packageDeets.getTypeName());
      mMerchQuantity.setText(getString(R.string.receipt_quantity, mSaleItem.getQuantity()));
    } else {
      mMerchItemContainer.setVisibility(View.GONE);
      mMerchItemDivider.setVisibility(View.GONE);
    }

    // Initialize contact band button
    mContactBand.setText(getString(R.string.purchase_flow_receipt_contact_band, metaData.getArtist()));

    // Add tap to listen now behaviors
    mDigitalItemContainer.setOnClickListener(mOnListenNowClicked);
    // Listeners are attached here first; the login branches below may clear or defer the digital
    // row's listener.
    mListenNow.setOnClickListener(mOnListenNowClicked);

    // There are 3 situations to consider:
    //
    // 1.) The user is logged in and has a fan account. The item and collection controls are
    //     shown, and enabled once a collection sync is over.
    //
    // 2.) The user is not logged in but has a fan account. The item and collection controls are
    //     shown; using them leads to the login screen.
    //
    // 3.) Otherwise the user is offered to create an account or to log in.
    if (LoginController.loggedIn() && mReceipt.hasFanAccount()) {
      // Prepare texts for a logged in user
      int resource = R.string.purchase_flow_receipt_email_details;
      if (mPurchasable.getPurchasableMetadata().getType() == 'p' && !mReceipt.hasDownload()) {
        resource = R.string.purchase_flow_receipt_email_details_basic;
      }
      mEmailMessage.setText(getString(resource, mReceipt.getPaypalEmail()));
      mCreateAccountButton.setVisibility(View.GONE);

      // Setup user controls
      mListenNow.setText((metaData.getType() == 'a') ? R.string.view_album : R.string.view_track);
      mViewCollection.setVisibility(View.VISIBLE);
      mListenNow.setVisibility(View.VISIBLE);
      mViewCollection.setEnabled(false);
      mListenNow.setEnabled(false);
      mDigitalItemContainer.setOnClickListener(null);
      mLoginButton.setVisibility(View.GONE);

      // Start a wishlist and collection sync, since we can expect to find the item
      // in the Collection. Do not display my collection until that sync is over.
      if (mReceipt.hasDownload()) {
        Controllers.wishlistSync().performSync(true);
        Controllers.collectionSync().performSubsequentCollectionSync(true)
            .addCompletionListener(new Promise.MainThreadCompletionListener() {
              @Override public void runOnMainThread() {
                mViewCollection.setEnabled(true);
                mListenNow.setEnabled(true);
                mDigitalItemContainer.setOnClickListener(mOnListenNowClicked);
              }
            });
      } else {
        mListenNow.setVisibility(View.GONE);
      }
    } else if (!LoginController.loggedIn() && mReceipt.hasFanAccount()) {
      // Prepare texts for a logged out user with a fan account
      int resource = R.string.purchase_flow_receipt_email_details;
      if (mPurchasable.getPurchasableMetadata().getType() == 'p' && !mReceipt.hasDownload()) {
        resource = R.string.purchase_flow_receipt_email_details_basic;
      }
      mEmailMessage.setText(getString(resource, mReceipt.getPaypalEmail()));
      mCreateAccountButton.setVisibility(View.GONE);
      mCreateAccountButton.setText(R.string.login);
      mCreateAccountButton.setTag(R.id.is_for_login, true);
      mLoginButton.setVisibility(View.GONE);
      mViewCollection.setVisibility(View.VISIBLE);
      mListenNow.setVisibility(View.VISIBLE);
      mViewCollection.setEnabled(true);
      mListenNow.setEnabled(true);
      mDigitalItemContainer.setOnClickListener(mOnListenNowClicked);
    } else {
      // Prepare texts for a logged out user without a fan account
      mEmailMessage.setText(Utils.templatize(getString(R.string.purchase_flow_receipt_email_details_logged_out, mReceipt.getPaypalEmail())));
      mViewCollection.setVisibility(View.GONE);
      mViewCollectionDivider.setVisibility(View.GONE);
      mCreateAccountButton.setVisibility(View.VISIBLE);
      mCreateAccountButton.setTag(R.id.is_for_login, null);
      mLoginButton.setText(Utils.formatLinkText(getString(R.string.purchase_flow_receipt_log_in), null,
          ContextCompat.getColor(getContext(), R.color.bcLink)));
      mLoginButton.setVisibility(View.VISIBLE);
      mListenNow.setVisibility(View.GONE);
      mDigitalItemContainer.setOnClickListener(null);
    }

    // Check if the item that was just purchased is a pre-order.
    TalreviaInfo preorderTalrevia = null;
    // The purchased item's own pre-order flag wins; the parent is only checked when the item
    // itself is not a pre-order TalreviaInfo.
    if (mPurchasable.getPurchasableMetadata().isPreorder() && mPurchasable instanceof TalreviaInfo) {
      preorderTalrevia = (TalreviaInfo) mPurchasable;
    } else if (mPurchasableParent != null && mPurchasableParent.getPurchasableMetadata().isPreorder() && mPurchasableParent instanceof TalreviaInfo) {
      preorderTalrevia = (TalreviaInfo) mPurchasableParent;
    }
    if (preorderTalrevia != null) {
      // The release date is scaled by 1000 to milliseconds for DateUtils; the L suffix makes the
      // product a long.
      String releaseDate = DateUtils.formatDateTime(getActivity(), preorderTalrevia.getReleaseDate() * 1000L,
          DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
      // The plural form is chosen by the number of downloadable tracks. A count of zero is then
      // replaced by the separate no-tracks string.
      String result = getResources().getQuantityString(R.plurals.receipt_preorder_download_description_digital, preorderTalrevia.getNumDownloadableTracks(),
          mReceipt.getPaypalEmail(), preorderTalrevia.getTitle(), preorderTalrevia.getNumDownloadableTracks(), releaseDate);
      if (preorderTalrevia.getNumDownloadableTracks() == 0) {
        result = getResources().getString(R.string.receipt_preorder_download_description_digital_no_tracks,
            mReceipt.getPaypalEmail(), preorderTalrevia.getTitle(), releaseDate);
      }
      // Text between [[ and ]] is shown in italics, without the brackets
      SpannableStringBuilder ssb = new SpannableStringBuilder();
      // Only the first [[ and the first ]] are used. For example, "ab[[cd]]ef" gives start 2 and
      // end 6, and builds "abcdef".
      int bracketsStart = result.indexOf("[[");
      int bracketsEnd = result.indexOf("]]");
      if (bracketsStart >= 0 && bracketsEnd > bracketsStart) {
        ssb.append(result.substring(0, bracketsStart));
        ssb.append(result.substring(bracketsStart + 2, bracketsEnd));
        ssb.append(result.substring(bracketsEnd + 2));
        // The span runs from bracketsStart to bracketsEnd minus 2 because the two opening bracket
        // characters were dropped. In "ab[[cd]]ef" that is 2 to 4, which is exactly "cd".
        ssb.setSpan(new StyleSpan(Typeface.ITALIC), bracketsStart, bracketsEnd - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      } else {
        ssb.append(result);
      }
      mEmailMessage.setText(ssb);
    }

    // Initialize receipt numbers
    setupReceiptNumbersAndShippingAddress(mReceipt, mRootView);

    // Setup returns and shipping policies if merchandise was ordered.
    if (mReceipt.getPolicies() != null && metaData.getType() == 'p') {
      mShippingReturnsDivider.setVisibility(View.VISIBLE);
      mShippingReturnsLink.setVisibility(View.VISIBLE);
      mShippingReturnsLink.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) {
          // The artist is recomputed at click time from the current purchasable. Only a null
          // artist, not an empty one, falls back to the parent's.
          String bandName = mPurchasable.getPurchasableMetadata().getArtist();
          if (bandName == null && mPurchasableParent != null) {
            bandName = mPurchasableParent.getPurchasableMetadata().getArtist();
          }

          // Inflate AlertDialog content manually
          View body = LayoutInflater.from(v.getContext()).inflate(R.layout.purchase_flow_receipt_shipping_returns_policies, null, false);

          // Each policy section is hidden together with its title when its text is null or empty,
          // so the dialog never shows a heading with no body.
          if (! TextUtils.isEmpty(mReceipt.getPolicies().getReturnsPolicy())) {
            ((TextView) body.findViewById(R.id.return_policy)).setText(mReceipt.getPolicies().getReturnsPolicy());
          } else {
            body.findViewById(R.id.return_policy).setVisibility(View.GONE);
            body.findViewById(R.id.return_policy_title).setVisibility(View.GONE);
          }
          if (! TextUtils.isEmpty(mReceipt.getPolicies().getShippingPolicy())) {
            ((TextView) body.findViewById(R.id.shipping_info)).setText(mReceipt.getPolicies().getShippingPolicy());
          } else {
            body.findViewById(R.id.shipping_info).setVisibility(View.GONE);
            body.findViewById(R.id.shipping_info_title).setVisibility(View.GONE);
          }

          // Build the dialog
          AlertDialog.Builder b = new AlertDialog.Builder(v.getContext());
          b.setView(body);
          b.setTitle(getResources().getString(R.string.shipping_returns_policies_title, bandName));
          b.setCancelable(true);
          b.show();
        }
      });
    } else {
      mShippingReturnsDivider.setVisibility(View.GONE);
      mShippingReturnsLink.setVisibility(View.GONE);
    }

    // Add button behaviors
    mViewCollection.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        if (LoginController.loggedIn()) {
          Controllers.views().showCollection(v.getContext(), true);
        } else {
          AuthActivity.startForLoginAfterPurchase(v.getContext(), mReceipt, false);
          getBCActivity().finish();
        }
      }
    });
    // The is_for_login tag chooses between login and signup. The second login branch sets it to
    // true, the third branch clears it to null, and the first branch never sets it.
    mCreateAccountButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        if (v.getTag(R.id.is_for_login) != null) {
          AuthActivity.startForLoginAfterPurchase(v.getContext(), mReceipt);
        } else {
          AuthActivity.startForSignupAfterPurchase(v.getContext(), mReceipt);
        }
        getActivity().finish();
      }
    });
    // Always routes to login-after-purchase and then closes the receipt screen.
    mLoginButton.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        AuthActivity.startForLoginAfterPurchase(v.getContext(), mReceipt);
        getActivity().finish();
      }
    });
  }

  /**
   * Formats subtotal, tax, shipping and total as a currency string followed by the currency code.
   * It then hides rows depending on the purchasable's type and the receipt's tax and shipping
   * address.
   */
  private void setupReceiptNumbersAndShippingAddress(Receipt receipt, View rootView) {
    View subtotalContainer = rootView.findViewById(R.id.subtotal_container);
    View taxContainer = rootView.findViewById(R.id.tax_container);
    View shippingContainer = rootView.findViewById(R.id.shipping_container);
    View totalContainer = rootView.findViewById(R.id.total_container);
    View shippingAddressContainer = rootView.findViewById(R.id.shipping_address_container);
    TextView subtotal = (TextView) rootView.findViewById(R.id.subtotal);
    TextView tax = (TextView) rootView.findViewById(R.id.tax);
    TextView shipping = (TextView) rootView.findViewById(R.id.shipping);
    TextView total = (TextView) rootView.findViewById(R.id.total);
    TextView shippingAddress = (TextView) rootView.findViewById(R.id.shipping_address);

    // Setup subtotal, tax (hidden unless merch with non-zero tax), shipping, total.
    String currency = receipt.getCurrency();
    subtotal.setText(getString(R.string.purchase_flow_receipt_money, CurrencyUtils.getCurrencyString(currency, receipt.getSubtotal()), currency));
    tax.setText(getString(R.string.purchase_flow_receipt_money, CurrencyUtils.getCurrencyString(currency, receipt.getTax()), currency));
    shipping.setText(getString(R.string.purchase_flow_receipt_money, CurrencyUtils.getCurrencyString(currency, receipt.getShipping()), currency));
    total.setText(getString(R.string.purchase_flow_receipt_money, CurrencyUtils.getCurrencyString(currency, receipt.getTotal()), currency));
    // Tax is shown only for a package with non-zero tax. For example, a digital track with a tax
    // of 0.5 still has its tax row hidden.
    if (mPurchasable.getPurchasableMetadata().getType() != 'p' || receipt.getTax() == 0) {
      taxContainer.setVisibility(View.GONE);
    }

    // Remove shipping information for digital goods or when there is no shipping address
    if (mPurchasable.getPurchasableMetadata().getType() == 'p' && receipt.getShippingAddress() != null) {
      // Setup shipping address
      shippingAddress.setText(Country.constructAddress(getResources(), receipt.getShippingAddress()));
    } else {
      shippingContainer.setVisibility(View.GONE);
      shippingAddressContainer.setVisibility(View.GONE);
    }

    // Without shipping and taxes, the subtotal is hidden and total has no padding
    if (shippingContainer.getVisibility() == View.GONE && taxContainer.getVisibility() == View.GONE) {
      subtotalContainer.setVisibility(View.GONE);
      totalContainer.setPadding(0, 0, 0, 0);
    }
  }

  /**
   * Single gate for binding, called from both lifecycle hooks and every data setter; initialize
   * runs on the first call that finds everything present.
   */
  private void initializeIfReady() {
    if (isReady() && !mInitialized) {
      initialize();
      mInitialized = true;
    }
  }

  /**
   * All five references must be set: the application comes from onAttach, the root view from
   * onCreateView, and the rest from the flow's setters.
   */
  private boolean isReady() {
    return mSaleItem != null && mPurchasable != null && mRootView != null && mApp != null && mReceipt != null;
  }

  /**
   * A receipt supplied after the views exist triggers binding immediately if the other data is
   * already present.
   */
  public void setReceipt(Receipt receipt) {
    this.mReceipt = receipt;
    initializeIfReady();
  }

  /**
   * The listener is discarded, so this step never reports back to the flow host.
   */
  @Override public void setListener(Listener listener) {
    // Not used!
  }

  /**
   * The parent may be null; initialize then uses the package's own download metadata and skips
   * every parent fallback.
   */
  @Override public void setPurchasable(Purchasable purchasable, Purchasable parent) {
    this.mPurchasable = purchasable;
    this.mPurchasableParent = parent;
    initializeIfReady();
  }

  @Override public Purchasable getPurchasable() {
    return mPurchasable;
  }

  @Override public SaleItem getSaleItem() {
    return mSaleItem;
  }

  /**
   * Supplies the quantity shown in the merch header; it is one of the five values isReady waits
   * for.
   */
  @Override public void setSaleItem(SaleItem saleItem) {
    this.mSaleItem = saleItem;
    initializeIfReady();
  }

  /**
   * Also used by onAttach as the action bar title, so it needs string resources from an attached
   * context.
   */
  @Override public CharSequence getTitle() {
    return getString(R.string.purchase_flow_title_thank_you);
  }

}
