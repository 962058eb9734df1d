/*
 * Hosts the collection screen: a collapsing app bar header (the signed-in fan's avatar, name,
 * location, website, bio and banner) above a two-page pager for the collection and wishlist tabs.
 * onCreateView inflates and positions the views and restores whether the bar was left collapsed.
 * onResume builds the pager on a later toolbar post, registers observers and loads follower
 * counts, and onPause undoes those registrations. Observer callbacks are posted to the dispatcher,
 * where they rebuild the tabs, tab titles or header. onOffsetChanged drives the header fade,
 * banner swap and avatar shrink as the bar scrolls, and stores the collapsed state in shared
 * preferences.
 */
package app.collection;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.cast.CastController;
import com.mivevex.android.cast.CastMenuFragment;
import com.mivevex.android.collection.behavior.CollectionContainerAppBarLayoutBehavior;
import com.mivevex.android.collection.view.CollectionContainerView;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.ui.ButtonGroup;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.fan.FanController;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.sync.data.NewnessResponse;
import com.mivevex.tellato.sync.data.SocialNewCounts;
import com.mivevex.tellato.user.data.FanInfo;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.PatternUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import app.ui.common.ItemActionListener;
import app.ui.common.TrackingActivity;
import app.ui.base.InsetsPaddingListener;
import app.support2.LayoutMetrics;
import app.databinding.CollectionContainerBinding;
import app.auth.LoginController;
import app.sync.SyncController;
import app.user.FanSession;
import app.collection.state.CollectionSyncController;
import app.model.LabelHolder;
import app.model.FlagHolder;
import app.settings.events.BioChangedEvent;
import api.Controllers;
import collection.order.CollectionFilter;
import app.text2.EllipsisText;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.MenuItemCompat;

public class CollectionContainerFragment extends CastMenuFragment implements Observer, AppBarLayout.OnOffsetChangedListener, ItemActionListener {

	public CollectionContainerBinding binding;
	/**
	 * True only while the app bar offset is 0. It is seeded from the stored preference, set by
	 * expandAppBar/collapseAppBar, and read by onStart, onResume, onPause and toggleAppBar.
	 */
	public boolean appBarExpanded;
	/**
	 * True when the last offset reached the full scroll range; seeded from the same stored
	 * preference as appBarExpanded.
	 */
	public boolean appBarCollapsed;
	/**
	 * Guards initTabs so the pager is set up once; the login observer resets it after a sign-in.
	 */
	public boolean tabsInitialized;
	/**
	 * Set when selectDefaultTab forced the wishlist page, so a later call can move to
	 * getDefaultTab() once the collection can be shown.
	 */
	public boolean wishlistByDefault;
	/**
	 * Starts empty, so selectDefaultTab returns early until setupViewPager has created an adapter;
	 * the pager itself holds the strong reference.
	 */
	public WeakReference<CollectionPagerAdapter> adapterRef=new WeakReference<>(null);
	/**
	 * Created lazily on the first offset change and reused after that.
	 */
	public Interpolator accelerateInterpolator;
	public static final BCLog LOG=BCLog.UI_LOG;
	/**
	 * Login state at the last check; onResume compares it with the live state.
	 */
	public boolean loggedIn;
	/**
	 * The "collection_container" preferences file, holding "appbar_closed" and the pending
	 * selected tab.
	 */
	public SharedPreferences prefs;
	/**
	 * Set by requestRefresh(); onCreateView and onResume reset it to false.
	 */
	public boolean refreshPending;
	/**
	 * Receives the banner image's window position on each offset change; the array is reused
	 * rather than allocated each time.
	 */
	public final int[] fanLocation=new int[2];
	/**
	 * Receives the content anchor's window position on each offset change.
	 */
	public final int[] bannerLocation=new int[2];
	/**
	 * The bundle passed to onCreate; getArgs prefers it over the fragment arguments.
	 */
	public Bundle savedState;
	/**
	 * Filled asynchronously by loadFanBio in onResume and passed to the follow list; both stay 0
	 * until that load returns.
	 */
	public int followingCount, followersCount;
	/**
	 * 0 when no fan was signed in when the view was created.
	 */
	public long fanId;
	/**
	 * Non-null only while a delayed start is scheduled.
	 */
	public Handler delayedStartHandler;
	/**
	 * The app bar's behavior from its layout params; scrolling is enabled only while signed in,
	 * and the field is nulled in onDestroyView.
	 */
	public CollectionContainerAppBarLayoutBehavior appBarBehavior;
	/**
	 * Cached scroll range of the app bar; 0 makes onOffsetChanged measure it again.
	 */
	public int totalScrollRange;

	/**
	 * Marks "no tab requested", both in arguments and in the stored preference.
	 */
	public static final Integer NO_TAB=-1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LOG.debug("CollectionContainer.onCreateView");
		Context context=inflater.getContext();
		// Without a context no view is built, and the fragment shows nothing.
		if(context==null){return null;}

		// The login state is captured here; onResume() compares it with the live state to decide whether
		// the header and default tab need rebuilding.
		loggedIn=Login.getInstance().isLoggedIn();
		// Inflated with attachToRoot false because the fragment manager attaches the returned
		// view.
		binding=CollectionContainerBinding.inflate(inflater,container,false);
		FanInfo fan=FanSession.getLoggedInFan();
		if(fan!=null){fanId=fan.getID();} else {fanId=0;}

		CollectionContainerView collectionContainer=binding.getRoot();
		collectionContainer.setCollectionContainer(this);

		// The avatar is pushed down by the status bar height, then its original width and left
		// margin are kept as view tags.
		CoordinatorLayout.LayoutParams layoutAvatar=(CoordinatorLayout.LayoutParams)binding.fanImage.getLayoutParams();
		layoutAvatar.topMargin+=LayoutMetrics.getStatusBarHeight(context);
		binding.fanImage.setLayoutParams(layoutAvatar);
		binding.fanImage.setTag(R.id.item_tag_original_width,layoutAvatar.width);
		binding.fanImage.setTag(R.id.item_tag_original_leftMargin,layoutAvatar.leftMargin);

		refreshPending=false;

		//inset pane handling
		ViewCompat.setOnApplyWindowInsetsListener(collectionContainer,new InsetsPaddingListener(collectionContainer));

		collectionContainer.requestLayout();

		// Private preferences shared by onOffsetChanged, setupViewPager and onSaveInstanceState.
		prefs=context.getSharedPreferences("collection_container",Context.MODE_PRIVATE);
		// The default of false means the bar starts expanded on a first run.
		boolean closedAppBar=prefs.getBoolean("appbar_closed",false);
		appBarExpanded=!closedAppBar;
		appBarCollapsed=closedAppBar;

		// A signed-out user always gets the expanded bar; both calls skip the animation.
		if(loggedIn){binding.appBar.setExpanded(appBarExpanded,false);}
		else{binding.appBar.setExpanded(true,false);}

		CoordinatorLayout.LayoutParams layoutParams=(CoordinatorLayout.LayoutParams)binding.appBar.getLayoutParams();
		// The layout must declare this behavior class for the app bar, or the cast fails.
		appBarBehavior=(CollectionContainerAppBarLayoutBehavior)layoutParams.getBehavior();

		// onStart registers these again; java.util.Observable ignores an observer that is already
		// added.
		LoginController.loginLog.addObserver(this);
		SyncController.getInstance().getSyncObservable().addObserver(this);

		updateHeader(context);

		// The toolbar's top margin is set to the status bar height (assigned, not added).
		CoordinatorLayout.LayoutParams layoutToolbar=(CoordinatorLayout.LayoutParams)binding.toolbar.getLayoutParams();
		layoutToolbar.topMargin=LayoutMetrics.getStatusBarHeight(context);
		binding.toolbar.setLayoutParams(layoutToolbar);

		// the banner sits one banner height (screen width / 2.667) above the status bar
		CoordinatorLayout.LayoutParams layoutBg=(CoordinatorLayout.LayoutParams)binding.toolbarBanner.getLayoutParams();
		layoutBg.topMargin=LayoutMetrics.getStatusBarHeight(context);
		// For example, a 1080 px wide screen gives (int)(1080/2.667) = 404, so with a 63 px status
		// bar the margin becomes 63 - 404 = -341.
		layoutBg.topMargin-=(int)(LayoutMetrics.getScreenWidth(context)/2.667);
		binding.toolbarBanner.setLayoutParams(layoutBg);

		// While collapsed, the avatar stays hidden until onResume reveals it a loop pass later.
		if(!appBarExpanded){binding.fanImage.setVisibility(View.INVISIBLE);}
		// onBioTouch always returns true, so the bio consumes every touch.
		binding.bio.setOnTouchListener((v,event)->onBioTouch((TextView)v,event));
		binding.toolbar.setOnClickListener(v -> toggleAppBar());
		binding.bannerImage.setOnClickListener(v -> toggleAppBar());
		binding.headerInfo.setOnClickListener(v -> toggleAppBar());
		binding.followersButton.setOnClickListener(this::onFollowersClick);
		binding.websiteLink.setOnClickListener(this::onWebsiteClick);

		// Swiping is off, so the tabs are the only way to change pages.
		binding.viewPager.setUserInputEnabled(false);
		return collectionContainer;
	}

	/**
	 * Precaches the avatar as a square at its full size and the banner at screen width by
	 * width/2.667 (1080 px gives 1080x404). Ids of 0 or less are skipped, so the list can be
	 * empty.
	 */
	public static Promise<Boolean> precacheBioImages(){
		Context context=TellaTo.getInstance();
		int sizeSq=context.getResources().getDimensionPixelSize(R.dimen.collection_bio_img_size_full);
		double widthBg=LayoutMetrics.getScreenWidth(context);

		List<Imager.PrecacheItem> items=new ArrayList<>(2);
		if(Controllers.getBioController().getImageId()>0){
			items.add(new Image.PrecacheRequest(Controllers.getBioController().getImageId(),0,sizeSq,sizeSq));}
		if(Controllers.getBioController().getBannerImageId()>0){
			items.add(new Image.PrecacheRequest(Controllers.getBioController().getBannerImageId(),3,
					(int)widthBg,(int)(widthBg/2.667)));}

		return Controllers.getImager().precacheList("collection-bio",items);
	}

	/**
	 * Runs once per fragment instance, and once more after each sign-in (the login observer resets the flag).
	 */
	public final void initTabs(){
		if(tabsInitialized){ return;}// Already done
		tabsInitialized=true;

		setupViewPager();

		// The loading view gives way to the app bar, toolbar and tabs once the pager exists.
		binding.loadingView.setVisibility(View.GONE);

		for(View view:new View[]{binding.appBar,binding.toolbar,binding.tabs}){
			view.setVisibility(View.VISIBLE);
		}
	}

	public void onDelayedStart(){}

	@Override
	public void onDestroyView(){
		LOG.debug("CollectionContainer.onDestroyView");
		// The adapter is detached while binding is still set; after super returns, binding is
		// nulled, and the posted callbacks check for that before touching views.
		binding.viewPager.setAdapter(null);
		super.onDestroyView();
		LoginController.loginLog.deleteObserver(this);
		binding=null;
		appBarBehavior=null;
	}

	@Override
	public void onStop(){
		super.onStop();
		// Removes both observers added in onCreateView/onStart; onStart adds them back.
		LoginController.loginLog.deleteObserver(this);
		SyncController.getInstance().getSyncObservable().deleteObserver(this);
	}

	private void setupViewPager(){

		// Returns quietly when there is no view yet; it is called again from initTabs or
		// onResume's toolbar post.
		View collectionRoot=getView();

		if(collectionRoot==null){return;}

		Bundle args=getArgs();
		// Page order fixes the indexes: 0 is the collection and 1 the wishlist, matching
		// TAB_COLLECTION, TAB_WISHLIST and buildTabTitles.
		List pages=new ArrayList<>();
		pages.add(CollectionFragment.class);
		pages.add(WishlistFragment.class);

		// The adapter receives a supplier, so it reads getArgs() when it asks for them, not a copy
		// taken now.
		WeakReference<CollectionPagerAdapter> adapter=adapterRef=new WeakReference<>(new CollectionPagerAdapter(
				this,getViewLifecycleOwner().getLifecycle(),()->getArgs(),pages));
		binding.viewPager.setAdapter(adapter.get());

		// The titles are built once for the mediator; refreshTabTitles later sets tab text
		// directly.
		final SpannableStringBuilder[] tabTitles=buildTabTitles();
		TabLayoutMediator mediator=new TabLayoutMediator(
				binding.tabs,
				binding.viewPager,
				(tab,position)->tab.setText(tabTitles[position])
		);

		mediator.attach();

		binding.tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
			@Override
			public void onTabReselected(TabLayout.Tab tab){
				// Do nothing
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab){
				// Do nothing
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab){
				// Do nothing
			}
		});

		// Must come after the adapter is stored, because selectDefaultTab returns early while
		// adapterRef is empty.
		selectDefaultTab();

		int newSelection;
		// An explicit tab in the saved state or arguments wins. Otherwise the tab stored by
		// onSaveInstanceState is used once: for example, a stored 1 selects the wishlist and the
		// preference is reset to -1.
		if(args!=null && args.containsKey("CollectionContainer.selectedTab")){
			newSelection=args.getInt("CollectionContainer.selectedTab",NO_TAB);
		}
		else{
			newSelection=prefs.getInt("CollectionContainer.selectedTab",NO_TAB);
			prefs.edit().putInt("CollectionContainer.selectedTab",NO_TAB).apply();
		}

		if(newSelection!=NO_TAB){binding.tabs.selectTab(binding.tabs.getTabAt(newSelection));}

	}

	/**
	 * Returns "0", the collection tab index as text.
	 */
	public static String getZeroString(){return String.valueOf(TAB_COLLECTION);}
	public static final int TAB_COLLECTION=0;
	public static final int TAB_WISHLIST=1;

	/** The tab selectDefaultTab shows: the wishlist while the collection can't be shown, else the collection. */
	public static int getDefaultTab(){
		if((!LoginController.isLoggedIn()||!Controllers.getCollectionController().hasItems())&&
				ModelController.getInstance().getCollectionFilter()!=CollectionFilter.DOWNLOADED){
			return TAB_WISHLIST;
		}
		return TAB_COLLECTION;
	}

	public final void selectDefaultTab(){

		// The followers button is shown only when signed in; it is hidden as INVISIBLE, so it
		// keeps its space.
		if(!loggedIn){
			binding.followersButton.setVisibility(View.INVISIBLE);
		}
		else{
			binding.followersButton.setVisibility(View.VISIBLE);
		}

		// Returns before the pager exists; setupViewPager calls this again once the adapter is
		// set.
		if(binding==null || adapterRef.get()==null){return;}

		// Same test as getDefaultTab, but skipped when the arguments name a tab explicitly. For
		// example, signed out with a filter other than DOWNLOADED gives the wishlist; the
		// DOWNLOADED filter always keeps the collection.
		if((!LoginController.isLoggedIn()||
				!Controllers.getCollectionController().hasItems())&&
				ModelController.getInstance().getCollectionFilter()!=CollectionFilter.DOWNLOADED&&
				!getArgs().containsKey("CollectionContainer.selectedTab")){

			wishlistByDefault=true;
			binding.viewPager.setCurrentItem(TAB_WISHLIST);

			// The wishlist is selected again 300 ms later, after checking that the view and
			// adapter still exist.
			binding.viewPager.postDelayed(()->{
				if(binding==null || adapterRef.get()==null){return;}

				binding.viewPager.setCurrentItem(TAB_WISHLIST);

			},300);
		}
		// The wishlist page put up by default (kept by the pager while the view was away, say over a
		// sign-in) gives way to the default tab once the collection can be shown.
		else if(wishlistByDefault){
			wishlistByDefault=false;
			binding.viewPager.setCurrentItem(getDefaultTab());
		}
	}

	/**
	 * Zero gives an empty string, so the tab shows no number; 5 gives "5".
	 */
	public final String formatCount(int count){
		if(count==0){return "";}

		return String.valueOf(count);
	}

	public final SpannableStringBuilder[] buildTabTitles(){
		// The count stays 0, and so shows nothing, until the collection has a sync date. With 42
		// synced items, the collection title carries a superscript "42" at size 11.5.
		int mobileMemberCount=0;
		if(CollectionSyncController.getInstance().hasSyncDate()){
			mobileMemberCount=ModelController.getInstance().getCollectionItems().size();
		}

		return new SpannableStringBuilder[]{
				Controllers.getViewUtils().getSuperscriptString(getContext(),R.string.collection_tab_collection,formatCount(mobileMemberCount),11.5f),
				new SpannableStringBuilder(getString(R.string.collection_tab_wishlist))
		};
	}

	public final void refreshTabTitles(){

		final SpannableStringBuilder[] tabTitles=buildTabTitles();

		// Nothing changes when the tab count differs from the title count, for example before the
		// mediator has added the tabs.
		if(binding.tabs.getTabCount()!=tabTitles.length){return;}

		for(int i=0;i<=tabTitles.length;i++){
			TabLayout.Tab tab=binding.tabs.getTabAt(i);
			if(tab!=null){tab.setText(tabTitles[i]);}
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		// Skips the work when the view is gone; the observers are then not re-added.
		if(getView()==null){return;}
		LoginController.loginLog.addObserver(this);
		SyncController.getInstance().getSyncObservable().addObserver(this);
		// Signed out forces the expanded bar, whatever was stored.
		binding.appBar.setExpanded(appBarExpanded||!loggedIn,false);
	}

	/**
	 * Only sets refreshPending; onResume clears it.
	 */
	public void requestRefresh(){refreshPending=true;}

	@Override
	public void onResume(){
		super.onResume();

		final View collectionRoot=getView();

		if(collectionRoot==null){return;}

		// When the bar is collapsed, the avatar is shown one main-loop pass later, and only if
		// getView() is non-null and isAdded() is true at that time.
		if(appBarExpanded){binding.fanImage.setVisibility(View.VISIBLE);}
		else{
			new Handler(Looper.getMainLooper()).post(()-> {
				if(getView()==null || !isAdded()){return;}

				binding.fanImage.setVisibility(View.VISIBLE);
			});
		}

		// The toolbar becomes the activity's action bar on each resume, with a blank title so only
		// the header shows.
		setHasOptionsMenu(true);
		getHostActivity().setSupportActionBar(binding.toolbar);
		binding.toolbar.setTitle("");

		ViewCompat.requestApplyInsets(collectionRoot);
		// The pager is built one toolbar post later and only if it has no adapter yet; binding may
		// be null by then if the view was destroyed.
		binding.toolbar.post(()->{
			if(binding!=null && binding.viewPager.getAdapter()==null){setupViewPager();}
		});

		// Removed again in onPause, so offsets are tracked only while resumed.
		binding.appBar.addOnOffsetChangedListener(this);
		appBarBehavior.setScrollEnabled(loggedIn);
		refreshPending=false;
		// A login change since the last snapshot updates the snapshot, the default tab and the
		// header.
		if(loggedIn!=Login.getInstance().isLoggedIn()){
			loggedIn=Login.getInstance().isLoggedIn();
			selectDefaultTab();
			updateHeader(collectionRoot.getContext());
		}

		// These three observers are removed in onPause.
		ModelController.getInstance().getCollectionUpdates().addObserver(this);
		Controllers.getCollectionController().observable.addObserver(this);
		Controllers.getBioController().notifier.addObserver(this);

		// Load the follower counts shown on the follow list
		FanInfo fanInfo=FanSession.getLoggedInFan();
		if(fanInfo!=null){
			long fanID=fanInfo.getID();
			// The counts update when the bio arrives; a null bio leaves the old values and the
			// network error is ignored.
			FanController.getInstance().loadFanBio(fanID,(fanBio,networkError)->{
				if(fanBio!=null){
					followersCount=fanBio.getFollowersCount();
					followingCount=fanBio.getFollowingDisplayCount();
				}});
			// Followers are loaded with an empty callback, so the result is not used here.
			FanController.getInstance().loadFollowers(fanInfo.getID(),(fanFollowers,networkError)->{});
		}
		int height=binding.toolbar.getLayoutParams().height;
		// For example, a 168 px toolbar and a 72 px status bar give the header a 240 px minimum
		// height.
		binding.headerContent.setMinimumHeight(height+LayoutMetrics.getStatusBarHeight(collectionRoot.getContext()));

		// The delayed start is scheduled once; delayedStartHandler being non-null blocks a second
		// one until onPause() clears it.
		if(!DownloadsOnboardingPrefs.hasShownOnboarding()&& delayedStartHandler==null){
			// new Handler() binds to the calling thread's looper, which is the main thread in
			// lifecycle callbacks.
			delayedStartHandler=new Handler();
			delayedStartHandler.postDelayed(this::onDelayedStart,2000);
		}

		if(getContext()!=null){
			AccessibilityManager accessibilityManager=
				(AccessibilityManager)getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
			// With touch exploration on, the scroll flags are cleared so the header does not
			// scroll; the listener switches them as the state changes.
			accessibilityManager.addTouchExplorationStateChangeListener(touchExplorationListener);
			if(accessibilityManager.isTouchExplorationEnabled()){setScrollFlags(false);}
		}

		((TrackingActivity)getHostActivity()).stopTrackingReferrer();
	}

	@Override
	public void onPause(){
		// A collapsed bar hides the avatar before pausing; onResume shows it again.
		if(!appBarExpanded){ binding.fanImage.setVisibility(View.INVISIBLE); }
		super.onPause();
		if(delayedStartHandler!=null){
			// Cancels a pending delayed start; nulling the handler lets onResume schedule another.
			delayedStartHandler.removeCallbacksAndMessages(null);
			delayedStartHandler=null;
		}

		if(getView()!=null){
			// Clearing the collapsed tag makes the next onOffsetChanged set the avatar radius
			// again, whichever state it finds.
			binding.toolbar.setTag(R.id.item_tag_toolbar_collapsed,null);
			binding.appBar.removeOnOffsetChangedListener(this);
		}

		ModelController.getInstance().getCollectionUpdates().deleteObserver(this);
		Controllers.getCollectionController().observable.deleteObserver(this);
		Controllers.getBioController().notifier.deleteObserver(this);

		if(getContext()!=null){
			AccessibilityManager accessibilityManager=
					(AccessibilityManager)getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
			accessibilityManager.removeTouchExplorationStateChangeListener(touchExplorationListener);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		inflater.inflate(R.menu.collection_menu,menu);
		// The settings item has no visible title; screen readers get the settings title plus the
		// button postfix instead.
		menu.findItem(R.id.action_settings).setTitle("");
		MenuItemCompat.setContentDescription(menu.findItem(R.id.action_settings),
				getString(R.string.settings_title)+getString(R.string.accessibility_postfix_button));
		super.onCreateOptionsMenu(menu,inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.action_settings){
			TellaTo.getInstance().openSettings();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    public final void updateHeader(Context context){
        // A null context is replaced by the view's context; without a view nothing is updated.
        if(context==null){
            View collectionRoot=getView();
            if(collectionRoot==null){return;}
            context=collectionRoot.getContext();
        }
        String displayName=Controllers.getBioController().getDisplayName();
        // An empty name hides the name and makes the toolbar INVISIBLE, which keeps its space.
        if(!TextUtils.isEmpty(displayName)){
            binding.fanName.setVisibility(View.VISIBLE);
            binding.fanName.setContentDescription(String.format(getString(R.string.collection_content_desc_name_x),displayName));
            binding.toolbar.setVisibility(View.VISIBLE);
        }
        else{
            binding.fanName.setVisibility(View.GONE);
            binding.fanName.setContentDescription("");
            binding.toolbar.setVisibility(View.INVISIBLE);
        }
        binding.fanName.setText(displayName);

        long fanImageId=Controllers.getBioController().getImageId();
        // Avatar source order: a positive image id, then a local path, then a placeholder without
        // a border.
        if(fanImageId>0){
            Image.loadFanImageForCollectionInto(binding.fanImage,fanImageId);
            binding.fanImage.setBorderColor(Color.WHITE);
            binding.fanImage.setBorderWidth(2);
        }
        else if(Controllers.getBioController().getImagePath()!=null){
            Image.loadFanImageForCollectionViaPathInto(binding.fanImage,Controllers.getBioController().getImagePath());
            binding.fanImage.setBorderColor(Color.WHITE);
            binding.fanImage.setBorderWidth(2);
        }
        else{
            binding.fanImage.setImageDrawable(ContextCompat.getDrawable(binding.fanImage.getContext(),R.drawable.fan_bio_img_none_static));
            binding.fanImage.setBorderWidth(0);
        }

        String city=Controllers.getBioController().getLocationName();
        String website=Controllers.getBioController().getWebsite();

        // Everything starts hidden, and the cases below show the parts that have text.
        binding.locationLinkContainer.setVisibility(View.GONE);
        binding.locationLinkDivider.setVisibility(View.GONE);
        binding.locationText.setVisibility(View.GONE);
        binding.websiteLink.setVisibility(View.GONE);

        binding.locationText.setText(city);
        binding.websiteLink.setText(PatternUtils.stripUrlProtocol(website));
        binding.websiteLink.setPaintFlags(binding.websiteLink.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

        // Both values are joined with a space even when one is empty.
        binding.locationLinkContainer.setContentDescription(city+" "+PatternUtils.stripUrlProtocol(website));

        // Only with both city and website is the divider shown; city alone shows the location text
        // and container without it.
        if(!TextUtils.isEmpty(city)&&!TextUtils.isEmpty(website)){
            binding.locationText.setVisibility(View.VISIBLE);
            binding.websiteLink.setVisibility(View.VISIBLE);
            binding.locationLinkDivider.setVisibility(View.VISIBLE);
            binding.locationLinkContainer.setVisibility(View.VISIBLE);
        }
        else if(!TextUtils.isEmpty(city)){
            binding.locationText.setVisibility(View.VISIBLE);
            binding.locationLinkContainer.setVisibility(View.VISIBLE);
        }
        else if(!TextUtils.isEmpty(website)){
            binding.websiteLink.setVisibility(View.VISIBLE);
            binding.locationLinkContainer.setVisibility(View.VISIBLE);
        }
        else{
            binding.locationLinkContainer.setVisibility(View.GONE);
        }

        String description=Controllers.getBioController().getBio();
        // Accessibility focus moves to the tabs after the bio, or after the location row when
        // there is no bio.
        if(TextUtils.isEmpty(description)){
            binding.bio.setVisibility(View.GONE);
            binding.tabs.setAccessibilityTraversalAfter(R.id.location_link_container);
        }
        else{
            binding.bio.setVisibility(View.VISIBLE);
            binding.tabs.setAccessibilityTraversalAfter(R.id.bio);
            EllipsisText.setEllipsizedText(binding.bio,description,EllipsisText.createEllipsisSpan(
                    ContextCompat.getColor(context,R.color.shared_bc_aqua)));
        }

        // With every field empty the bottom padding is 0; otherwise it is 10 dp.
        if(TextUtils.isEmpty(displayName)&&
                TextUtils.isEmpty(city)&&
                TextUtils.isEmpty(city)&&
                TextUtils.isEmpty(website)&&
                TextUtils.isEmpty(description)){
            binding.headerContent.setPadding(binding.headerContent.getPaddingLeft(),binding.headerContent.getPaddingTop(),binding.headerContent.getPaddingRight(),0);
        }
        else{
            binding.headerContent.setPadding(binding.headerContent.getPaddingLeft(),binding.headerContent.getPaddingTop(),binding.headerContent.getPaddingRight(),
                    (int)Controllers.getViewUtils().dpToPx(10));
        }

        long backgroundImageId=Controllers.getBioController().getBannerImageId();
        // Banner source order: a positive id, then a path, then a plain aqua fill. Both banner
        // views always get the same source.
        if(backgroundImageId>0){
            Image.loadBannerImageInto(binding.toolbarBanner,backgroundImageId,Controllers.getBioController().isBannerCustom());
            Image.loadBannerImageInto(binding.bannerImage,backgroundImageId,Controllers.getBioController().isBannerCustom());
        }
        else if(Controllers.getBioController().getBannerImagePath()!=null){
            String path=Controllers.getBioController().getBannerImagePath();
            Image.loadBannerImageFromPathInto(binding.toolbarBanner,path);
            Image.loadBannerImageFromPathInto(binding.bannerImage,path);
        }
        else{
            binding.toolbarBanner.setImageDrawable(ContextCompat.getDrawable(context,R.color.shared_bc_aqua));
            binding.bannerImage.setImageDrawable(ContextCompat.getDrawable(context,R.color.shared_bc_aqua));
        }
        // The range is refreshed here because header content changes it, and onOffsetChanged() only measures it
        // itself while it is 0.
        totalScrollRange=binding.appBar.getTotalScrollRange();
    }

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Kept for getArgs, which prefers it to the fragment arguments.
		savedState=savedInstanceState;
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(binding!=null){
			// The tab goes to the bundle for a restore and to preferences for a view rebuilt
			// without one; setupViewPager clears the preference after reading it.
			outState.putInt("CollectionContainer.selectedTab",binding.tabs.getSelectedTabPosition());
			prefs.edit().putInt("CollectionContainer.selectedTab",binding.tabs.getSelectedTabPosition()).apply();
		}
	}

	/**
	 * Empty marker event that toggleAppBar sends to the collection controller's observers.
	 */
	public static class Refresh{}

	public final void expandAppBar(){
		// Animated; the flag is set right away, and onOffsetChanged sets it again from the real
		// offset.
		if(getView()==null){return;}
		binding.appBar.setExpanded(true,true);
		appBarExpanded=true;
	}

	public final void collapseAppBar(){
		if(getView()==null){return;}
		binding.appBar.setExpanded(false,true);
		appBarExpanded=false;
	}

	/**
	 * The saved state takes priority over the bundle from getArguments(). Never returns null; an empty
	 * bundle is returned when neither exists.
	 */
	public final Bundle getArgs(){
		Bundle bundle=getArguments();
		if(savedState!=null){return savedState;}
		else if(bundle!=null){return bundle;}
		return new Bundle();
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset){
		View collectionRoot=getView();

		if(collectionRoot==null){return;}
		// Any offset change makes the avatar visible, undoing the hiding done in onCreateView and
		// onPause.
		binding.fanImage.setVisibility(View.VISIBLE);

		// The range is measured only while the cached value is 0; updateHeader refreshes it.
		totalScrollRange=totalScrollRange==0? appBarLayout.getTotalScrollRange():totalScrollRange;
		int abs=Math.abs(verticalOffset);
		boolean menuVisible=true;
		// Offsets are 0 or negative, so abs is 0 when expanded and equals the range when fully
		// collapsed.
		appBarExpanded=abs==0;
		appBarCollapsed=abs==totalScrollRange;

		if(accelerateInterpolator==null){
			accelerateInterpolator=new AccelerateInterpolator(2.5f);
		}

		int statusBarHeight=LayoutMetrics.getStatusBarHeight(appBarLayout.getContext());
		// scrollMaxOffset is the banner height minus the status bar, and percent is how far the
		// bar has scrolled past it. With a 1080 px screen and a 63 px status bar: 404 - 63 = 341,
		// so abs 400 gives percent 59.
		int scrollMaxOffset=(int)(LayoutMetrics.getScreenWidth(appBarLayout.getContext())/2.667)-statusBarHeight;
		int percent=abs-scrollMaxOffset;
		// Collapsed is stored only when signed in; the header is then hidden from accessibility,
		// and the tabs follow the settings item.
		if(abs==totalScrollRange && loggedIn){
			prefs.edit().putBoolean("appbar_closed",true).apply();
			binding.headerInfo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
			binding.tabs.setAccessibilityTraversalAfter(R.id.action_settings);
		}else if(abs==0){
			prefs.edit().putBoolean("appbar_closed",false).apply();
			binding.headerInfo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			binding.tabs.setAccessibilityTraversalAfter(R.id.bio);
		}

		// The header fades over the second half of the range. With range 600 and abs 450: 1 -
		// 150/600 = 0.75, and the 2.5 interpolator gives 0.75^5 ≈ 0.24.
		if(abs>totalScrollRange/2){
			float halfRatio=1-((abs-totalScrollRange/2f)/totalScrollRange);
			binding.headerInfo.setAlpha(accelerateInterpolator.getInterpolation(halfRatio));
		}else{binding.headerInfo.setAlpha(1);}

		// Banner top plus banner height is the banner's bottom. While it is below the status bar
		// the toolbar banner stays hidden. For example, with a 404 px banner and a 63 px status
		// bar, a top of -300 gives 104 (hidden) and -350 gives 54 (shown).
		binding.bannerImage.getLocationInWindow(fanLocation);

		if((fanLocation[1]+(statusBarHeight+scrollMaxOffset))>LayoutMetrics.getStatusBarHeight(collectionRoot.getContext())){
			binding.toolbarBanner.setVisibility(View.GONE);
		}else{
			binding.toolbarBanner.setVisibility(View.VISIBLE);
		}

		CoordinatorLayout.LayoutParams layoutAvatar=(CoordinatorLayout.LayoutParams)binding.fanImage.getLayoutParams();

		binding.contentAnchor.getLocationInWindow(bannerLocation);
		int miniSize=collectionRoot.getContext().getResources()
				.getDimensionPixelSize(R.dimen.collection_bio_img_size_mini);
		int normalSize=collectionRoot.getContext().getResources()
				.getDimensionPixelSize(R.dimen.collection_bio_img_size_full);
		// Linear in percent, then clamped. With mini 100, full 250 and offset 341: percent -341
		// gives 250, percent -170 gives about 174, and any percent of 0 or more ends at 100.
		int size=(int)(miniSize+(((float)(miniSize-normalSize)/scrollMaxOffset)*percent));

		int oldWidth=layoutAvatar.width;
		layoutAvatar.width=Utils.clamp(size,miniSize,normalSize);
		layoutAvatar.height=Utils.clamp(size,miniSize,normalSize);

		boolean widthChanged=layoutAvatar.width!=oldWidth;

		// the avatar layout is refreshed on a collapsed/expanded switch or when its size changed
		if(percent>=1){
			// A null tag counts as the same state here, so after onPause() only a width change triggers
			// a refresh.
			if(binding.toolbar.getTag(R.id.item_tag_toolbar_collapsed)!=Boolean.FALSE){menuVisible=widthChanged;}
			if(binding.toolbar.getTag(R.id.item_tag_toolbar_collapsed)!=Boolean.TRUE){
				binding.toolbar.setTag(R.id.item_tag_toolbar_collapsed,Boolean.TRUE);
				binding.fanImage.setRadius(Controllers.getViewUtils().dpToPx(10));
			}
		}else{
			if(binding.toolbar.getTag(R.id.item_tag_toolbar_collapsed)!=Boolean.TRUE){menuVisible=widthChanged;}
			if(binding.toolbar.getTag(R.id.item_tag_toolbar_collapsed)!=Boolean.FALSE){
				binding.toolbar.setTag(R.id.item_tag_toolbar_collapsed,Boolean.FALSE);
				binding.fanImage.setRadius(Controllers.getViewUtils().dpToPx(6));
			}
		}

		// The name's left padding follows the avatar size. With size 174 the multiplier is 74/150
		// ≈ 0.49; with margins of 16 (mini) and 40 (full) that gives 16 + 12 = 28. The left margin
		// keeps the name just past the avatar's edge.
		if(menuVisible){
			binding.fanImage.setLayoutParams(layoutAvatar);
			ViewGroup.MarginLayoutParams layoutName=(ViewGroup.MarginLayoutParams)binding.fanName.getLayoutParams();
			float nameWidth=miniSize;
			float currentSize=size;
			float fullSize=normalSize;
			float nameMultiplier=(currentSize-nameWidth)/(fullSize-nameWidth);
			nameMultiplier=Utils.clamp(nameMultiplier,0f,1f);
			int nameSideShiftFull=collectionRoot.getContext().getResources()
					.getDimensionPixelSize(R.dimen.collection_fan_name_margin_full);
			int nameSideShiftMini=collectionRoot.getContext().getResources()
					.getDimensionPixelSize(R.dimen.collection_fan_name_margin_mini);
			int name_padding=nameSideShiftMini+Math.round(nameMultiplier*(nameSideShiftFull-nameSideShiftMini));
			binding.fanName.setPadding(name_padding,0,0,0);
			layoutName.leftMargin=layoutAvatar.leftMargin+layoutAvatar.width;
			binding.fanName.setLayoutParams(layoutName);
		}
	}

	@Override
	public void update(Observable observable,Object arg){
		LOG.debug("collectionactivity network update");
		// Item or sync-state events set up the tabs (once) and refresh their titles on the
		// dispatcher, if the view still exists.
		if(arg instanceof ModelController.ItemsUpdatedEvent||arg instanceof CollectionSyncController.SyncStateEvent){
			Platform.getDispatcher().post(()->{
				if(getView()==null){return;}
				initTabs();
				refreshTabTitles();
			});
		}

        // A bio change redraws the header; updateHeader(null) finds its own context.
        if(arg instanceof BioChangedEvent){
            Platform.getDispatcher().post(()->updateHeader(null));
        }

        // The login state is read again before the header and titles are refreshed.
        if(arg instanceof LabelHolder||arg instanceof FlagHolder){
            Platform.getDispatcher().post(()->{
                loggedIn=Login.getInstance().isLoggedIn();
                if(binding==null){return;}
                updateHeader(null);
                refreshTabTitles();
                // Signed in, the tabs are set up again once the collection sync answers.
                if(loggedIn){tabsInitialized=false;}
                else{selectDefaultTab();}
            });
        }

		// The counts are read now and shown after the post: the indicator appears only when signed
		// in and there is at least one new follower.
		if(arg instanceof NewnessResponse){
			final NewnessResponse response=(NewnessResponse)arg;
			final SocialNewCounts newCounts=response.getSocialNewCounts();
			Platform.getDispatcher().post(()->{
				if(binding==null){return;}
				if(loggedIn&&newCounts.getNewFollowers()>0){
					binding.newFollowersIndicator.setVisibility(View.VISIBLE);
				}else{
					binding.newFollowersIndicator.setVisibility(View.GONE);
				}
			});
		}

		// Cast state is handed to the superclass's observer handling.
		if(arg instanceof CastController.CastState){
			super.update(observable,arg);
		}
	}

	public void toggleAppBar(){
		if(appBarExpanded){
			collapseAppBar();
		}else{
			expandAppBar();
		}

		// Sends a Refresh marker to the collection controller's observers after every toggle.
		Controllers.getCollectionController().observable.notifyObservers(new Refresh());
	}

	@Override
	public void onItemAction(ButtonGroup selectedButton,View view){}

	public void onFollowersClick(View view){
		// Opening the list clears the new-followers indicator; the counts are still 0 if the bio
		// has not loaded.
		binding.newFollowersIndicator.setVisibility(View.GONE);
		TellaTo.getInstance().openFollowList(fanId,false,followingCount,followersCount);
	}

	public void onWebsiteClick(View view){
		// Opens the stored website, not the protocol-stripped text shown in the header.
		Controllers.getViewUtils().openUrl(view.getContext(),Controllers.getBioController().getWebsite());
	}

	public boolean onBioTouch(TextView view, MotionEvent event){
		// Only ACTION_UP acts, and every event is consumed because the method always returns true.
		if(event.getAction()==MotionEvent.ACTION_UP){
			if(view.getTag(R.id.expanded)!=null){
				// Expanded already. This means the link may be getting clicked
				SpannableString spannableString=new SpannableString(view.getText());
				// When expanded, a tap on a link is handled by the link movement and leaves the
				// bio expanded; any other tap collapses it to two lines.
				if(LinkMovementMethod.getInstance().onTouchEvent(view,spannableString,event)){return true;}
				view.setTag(R.id.expanded,null);

				EllipsisText.setEllipsizedTextWithMaxLines(view,2,EllipsisText.createEllipsisSpan(
						ContextCompat.getColor(view.getContext(),R.color.shared_bc_aqua)));
			}else{
				// The expanded tag tracks the state between taps; when collapsed, a tap shows
				// every line.
				view.setTag(R.id.expanded,true);
				EllipsisText.setEllipsizedTextWithMaxLines(view,Integer.MAX_VALUE,EllipsisText.createEllipsisSpan(
						ContextCompat.getColor(view.getContext(),R.color.shared_bc_aqua)));
			}
		}
		return true;
	}

	/**
	 * Touch exploration turning on clears the scroll flags; turning off restores them.
	 */
	public final AccessibilityManager.TouchExplorationStateChangeListener touchExplorationListener=
			new AccessibilityManager.TouchExplorationStateChangeListener(){
				@Override
				public void onTouchExplorationStateChanged(boolean enabled){
					CollectionContainerFragment.this.setScrollFlags(!enabled);
				}
			};

	public final void setScrollFlags(boolean on){
		// Both views must be AppBarLayout children for these casts.
		AppBarLayout.LayoutParams paramsContent=(AppBarLayout.LayoutParams)binding.headerContent.getLayoutParams();
		AppBarLayout.LayoutParams paramsTab=(AppBarLayout.LayoutParams)binding.tabs.getLayoutParams();
		// Nonzero flags let the header and tabs scroll with the content; 0 keeps them fixed in
		// place.
		if(on){
			paramsContent.setScrollFlags(19);
			paramsTab.setScrollFlags(23);
		}else{
			paramsContent.setScrollFlags(0);
			paramsTab.setScrollFlags(0);
		}
	}

}
