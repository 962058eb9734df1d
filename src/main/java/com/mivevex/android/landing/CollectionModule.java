package com.mivevex.android.landing;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.CollectionController;
import com.mivevex.android.controller.LoginController;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.widget.BCHorizontalScrollView;
import com.mivevex.android.widget.ChevronView;
import com.mivevex.android.widget.MiniCollection;
import com.mivevex.android.widget.WhizzyView;

import java.util.Observable;
import java.util.Observer;

/*
 * Shows the mini collection
 */
public class CollectionModule extends LinearLayout implements Observer, BCLandingModule {


	// controllers
	PlayerApplication app;
	ViewUtils views;

	// widgetry
	private MiniCollection miniCollection;
	private WhizzyView whizzy;
	private TextView headerText;
	// the text: "view your collection/wishlist <>"
	private TextView viewCollectionText;
	private ChevronView viewCollectionDingus;
	// contains the above, two buttons.
	private View viewCollectionWrapper;


  /*
   * Boilerplate constructors so the view can be part of a layout.
   */
  public CollectionModule(Context context) {
		super(context);
		build();
	}
  public CollectionModule(Context context, AttributeSet attrs){
		super(context, attrs);
		build();
	}

	/**
	 * Inflates first so the findViewById calls below find the children. Ends with
	 * updateViews(false), so the first render never shows the error state.
	 */
	protected void build() {
		Context c = getContext();
		inflate(c, R.layout.collection_module, this);

		app = (PlayerApplication)c.getApplicationContext();
		views = app.views();
		// These observers are added again in resumeModule. java.util.Observable skips an observer
		// it already holds, so repeated calls do not cause duplicate notifications.
		app.collection().observable.addObserver(this);
		app.login().observable.addObserver(this);

		viewCollectionWrapper = findViewById(R.id.landing_collection);
		viewCollectionWrapper.setOnClickListener(viewCollection);
		
		headerText = (TextView)findViewById(R.id.landing_collection_title);
		viewCollectionText = (TextView)findViewById(R.id.landing_view_collection_text);
		viewCollectionDingus = (ChevronView)findViewById(R.id.landing_view_collection_dingus);
		View v = findViewById(R.id.landing_whizzy);
		// The layout may not provide a WhizzyView here. whizzy then stays null, and every use
		// below checks for that.
		if(v instanceof WhizzyView)
		    whizzy = (WhizzyView)v;

		// enable overscroll drilldown
		BCHorizontalScrollView miniCollectionScroller;
		miniCollectionScroller = (BCHorizontalScrollView)findViewById(R.id.mini_collection_scroll_view);
		// The system overscroll effect is off. The listener below supplies the feedback by tinting
		// the label and chevron.
		miniCollectionScroller.setOverScrollMode(BCHorizontalScrollView.OVER_SCROLL_NEVER);
		miniCollectionScroller.setHorizontalScrollBarEnabled(false);
		miniCollectionScroller.setOnOverScrollListener(new BCHorizontalScrollView.OnOverScrollListener() {
			@Override public void onOverScrollReleased(BCHorizontalScrollView bcHorizontalScrollView, MotionEvent ev) {
				// overscrolled past minimum, launch screen.
				app.views().showCollection(getContext());

				// we have left the screen, show no overscroll.
				viewCollectionText.setTextColor(getResources().getColor(R.color.white));
				viewCollectionDingus.setColor(getResources().getColor(R.color.white));
			}

			// Colour runs from white at 0 to bcBleu at 1. At 0.5, each of hue, saturation and
			// value sits halfway between the two. Hue is interpolated linearly, with no wrap
			// around the circle.
			@Override public void onOverScrollPercentageChanged(BCHorizontalScrollView bcHorizontalScrollView, float newPercentage) {
				int colorFull = getResources().getColor(R.color.bcBleu);
				int colorEmpty = getResources().getColor(R.color.white);
				// put in HSV color space, where we can lerp.
				float[] hsva = new float[3];
				float[] hsvb = new float[3];

				Color.colorToHSV(colorEmpty, hsva);
				Color.colorToHSV(colorFull, hsvb);

				// perform LERP in place
				for(int i=0;i<3;i++)
					hsvb[i] = hsva[i] + (hsvb[i] - hsva[i]) * newPercentage;

				int resultColor = Color.HSVToColor(hsvb);
				// notify on-screen text
				viewCollectionText.setTextColor(resultColor);

				// notify the dingus.
				viewCollectionDingus.setColor(resultColor);


			}
		});


		miniCollection = (MiniCollection)findViewById(R.id.mini_collection);

		updateViews(false);

	}

	/*
	 * Observer : update module when collection or login state changes.
	 */
	@Override public void update(Observable observable, Object data) {
		// Only sync and login events refresh the module. Other notifications are ignored.
		if(data instanceof CollectionController.SyncEvent ||
		   data instanceof LoginController.LoginEvent
			) {

			boolean error = false;
            if (data instanceof CollectionController.SyncEvent) {

            if (((CollectionController.SyncEvent) data).error != null)
              error = true;

          } else if (data instanceof LoginController.LoginEvent) {
            // Any login status other than "loaded" or "login" is passed on as an error.
            if (((LoginController.LoginEvent) data).status != "loaded" && ((LoginController.LoginEvent) data).status != "login")
              error = true;
          }

  		updateViews(error);
		}
	}

	/**
	 * Based on login or logged-out state, or collection size, alter state of everything.
	 * @param showError when true and there are few items, show the error screen.
	 */
	protected void updateViews(boolean showError) {

		// Clears any overscroll tint left from an earlier drag before the state is redrawn.
		viewCollectionText.setTextColor(getResources().getColor(R.color.white));
		viewCollectionDingus.setColor(getResources().getColor(R.color.white));
		viewCollectionWrapper.setVisibility(View.VISIBLE);

		// logged in, and have lite collection: enable overscroll
		if(app.login().loggedIn() && app.collection().haveLiteCollection()) {
			if(BCLog.on())
				BCLog.d("CollectionModule updateViews 1");
			miniCollection.setVisibility(VISIBLE);
			setViewCollectionHeight(R.dimen.collection_module_view_collection_normal_height);
			// set mini-collection-specific stuff
			int collectionLength = (app.collection().getCollection(0, CollectionController.CollectionSort.DATE_ADDED).size());
			int wishlistLength = app.wishlist().getWishlist(0, CollectionController.CollectionSort.DATE_MODIFIED).size();
			// When both lists are empty, none of these branches runs and the header keeps its
			// previous text.
			if (collectionLength > 0 && wishlistLength > 0) {
				headerText.setText(getResources().getString(R.string.landing_header_collection_wishlist));
			} else if (collectionLength == 0 && wishlistLength != 0) {
				headerText.setText(getResources().getString(R.string.landing_header_wishlist));
			} else if (wishlistLength == 0 && collectionLength != 0) {
				headerText.setText(getResources().getString(R.string.landing_header_collection));
			}
			// The combined count decides the layout. For example, 3 collection plus 3 wishlist
			// items is 6, which shows the view link. The wishlist label is used only when the
			// collection is empty.
			if(collectionLength + wishlistLength > 5) {
			  // more than 5 items: offer the full collection or wishlist.
				viewCollectionText.setText(app.getString(collectionLength == 0 ? R.string.landing_label_view_wishlist: R.string.landing_label_view_collection));
				viewCollectionDingus.setVisibility(VISIBLE);
				if (whizzy != null) whizzy.setState(WhizzyView.State.STOPPED);
			} else if (showError) {
				// 5 or fewer items and an error: show the error message.
				viewCollectionText.setText(app.getString(R.string.landing_label_view_error));
				setViewCollectionHeight(R.dimen.collection_module_view_collection_large_height);
				viewCollectionDingus.setVisibility(GONE);
				// Shown explicitly because the no-error branch below hides the wrapper.
				viewCollectionWrapper.setVisibility(View.VISIBLE);
				if (whizzy != null) whizzy.setState(WhizzyView.State.PROBLEM);
			} else {
				// 5 or fewer items, and no error.
				viewCollectionWrapper.setVisibility(GONE);
			}

		} else if(app.login().isLoggingIn()) {
			BCLog.d("CollectionModule updateViews 2");
			// login in progress: show wait message (which doesn't have an overscroll target)
			miniCollection.setVisibility(GONE);
			setViewCollectionHeight(R.dimen.collection_module_view_collection_large_height);
			viewCollectionText.setText(app.getString(R.string.landing_label_wait));
			viewCollectionDingus.setVisibility(GONE);
			if (whizzy != null) whizzy.setState(WhizzyView.State.NORMAL);
		} else {
			BCLog.d("CollectionModule updateViews 3");
			// not logged in: show log-in nag (which doesn't have an overscroll target)
			miniCollection.setVisibility(GONE);
			setViewCollectionHeight(R.dimen.collection_module_view_collection_large_height);
			viewCollectionText.setText(app.getString(R.string.landing_label_login));
			viewCollectionDingus.setVisibility(VISIBLE);
			if (whizzy != null) whizzy.setState(WhizzyView.State.NORMAL);
		}
	}


	/**
	 * Converts the dimension resource to whole pixels and applies it to the wrapper's existing
	 * layout params.
	 */
	protected void setViewCollectionHeight(int dimensionRsrc) {
		ViewGroup.LayoutParams params = viewCollectionWrapper.getLayoutParams();
		params.height = app.getResources().getDimensionPixelOffset(dimensionRsrc);
		viewCollectionWrapper.setLayoutParams(params);
	}

	/*
	 * UI Callback: click on collection module while logged out.
	 */
	protected void tryToLogin() {
		app.login().gotoLogin(getContext());
	}

	/*
	 * UI Callback: click on collection module.
	 */
	protected OnClickListener viewCollection = new OnClickListener() {
		@Override public void onClick(View v) {
			// A click while logged out goes to login instead of the collection.
			if(app.login().loggedIn())
				views.showCollection(getContext());
			else
				tryToLogin();
		}
	};

  @Override
  public void resumeModule() {
    app.collection().observable.addObserver(this);
    app.login().observable.addObserver(this);
    // A sync is scheduled 2 seconds after resume, and only while logged in.
    if(app.login().loggedIn())
      this.postDelayed(syncCollection, 2000);
    // Redraws straight away to reflect changes made while paused, when no events were observed.
    updateViews(false);
  }
  @Override
  public void pauseModule() {
    // After this, sync and login events no longer reach update() until resumeModule adds the
    // observers again.
    app.collection().observable.deleteObserver(this);
    app.login().observable.deleteObserver(this);
  }
  @Override
  public void destroyModule() {
		if (miniCollection != null)
			miniCollection.destroy();
  }
  Runnable syncCollection = new Runnable() {
    @Override
    public void run() {
      app.collection().syncCollection(app.collection().haveLiteCollection());
      app.collection().syncWishlist();
    }
  };
}
