/*
 * Shows one band's message feed in a recycler under a band header. onCreateView reads the band id,
 * name and image id, plus an optional message token, from the arguments. It builds the story
 * loader and feed adapter once per fragment instance, so both survive view recreation, and
 * registers as an observer on the messaging controller and on the loader; onDestroyView undoes
 * that registration. update adjusts comment counts, hides the progress overlay, and reloads when
 * the controller starts a load. start launches this feed through RootActivity using the same
 * argument keys.
 */
package com.mivevex.android.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.mivevex.android.R;
import com.mivevex.android.controller.IntentExtras;
import com.mivevex.android.home.FeedAdapter;
import com.mivevex.android.home.RetryClickHandler;
import com.mivevex.android.home.widget.InfiniteScrollListener;
import com.mivevex.android.home.widget.RefreshListener;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.nowplaying.NowPlayingListener;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BaseFragment;
import com.mivevex.android.widget.DelayedProgressOverlay;
import com.mivevex.android.widget.OfflineMessageView;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.platform.Platform;

import decorators.FirstFeedDecorator;
import decorators.SecondFeedDecorator;
import decorators.ThirdFeedDecorator;
import events.CommentAddedEvent;
import events.CommentRemovedEvent;
import events.LoadFinishedEvent;
import events.LoadStartedEvent;
import services.AppServices;

import java.util.Observable;
import java.util.Observer;

public class BulkMessageFeedFragment extends BaseFragment
		implements NowPlayingListener, Observer {

	@BindView(R.id.toolbar)
	Toolbar mToolbar;

	@BindView(R.id.band_image)
	ImageView mBandImage;

	@BindView(R.id.band_name)
	TextView mBandName;

	@BindView(R.id.recycler_view)
	RecyclerView mRecyclerView;

	@BindView(R.id.swipe_to_refresh)
	SwipeRefreshLayout mSwipeRefreshLayout;

	@BindView(R.id.progress)
	DelayedProgressOverlay mProgressOverlay;

	private Unbinder unbinder;
	private FeedAdapter adapter;
	private InfiniteScrollListener scrollListener;
	private long bandId;
	private MessageStoryLoader storyLoader;
	private BandHeader bandHeader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.bulk_messages_feed_fragment, container, false);
		unbinder = ButterKnife.bind(this, root);

		Bundle args = getArguments();
		// getArguments must not be null here. The keys are the ones putArguments writes, plus the
		// optional message_token.
		bandId = args.getLong("band_id");
		long bandImageId = args.getLong("band_image_id");
		String bandName = args.getString("band_name");
		mBandName.setText(bandName);


		Image.loadBandImageIntoBubbleHeader(mBandImage, bandImageId);
		// The loader is created only for the first view and reused after the view is recreated, so
		// its stories and loading state carry over.
		if (storyLoader == null) {
			storyLoader = new MessageStoryLoader(bandId, bandImageId, bandName, AppServices.getMessagingController());
		}
		bandHeader = new BandHeader(bandName, bandImageId);

		//---------------------------------------------------
		// Swipe to refresh
		//---------------------------------------------------
		mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.shared_bc_aqua));
		mSwipeRefreshLayout.setOnRefreshListener(new RefreshListener(mSwipeRefreshLayout, storyLoader));

		//---------------------------------------------------
		// adapter with header
		//---------------------------------------------------
		if (adapter == null) {
			RetryClickHandler retryClickHandler = new RetryClickHandler(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					storyLoader.updateStories();
					OfflineMessageView.dismiss();
				}
			});
			adapter = new FeedAdapter(storyLoader, bandHeader, retryClickHandler, null);
			adapter.addDecorator(new FirstFeedDecorator());
			adapter.addDecorator(new SecondFeedDecorator());
			adapter.addDecorator(new ThirdFeedDecorator());
			// A fresh adapter has no stories yet, so the overlay shows until update sees a load
			// event.
			mProgressOverlay.show();
		}
		else {
			// On a recreated view the adapter already exists, so the overlay follows the loader's
			// loading state instead of always showing.
			if (storyLoader.isLoading()) {
				mProgressOverlay.show();
			}
			else {
				mProgressOverlay.hide();
			}
		}

		// This layout manager must be a LinearLayoutManager, because the scroll listener below
		// casts to that type.
		RecyclerView.LayoutManager layoutManager = new MonkeyLinearLayoutManager(inflater.getContext());
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setAdapter(adapter);

		// Without message_token the token is null, and the listener below never scrolls to a
		// message.
		final MessageToken messageToken = args.containsKey("message_token") ? MessageToken.parse(args.getString("message_token")) : null;
		// Jump to the requested message once stories arrive, or leave when the feed is empty
		adapter.setAdapterListener(new FeedAdapter.AdapterListener() {
			// Makes sure an empty feed posts the back press at most once per listener, even if
			// onStoriesChanged fires again before the posted call runs.
			private boolean backHandled = false;
			@Override
			public void onStoriesChanged(boolean newStories) {
				if (adapter.getStoryCount() > 0 && messageToken != null) {
					// Removing the listener after the first jump stops later story changes from
					// scrolling back to the message. A token with an empty feed falls through to
					// the leave branch.
					mRecyclerView.scrollToPosition(adapter.getPositionOf(messageToken));
					adapter.setAdapterListener(null);
				}
				else if (adapter.getStoryCount() == 0 && getActivity() != null && !backHandled) {
					// The back press is posted rather than called directly, and the activity is
					// checked again inside, because the fragment may be detached by the time the
					// runnable runs.
					Platform.getInstance().post(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null) {
								getActivity().onBackPressed();
							}
						}
					});
					backHandled = true;
				}
			}
		});


		scrollListener = new InfiniteScrollListener(
				(LinearLayoutManager)mRecyclerView.getLayoutManager(), adapter);
		// Both registrations are undone in onDestroyView. java.util.Observable does not add the
		// same observer twice.
		AppServices.getMessagingController().getEventTarget().addObserver(this);
		storyLoader.getEventTarget().addObserver(this);
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
		AppServices.getMessagingController().getEventTarget().deleteObserver(this);
		storyLoader.getEventTarget().deleteObserver(this);
		// The adapter outlives this view, so clearing its listener stops it from referring to the
		// destroyed recycler.
		adapter.setAdapterListener(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
		// The fragment registers itself as the now-playing listener again each time it resumes.
		AppServices.getNowPlayingController().setNowPlayingListener(this);

		// Added on resume and removed on pause, so the scroll listener is attached only between
		// those two calls.
		mRecyclerView.addOnScrollListener(scrollListener);
		adapter.onResumed();
	}

	@Override
	public void onPause() {
		super.onPause();
		mRecyclerView.removeOnScrollListener(scrollListener);
	}

	@Override
	public Integer getOptionsMenuId() {
		// When isOwnBand is true, no menu id is returned; otherwise the unfollow menu is used.
		return AppServices.getFanController().isOwnBand(bandId) ? null : R.menu.bulk_message_options;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(getOptionsMenuId(), menu);
		MenuItem item = menu.findItem(R.id.unfollow);
		item.setTitle(getString(R.string.unfollow_artist, getArguments().getString("band_name")));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.unfollow) {
			AppServices.getMessagingController().unfollow(bandId)
					.then(new Promise.PromiseCallback<Void>() {
						@Override
						public void onResult(Void nothing) {
							if (getActivity() == null) {
								return;
							}
							getActivity().onBackPressed();
						}
					})
					.fail(new Promise.ErrorCallback() {
						@Override
						public void onError(String message, Throwable cause) {
							if (getContext() == null) {
								return;
							}
							Toast.makeText(getContext(), R.string.error_message_unfollow, Toast.LENGTH_LONG).show();
						}
					});
		}
		// The super result is returned even after unfollow has been handled.
		return super.onOptionsItemSelected(item);
	}

	@OnClick(R.id.toolbar_innards) void onToolbarInnardsClick() {
		// scroll back to the top, or open the band once already there
		if (mRecyclerView.canScrollVertically(-1)) {
			mRecyclerView.smoothScrollToPosition(0);
		} else {
			AppServices.getNavigator().showBand(getContext(), bandId);
		}
	}

	/**
	 * Opens the bulk message feed of a band.
	 */
	public static void start(Context context, long bandId, String bandName, long imageId) {
		Intent intent = new Intent(context, RootActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		Bundle root = new Bundle();
		// Writes the same keys that onCreateView reads, plus the fragment name extra that
		// RootActivity receives.
		putArguments(root, bandId, bandName, imageId);
		intent.putExtras(root);
		context.startActivity(intent);
	}

	private static void putArguments(Bundle root, long bandId, String bandName, long imageId) {
		root.putString(IntentExtras.FRAGMENT_NAME, "bulk_message_feed");
		root.putLong("band_id", bandId);
		root.putString("band_name", bandName);
		root.putLong("band_image_id", imageId);
	}

	@Override
	public boolean allowsNowPlaying() {
		return true;
	}

	@Override
	public int getTrackPriority(Track track) {
		// Every track gets 1, whereas TalreviaArtHolder gives its own bound track 0.
		return 1;
	}

	@Override
	public void update(Observable observable, Object arg) {
		if (arg instanceof CommentAddedEvent) {
			adapter.updateStory(((CommentAddedEvent)arg).getToken(), new FeedAdapter.StoryUpdater() {
				@Override
				public Story update(Story story) {
					// Only DeprecatedMessageStory counts change; any other story for the token
					// comes back unchanged.
					return story instanceof DeprecatedMessageStory ? ((DeprecatedMessageStory)story).incrementNumComments() : story;
				}
			});
		}

		if (arg instanceof CommentRemovedEvent) {
			adapter.updateStory(((CommentRemovedEvent)arg).getToken(), new FeedAdapter.StoryUpdater() {
				@Override
				public Story update(Story story) {
					return story instanceof DeprecatedMessageStory ? ((DeprecatedMessageStory)story).decrementNumComments() : story;
				}
			});
		}

		if(arg instanceof LoadStartedEvent || arg instanceof LoadFinishedEvent) {
			// Checked for null because unbind nulls the overlay field.
			if (mProgressOverlay != null) {
				mProgressOverlay.hide();
			}
		}

		// Only a load start from the messaging controller triggers a reload. The same event from
		// the loader only hides the overlay, so the loader's own loads do not start another load.
		if(arg instanceof LoadStartedEvent && observable == AppServices.getMessagingController().getEventTarget()) {
			storyLoader.updateStories();
		}
	}



}
