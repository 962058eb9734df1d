package app.resources;

import com.mivevex.android.R;

/**
 * Attribute sets for obtainStyledAttributes, under the names the views use. Each is the R.styleable
 * array declared in res/values/attrs_styleable.xml, whose attribute order is the order of the
 * indices the views read.
 */
public final class StyleableIds {

    public static final int[] SortMenuOptionAttrSet = R.styleable.SortMenuOptionView;

    public static final int[] attrSet150 = R.styleable.PlayAllSortControls;

    public static final int[] attrSet163 = R.styleable.ScrollDivider;

    public static final int[] discoverSelector = R.styleable.DiscoverSelector;

    public static final int[] discoverSelectorDeux = R.styleable.DiscoverSelectorDeux;

    public static final int[] discoverSelectorEditContainer = R.styleable.DiscoverSelectorEditContainer;

    public static final int[] MessageCommenter = R.styleable.MessageCommenter;

    public static final int[] sourceLinkAttrs = R.styleable.NowPlayingSourceLink;

    public static final int[] BUY_BUTTON_ATTRS = R.styleable.BuyButton;

    public static final int[] CHECKOUT_BUTTON_CONTAINER = R.styleable.CheckoutButtonContainer;

    public static final int[] EDIT_PRICE = R.styleable.EditPrice;

    public static final int[] PACKAGE_OPTION_SELECTOR = R.styleable.PackageOptionSelector;

    public static final int[] PAYPAL_ERROR_MESSAGE = R.styleable.PaypalErrorMessage;

    public static final int[] tooltipAttrs = R.styleable.BCTooltip;

    public static final int[] ellipsisTextViewAttrs = R.styleable.EllipsisTextView;

    public static final int[] swipeToRevealViewAttrs = R.styleable.SwipeToRevealView;

    public static final int[] ART_VIEW = R.styleable.ArtView;

    public static final int[] CHEVRON_VIEW = R.styleable.ChevronView;

    public static final int[] CircleViewPagerIndicator = R.styleable.CircleViewPagerIndicator;

    public static final int[] DelayedProgressOverlay = R.styleable.DelayedProgressOverlay;

    public static final int[] DropShadowView = R.styleable.DropShadowView;

    public static final int[] FollowButton = R.styleable.FollowButton;

    public static final int[] MultiArtView = R.styleable.MultiArtView;

    public static final int[] SmartArtView = R.styleable.SmartArtView;

    public static final int[] RoundedCornerImageView = R.styleable.RoundedCornerImageView;

    public static final int[] ScrollingBackgroundRecyclerView = R.styleable.ScrollingBackgroundRecyclerView;

    public static final int[] TagsLayout = R.styleable.TagsLayout;

    public static final int[] wishlistButton2 = R.styleable.WishlistButton2;

}
