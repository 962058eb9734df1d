/*
 * Shows one bulk message and its comment thread in a RecyclerView, with a band header above and a
 * commenter bar below. Callers pack arguments with putArguments or launchDetail into an Intent for
 * RootActivity; onCreateView reads them back, creates the MessageDetailAdapter only when the
 * fragment has none yet, and wires the list, swipe refresh and commenter listeners. The adapter
 * reports back through onDetailsLoaded, which hides the progress overlay, fills the header from
 * loaded data and rebuilds the options menu. Adapter polling runs from onResume until onPause or
 * onDestroyView. Comment posting and profile image uploads go through Promise chains whose
 * main-thread listeners check for a torn-down view before touching widgets.
 */
package app.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.messaging.widget.MessageCommenter;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.settings.model.EditableBio;
import com.mivevex.android.settings.model.MakeImageResponse;
import com.mivevex.android.settings.model.PrecannedBanner;
import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.android.util.Promise;
import com.mivevex.android.widget.DelayedProgressOverlay;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Collections;

import api.Controllers;
import app.ui.common.BaseFragment;
import app.ui.common.TrackingActivity;
import app.text.LocalizedStrings;
import app.data.ContentTypeRegistry;
import app.comments.ui.CommentDividerDecoration;
import app.support2.ResultProvider;
import app.search4.HomeMenuItem;
import app.imagepicker.ProfileImagePicker;
import androidx.core.view.ViewCompat;
import androidx.activity.result.ActivityResultLauncher;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import androidx.core.content.ContextCompat;

public class BulkMessageDetailFragment extends BaseFragment
		implements MessageDetailAdapter.DetailsListener,
		           MessageCommenter.PostCommentListener,
		           MessageCommenter.ImagePickerRequestListener,
		           MessageCommenter.FocusGrabbedListener,
		           ProfileImagePicker.ImagePickerCallbacks,
		           ResultProvider {
	public SwipeRefreshLayout swipeRefresh;
	public RecyclerView recyclerView;
	public ImageView bandImage;
	public TextView bandName;
	public DelayedProgressOverlay progressOverlay;
	public AppBarLayout appBar;
	public Toolbar toolbar;

	public AppBarScrollListener scrollListener;
	public MessageCommenter commenter;

	public MessageDetailAdapter adapter;
	public MessageToken messageToken;
	public long bandId;
	public ProfileImagePicker imagePicker;
	/**
	 * Stays true only until the first onCreateView, so the focus and scroll arguments apply once
	 * and a re-created view opens without them.
	 */
	public boolean firstLoad = true;

	/**
	 * Taken from the arguments on the first view creation only; onResume grabs focus for the
	 * commenter while it is set.
	 */
	public boolean commentEditorFocused;

	/**
	 * Taken from the arguments on the first view creation only; onDetailsLoaded jumps to the last
	 * item when it is set.
	 */
	public boolean scrollToBottom;
	/**
	 * Registered in a field initializer so it exists before the fragment is created, as
	 * registerForActivityResult requires. Crop results go to whichever picker onRequestImagePicker
	 * made last and are dropped if none exists yet. getResults hands this launcher out.
	 */
	public final ActivityResultLauncher<CropImageContractOptions> pickerLauncher = registerForActivityResult(new CropImageContract(), result -> {
		if (imagePicker != null) {
			imagePicker.onCropResult(result);
		}
	});

	// Raises the app bar while the list is scrolled away from the top.
	public static class AppBarScrollListener extends RecyclerView.OnScrollListener {
		/**
		 * 3dp converted to pixels once, when the listener is built.
		 */
		public final float elevation;
		public final AppBarLayout appBar;

		public AppBarScrollListener(AppBarLayout bar) {
			appBar = bar;
			elevation = Controllers.getViewUtils().dpToPx(3f);
		}

		@Override
		public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			// Elevation is only re-evaluated once the list is flinging or at rest, so a drag in
			// progress leaves it unchanged.
			if (newState != RecyclerView.SCROLL_STATE_SETTLING && newState != RecyclerView.SCROLL_STATE_IDLE) {
				return;
			}

			// canScrollVertically(-1) is true when content is hidden above the top edge; one item
			// scrolled down gives the bar its 3dp shadow, and back at the top it drops to 0.
			if (recyclerView.canScrollVertically(-1)) {
				ViewCompat.setElevation(appBar, elevation);
			}
			else {
				ViewCompat.setElevation(appBar, 0.0F);
			}
		}
	}

	/**
	 * Writes every key onCreateView reads back. The data type and RootActivityStackID entries are
	 * not read here and travel with the bundle to whoever handles the Intent. The token goes in as
	 * a string and is rebuilt with MessageToken.parse.
	 */
	public static void putArguments(@NonNull Bundle args,
	                                long bandId, String bandName, long bandImageId, @NonNull Token messageToken,
	                                boolean commentEditorFocused, boolean scrollToBottom) {
		args.putString(ContentTypeRegistry.dataTypeKey, "bulk_message_detail");
		args.putInt("RootActivityStackID", R.id.switcher_feed);
		args.putLong("band_id", bandId);
		args.putString("band_name", bandName);
		args.putLong("band_image_id", bandImageId);
		args.putString("message_token", messageToken.toString());
		args.putBoolean("comment_editor_focused", commentEditorFocused);
		args.putBoolean("scroll_to_bottom", scrollToBottom);
	}

	/**
	 * Marks the message seen and then chains a forced refresh of the message list, without waiting
	 * for either. Any exception thrown while setting this up is logged with the token and
	 * swallowed.
	 */
	public static void showBulkMessage(final Context context, final String token, final long bandId) {
		try {
			Controllers.getHomeFeedController().setVisibleGroups(Collections.singleton(StoryGroup.MESSAGES));
			Controllers.getMessageController().markSeenById(token, true)
			           .then(new Promise.Chainer<Void, Void>() {
				           @Override
				           public Promise<Void> chain(Void aVoid) {
					           return Controllers.getMessageController().refreshMessages(true);
				           }
			           });

			// Only a RootActivity can switch to the feed stack; other contexts go straight on to
			// the delayed launch.
			if (context instanceof RootActivity) {
				RootActivity activity = (RootActivity)context;
				activity.switchStack(R.id.switcher_feed);
			}
			Controllers.getHomeFeedController().setVisibleGroups(Collections.singleton(StoryGroup.MESSAGES));

			// The detail launch runs 300 ms later on the main looper whatever state the seen and
			// refresh promises are in. It passes a null band name and image id -1, so onCreateView
			// skips the header until details arrive.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					BulkMessageDetailFragment.launchDetail(context, bandId, null, -1, MessageToken.parse(token), false, false);
				}
			}, 300);
		}
		catch (Exception e) {
			BCLog.BANDCAMP_LOG.errorException(e, "Failed to show bulk message with token: ", token);
		}
	}

	private MessageDetailAdapter getAdapter() {
		return adapter;
	}

	public static void launchDetail(Context context,
	                                long bandId, String bandName, long bandImageId, @NonNull Token messageToken,
	                                boolean commentEditorFocused, boolean scrollToBottom) {
		// RootActivity receives the packed arguments through an ACTION_VIEW Intent; building the
		// fragment from them is left to that activity.
		Intent intent = new Intent(context, RootActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		Bundle args = new Bundle();
		putArguments(args, bandId, bandName, bandImageId, messageToken, commentEditorFocused, scrollToBottom);
		intent.putExtras(args);
		context.startActivity(intent);
	}

	// MessageCommenter.PostCommentListener implementation
	@Override
	public Promise<Void> submitComment(String comment) {
		// On success the returned comment is appended and the list smooth-scrolls to the new last
		// position; a null recyclerView means the view was destroyed meanwhile. The final map
		// drops the comment, so the commenter gets a Promise<Void> that settles with the post.
		return Controllers.getMessageController().postComment(messageToken, comment)
		                  .addSuccessListener(new Promise.MainThreadSuccessListener<DeprecatedComment>() {
			                  @Override
			                  public void onSuccessOnMainThread(DeprecatedComment comment) {
				                  if (recyclerView == null) {
					                  return;
				                  }

				                  getAdapter().addComment(comment);
				                  recyclerView.smoothScrollToPosition(getAdapter().getItemCount() - 1);
			                  }
		                  })
		                  .map(new Promise.Transformer<DeprecatedComment, Void>() {
			                  @Override
			                  public Void transform(DeprecatedComment comment) {
				                  return null;
			                  }
		                  });
	}

	// MessageDetailAdapter.DetailsListener implementation
	@Override
	public void onDetailsLoaded(MessageDetailAdapter adapter) {
		// The scroll is posted 100 ms later and rechecks recyclerView, because the view may be
		// gone by then; with 12 items it scrolls to position 11.
		if (scrollToBottom && recyclerView != null) {
			recyclerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (recyclerView == null) return;
					recyclerView.scrollToPosition(adapter.getItemCount() - 1);
				}
			}, 100);
		}
		if (progressOverlay != null) {
			progressOverlay.hide();
		}

		// Loaded details replace whatever header the arguments supplied.
		setBandHeader(adapter.getArtistImageId(), adapter.getArtistName());
		if (getActivity() != null) {
			// getOptionsMenuId yields a menu only once an adapter exists, and the unfollow title
			// needs the loaded artist name, so the menu is rebuilt here.
			getActivity().invalidateOptionsMenu();
		}
	}

	// MessageCommenter.ImagePickerRequestListener implementation
	@Override
	public void onRequestImagePicker() {
		// A fresh picker per request replaces any earlier one; both pickerLauncher and
		// onActivityResult forward to this latest instance. Request id 0 is passed in.
		imagePicker = new ProfileImagePicker(getHostActivity(), this, this, 0);
		imagePicker.showImageOptions(getHostActivity(),
		                             R.string.settings_prompt_set_profile_image,
		                             false);
	}

	@Override
	public void onImageFileSaved(int id, String imagePath) {
	}

	@Nullable
	@Override
	public Integer getOptionsMenuId() {
		// Without an adapter there is no menu, which also keeps onCreateOptionsMenu from reading
		// adapter data.
		if (adapter == null) {
			return null;
		}
		return R.menu.bulk_message_details_options;
	}

	// ProfileImagePicker.ImagePickerCallbacks
	@Override
	public void onUploadStarted(int id) {
		// A null context means the fragment is detached, so the commenter is left alone.
		if (getContext() == null) {
			return;
		}
		// The commenter goes to MODE_PHOTO_UPLOADING while the upload runs. Both failure paths
		// return it to MODE_PROMPT_FOR_IMAGE.
		commenter.setMode(MessageCommenter.MODE_PHOTO_UPLOADING);
	}

	@Override
	public void onPrecannedBannerSelected(int id, PrecannedBanner banner) {
	}

	@Override
	public void onImageRemoved(int id) {
	}

	@Override
	public void onUploadSucceeded(int id, @Nullable BitmapUploadResponse upload) {
		// Turns the upload into a profile image, sets its id on the commenter, then stores the
		// response in the editable bio and saves it. The failure listener on the chained promise
		// logs, restores MODE_PROMPT_FOR_IMAGE and shows a toast, unless the commenter view is
		// already gone.
		Controllers.getBioController().makeProfileImage(upload)
		           .addSuccessListener(new Promise.MainThreadSuccessListener<MakeImageResponse>() {
			           @Override
			           public void onSuccessOnMainThread(MakeImageResponse response) {
				           if (commenter == null) {
					           return;
				           }
				           commenter.setFanImageId(response.getImageId());
			           }
		           })
		           .then(new Promise.Chainer<MakeImageResponse, Boolean>() {
			           @Override
			           public Promise<Boolean> chain(MakeImageResponse response) {
				           EditableBio bio = Controllers.getBioController().getEditableBio();
				           bio.setImageUploadResponse(response);
				           return Controllers.getBioController().saveEditableBio(bio);
			           }
		           })
		           .addFailureListener(new Promise.MainThreadFailureListener() {
			           @Override
			           public void onFailureOnMainThread(String message, Throwable failure) {
				           if (commenter == null) {
					           return;
				           }
				           BCLog.UI_LOG.errorException(failure, "Upload failed:", message);
				           commenter.setMode(MessageCommenter.MODE_PROMPT_FOR_IMAGE);
				           Toast.makeText(commenter.getContext(), R.string.bio_upload_failed, Toast.LENGTH_LONG)
				                .show();
			           }
		           });
	}

	@Override
	public void onSaveFailed(int id, Throwable failure, String message) {
	}

	@Override
	public void onUploadFailed(int id, @Nullable Throwable failure, String message) {
		// Detached fragments skip the log, mode change and toast.
		if (getContext() == null) {
			return;
		}
		BCLog.UI_LOG.errorException(failure, "Upload failed:", message);
		commenter.setMode(MessageCommenter.MODE_PROMPT_FOR_IMAGE);
		Toast.makeText(getContext(), R.string.bio_upload_failed, Toast.LENGTH_LONG)
		     .show();
	}

	@Override
	public boolean hasOverflowMenu() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for picker flows that use the older activity-result path; without a picker there
		// is nothing to forward to.
		if (imagePicker == null) {
			BCLog.UI_LOG.error("BulkMessageDetailFragment.onActivityResult - no mImagePicker available.");
			return;
		}
		imagePicker.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFocusGrabbed() {
		// Scrolls only when the last item is already on screen: with 10 items and last visible
		// position 9 it smooth-scrolls after 300 ms, but if the reader has scrolled up to item 4
		// nothing moves. The delayed check for a non-empty list keeps it from scrolling to -1.
		LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
		int last = layoutManager.findLastVisibleItemPosition();
		if (last == adapter.getItemCount() - 1) {
			recyclerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (getAdapter().getItemCount() > 0) {
						recyclerView.smoothScrollToPosition(getAdapter().getItemCount() - 1);
					}
				}
			}, 300);
		}
	}

	/**
	 * A tap while scrolled down returns to the top; a tap already at the top opens the band page
	 * for the argument band id.
	 */
	public void onToolbarClicked() {
		if (recyclerView.canScrollVertically(-1)) {
			recyclerView.smoothScrollToPosition(0);
		}
		else {
			TellaTo.getInstance().openBand(bandId);
		}
	}

	private void bindViews(@NonNull View view) {
		appBar = view.findViewById(R.id.appbar);
		toolbar = view.findViewById(R.id.toolbar);
		bandImage = view.findViewById(R.id.band_image);
		bandName = view.findViewById(R.id.band_name);
		swipeRefresh = view.findViewById(R.id.swipe_to_refresh);
		recyclerView = view.findViewById(R.id.recycler_view);
		commenter = view.findViewById(R.id.commenter);
		progressOverlay = view.findViewById(R.id.progress);
	}

	private void bindToolbarClick(@NonNull View view) {
		view.findViewById(R.id.toolbar_innards)
		    .setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				    onToolbarClicked();
			    }
		    });
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (adapter == null) {
			return super.onOptionsItemSelected(item);
		}

		// Unfollow and delete set op and its error text; report returns at once, and other items
		// leave op null and fall through to super.
		Promise<Void> op = null;
		int errorMsg = 0;
		if (item.getItemId() == R.id.unfollow) {
			op = Controllers.getMessageController().unfollowBand(adapter.getBandId());
			errorMsg = R.string.error_message_unfollow;
		}
		else if (item.getItemId() == R.id.delete) {
			op = Controllers.getMessageController().dismissMessage(adapter.getMessageToken());
			errorMsg = R.string.error_message_dismiss;
		}
		else if (item.getItemId() == R.id.report) {
			Context context = getContext();
			DeprecatedMessageDetails details = adapter.getDetails();
			if (context != null && details != null) {
				Controllers.getMessageController().reportItem(context, details);
			}
			return true;
		}
		if (op != null) {
			// Copied into a final local so the anonymous failure listener can read it.
			final int messageResourceId = errorMsg;
			op.addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
				@Override
				public void onSuccessOnMainThread(Void _unused) {
					if (getActivity() == null) {
						return;
					}
					// After a successful unfollow or dismiss, the screen is left through a back
					// press.
					getActivity().onBackPressed();
				}
			})
			  .addFailureListener(new Promise.MainThreadFailureListener() {
				  @Override
				  public void onFailureOnMainThread(String _unused, Throwable t) {
					  if (getContext() == null) {
						  return;
					  }
					  Toast.makeText(getContext(), messageResourceId, Toast.LENGTH_LONG)
					       .show();
				  }
			  });
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(getOptionsMenuId(), menu);
		MenuItem followMenuItem = menu.findItem(R.id.unfollow);
		// The unfollow item is hidden and disabled for the user's own band and shown for any
		// other.
		if (Controllers.getSubscriptionsController().isOwnBand(adapter.getBandId())) {
			followMenuItem.setVisible(false);
			followMenuItem.setEnabled(false);
		}
		else {
			followMenuItem.setVisible(true);
			followMenuItem.setEnabled(true);
		}
		// Title is formatted with the artist name taken from the adapter.
		followMenuItem.setTitle(getString(R.string.unfollow_artist, adapter.getArtistName()));

		MenuItem deleteMenuItem = menu.findItem(R.id.delete);
		deleteMenuItem.setTitle(LocalizedStrings.getText(TellaTo.getInstance(), R.string.delete_message));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.bulk_message_detail_fragment, container, false);
		bindViews(content);
		bindToolbarClick(content);

		Bundle args = getArguments();
		// A missing image id reads as 0, while showBulkMessage sends -1; the check below skips the
		// header for -1 or an empty name until onDetailsLoaded fills it in.
		long bandImageId = args.getLong("band_image_id", 0);
		String bandNameText = args.getString("band_name");
		messageToken = MessageToken.parse(args.getString("message_token"));
		if (firstLoad) {
			commentEditorFocused = args.getBoolean("comment_editor_focused", false);
			scrollToBottom = args.getBoolean("scroll_to_bottom", false);
		}
		else {
			commentEditorFocused = false;
			scrollToBottom = false;
		}
		firstLoad = false;

		bandId = args.getLong("band_id");

		if (bandImageId != -1 && !TextUtils.isEmpty(bandNameText)) {
			setBandHeader(bandImageId, bandNameText);
		}

		scrollListener = new AppBarScrollListener(appBar);

		swipeRefresh.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.shared_bc_aqua));
		// Pull to refresh reloads details through the adapter and stops the spinner on completion,
		// unless the layout has lost its window token by then. With no adapter the spinner stops
		// at once.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (getAdapter() == null) {
					swipeRefresh.setRefreshing(false);
					return;
				}
				getAdapter().loadDetails()
				            .addCompletionListener(new Promise.MainThreadCompletionListener() {
					            @Override
					            public void runOnMainThread() {
						            if (swipeRefresh == null || swipeRefresh.getWindowToken() == null) {
							            return;
						            }
						            swipeRefresh.setRefreshing(false);
					            }
				            });
			}
		});

		// The adapter outlives view re-creation; only a newly built one gets the listener and
		// shows the overlay, a reused one hides it.
		if (adapter == null) {
			adapter = new MessageDetailAdapter(Controllers.getMessageController(), args.getLong("band_id"), bandNameText, bandImageId, messageToken);
			adapter.setListener(this);
			progressOverlay.show();
		}
		else {
			progressOverlay.hide();
		}

		LinearLayoutManager layoutManager = new MonkeyLinearLayoutManager(content.getContext());
		((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(scrollListener);
		recyclerView.addItemDecoration(new CommentDividerDecoration());

		// The fragment answers all three commenter callbacks; onDestroyView clears them again.
		commenter.setImagePickerRequestListener(this);
		commenter.setOnPostCommentListener(this);
		commenter.setOnFocusGrabbedListener(this);

		return content;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Polling stops whenever the fragment leaves the foreground and restarts in onResume.
		adapter.stopPolling();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The toolbar is installed as the host's action bar on each resume; its navigation button
		// hides the keyboard and sends a HomeMenuItem to the activity's options handler.
		getHostActivity().setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TrackingActivity activity = (TrackingActivity)getHostActivity();
				activity.hideKeyboard();
				activity.onOptionsItemSelected(new HomeMenuItem());
			}
		});
		adapter.startPolling();
		if (commentEditorFocused) {
			commenter.grabFocus();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Listeners, scroll listener and adapter are detached from the views while the adapter
		// field itself is kept for the next onCreateView.
		adapter.stopPolling();
		commenter.setImagePickerRequestListener(null);
		commenter.setOnPostCommentListener(null);
		commenter.setOnFocusGrabbedListener(null);

		recyclerView.removeOnScrollListener(scrollListener);
		recyclerView.setAdapter(null);
	}

	/**
	 * Returns quietly when the header views are not bound, since onDetailsLoaded may call it when
	 * no view is present.
	 */
	public final void setBandHeader(long bandImageId, String bandNameText) {
		if (bandName == null || bandImage == null) {
			return;
		}

		Image.loadBandImageIntoBubbleHeader(bandImage, bandImageId);
		bandName.setText(bandNameText);
	}

	@Override
	public ActivityResultLauncher<CropImageContractOptions> getResults() {
		return pickerLauncher;
	}
}
