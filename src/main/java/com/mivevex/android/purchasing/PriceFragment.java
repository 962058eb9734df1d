/*
 * Runs the price-entry step of a purchase flow for an album, track or package: the buyer accepts
 * or names a price, picks an option and quantity, and a filled purchase request is handed to the
 * host listener. onCreate reads the arguments; onStart loads account extras when logged in, then
 * checkPreorderThenLoad may swap in talrevia data before loadSubscriptionsAndRender looks up
 * follow state and draws. updatePriceView is the central redraw and is rerun after each input
 * change; it refreshes the conversion text and, for packages, requests shipping and tax. Fields
 * such as mEnteredPrice, mDiscount, mQuantity, mCountry and mSelectedOption carry state between
 * these paths.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import analytics.EventTracker;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnTextChanged;
import butterknife.Unbinder;
import extras.PurchaseExtrasLoader;
import formatting.ResourceFormatter;
import services.AppServices;
import strings.StringUtil;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.AuthManager;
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
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.PackageOption;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.android.util.FulfillmentText;
import com.mivevex.android.util.PriceFormatter;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BaseActivity;
import com.mivevex.android.view.BaseFragment;
import com.mivevex.android.widget.ArtView;
import com.mivevex.android.widget.LinkSpan;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.purchasing.data.Discount;
import com.mivevex.tellato.purchasing.data.ExtrasResponse;
import com.mivevex.tellato.purchasing.data.ShippingAndTaxResponse;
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
import com.mivevex.shared.platform.NetworkMonitor;
import com.mivevex.shared.platform.PlatformInfo;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as the PurchaseExtrasLoader callback for both extras and shipping-and-tax results, and as
 * a connectivity Observer that is registered only between onResume and onPause. The host activity
 * receives purchases, dismissals and parent-item requests through PriceFragmentListener.
 */
public class PriceFragment extends BaseFragment implements PurchaseExtrasLoader.ExtrasCallback, PurchaseExtrasLoader.ShippingCallback, Observer {

    /**
     * Argument keys read in onCreate. The purchasable must be present, because onCreate
     * dereferences it right after reading the bundle. The parent purchasable and the referrer may
     * be absent; startCheckout sends an empty referrer when none was given.
     */
    public static String ARG_PURCHASABLE = "com.mivevex.priceEntry.args.purchasable";
    public static String ARG_PARENT_PURCHASABLE = "com.mivevex.priceEntry.args.parentPurchasable";
    public static String ARG_REFERRER = "com.mivevex.priceEntry.args.referrer";

    /**
     * Every view bound below is valid only between ButterKnife.bind in onCreateView and
     * mUnbinder.unbind in onDestroyView. Async callbacks check isAdded() or null views before
     * touching them.
     */
    @BindView(R.id.item_image)
    ArtView mItemImage;
    @BindView(R.id.scroller)
    ScrollView mScroller;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.subtitle)
    TextView mSubtitle;
    @BindView(R.id.price_header)
    TextView mPriceHeader;
    @BindView(R.id.price_edit)
    EditPrice mEditPrice;
    @BindView(R.id.price_fixed)
    TextView mFixedPrice;
    @BindView(R.id.price_info_container)
    View mPriceInfoContainer;
    @BindView(R.id.price_info)
    TextView mPriceInfo;
    @BindView(R.id.checkout_container)
    CheckoutButtonContainer mCheckoutContainer;
    @BindView(R.id.details)
    TextView mDetails;
    @BindView(R.id.description)
    TextView mDescription;
    @BindView(R.id.merch_description)
    TextView mMerchDescription;
    @BindView(R.id.merch_fulfillment)
    TextView mMerchFulfillment;
    @BindView(R.id.purchase_note_editor)
    PurchaseNoteEditor mPurchaseNoteEditor;
    @BindView(R.id.currency_conversion_info)
    TextView mCurrencyConversionInfo;
    @BindView(R.id.notify_me_overall_container)
    View mNotifyMeOverallContainer;
    @BindView(R.id.notify_me_container)
    View mNotifyMeContainer;
    @BindView(R.id.notify_me)
    CheckBox mNotifyMeCheckbox;
    @BindView(R.id.notify_me_text)
    TextView mNotifyMeText;
    @BindView(R.id.notify_me_label_container)
    View mNotifyMeLabelContainer;
    @BindView(R.id.notify_me_label)
    CheckBox mNotifyMeLabelCheckbox;
    @BindView(R.id.notify_me_label_text)
    TextView mNotifyMeLabelText;
    @BindView(R.id.purchase_parent_button)
    TextView mPurchaseParentButton;

    // Offline
    @BindView(R.id.offline_message_reload_prompt)
    TextView mOfflineReload;
    @BindView(R.id.offline_message_holder)
    View mOfflineMessage;

    // NYP Zero
    @BindView(R.id.nyp_0_toShow)
    View mNYPZeroToShow;
    /**
     * mNYPZeroToHide holds the normal price views. showNameYourPriceZero and hideNameYourPriceZero
     * always set it to the opposite visibility of mNYPZeroToShow, so exactly one of the two blocks
     * is visible.
     */
    @BindView(R.id.nyp_0_toHide)
    View mNYPZeroToHide;
    @BindView(R.id.nyp_0_description)
    TextView mNYPZeroDescription;
    @BindView(R.id.nyp_0_extra_details)
    View mNYPZeroExtraDetails;
    @BindView(R.id.nyp_0_email_explanation)
    TextView mNYPZeroEmailExplanation;
    @BindView(R.id.nyp_0_email)
    EditText mNYPZeroEmail;
    @BindView(R.id.nyp_0_country)
    TextView mNYPZeroCountry;
    @BindView(R.id.nyp_0_zip)
    EditText mNYPZeroZip;

    @BindView(R.id.options)
    PackageOptionSelector mPackageOptions;
    @BindView(R.id.purchase_banner)
    TextView mPurchaseBanner;
    @BindView(R.id.discount_header)
    TextView mDiscountHeader;
    @BindView(R.id.discount_info)
    TextView mDiscountInfo;
    @BindView(R.id.price_convert_button)
    TextView mPriceConvertButton;
    @BindView(R.id.vat_warning)
    TextView mVATWarning;
    @BindView(R.id.purchase_header)
    View mPurchasableHeader;


    private Unbinder mUnbinder;
    /**
     * Set in onAttach(Context) only when the host implements PriceFragmentListener. It is held
     * weakly, so every notify method reads it through get() and skips the call when the referent
     * is gone.
     */
    private WeakReference<PriceFragmentListener> mListener;
    private View mRootView;
    private Purchasable mPurchasable;
    private Purchasable mParentPurchasable;
    private ExtrasResponse mExtras;
    /**
     * Last value parsed from the price field, or the list price for fixed-price items as set in
     * onCreate. Text that fails to parse is stored as 0, so a cleared field counts as zero here.
     */
    private double mEnteredPrice;
    /**
     * Non-null only when the metadata reports a discount. It is computed once in onCreate from the
     * list price and the current subscriptions, and its final price replaces the entered price
     * wherever a unit price is shown or sent.
     */
    private Discount.DiscountedResult mDiscount;
    /**
     * Changed only by the package option selector. It multiplies the displayed price and the
     * converted price, and it is sent as the sale item quantity and in the shipping request.
     */
    private int mQuantity = 1;

    /**
     * The notify checkbox states live in fields so that each redraw can restore them, and
     * startCheckout turns them into NotificationPrefs.
     */
    private boolean mNotifyMeChecked;
    private boolean mNotifyMeLabelChecked;
    /**
     * When the buyer already follows the label, the label notify box is hidden for logged-in
     * buyers.
     */
    private boolean mSubscribedToLabel;
    /**
     * Mirrors the note editor's text through its watcher. Each redraw passes it back to the
     * editor, and startCheckout sends an empty string when it is null.
     */
    private String mNoteText;
    private String mReferrer;
    /**
     * Stays null until the selector reports a choice. For a package that has options, a null value
     * holds checkout at state 4.
     */
    private PackageOption mSelectedOption;
    /**
     * Remembered by the image step of updatePriceView: the art id goes into the sale item display
     * and the merch id into the package info in startCheckout. Both stay null when no image was
     * loaded.
     */
    private Long mArtImageId;
    private Long mMerchImageId;

    /**
     * Buyer's country and currency, seeded from checkout prefs in onAttach(Activity) and replaced
     * by setCountry. updateConversionInfo and updateShippingSummary dereference it without a null
     * check.
     */
    private Country mCountry;
    /**
     * Output of the last updateConversionInfo run. updateShippingSummary reuses it as the
     * formatted item price, so it must be computed before the shipping summary is built.
     */
    private double mConvertedPrice;
    /**
     * Created only when the zero-price flow needs an email. The country dialog, the text watchers
     * and the zero-price download click all read it after onNyPZeroContinue has set it.
     */
    private PurchaseContactInfo mNyPZeroDetails;
    /**
     * Sampled in onCreateView and then refreshed by update() on connectivity changes. Click
     * handlers check it at click time rather than disabling views.
     */
    private boolean mOnline = true;

    /**
     * True only while updatePriceView sets the checkboxes itself. The checked-change handlers
     * return early in that window; otherwise each setChecked would call updatePriceView again from
     * inside updatePriceView.
     */
    private boolean mSuppressNotifyEvents;
    private ShippingAndTaxResponse mShippingAndTax;
    /**
     * Keeps the gift card banner event to one report per fragment instance, even though the banner
     * is rebuilt on every redraw.
     */
    private boolean mGiftCardBannerShown;

    /**
     * Opens the free-download screen with the contact details gathered by the zero-price form. It
     * reads mNyPZeroDetails, so it relies on onNyPZeroContinue having created it. Album downloads
     * are tracked before the activity starts.
     */
    private View.OnClickListener mNyPZeroClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnline) {
                if (mPurchasable.getPurchasableMetadata().isAlbum()) {
                    EventTracker.getInstance().track("nyp_zero_download_album");
                }
                Intent intent = new Intent(v.getContext(), ThanksForNothingActivity.class);
                intent.putExtra("email", mNyPZeroDetails.email);
                intent.putExtra("country", mNyPZeroDetails.country.getCode());
                intent.putExtra("postal_code", mNyPZeroDetails.zipCode);
                intent.putExtra("purchasable", mPurchasable);
                startActivity(intent);
            } else {
                notifyOffline();
            }
        }
    };

    /**
     * Picks a country for the zero-price contact form only. It changes mNyPZeroDetails and its
     * label, but leaves mCountry and the saved checkout prefs as they are.
     */
    private View.OnClickListener mCountryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            final CountryAdapter adapter = new CountryAdapter(getContext());
            // The adapter lists the currency service's countries, and the dialog preselects the
            // row that matches the form's current country.
            builder.setSingleChoiceItems(adapter, adapter.getPosition(mNyPZeroDetails.country), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Country country = adapter.getItem(which);
                    mNyPZeroDetails.country = country;
                    mNYPZeroCountry.setText(country.getCommonName());
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };

    /**
     * Checks the same conditions that updateCheckoutState draws, again at click time, so a stale
     * button cannot start checkout below the price floor or without a required option.
     */
    private View.OnClickListener mCheckoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnline) {
                double price = mPurchasable.getPurchaseInfo().getPrice();
                if (mDiscount != null && mDiscount.isDiscounted()) {
                    price = mDiscount.getFinalPrice();
                }
                // The 0.00001 margin absorbs double rounding. For a 7.00 floor, an entered
                // 6.999995 is not below 6.99999, so it passes; 6.99 is below it and sets state 3.
                if (mEnteredPrice < price - 0.00001) {
                    mCheckoutContainer.setState(3);
                } else if (mSelectedOption == null && mPurchasable.getPurchasableMetadata().isPackage() && ((PackageDetails) mPurchasable).hasOptions()) {
                    mCheckoutContainer.setState(4);
                } else {
                    startCheckout();
                }
            } else {
                notifyOffline();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts a refresh of the currency service. updateConversionInfo and updateShippingSummary
        // later convert prices through that service.
        AppServices.getCurrencyService().refresh();

        // Get our args
        Bundle args = getArguments();
        if (args != null) {
            mPurchasable = (Purchasable) args.getSerializable(ARG_PURCHASABLE);
            mParentPurchasable = (Purchasable) args.getSerializable(ARG_PARENT_PURCHASABLE);
            mReferrer = args.getString(ARG_REFERRER);
        }

        // Fixed-price items start at their set price
        if (mPurchasable.getPurchaseInfo().isFixedPrice()) {
            mEnteredPrice = mPurchasable.getPurchaseInfo().getPrice();
        }

        if (mPurchasable.getPurchasableMetadata().hasDiscount()) {
            PurchasableMetaData metaData = mPurchasable.getPurchasableMetadata();
            Discount bandDiscount = metaData.getBandDiscount();
            Discount sellingBandDiscount = metaData.getSellingBandDiscount();
            // The selling entity is the label when the label id is positive, and the band
            // otherwise. For example, label id 0 with band id 42 gives 42.
            long sellingBandId = metaData.getLabelId() <= 0 ? metaData.getBandId() : metaData.getLabelId();

            // drop discount in
            mDiscount = Discount.apply(mPurchasable.getPurchaseInfo().getPrice())
                .bandSubscriptionDiscount(metaData.getBandId(), bandDiscount)
                .sellingBandSubscriptionDiscount(sellingBandId, sellingBandDiscount)
                .subscribedBandIds(AppServices.getSubscriptions().getSubscribedBandIds())
                .finish();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener leaves mListener unset.
        if (context instanceof PriceFragmentListener) {
            mListener = new WeakReference<>((PriceFragmentListener) context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned root view to the
        // container.
        mRootView = inflater.inflate(R.layout.purchase_flow_fragment_price, container, false /* attachToRoot */);
        if (getActivity() instanceof BaseActivity) {
            // The action bar title comes from getPurchaseTitle, which can already use the
            // purchasable set in onCreate.
            AppServices.getUiHelper().setActionBar((BaseActivity) getActivity(), R.layout.action_bar_text, getPurchaseTitle());
        }

        mUnbinder = ButterKnife.bind(this, mRootView);

        // Hide scroller until we have data loaded
        mScroller.setVisibility(View.GONE);

        // Initially hide the zero-price form
        mNYPZeroToShow.setVisibility(View.GONE);
        mNYPZeroExtraDetails.setVisibility(View.GONE);

        mPurchaseNoteEditor.setOnMessageFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    return;
                }

                final View view = v;
                // After a 300 ms delay the runnable adds up getTop() from the editor's parent up
                // to, but not including, mScroller. This gives the editor's offset inside the
                // scroll content. For example, a parent top of 40 under a container top of 300
                // scrolls to 340. The loop stops only at mScroller, so the editor must sit inside
                // it.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Scroll messageEditor into view
                        int scrollTop = 0;
                        View reducer = (View) view.getParent();
                        do {
                            scrollTop += reducer.getTop();
                            reducer = (View) reducer.getParent();
                        } while (reducer != mScroller);
                        mScroller.scrollTo(0, scrollTop);

                    }
                }, 300);
            }
        });

        // Tapping the message field scrolls the same way as gaining focus does, which also covers
        // taps on a field that already has focus.
        mPurchaseNoteEditor.setOnMessageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View view = v;
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Scroll messageEditor into view
                        int scrollTop = 0;
                        View reducer = (View) view.getParent();
                        do {
                            scrollTop += reducer.getTop();
                            reducer = (View) reducer.getParent();
                        } while (reducer != mScroller);
                        mScroller.scrollTo(0, scrollTop);

                    }
                }, 300);
            }
        });

        mPurchaseNoteEditor.setOnMessageTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the latest text is kept, and it survives redraws because updatePriceView
                // rebinds the editor with mNoteText.
                mNoteText = s.toString();
            }
        });

        // Set up click listeners
        mCheckoutContainer.setOnCheckoutClicked(mCheckoutClickListener);
        mCheckoutContainer.setOnNYPZeroClicked(mNyPZeroClickListener);
        // A quantity change redraws the price and the conversion text. An option choice recomputes
        // the checkout state before the redraw, so choosing an option can clear state 4.
        mPackageOptions.setListener(new PackageOptionSelector.Listener() {
            @Override
            public void onQuantityChanged(int quantity) {
                mQuantity = quantity;
                updatePriceView();
                updateConversionInfo();
            }

            @Override
            public void onOptionSelected(PackageOption packageOption) {
                mSelectedOption = packageOption;
                updateCheckoutState();
                updatePriceView();
            }
        });

        // This is only the initial sample. After this, update() keeps mOnline current while the
        // fragment is resumed.
        mOnline = PlatformInfo.getInstance().isOnline();
        mOfflineMessage.setVisibility(View.GONE);

        // Render if views all exist
        updatePriceView();

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUnbinder.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();

        // When logged in, onExtrasLoaded continues the chain by calling checkPreorderThenLoad.
        // When logged out, the extras step is skipped. The whole load runs again on every onStart.
        if (Login.getInstance().isLoggedIn()) {
            PurchaseExtrasLoader.getInstance().loadExtras(this);
        } else {
            checkPreorderThenLoad();
        }

    }

    @Override
    public void onExtrasLoaded(ExtrasResponse extras, Throwable error) {
        // A failed extras load is not fatal: mExtras keeps its previous value, and without extras
        // the gift card banner is not shown.
        if (error == null) {
            mExtras = extras;
        } else {
            // Nonblocking error, continue without extras
            BCLog.d.e("Error fetching purchase view extras... continuing without.");
        }

        checkPreorderThenLoad();
    }

    /**
     * A preorder album, or an item whose parent is a preorder album, first loads that album's
     * talrevia data. A successful load replaces mPurchasable or mParentPurchasable; either way,
     * rendering continues through the completion listener. Any other item renders at once.
     */
    private void checkPreorderThenLoad() {
        if (mPurchasable == null) {
            return;
        }

        PurchasableMetaData metaData = mPurchasable.getPurchasableMetadata();
        PurchasableMetaData parentMeta = mParentPurchasable == null ? null : mParentPurchasable.getPurchasableMetadata();
        if (metaData.isAlbum() && metaData.isPreorder()) {
            // this is a preorder, so we'll need the talrevia metadata
            AppServices.getTalreviaService().loadTalrevia(metaData.getBandId(), metaData.getType(), metaData.getId()).addSuccessListener(new Promise.SuccessListener<TalreviaInfo>() {
                @Override
                public void onSuccess(TalreviaInfo t) {
                    // On success the preorder's talrevia data replaces the purchasable. The
                    // completion listener renders either way, so a failed load falls back to the
                    // original item.
                    mPurchasable = t;
                }
            }).addCompletionListener((new Promise.CompletionListener() {
                @Override
                public void onComplete() {
                    loadSubscriptionsAndRender();
                }
            }));
        } else if (parentMeta != null && parentMeta.isAlbum() && parentMeta.isPreorder()) {
            // A track or package inside a preorder album gets the parent's talrevia data instead.
            AppServices.getTalreviaService().loadTalrevia(parentMeta.getBandId(), parentMeta.getType(), parentMeta.getId()).addSuccessListener(new Promise.SuccessListener<TalreviaInfo>() {
                @Override
                public void onSuccess(TalreviaInfo t) {
                    mParentPurchasable = t;
                }
            }).addCompletionListener((new Promise.CompletionListener() {
                @Override
                public void onComplete() {
                    loadSubscriptionsAndRender();
                }
            }));
        } else {
            loadSubscriptionsAndRender();
        }
    }

    /**
     * Returns without drawing when no purchasable exists. Online and logged in, it resolves the
     * band and label follow lookups before drawing. Online but logged out, both notify boxes start
     * unchecked. Offline, only the offline message is shown.
     */
    private void loadSubscriptionsAndRender() {
        if (mPurchasable == null) {
            return;
        }

        if (mOnline) {
            if (mScroller != null) {
                mScroller.setVisibility(View.VISIBLE);
            }

            // Follow lookups need an account, so they run only when logged in.
            if (Login.getInstance().isLoggedIn()) {
                // Look up band and label subscriptions
                List<Promise<Boolean>> subscribePromises = new ArrayList<>();
                subscribePromises.add(AppServices.getFollowService().isFollowing(mPurchasable.getPurchasableMetadata().getBandId()));
                if (mPurchasable.getPurchasableMetadata().getLabelId() > 0) {
                    subscribePromises.add(AppServices.getFollowService().isFollowing(mPurchasable.getPurchasableMetadata().getLabelId()));
                } else {
                    // An already resolved false stands in for a missing label. This keeps the
                    // label result at index 1 of the combined list, because AllPromise results
                    // follow the order in which the promises were added.
                    subscribePromises.add(new Promise<Boolean>().resolve(false));
                }

                new Promise.AllPromise<>(subscribePromises)
                    .addSuccessListener(new Promise.SuccessListener<List<Boolean>>() {
                        @Override
                        public void onSuccess(List<Boolean> subscribed) {
                            // Results that arrive after isAdded() returns false are ignored, so no
                            // view work happens then.
                            if (!isAdded()) {
                                return;
                            }

                            boolean subscribedToBand = subscribed.get(0);
                            mSubscribedToLabel = subscribed.get(1);
                            // The band notify box starts checked for logged-in buyers. The label
                            // box starts checked only when the label is already followed.
                            mNotifyMeChecked = true;
                            mNotifyMeLabelChecked = mSubscribedToLabel;
                            updatePriceView();
                        }
                    })
                    .addFailureListener(new Promise.FailureListener() {
                        @Override
                        public void onFailure(String message, Throwable e) {
                            if (!isAdded()) {
                                return;
                            }

                            // If a lookup fails, the label is treated as not followed, and the
                            // band box follows the login state.
                            mSubscribedToLabel = false;
                            mNotifyMeChecked = Login.getInstance().isLoggedIn();
                            mNotifyMeLabelChecked = false;
                            updatePriceView();
                        }
                    });
            } else {
                mNotifyMeChecked = false;
                mNotifyMeLabelChecked = false;
                updatePriceView();
            }
        } else if (mCheckoutContainer != null) {
            mCheckoutContainer.setVisibility(View.GONE);
            mOfflineMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Seeds the buyer's country from saved checkout prefs. Conversion and shipping code
        // dereference mCountry, so it must be set before the first redraw that reaches them.
        mCountry = new Country(AppServices.getCheckoutPrefs().getCountryCode(), AppServices.getCheckoutPrefs().getCurrencyCode());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the fragment is resumed, and removed in onPause().
        PlatformInfo.getInstance().getConnectivityObservable().addObserver(this);
        // Redraws on every resume, for example so that prefs changed on another screen take
        // effect.
        updatePriceView();
    }

    @Override
    public void onPause() {
        PlatformInfo.getInstance().getConnectivityObservable().deleteObserver(this);
        super.onPause();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only connectivity status changes are handled, and they just refresh the flag without
        // redrawing. Clicks read mOnline when they happen.
        if (data instanceof NetworkMonitor.StatusChange) {
            mOnline = PlatformInfo.getInstance().isOnline();
        }
    }

    private void updatePriceView() {
        // mPriceInfo stands in for all bound views. It is null before binding and after unbinding,
        // so the draw is skipped until the view exists.
        if (getContext() == null || mPurchasable == null || mPriceInfo == null) {
            // If no finished view, bail
            return;
        }

        Resources r = getResources();

        // Set common pricing info
        mPriceInfo.setText(PriceFormatter.formatPriceInfo(getContext(), mPurchasable, mDiscount));

        mDiscountHeader.setVisibility(View.GONE);
        mDiscountInfo.setVisibility(View.GONE);
        // Discount text is shown only for an applied discount whose type is "a". The phrase
        // depends on whether the buyer subscribes to the item's band, and the discount percent is
        // filled into it.
        if (mDiscount != null && mDiscount.isDiscounted()) {
            Discount applied = mDiscount.getAppliedDiscount();
            if ("a".equals(applied.getType())) {
                mDiscountHeader.setVisibility(View.VISIBLE);
                mDiscountInfo.setVisibility(View.VISIBLE);
                boolean isSub = AppServices.getSubscriptions().isSubscribed(mPurchasable.getPurchasableMetadata().getBandId());
                int musicPhrase = isSub ? R.string.purchase_flow_discount_text_subscribers
                    : R.string.purchase_flow_discount_text_supporters;

                mDiscountInfo.setText(getString(musicPhrase, applied.getPercent()));
            }
        }

        // Show different price view depending on whether price is fixed or flexible
        if (mPurchasable.getPurchaseInfo().isFixedPrice()) {
            mPriceHeader.setText(R.string.purchase_flow_price);
            mEditPrice.setVisibility(View.GONE);
            mFixedPrice.setVisibility(View.VISIBLE);

            double priceForDisplay = mDiscount == null ? mEnteredPrice : mDiscount.getFinalPrice();
            mFixedPrice.setText(PriceFormatter.formatPrice(mPurchasable.getPurchaseInfo().getCurrency(), priceForDisplay * mQuantity));
        } else {
            // For flexible prices the buyer types the amount. Packages get a per-item header
            // because the quantity multiplies the amount.
            int priceHeader = mPurchasable.getPurchasableMetadata().isPackage()
                ? R.string.purchase_flow_name_your_price_per_item
                : R.string.purchase_flow_name_your_price;
            mPriceHeader.setText(priceHeader);
            mFixedPrice.setVisibility(View.GONE);
            mEditPrice.setVisibility(View.VISIBLE);
            mEditPrice.setCurrency(mPurchasable.getPurchaseInfo().getCurrency());
        }

        mPackageOptions.setPurchasable(mPurchasable);

        PurchasableMetaData metaData = mPurchasable.getPurchasableMetadata();
        PurchasableMetaData parentMetaData = mParentPurchasable == null ? null
            : mParentPurchasable.getPurchasableMetadata();

        // Prefers the item itself, and then the parent, when either one holds loaded talrevia
        // data. If neither does, album stays null and the preorder description is skipped.
        Purchasable albumCandidate = null;
        if (mPurchasable instanceof TalreviaInfo) {
            albumCandidate = mPurchasable;
        } else if (mParentPurchasable instanceof TalreviaInfo) {
            albumCandidate = mParentPurchasable;
        }


        TalreviaInfo album = (TalreviaInfo) albumCandidate;

        // Handle type-specific text
        mMerchDescription.setVisibility(View.GONE);
        mMerchFulfillment.setVisibility(View.GONE);
        // Packages show their own description, fulfillment text and, when a download is bundled, a
        // download note. That note names the parent album when one is known and varies by preorder
        // and login state.
        if (metaData.isPackage()) {
            PackageDetails packageDetails = (PackageDetails) mPurchasable;
            if (!TextUtils.isEmpty(packageDetails.getDescription())) {
                mMerchDescription.setVisibility(View.VISIBLE);
                mMerchDescription.setText(packageDetails.getDescription());
            }
            mMerchFulfillment.setVisibility(View.VISIBLE);
            mMerchFulfillment.setText(FulfillmentText.describe(getActivity(), packageDetails));
            if (packageDetails.hasDownload()) {
                String desc;
                if (parentMetaData != null && !TextUtils.isEmpty(parentMetaData.getTitle())) {
                    if (parentMetaData.isPreorder()) {
                        desc = getResources().getString(Login.getInstance().isLoggedIn()
                                ? R.string.merch_purchase_description_with_preorder_download
                                : R.string.merch_purchase_description_with_preorder_download_loggedout
                            , parentMetaData.getTitle());
                    } else {
                        desc = getString(Login.getInstance().isLoggedIn()
                                ? R.string.merch_purchase_description_with_download
                                : R.string.merch_purchase_description_with_download_loggedout,
                            parentMetaData.getTitle());
                    }
                } else {
                    desc = getString(Login.getInstance().isLoggedIn()
                        ? R.string.digital_purchase_description
                        : R.string.digital_purchase_description_loggedout);
                }
                // Removes the first [[ and ]] markers and italicizes the text between them. The
                // end index is markEnd - 2 because the two removed opening characters shift it.
                // For example, "Get [[Album]] now" has markStart 4 and markEnd 11, giving "Get
                // Album now" with italic over 4 to 9. Without a complete pair, the text is used as
                // is.
                SpannableStringBuilder builder = new SpannableStringBuilder();
                int markStart = desc.indexOf("[[");
                int markEnd = desc.indexOf("]]");
                if (markStart >= 0 && markEnd > markStart) {
                    builder.append(desc.substring(0, markStart));
                    builder.append(desc.substring(markStart + 2, markEnd));
                    builder.append(desc.substring(markEnd + 2));
                    builder.setSpan(new StyleSpan(Typeface.ITALIC),
                        markStart, markEnd - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    builder.append(desc);
                }
                mDescription.setText(builder);
            } else {
                // A package without a download hides the general description.
                mDescription.setVisibility(View.GONE);
            }
        } else if (metaData.isPreorder() && album != null) {
            // The release date is stored in seconds, so it is multiplied by 1000 for the
            // millisecond API. The plural string is chosen by the downloadable track count, and a
            // count of zero switches to a string without a track number.
            CharSequence formattedDate = DateUtils.formatDateTime(getActivity(),
                album.getReleaseDate() * 1000L,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            String preorderDesc = getResources().getQuantityString(R.plurals.price_fragment_preorder_download_description_digital,
                album.getNumDownloadableTracks(), album.getTitle(),
                album.getNumDownloadableTracks(), formattedDate);

            if (album.getNumDownloadableTracks() == 0) {
                preorderDesc = getResources().getString(R.string.price_fragment_preorder_download_description_digital_no_tracks,
                    album.getTitle(), formattedDate);
            }
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int markStart = preorderDesc.indexOf("[[");
            int markEnd = preorderDesc.indexOf("]]");
            // Same marker handling as in the package branch: the text inside [[ and ]] is
            // italicized and the markers are dropped.
            if (markStart >= 0 && markEnd > markStart) {
                builder.append(preorderDesc.substring(0, markStart));
                builder.append(preorderDesc.substring(markStart + 2, markEnd));
                builder.append(preorderDesc.substring(markEnd + 2));
                builder.setSpan(new StyleSpan(Typeface.ITALIC),
                    markStart, markEnd - 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                builder.append(preorderDesc);
            }
            mDescription.setText(builder);
        } else {
            // Non-preorder digital items, and preorders whose talrevia data is not loaded, get the
            // plain description for the current login state.
            mDescription.setText(Login.getInstance().isLoggedIn()
                ? R.string.digital_purchase_description
                : R.string.digital_purchase_description_loggedout);
        }

        // Fetch and display item image
        mItemImage.setVisibility(View.VISIBLE);
        // Uses the item's first image only when its id is positive. Otherwise it falls back to the
        // parent's first image. The art or merch flag picks the loader and decides which id field
        // startCheckout later reads.
        if (metaData.getImageIds().length > 0 && metaData.getImageIds()[0] > 0) {
            if (metaData.imagesAreArt()) {
                mArtImageId = metaData.getImageIds()[0];
                Artwork.loadIntoPurchasingImage(mItemImage, mArtImageId);
            } else {
                mMerchImageId = metaData.getImageIds()[0];
                Image.loadMerchIntoPurchasingImage(mItemImage, mMerchImageId);
            }
        } else if (parentMetaData != null && parentMetaData.getImageIds().length > 0) {
            if (parentMetaData.imagesAreArt()) {
                mArtImageId = parentMetaData.getImageIds()[0];
                Artwork.loadIntoPurchasingImage(mItemImage, mArtImageId);
            } else {
                mMerchImageId = parentMetaData.getImageIds()[0];
                Image.loadMerchIntoPurchasingImage(mItemImage, mMerchImageId);
            }
        } else {
            // No usable image, hide it
            mItemImage.setVisibility(View.GONE);
        }


        // Rebinding with mNoteText keeps the typed note when updatePriceView redraws the screen.
        mPurchaseNoteEditor.bind(mPurchasable, mParentPurchasable, mNoteText);
        mTitle.setText(metaData.getTitle());

        String artistName = metaData.getArtist();
        // Tracks and packages may have no artist of their own, so the parent's artist is used for
        // the subtitle.
        if (artistName == null && parentMetaData != null) {
            artistName = parentMetaData.getArtist();
        }
        mSubtitle.setText(r.getString(R.string.purchase_flow_by_artist, artistName));

        // A package's detail line is its type name, extended with track or album wording when a
        // download is included.
        if (mPurchasable instanceof PackageDetails) {
            PackageDetails packageDetails = (PackageDetails) mPurchasable;
            if (packageDetails.hasDownload()) {
                int description = packageDetails.isDownloadATrack() ?
                    R.string.package_details_type_name_and_digital_track
                    : R.string.package_details_type_name_and_digital_album;

                mDetails.setText(getContext().getString(description, packageDetails.getTypeName()));
            } else {
                mDetails.setText(packageDetails.getTypeName());
            }
        } else {
            mDetails.setText(metaData.isTrack() ? R.string.digital_track : R.string.digital_album);
        }

        // Set up checkout buttons
        PurchaseInfo info = mPurchasable.getPurchaseInfo();
        mCheckoutContainer.setPurchaseInfo(info, metaData.getType(), mDiscount);
        // Fixed-price items go straight to state 1 on every redraw. Flexible items get their state
        // from updateCheckoutState, which price edits and option choices trigger.
        if (mPurchasable.getPurchaseInfo().isFixedPrice()) {
            mCheckoutContainer.setState(1);
        }

        // Set up fan notifier options
        mNotifyMeText.setText(r.getString(R.string.purchase_flow_notify_me_band, metaData.getArtist()));
        if (metaData.getLabelName() != null) {
            mNotifyMeLabelText.setText(r.getString(R.string.purchase_flow_notify_me_label,
                StringUtil.normalize(metaData.getLabelName())));
        }
        mNotifyMeOverallContainer.setVisibility(View.GONE);
        // Logged-out buyers see the band box, plus the label box when there is a label. Logged-in
        // buyers see only the label box, and only if a label exists and is not followed yet.
        // Everyone else sees no notify options.
        if (!Login.getInstance().isLoggedIn()) {
            mNotifyMeOverallContainer.setVisibility(View.VISIBLE);
            mNotifyMeContainer.setVisibility(View.VISIBLE);
            if (metaData.getLabelName() != null) {
                mNotifyMeLabelContainer.setVisibility(View.VISIBLE);
            } else {
                mNotifyMeLabelContainer.setVisibility(View.GONE);
            }
        } else if (metaData.getLabelName() != null && !mSubscribedToLabel) {
            mNotifyMeOverallContainer.setVisibility(View.VISIBLE);
            mNotifyMeLabelContainer.setVisibility(View.VISIBLE);
            mNotifyMeContainer.setVisibility(View.GONE);
        } else {
            mNotifyMeOverallContainer.setVisibility(View.GONE);
        }

        mSuppressNotifyEvents = true;
        // These setChecked calls fire the bound checked-change handlers, which return early while
        // the flag is set.
        mNotifyMeCheckbox.setChecked(mNotifyMeChecked);
        mNotifyMeLabelCheckbox.setChecked(mNotifyMeLabelChecked);
        mSuppressNotifyEvents = false;

        // The full-album button appears only for a track whose parent can be purchased. Its label
        // either points to the parent's options or shows the parent's formatted price.
        if (mParentPurchasable != null && mPurchasable.getPurchasableMetadata().isTrack() && mParentPurchasable.getPurchasableMetadata().isPurchasable()) {
            // set visible
            mPurchaseParentButton.setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.purchase_parent_border).setVisibility(View.VISIBLE);

            // set up label
            if (mParentPurchasable.getPurchasableMetadata().hasAdditionalPackages()) {
                mPurchaseParentButton.setText(getString(R.string.purchase_flow_purchase_full_album_options));
            } else {
                mPurchaseParentButton.setText(getString(R.string.purchase_flow_purchase_full_album,
                    PriceFormatter.formatPrice(getResources(), mParentPurchasable)));
            }

            // set up action
            mPurchaseParentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyParentPurchase();
                }
            });
        } else {
            // hide button
            mPurchaseParentButton.setVisibility(View.GONE);
            mRootView.findViewById(R.id.purchase_parent_border).setVisibility(View.GONE);
        }

        mPurchaseBanner.setVisibility(View.GONE);
        // The banner needs loaded extras with a gift card balance, plus a URL from the item or its
        // parent. The string resource depends on whether the item is an album, track or package,
        // and the link gets a from query parameter added.
        if (mExtras != null) {
            if (mExtras.hasGiftCardBalance()) {
                int m_strRes = R.string.purchase_flow_price_gift_card_balance_album;
                if (mPurchasable.getPurchasableMetadata().isTrack()) {
                    m_strRes = R.string.purchase_flow_price_gift_card_balance_track;
                } else if (mPurchasable.getPurchasableMetadata().isPackage()) {
                    m_strRes = R.string.purchase_flow_price_gift_card_balance_merch;
                }

                String url = mPurchasable.getPurchasableMetadata().getURL();

                if (TextUtils.isEmpty(url) && mParentPurchasable != null) {
                    url = mParentPurchasable.getPurchasableMetadata().getURL();
                }

                if (!TextUtils.isEmpty(url)) {
                    Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("from", "app_gc_wishlist").build();
                    mPurchaseBanner.setText(ResourceFormatter.format(getContext(), m_strRes, uri.toString()));
                    mPurchaseBanner.setMovementMethod(LinkMovementMethod.getInstance());

                    // make sure are only sending stats once
                    if (!mGiftCardBannerShown && mPurchaseBanner.getVisibility() != View.VISIBLE) {
                        mGiftCardBannerShown = true;
                        EventTracker.getInstance().track("purchase_gift_card_banner_presented");
                    }

                    mPurchaseBanner.setVisibility(View.VISIBLE);
                }
            } else {
                mPurchaseBanner.setVisibility(View.GONE);
            }
        }

        // Every redraw refreshes the conversion text. For packages it also requests shipping and
        // tax again, and the response redraws only the shipping summary.
        updateConversionInfo();
        fetchShippingAndTax();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Displayed-price calculation
    ///////////////////////////////////////////////////////////////////////////

    @OnTextChanged(value = R.id.price_edit, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    void onEditPriceChanged(Editable s) {
        // Fixed-price items ignore price text. Text that cannot be parsed, such as "" or ".", is
        // stored as 0.
        if (mPurchasable == null || mPurchasable.getPurchaseInfo().isFixedPrice()) {
            return;
        }

        double price;
        try {
            price = Double.parseDouble(s.toString());
        } catch (Exception e) {
            price = 0;
        }
        mEnteredPrice = price;


        updatePriceView();

        // Only a real zero on a name-your-price item opens the zero-price view. For example, "0"
        // and "0.00" open it, while "" and "." are excluded by the length and dot checks even
        // though both parse to 0.
        if (s.length() > 0 && !s.toString().equalsIgnoreCase(".") && price == 0 && mPurchasable.getPurchaseInfo().isNameYourPrice()) {
            // Price is zero! (but not blank!)
            // Replace all conversion info and checkout button with NYPZero view
            showNameYourPriceZero();
        } else {
            hideNameYourPriceZero();
        }
        updateConversionInfo();
    }

    @OnCheckedChanged(R.id.notify_me)
    void onNotifyMeChecked(boolean checked) {
        // Programmatic changes during a redraw are ignored. A real toggle is stored and then
        // redrawn.
        if (mSuppressNotifyEvents || mPurchasable == null) {
            return;
        }

        mNotifyMeChecked = checked;
        updatePriceView();
    }

    @OnClick(R.id.notify_me_text)
    void onNotifyMeTextClicked() {
        // Tapping the label text toggles the checkbox, which runs onNotifyMeChecked like a direct
        // tap would.
        mNotifyMeCheckbox.toggle();
    }

    @OnCheckedChanged(R.id.notify_me_label)
    void onNotifyMeLabelChecked(boolean checked) {
        // Same guard and flow as the band checkbox, but for the label preference.
        if (mSuppressNotifyEvents || mPurchasable == null) {
            return;
        }
        mNotifyMeLabelChecked = checked;
        updatePriceView();
    }

    @OnClick(R.id.notify_me_label_text)
    void onNotifyMeLabelTextClicked() {
        mNotifyMeLabelCheckbox.toggle();
    }

    @OnClick(R.id.purchase_header)
    void onPurchaseHeaderClicked() {
        // A package with a parent opens the parent's talrevia page, using the parent's band, id,
        // type, title and artist.
        PurchasableMetaData metaData = mPurchasable.getPurchasableMetadata();
        // A package with a parent opens the parent talrevia, since the package has no page of its
        // own in this flow.
        if (metaData.isPackage() && mParentPurchasable != null) {
            metaData = mParentPurchasable.getPurchasableMetadata();
        }

        long bandId = metaData.getBandId();
        long itemId = metaData.getId();
        String itemType = metaData.getType();
        String itemTitle = metaData.getTitle();
        String band = metaData.getArtist();

        // Finishes the host before opening the talrevia page.
        getActivity().finish();
        TellaTo.getInstance().openTalrevia(itemType, itemId, bandId)
            .title(itemTitle)
            .artist(band)
            .show();
    }

    @OnClick(R.id.offline_message_reload_prompt)
    void onOfflineReloadClicked() {
        // Online, detaching and reattaching recreates the fragment's view, so onCreateView binds
        // and draws again. Offline, the app shows its offline notice instead.
        if (mOnline) {
            getFragmentManager().beginTransaction()
                .detach(this)
                .attach(this)
                .commit();
        } else {
            // Show offline message
            AppServices.getUiHelper().showOffline(requireActivity());
            OfflineMessageView.notifyStillOffline();
        }
    }

    private void onCountrySelected(Country country) {
        // A country that needs a postal code asks for one before saving. Any other country is
        // saved at once with a null postal code.
        if (country.isZipCodeRequired()) {
            showZipDialog(country);
        } else {
            saveCountryAndZip(country, null);
        }
    }

    private void saveCountryAndZip(Country country, String zipCode) {
        // The prefs are written first because fetchShippingAndTax reads the country and postal
        // code from prefs and not from mCountry.
        AppServices.getCheckoutPrefs()
            .setCountryCode(country.getCode())
            .setCurrencyCode(country.getCurrencyCode())
            .setPostalCode(zipCode)
            .save();

        setCountry(country);
    }

    private void setCountry(Country country) {
        // Replacing the country triggers the conversion text and, for packages, a new
        // shipping-and-tax request for the new location.
        mCountry = country;
        updateConversionInfo();
        fetchShippingAndTax();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Convert currency info / charges info
    ///////////////////////////////////////////////////////////////////////////
    private void updateConversionInfo() {

        // Starts from the default layout, with the conversion text shown and the button and VAT
        // warning hidden. Each branch below adjusts it.
        mVATWarning.setVisibility(View.GONE);
        mPriceConvertButton.setVisibility(View.GONE);
        mCurrencyConversionInfo.setVisibility(View.VISIBLE);

        PurchasableMetaData metaData = mPurchasable.getPurchasableMetadata();
        boolean isDigital = !metaData.isPackage();
        // Short-circuit if digital and already priced in the buyer's currency
        if (isDigital && mCountry.getCurrencyCode().equalsIgnoreCase(mPurchasable.getPurchaseInfo().getCurrency())) {
            mCurrencyConversionInfo.setVisibility(View.GONE);
            mPriceConvertButton.setVisibility(View.VISIBLE);
            if (AppServices.getCurrencyService().requiresVat(mCountry)) {
                mVATWarning.setVisibility(View.VISIBLE);
            }
            return;
        }

        // If chosen price is higher than default price, just use the higher one
        double editedPrice = PriceFragment.this.getEditedPrice();
        double enteredPrice = mEnteredPrice;

        // For a flexible price, the fallback is never below the list price. A discount then
        // replaces it completely.
        if (mPurchasable.getPurchaseInfo().isFlexiblePrice() &&
            mPurchasable.getPurchaseInfo().getPrice() > enteredPrice) {
            // If we aren't using the entered price, but the pref price is more than that...
            enteredPrice = mPurchasable.getPurchaseInfo().getPrice();
        }

        if (mDiscount != null) {
            // If discount has been applied... then just go with that
            enteredPrice = mDiscount.getFinalPrice();
        }

        // For example, a flexible list price of 5.00, an empty field, no discount and quantity 2
        // gives a fallback of 5.00 and a display price of 10.00, which is then converted.
        double priceForDisplay = editedPrice == -1 ? enteredPrice : editedPrice; // Optimistically use entered price
        priceForDisplay *= mQuantity;

        // Convert price into display currency
        mConvertedPrice = AppServices.getCurrencyService().convert(priceForDisplay,
            mPurchasable.getPurchaseInfo().getCurrency(),
            mCountry.getCurrencyCode());

        // Populate main banner with info
        String infoPhrase;
        Resources r = getResources();

        boolean valueSpecified;

        // True when the displayed price did not come from the price field
        valueSpecified = (editedPrice * mQuantity) != priceForDisplay && !mPurchasable.getPurchaseInfo().isFixedPrice();
        if (isDigital) {
            if (valueSpecified) {
                // Use price we entered
                PurchaseInfo info = mPurchasable.getPurchaseInfo();
                // Flexible and name-your-price items get wording that allows a different amount,
                // and VAT countries get the VAT variants.
                boolean flexible = info.isFlexiblePrice() || info.isNameYourPrice();
                int phrase;
                if (AppServices.getCurrencyService().requiresVat(mCountry)) {
                    phrase = flexible ? R.string.purchase_flow_converted_price_specified_flexible_with_vat
                        : R.string.purchase_flow_converted_price_specified_with_vat;
                } else {
                    phrase = flexible ? R.string.purchase_flow_converted_price_specified_flexible
                        : R.string.purchase_flow_converted_price_specified;
                }

                infoPhrase = r.getString(phrase,
                    PriceFormatter.formatPrice(mConvertedPrice, mCountry.getCurrencyCode()),
                    mCountry.getCurrencyCode());
            } else {
                // Use display price
                int phrase = R.string.purchase_flow_converted_price_unspecified;
                if (AppServices.getCurrencyService().requiresVat(mCountry)) {
                    phrase = R.string.purchase_flow_converted_price_unspecified_with_vat;
                }
                infoPhrase = r.getString(phrase,
                    PriceFormatter.formatPrice(mConvertedPrice, mCountry.getCurrencyCode()),
                            mCountry.getCurrencyCode());
            }

            //highlight the currency code
            int codeIndex = infoPhrase.indexOf(mCountry.getCurrencyCode());
            SpannableString spannableString = new SpannableString(infoPhrase);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bcLink)), codeIndex, codeIndex + mCountry.getCurrencyCode().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mCurrencyConversionInfo.setText(spannableString);
        } else {
            // Packages show shipping and tax wording instead, built from the latest shipping
            // response.
            updateShippingSummary();
        }

    }

    private void updateShippingSummary() {
        // Does nothing until the first shipping-and-tax response has arrived.
        if (mShippingAndTax == null) {
            return;
        }

        Resources r = getResources();
        boolean zipRequired = mCountry.isZipCodeRequired();
        boolean zipInputted = !TextUtils.isEmpty(AppServices.getCheckoutPrefs().getPostalCode());
        PurchaseInfo info = mPurchasable.getPurchaseInfo();

        // Tax counts when it is non-zero, while shipping counts only when it is positive. The
        // total adds both, treating a missing part as 0. For example, shipping 4.50 and tax 0.36
        // give 4.86, which is converted from the item currency to the buyer's currency.
        boolean hasTax = mShippingAndTax.getTax() != null && mShippingAndTax.getTax().getAmt() != 0;
        boolean hasShipping = mShippingAndTax.getShipping() != null && mShippingAndTax.getShipping().getAmt() > 0;
        double turnOver = (mShippingAndTax.getShipping() == null ? 0.0 : mShippingAndTax.getShipping().getAmt())
            + (mShippingAndTax.getTax() == null ? 0.0 : mShippingAndTax.getTax().getAmt());

        boolean multiItem = mQuantity > 1;


        int infoPhrase = 0;

        // The location counts as set when the country needs no postal code or a postal code is
        // saved in prefs.
        boolean locationSet = !zipRequired || zipInputted;
        String locText = AppServices.getCurrencyService().getCountry(mCountry.getCode()).getCommonName();
        // With a saved postal code, the location text names the country, the state from the
        // response and the postal code.
        if (zipInputted) {
            locText = r.getString(R.string.purchase_flow_us_country_pref,
                AppServices.getCurrencyService().getCountry(mCountry.getCode()).getCommonName(),
                mShippingAndTax.getUsState(),
                AppServices.getCheckoutPrefs().getPostalCode());
        }
        CharSequence price = PriceFormatter.formatPrice(mConvertedPrice, mCountry.getCurrencyCode());
        CharSequence total = PriceFormatter.formatPrice(
            AppServices.getCurrencyService().convert(turnOver, info.getCurrency(), mCountry.getCurrencyCode()),
            mCountry.getCurrencyCode());

        String infoText;
        // Fixed price already in the selected country's currency
        if (info.isFixedPrice() && mCountry.getCurrencyCode().equals(info.getCurrency())) {
            // Fixed price view, using base price & total price
            if (locationSet) {
                if (hasTax && hasShipping) {
                    infoPhrase = R.string.purchase_flow_converted_price_fixed_shipping_and_tax;
                    infoText = r.getString(infoPhrase, total, locText);
                } else if (hasShipping) {
                    infoPhrase = R.string.purchase_flow_converted_price_fixed_shipping;
                    infoText = r.getString(infoPhrase, total, locText);
                } else if (hasTax) {
                    infoPhrase = R.string.purchase_flow_converted_price_fixed_tax;
                    infoText = r.getString(infoPhrase, total, locText);
                } else {
                    infoPhrase = R.string.purchase_flow_converted_price_fixed;
                    infoText = r.getString(infoPhrase, locText);
                }
            } else {
                if (hasShipping) {
                    infoPhrase = R.string.purchase_flow_converted_price_fixed_shipping_unset_location;
                    infoText = r.getString(infoPhrase, total, locText);
                } else {
                    infoPhrase = R.string.purchase_flow_converted_price_fixed_unset_location;
                    infoText = r.getString(infoPhrase, locText);
                }
            }
        } else {
            // Converted or flexible price case
            if (multiItem) {
                // Multiple items
                if (locationSet) {
                    if (hasTax && hasShipping) {
                        infoPhrase = R.string.purchase_flow_converted_price_merch_total_shipping_and_tax;
                        infoText = r.getString(infoPhrase, price, mCountry.getCurrencyCode(), total, locText);
                    } else if (hasTax) {
                        infoPhrase = R.string.purchase_flow_converted_price_merch_total_tax;
                        infoText = r.getString(infoPhrase, price, mCountry.getCurrencyCode(), total, locText);
                    } else if (hasShipping) {
                        infoPhrase = R.string.purchase_flow_converted_price_merch_total_shipping;
                        infoText = r.getString(infoPhrase, price, mCountry.getCurrencyCode(), total, locText);
                    } else {
                        infoPhrase = R.string.purchase_flow_converted_price_merch_total;
                        infoText = r.getString(infoPhrase, price, mCountry.getCurrencyCode(), locText);
                    }
                } else {
                    if (hasShipping) {
                        infoPhrase = R.string.purchase_flow_converted_price_merch_total_shipping_unset_location;
                        infoText = r.getString(infoPhrase, price, mCountry.getCurrencyCode(), total, locText);
                    } else {
                        infoPhrase = R.string.purchase_flow_converted_price_merch_total_unset_location;
                        infoText = r.getString(infoPhrase, price, mCountry.getCurrencyCode(), locText);
                    }
                }
            } else {
                // Single item
                if (locationSet) {
                    if (hasTax && hasShipping) {
                        infoPhrase = R.string.purchase_flow_converted_price_merch_shipping_and_tax;
                        infoText = r.getString(infoPhrase, price, mCountry.getCurrencyCode(), total, locText);
                    } else if (hasTax) {
                        infoPhrase = R.string.purchase_flow_converted_price_merch_tax;
                        infoText = r.getString(infoPhrase, price, mCountry.getCurrencyCode(), total, locText);
                    } else if (hasShipping) {
                        infoPhrase = R.string.purchase_flow_converted_price_merch_shipping;
                        infoText = r.getString(infoPhrase, price, mCountry.getCurrencyCode(), total, locText);
                    } else {
                        infoPhrase = R.string.purchase_flow_converted_price_merch;
                        infoText = r.getString(infoPhrase, price, mCountry.getCurrencyCode(), locText);
                    }
                } else {
                    if (hasShipping) {
                        infoPhrase = R.string.purchase_flow_converted_price_merch_shipping_unset_location;
                        infoText = r.getString(infoPhrase, price, mCountry.getCurrencyCode(), total, locText);
                    } else {
                        infoPhrase = R.string.purchase_flow_converted_price_merch_unset_location;
                        infoText = r.getString(infoPhrase, price, mCountry.getCurrencyCode(), locText);
                    }
                }
            }
        }

        // Apply indicator color
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Every phrase chosen above is expected to contain a [[ and ]] pair. The marked text gets
        // the link color, with the same minus-2 shift as in updatePriceView.
        int markStart = infoText.indexOf("[[");
        int markEnd = infoText.indexOf("]]");

        builder.append(infoText.substring(0, markStart));
        builder.append(infoText.substring(markStart + 2, markEnd));
        builder.append(infoText.substring(markEnd + 2));

        // The currency code is searched in the text after the markers are removed, so its index
        // matches the builder.
        int codeIndex = builder.toString().indexOf(mCountry.getCurrencyCode());

        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bcLink)),
            markStart, markEnd - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if (codeIndex > -1) {
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bcLink)), codeIndex, codeIndex + mCountry.getCurrencyCode().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        mCurrencyConversionInfo.setText(builder);

    }

    private void fetchShippingAndTax() {
        // Digital items return here, so only packages send a shipping request.
        if (!mPurchasable.getPurchasableMetadata().isPackage()) {
            // Only merch has shipping and tax
            return;
        }

        long packageId = mPurchasable.getPurchasableMetadata().getId();
        // Sends the unit price, which is the discounted final price if a discount exists and the
        // entered price otherwise, narrowed to float. The currency comes from mCountry, while the
        // country and postal code come from the saved prefs.
        double price = mDiscount == null ? mEnteredPrice : mDiscount.getFinalPrice();
        String currency = mCountry.getCurrencyCode();
        String country = AppServices.getCheckoutPrefs().getCountryCode();
        String postalCode = AppServices.getCheckoutPrefs().getPostalCode();

        PurchaseExtrasLoader.getInstance().loadShippingAndTax(packageId, (float) price, mQuantity, currency, country, postalCode, this);
    }

    @Override
    public void onShippingLoaded(ShippingAndTaxResponse data, Throwable e) {
        // A failed load is only logged, and the summary keeps its previous response. A result that
        // arrives after the fragment is detached is dropped.
        if (e != null) {
            // Fetch failed, log error without crashing
            sLog.error(e);
        } else if (isAdded() && data != null) {
            mShippingAndTax = data;
            updateShippingSummary();
        }
    }

    /**
     * Returns -1 for an empty or unparseable field. Callers compare against -1 or treat it as
     * below any floor.
     */
    private double getEditedPrice() {
        double floatValue = -1;
        try {
            // Use edited price instead
            floatValue = TextUtils.isEmpty(mEditPrice.getText()) ? -1 : Double.parseDouble(mEditPrice.getText().toString());
        } catch (NumberFormatException e) {
            sLog.warn(e, "Invalid format:", mEditPrice.getText().toString());
        }
        return floatValue;
    }

    /**
     * Asks for a postal code of exactly five digits. Confirming saves the country and code and
     * then notifies the listener. The buttons, dismissal and cancellation each reach
     * notifyCancelled.
     */
    private void showZipDialog(final Country country) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.purchase_flow_zip_dialog_title);

        final EditText editText = new EditText(getActivity());
        LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        linLayoutParam.gravity = Gravity.BOTTOM;
        editText.setGravity(Gravity.START | Gravity.BOTTOM);
        editText.setLayoutParams(linLayoutParam);
        builder.setView(editText);

        builder.setPositiveButton(R.string.purchase_flow_zip_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String zipCode = editText.getText().toString();
                saveCountryAndZip(country, zipCode);
                notifyCancelled();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.purchase_flow_zip_dialog_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyCancelled();
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();

        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Rejects any new input once the field already holds five characters, which caps the code
        // length at five.
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (dest.length() >= 5) {
                    return "";
                }
                return null;
            }
        }});
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is enabled only at exactly five characters.
                if (s.length() == 5) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shows the soft keyboard on a later loop pass, after the focus change has
                // finished.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

            }
        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                // Clears the minimum height of the custom panel's parent so the dialog wraps the
                // single field. OK starts disabled until five digits are typed.
                View v = (View) dialog.getWindow().findViewById(android.R.id.custom).getParent();
                v.setMinimumHeight(0);
                editText.requestFocus();
                // Initially disable ok button
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                notifyCancelled();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyCancelled();
            }
        });
        dialog.show();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Name-Your-Price Below
    ///////////////////////////////////////////////////////////////////////////

    private CharSequence buildNameYourPriceText(int linkColorResource, View.OnClickListener linkClickListener) {

        // Picks the track or album phrase and fills in the artist and a formatted reference price
        // in the item's currency. The [[ and ]] markers set the link range, and lStart and lEnd
        // are read from the builder length, so they already account for the removed markers.
        Resources r = getResources();
        String artist = mPurchasable.getPurchasableMetadata().getArtist();
        String messageFmt = r.getString(mPurchasable.getPurchasableMetadata().isTrack() ? R.string.purchase_flow_nyp0_description_track : R.string.purchase_flow_nyp0_description,
            artist,
            mPurchasable.getPurchasableMetadata().isTrack() ? PriceFormatter.formatTrackPrice(mPurchasable.getPurchaseInfo().getCurrency())
                : PriceFormatter.formatAlbumPrice(mPurchasable.getPurchaseInfo().getCurrency()));

        // Find link character indexes;
        int markStart = messageFmt.indexOf("[[");
        int markEnd = messageFmt.indexOf("]]");

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(messageFmt.substring(0, markStart));
        int lStart = builder.length();
        builder.append(messageFmt.substring(markStart + 2, markEnd));
        int lEnd = builder.length();
        builder.append(messageFmt.substring(markEnd + 2));

        // Set up link span
        builder.setSpan(new LinkSpan(r.getColor(linkColorResource), true, linkClickListener),
            lStart, lEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    private void showNameYourPriceZero() {
        mNYPZeroToHide.setVisibility(View.GONE);
        mNYPZeroToShow.setVisibility(View.VISIBLE);
        mNYPZeroExtraDetails.setVisibility(View.GONE);
        // State 0 is set while the zero-price block replaces the normal price views.
        mCheckoutContainer.setState(0);

        if (mPurchasable.getPurchasableMetadata().isAlbum()) {
            // Album entries are tracked every time this view opens, which happens on each edit
            // that leaves a zero price.
            EventTracker.getInstance().track("nyp_zero_entered_album");
        }

        // Link continues the zero-price flow
        mNYPZeroDescription.setText(buildNameYourPriceText(R.color.bcLink, new View.OnClickListener() {
            // Following the link notifies the listener and continues the zero-price flow.
            @Override
            public void onClick(View v) {
                notifyCancelled();
                onNyPZeroContinue();
            }
        }));
        mNYPZeroDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void hideNameYourPriceZero() {
        // Remove zero view, and update the checkout buttons as normal
        mNYPZeroToHide.setVisibility(View.VISIBLE);
        mNYPZeroToShow.setVisibility(View.GONE);
        // Leaving the zero-price view restores the normal checkout state for the current input.
        updateCheckoutState();
    }

    private void updateCheckoutState() {
        // The floor is the list price, or the discounted final price when a discount applies.
        double price = mPurchasable.getPurchaseInfo().getPrice();
        if (mDiscount != null && mDiscount.isDiscounted()) {
            price = mDiscount.getFinalPrice();
        }
        // An empty field gives state 0. A price below the floor or below the formatter's minimum
        // gives state 3; the 0.001 margin lets 0.9995 pass a 1.00 minimum. A package with options
        // and none chosen gives state 4, and everything else gives state 1.
        if (TextUtils.isEmpty(mEditPrice.getText())) {
            mCheckoutContainer.setState(0);
        } else if (getEditedPrice() < price - 0.001 || getEditedPrice() < PriceFormatter.getMinimumPrice(mPurchasable) - 0.001) {
            mCheckoutContainer.setState(3);
        } else if (mSelectedOption == null && mPurchasable.getPurchasableMetadata().isPackage() && ((PackageDetails) mPurchasable).hasOptions()) {
            mCheckoutContainer.setState(4);
        } else {
            mCheckoutContainer.setState(1);
        }
    }

    private void onNyPZeroContinue() {
        // Set text back to normal
        mNYPZeroDescription.setText(buildNameYourPriceText(R.color.bcText, null));

        // Items that need no email go straight to the free download, passing only the purchasable.
        // Others open the contact form.
        if (!mPurchasable.getPurchaseInfo().requiresEmail()) {
            if (mOnline) {
                if (mPurchasable.getPurchasableMetadata().isAlbum()) {
                    EventTracker.getInstance().track("nyp_zero_download_album");
                }
                // Start a free download
                Intent intent = new Intent(getActivity(), ThanksForNothingActivity.class);
                intent.putExtra("purchasable", mPurchasable);
                startActivity(intent);
            } else {
                notifyOffline();
            }
        } else {
            // Show email field and required form stuff
            mNyPZeroDetails = new PurchaseContactInfo();
            // mCountry is the default, which the logged-in branch replaces with the country from
            // prefs.
            mNyPZeroDetails.country = mCountry;
            mNYPZeroExtraDetails.setVisibility(View.VISIBLE);
            boolean loggedIn = AuthManager.isLoggedIn();
            // The details are copied into mNyPZeroDetails directly because the text watchers are
            // added only after these setText calls, so the prefill does not trigger them.
            if (loggedIn) {
                mNyPZeroDetails.email = AppServices.getAccount().getEmail();
                mNyPZeroDetails.country = AppServices.getCurrencyService().getCountry(AppServices.getCheckoutPrefs().getCountryCode());
                mNyPZeroDetails.zipCode = AppServices.getCheckoutPrefs().getPostalCode();

                // prepopulate contact info if possible
                mNYPZeroEmail.setText(AppServices.getAccount().getEmail());
                mNYPZeroCountry.setText(AppServices.getCurrencyService().getCountry(AppServices.getCheckoutPrefs().getCountryCode()).getCommonName());
                mNYPZeroZip.setText(AppServices.getCheckoutPrefs().getPostalCode() == null ? "" : AppServices.getCheckoutPrefs().getPostalCode());
            }
            mNYPZeroEmailExplanation.setText(getResources().getString(R.string.purchase_flow_nyp0_email_description, mPurchasable.getPurchasableMetadata().getArtist()));
            mNYPZeroCountry.setOnClickListener(mCountryClickListener);
            mNYPZeroEmail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit updates the details and checks the form again, which can move the
                    // checkout state between 0 and 2.
                    mNyPZeroDetails.email = s.toString();
                    validateContactForm();
                }
            });
            mNYPZeroZip.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    mNyPZeroDetails.zipCode = s.toString();
                    validateContactForm();
                }
            });
            // Starts at state 0 and then validates once, so a fully prefilled form can reach state
            // 2 right away.
            mCheckoutContainer.setState(0);
            validateContactForm();
        }
    }

    private void validateContactForm() {
        // A valid form sets state 2 and scrolls to the bottom after layout, which brings the
        // checkout button into view. An invalid form sets state 0.
        if (mNyPZeroDetails.isValid()) {
            mCheckoutContainer.setState(2);
            mScroller.post(new Runnable() {
                @Override
                public void run() {
                    mScroller.fullScroll(View.FOCUS_DOWN);
                }
            });
        } else {
            mCheckoutContainer.setState(0);
        }
    }

    /**
     * Both the convert button and the conversion text open the country list, with the current
     * mCountry preselected. A choice goes through onCountrySelected.
     */
    @OnClick({R.id.price_convert_button, R.id.currency_conversion_info})
    public void onConvertPriceClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        final CountryAdapter adapter = new CountryAdapter(getContext());
        builder.setSingleChoiceItems(adapter, adapter.getPosition(mCountry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Country country = adapter.getItem(which);
                onCountrySelected(country);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Main UI
    ///////////////////////////////////////////////////////////////////////////


    @SuppressWarnings("ConstantConditions")
    public CharSequence getPurchaseTitle() {
        // Called from onCreateView, after onCreate has set the purchasable. Without a purchasable
        // it falls back to the album title.
        int title = R.string.purchase_flow_title_buy_album;
        if (mPurchasable == null) {
            return getString(title);
        }

        // Preorders get their own titles
        switch (mPurchasable.getPurchasableMetadata().getType()) {
            case "p":
                return getString(mPurchasable.getPurchasableMetadata().isPreorder()
                    ? R.string.purchase_flow_title_preorder_merch
                    : R.string.purchase_flow_title_buy_merch);
            case "t":
                return getString(mPurchasable.getPurchasableMetadata().isPreorder()
                    ? R.string.purchase_flow_title_preorder_track
                    : R.string.purchase_flow_title_buy_track);
            default:
                return getString(mPurchasable.getPurchasableMetadata().isPreorder()
                    ? R.string.purchase_flow_title_preorder_album
                    : title);
        }
    }


    private void notifyCancelled() {
        // The weak reference may already be cleared, in which case nothing is notified.
        PriceFragmentListener l = mListener.get();
        if (l != null) {
            l.onDismissed();
        }
    }

    private void notifyParentPurchase() {
        PriceFragmentListener l = mListener.get();
        // Does nothing when there is no parent item.
        if (l != null && mParentPurchasable != null) {
            l.showParentPurchasable(mParentPurchasable);
        }
    }

    private void startCheckout() {
        // Builds the whole purchase request only if the listener is still alive.
        // Currency.getInstance throws IllegalArgumentException for a code it does not recognise.
        PriceFragmentListener l = mListener.get();
        if (l != null) {
            PurchasableMetaData metaData = mPurchasable.getPurchasableMetadata();

            CheckoutPrefs checkoutSettings = AppServices.getCheckoutPrefs();
            Currency purchaseCurrency = Currency.getInstance(mPurchasable.getPurchaseInfo().getCurrency());
            Currency checkoutCurrency = Currency.getInstance(checkoutSettings.getCurrencyCode());

            SaleItem item = new SaleItem();
            item.setItemType(SaleItemType.fromString(String.valueOf(metaData.getType())));
            item.setItemId(metaData.getId());
            item.setQuantity(mQuantity);
            // The unit price follows the same rule as the display and the shipping request: the
            // discounted final price when a discount exists, otherwise the entered price. The
            // discount id and type are sent only when a discount was applied.
            item.setUnitPrice(new Money(mDiscount == null ? mEnteredPrice : mDiscount.getFinalPrice(), purchaseCurrency));
            if (mDiscount != null && mDiscount.getAppliedDiscount() != null) {
                item.setDiscountId(mDiscount.getAppliedDiscount().getId());
                item.setDiscountType(DiscountType.fromString(mDiscount.getAppliedDiscount().getType()));
            }


            // Packages also carry their bundled download, their chosen option and their display
            // info, including the merch image id stored by the image step of updatePriceView.
            if (metaData.isPackage()) {
                // get additional Details for Packages only
                PackageDetails details = (PackageDetails) mPurchasable;
                if (details.hasDownload()) {
                    PurchasableMetaData downloadMetaData = details.getDownloadMetaData();

                    item.setDownloadId(downloadMetaData.getId());
                    item.setDownloadType(DownloadType.fromString(String.valueOf(downloadMetaData.getType())));
                }

                if (mSelectedOption != null) {
                    item.setOptionId(mSelectedOption.getId());
                }

                PackageInfo packageInfo = new PackageInfo();
                packageInfo.setPackageId(details.getId());
                packageInfo.setImageId(mMerchImageId);
                packageInfo.setTypeId(details.getTypeID());
                packageInfo.setTypeDisplay(details.getTypeName().toString());
                packageInfo.setOptionDisplay(mSelectedOption == null ? null : mSelectedOption.getTitle());
                packageInfo.setOptionTitle(details.getOptionTitle());

                item.setTransientPackageInfo(packageInfo);
            }

            SaleItemDisplay display = new SaleItemDisplay();
            display.setItemID(metaData.getId());
            display.setImageID(mArtImageId);
            display.setItemTitle(metaData.getTitle());
            display.setArtistName(metaData.getArtist());
            display.setPreorder(metaData.isPreorder());
            item.setTransientItemDisplay(display);

            String noteText = mNoteText != null ? mNoteText : "";

            // The buyer currency, country and postal code come from saved prefs, not from
            // mCountry.
            BuyerInfo buyerInfo = new BuyerInfo(checkoutSettings.getCurrencyCode(), null);
            ClientPrefs clientPrefs = new ClientPrefs(checkoutSettings.getCountryCode(), checkoutSettings.getPostalCode());

            // The checkbox states stored from the notify handlers become the request's
            // notification preferences.
            NotificationPrefs notificationPrefs = new NotificationPrefs(mNotifyMeChecked, mNotifyMeLabelChecked);

            String referrer = mReferrer != null ? mReferrer : "";

            Checkout.PurchaseRequestBuilder requestBuilder = new Checkout.PurchaseRequestBuilder();
            requestBuilder.setItem(item);
            requestBuilder.setPurchaseCurrency(purchaseCurrency);
            requestBuilder.setCheckoutCurrency(checkoutCurrency);
            requestBuilder.setBuyerInfo(buyerInfo);
            requestBuilder.setNote(noteText);
            requestBuilder.setClientPrefs(clientPrefs);
            requestBuilder.setNotificationPrefs(notificationPrefs);
            requestBuilder.setReferrer(referrer);

            l.submitPurchase(requestBuilder);
        }
    }

    private void notifyOffline() {
        // Offline clicks are passed to the listener's onLoginRequired.
        PriceFragmentListener l = mListener.get();
        if (l != null) {
            l.onLoginRequired();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper classes
    ///////////////////////////////////////////////////////////////////////////
    private static class CountryAdapter extends ArrayAdapter<Country> {
        /**
         * Loads the currency service's full country list in its own order, so row indexes match
         * getItem and getPosition in both country dialogs.
         */
        public CountryAdapter(Context context) {
            // Use a layout
            super(context, R.layout.country_selector_item);
            // Populate all items
            addAll(AppServices.getCurrencyService().getCountries());
        }
    }

    private static class PurchaseContactInfo {
        public String email;
        public Country country;
        public String zipCode;

        /**
         * Valid only with an email matching the platform email pattern, a non-empty postal code
         * and a country. The postal code is required for every country.
         */
        public boolean isValid() {
            return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()
                && !TextUtils.isEmpty(zipCode) && country != null;
        }
    }

    /**
     * Adds purchase submission and navigation to the parent item on top of the shared purchase
     * flow callbacks.
     */
    public interface PriceFragmentListener extends PurchaseFlowListener {
        void submitPurchase(Checkout.PurchaseRequestBuilder requestBuilder);

        void showParentPurchasable(Purchasable parentPurchasable);
    }

}
