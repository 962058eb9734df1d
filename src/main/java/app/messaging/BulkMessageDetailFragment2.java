/*
 * Shows one band's message thread in a RecyclerView driven by a DirectMessageAdapter, and lets the
 * user reply through a MessageCommenter, including attaching an uploaded image. Callers write the
 * arguments with putDirectMessageArgs, usually through launchDetail or showDirectMessage, which go
 * via RootActivity; onCreateView reads them and builds the adapter once, then reuses it when the
 * view is recreated. Adapter polling starts in onResume and stops in onPause and onDestroyView.
 * The adapter's load and refresh callbacks scroll to the newest item and invalidate the options
 * menu, so the unfollow, delete and report items match the loaded details. Image picking goes
 * through ProfileImagePicker, with crop results delivered by pickerLauncher and upload callbacks
 * switching the commenter's mode.
 */
package app.messaging;

import android.app.Activity;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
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
import com.mivevex.tellato.push.data.NotificationMessageData;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Map;

import api.Controllers;
import app.feed.HomeFeedController;
import app.comments.ui.CommentDividerDecoration;
import app.data.ContentTypeRegistry;
import app.imagepicker.ProfileImagePicker;
import app.search4.HomeMenuItem;
import app.support2.ResultProvider;
import app.text.LocalizedStrings;
import app.ui.common.BaseFragment;
import app.ui.common.TrackingActivity;

/**
 * Displays notifications of messages from a particular band, and provides
 * comment functionality for sending new messages.
 * 
 * Required data arguments:
 *   - long "band_id"
 *   - String "band_name"
 *   - long "band_image_id"
 *   - String "message_token"
 */
public class BulkMessageDetailFragment2 extends BaseFragment
    implements DirectMessageAdapter.LoadListener,
               DirectMessageAdapter.RefreshListener,
               MessageCommenter.ImagePickerRequestListener,
               ProfileImagePicker.ImagePickerCallbacks,
               MessageCommenter.PostCommentListener,
               MessageCommenter.FocusGrabbedListener, ResultProvider {
  // Arguments.
  private static final String BAND_ID = "band_id";
  private static final String BAND_NAME = "band_name";
  private static final String BAND_IMAGE_ID = "band_image_id";
  private static final String MESSAGE_TOKEN = "message_token";
  /**
   * Optional argument, not in the required list above; it defaults to false when absent and only
   * counts for the first view creation.
   */
  private static final String COMMENT_EDITOR_FOCUSED = "comment_editor_focused";

  /**
   * Stays -1 until onCreateView reads the argument; handleNotification compares incoming band ids
   * against this value.
   */
  public long bandId = -1;
  /**
   * Parsed from the string argument in onCreateView; submitComment posts replies against this
   * token.
   */
  public MessageToken messageToken;
  /**
   * Created once in onCreateView and kept for the life of the fragment instance, so loaded
   * messages survive view recreation; the lifecycle methods dereference it without null checks, so
   * they rely on onCreateView having run first.
   */
  public DirectMessageAdapter adapter;
  /**
   * Null until onRequestImagePicker runs, and replaced on each request; crop and activity results
   * that arrive while it is null are dropped.
   */
  public ProfileImagePicker imagePicker;
  /**
   * Read by onStart to decide whether the comment box grabs focus.
   */
  public boolean commentEditorFocused;
  /**
   * Cleared after the first onCreateView, so a recreated view never takes focus from the launch
   * argument again.
   */
  public boolean firstLoad = true;

  /**
   * View references are rebound by bindViews on every onCreateView.
   */
  public TextView bandName;
  public ImageView bandImage;
  public AppBarLayout appBar;
  public Toolbar toolbar;
  public RecyclerView recyclerView;
  public MessageCommenter commenter;
  public DelayedProgressOverlay progressOverlay;
  /**
   * Recreated with each view and removed in onDestroyView, so listeners don't pile up on a
   * RecyclerView.
   */
  public AppBarScrollListener scrollListener;
  /**
   * Registered as a field initializer, so registration happens while the fragment is being
   * constructed, as the activity result API requires. getResults exposes it to the picker flow,
   * and crop results go to whichever picker is current.
   */
  public final ActivityResultLauncher<CropImageContractOptions> pickerLauncher = registerForActivityResult(
      new CropImageContract(),
      result -> {
        if (imagePicker != null) {
          imagePicker.onCropResult(result);
        }
      }
  );

  public BulkMessageDetailFragment2() {
    super();
  }

  /**
   * Static accessor used by the anonymous callbacks below to reach the adapter field through the
   * outer instance.
   */
  public static DirectMessageAdapter getAdapter(BulkMessageDetailFragment2 fragment) {
    return fragment.adapter;
  }

  /**
   * Raises the app bar's elevation while the list is scrolled away from its top and flattens it
   * back at the top.
   */
  public static class AppBarScrollListener extends RecyclerView.OnScrollListener {
    public final AppBarLayout appBar;
    public final float liftOffset;

    public AppBarScrollListener(AppBarLayout appBar) {
      this.appBar = appBar;
      float liftOffsetDp = 3;
      // A 3 dp lift, converted to pixels once per listener.
      this.liftOffset = Controllers.getViewUtils().dpToPx(liftOffsetDp);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);
      // Only react once scrolling settles or stops.
      if (newState == 2 || newState == 0) {
        // canScrollVertically(-1) is true when content lies above the visible area, meaning the
        // list is not at its top.
        if (recyclerView.canScrollVertically(-1)) {
          // scroll view up:
          // lift toolbar
          ViewCompat.setElevation(appBar, liftOffset);
        } else {
          // scroll view to the top:
          // unlift toolbar
          ViewCompat.setElevation(appBar, 0);
        }
      }
    }
  }

  /**
   * Besides the five values onCreateView reads, it tags the bundle with the
   * "direct_message_detail" content type and the feed stack id. The token is stored as its string
   * form and must round-trip through MessageToken.parse, and a null token throws here.
   */
  public static void putDirectMessageArgs(Bundle args, long bandId, String bandName, long bandImageId, Token messageToken, boolean commentEditorFocused) {
    args.putString(ContentTypeRegistry.dataTypeKey, "direct_message_detail");
    args.putInt("RootActivityStackID", R.id.switcher_feed);
    args.putLong(BAND_ID, bandId);
    args.putString(BAND_NAME, bandName);
    args.putLong(BAND_IMAGE_ID, bandImageId);
    args.putString(MESSAGE_TOKEN, messageToken.toString());
    args.putBoolean(COMMENT_EDITOR_FOCUSED, commentEditorFocused);
  }

  /**
   * Starts RootActivity with ACTION_VIEW and passes the detail arguments as intent extras.
   */
  public static void launchDetail(Context context, long bandId, String bandName, long bandImageId, Token messageToken, boolean commentEditorFocused) {
    Intent intent = new Intent(context, RootActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    Bundle extras = new Bundle();
    putDirectMessageArgs(extras, bandId, bandName, bandImageId, messageToken, commentEditorFocused);
    intent.putExtras(extras);
    context.startActivity(intent);
  }

  /**
   * Does nothing until bindViews has set both header views, so calls made before the view exists
   * are ignored.
   */
  private void showBandHeader(long bandImageId, String bandName) {
    if (this.bandName == null || bandImage == null) {
      return;
    }

    Image.loadBandImageIntoBubbleHeader(bandImage, bandImageId);
    this.bandName.setText(bandName);
  }

  @Override
  public void onLoaded(DirectMessageAdapter adapter) {
    if (recyclerView == null) {
      return;
    }

    // Jumps to the newest item without animation, then hides the overlay shown when the adapter
    // was created.
    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    progressOverlay.hide();

    Activity activity = getActivity();
    if (activity != null) {
      activity.invalidateOptionsMenu();
    }

    showBandHeader(adapter.getArtistImageId(), adapter.getArtistName());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.direct_message_detail_fragment, container, false);
    bindViews(view);
    setupInnardsClick(view);

    // Grab data from arguments.
    Bundle arguments = getArguments();
    // A missing image argument reads as 0.
    long artistImageId = arguments.getLong(BAND_IMAGE_ID, 0);
    String artistName = arguments.getString(BAND_NAME);
    messageToken =  MessageToken.parse(arguments.getString(MESSAGE_TOKEN));

    // Only grab editor focus on first load.
    if (firstLoad) {
      commentEditorFocused = arguments.getBoolean(COMMENT_EDITOR_FOCUSED, false);
    } else {
      commentEditorFocused = false;
    }
    firstLoad = false;

    this.bandId = arguments.getLong(BAND_ID, -1);
    // showDirectMessage passes a null name and -1 image, so the test fails and the header waits
    // for onLoaded; with a name of "Foo" or any other image id it shows right away.
    if (artistImageId != -1 || !TextUtils.isEmpty(artistName)) {
      showBandHeader(artistImageId, artistName);
    }

    // Set up recycler view.
    scrollListener = new AppBarScrollListener(appBar);

    // Only the first view creation builds an adapter and shows the loading overlay; later
    // creations reuse the loaded adapter and hide the overlay at once.
    if (adapter == null) {
      adapter = new DirectMessageAdapter(Controllers.getMessageController(),
                                         arguments.getLong(BAND_ID),
                                         artistName, artistImageId, messageToken);
      adapter.setLoadListener(this);
      adapter.setRefreshListener(this);
      progressOverlay.show();
    } else {
      progressOverlay.hide();
    }

    // No animations.
    MonkeyLinearLayoutManager layoutManager = new MonkeyLinearLayoutManager(view.getContext());
    ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);

    // This listener is paired with the removeOnScrollListener call in onDestroyView.
    recyclerView.addOnScrollListener(scrollListener);
    recyclerView.addItemDecoration(new CommentDividerDecoration());

    // Set up comment box.
    commenter.setImagePickerRequestListener(this);
    commenter.setOnPostCommentListener(this);
    commenter.setOnFocusGrabbedListener(this);

    return view;
  }

  /**
   * Looks up every view the fragment uses in the inflated layout; the casts depend on the layout's
   * view types.
   */
  private void bindViews(View view) {
    appBar = (AppBarLayout) view.findViewById(R.id.appbar);
    toolbar = (Toolbar) view.findViewById(R.id.toolbar);
    bandImage = (ImageView) view.findViewById(R.id.band_image);
    bandName = (TextView) view.findViewById(R.id.band_name);
    recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
    commenter = (MessageCommenter) view.findViewById(R.id.commenter);
    progressOverlay = (DelayedProgressOverlay) view.findViewById(R.id.progress);
  }

  /**
   * Tapping the toolbar's inner area opens the band page for bandId.
   */
  private void setupInnardsClick(View view) {
    view.findViewById(R.id.toolbar_innards).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openBand();
      }
    });
  }

  @Override
  public Integer getOptionsMenuId() {
    if (adapter == null) {
      // No options if we don't know what band we're dealing with.
      return null;
    }

    return R.menu.bulk_message_details_options;
  }

  @Override
  public boolean hasOverflowMenu() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ProfileImagePicker picker = imagePicker;
    if (picker == null) {
      BCLog.UI_LOG.error("BulkMessageDetailFragment.onActivityResult - no mImagePicker available.");
      return;
    }
    picker.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(getOptionsMenuId(), menu);

    MenuItem unfollowItem = menu.findItem(R.id.unfollow);
    if (Controllers.getSubscriptionsController().isOwnBand(adapter.getArtistId())) {
      unfollowItem.setVisible(false);
      unfollowItem.setEnabled(false);
    } else {
      unfollowItem.setVisible(true);
      unfollowItem.setEnabled(true);
    }

    unfollowItem.setTitle(getString(R.string.unfollow_artist, adapter.getArtistName()));

    MenuItem deleteMessageItem = menu.findItem(R.id.delete);
    deleteMessageItem.setTitle(LocalizedStrings.getText(TellaTo.getInstance(), R.string.delete_message));

    MenuItem reportItem = menu.findItem(R.id.report);
    DeprecatedMessageDetails details = adapter.getDetails();
    DeprecatedComment lastComment = details != null ? details.getLatestArtistComment() : null;
    BCLog.UI_LOG.debug("last comment:" + (lastComment != null ? lastComment.getCommentText() : "NULL"));
    reportItem.setVisible(lastComment != null);
    reportItem.setEnabled(lastComment != null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (adapter == null) {
      return super.onOptionsItemSelected(item);
    }

    Promise<Void> actionPromise = null;
    int errorResource = R.string.error_message_dismiss;

    if (item.getItemId() == R.id.unfollow) {
      actionPromise = Controllers.getMessageController().unfollowBand(adapter.getArtistId());
      errorResource = R.string.error_message_unfollow;
    } else if (item.getItemId() == R.id.delete) {
      actionPromise = Controllers.getMessageController().deleteCommentAndDismiss(adapter.getToken(), adapter.getLastCommentToken());
    } else if (item.getItemId() == R.id.report) {
      Context context = getContext();
      DeprecatedComment latestArtistComment = adapter.getDetails().getLatestArtistComment();
      if (context != null && latestArtistComment != null) {
        Controllers.getMessageController().reportItem(context, latestArtistComment);
      }
      return true;
    }

    if (actionPromise != null) {
      // The anonymous listener needs an effectively final copy of the error resource chosen above.
      final int finalErrorResource = errorResource;
      actionPromise
        // Navigate back if we succeeded...
        .addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
          @Override
          public void onSuccessOnMainThread(Void result) {
            // The promise can finish after the fragment has detached, so a missing activity skips
            // navigation.
            if (getActivity() == null) {
              return;
            }

            // ...by going back to wherever we came from.
            getActivity().onBackPressed();
          }
        })

        // Otherwise, show an error.
        .addFailureListener(new Promise.MainThreadFailureListener() {
          @Override
          public void onFailureOnMainThread(String errorMessage, Throwable thrown) {
            // Without a context no toast can be shown, so a failure after detaching is silent.
            if (getContext() == null) {
              return;
            }
            Toast.makeText(getContext(), finalErrorResource, Toast.LENGTH_LONG).show();
          }
        });
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Polling runs from onResume until onPause. onDestroyView stops it again.
    adapter.stopPolling();
  }

  @Override
  public void onResume() {
    super.onResume();

    adapter.startPolling();
  }

  @Override
  public void onStart() {
    super.onStart();

    getBaseActivity().setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TrackingActivity activity = (TrackingActivity) getBaseActivity();
        activity.hideKeyboard();
        activity.onOptionsItemSelected(new HomeMenuItem());
      }
    });

    // Focus on the comment EditText.
    if (commentEditorFocused) {
      commenter.grabFocus();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    adapter.stopPolling();

    commenter.setImagePickerRequestListener(null);
    commenter.setOnPostCommentListener(null);
    commenter.setOnFocusGrabbedListener(null);

    recyclerView.removeOnScrollListener(scrollListener);
  }

  /**
   * Scroll to bottom when we get a new comment.
   */
  @Override
  public void onRefresh() {
    Activity activity = getActivity();
    if (activity != null) {
      activity.invalidateOptionsMenu();
    }
    recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
  }

  /**
   * Handles push notification that was just received.
   *
   * @param message push notification data
   * @return true if this adapter corresponds to the notification
   */
  public boolean handleNotification(RemoteMessage message) {
    Map<String, String> data = message.getData();

    // Ignore notifications with no data.
    if (data == null) {
      return false;
    }

    // Ignore data without JSON.
    String messageDataJson = data.get("message_data");
    if (TextUtils.isEmpty(messageDataJson)) {
      return false;
    }

    // Parsed with the shared custom Gson setup; malformed JSON makes Gson throw rather than return
    // false.
    NotificationMessageData messageData = BCGson.getCustomGson().fromJson(messageDataJson, NotificationMessageData.class);
    String messageClass = messageData.getMessageClass();
    long notifiedBandId = messageData.getBandId();

    if (!"d".equals(messageClass)) {
      return false;
    }

    if (bandId != notifiedBandId) {
      return false;
    }

    // Reload messages since we have a new message from this band.
    Controllers.getMessageController().markSeenById(messageData.getMessageToken().toString(), true);
    adapter.startPolling();
    return true;
  }

  @Override
  public void onRequestImagePicker() {
    // Prompt user to take photo or choose from gallery.
    imagePicker = new ProfileImagePicker(getBaseActivity(), this, this, 0);
    imagePicker.showImageOptions(getBaseActivity(), R.string.settings_prompt_set_profile_image, false);
  }

  @Override
  public void onPrecannedBannerSelected(int imageResourceId, PrecannedBanner precannedBanner) {}

  @Override
  public void onUploadStarted(int uploadCount) {
    if (getContext() == null) {
      return;
    }

    commenter.setMode(MessageCommenter.MODE_PHOTO_UPLOADING);
  }

  @Override
  public void onUploadSucceeded(int uploadCount, BitmapUploadResponse bitmapUploadResponse) {
    Controllers.getBioController().makeProfileImage(bitmapUploadResponse)
      .addSuccessListener(new Promise.MainThreadSuccessListener<MakeImageResponse>() {
        @Override
        public void onSuccessOnMainThread(MakeImageResponse makeImageResponse) {
          if (commenter == null) {
            return;
          }

          commenter.setFanImageId(makeImageResponse.getImageId());
        }
      }).then(new Promise.Chainer<MakeImageResponse, Boolean>() {
        @Override
        public Promise<Boolean> chain(MakeImageResponse makeImageResponse) {
          EditableBio bio = Controllers.getBioController().getEditableBio();
          bio.setImageUploadResponse(makeImageResponse);
          return Controllers.getBioController().saveEditableBio(bio);
        }
      }).addFailureListener(new Promise.MainThreadFailureListener() {
        @Override
        public void onFailureOnMainThread(String errorMessage, Throwable thrown) {
          if (commenter == null || getContext() == null) {
            return;
          }

          BCLog.UI_LOG.errorException(thrown, "Upload failed:", errorMessage);

          commenter.setMode(MessageCommenter.MODE_PROMPT_FOR_IMAGE);
          Toast.makeText(getContext(), R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
        }
      });

  }

  @Override
  public void onImageFileSaved(int imageResourceId, String filePath) {}

  @Override
  public void onUploadFailed(int uploadCount, Throwable thrown, String errorMessage) {
    if (getContext() == null) {
      return;
    }

    BCLog.UI_LOG.errorException(thrown, "Upload failed:", errorMessage);

    commenter.setMode(MessageCommenter.MODE_PROMPT_FOR_IMAGE);
    Toast.makeText(getContext(), R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onSaveFailed(int imageResourceId, Throwable thrown, String errorMessage) {}

  @Override
  public void onImageRemoved(int imageResourceId) {}

  @Override
  public Promise<Void> submitComment(String commentText) {
    return Controllers.getMessageController().postComment(messageToken, commentText)
                      .addSuccessListener(new Promise.MainThreadSuccessListener<DeprecatedComment>() {
                        @Override
                        public void onSuccessOnMainThread(DeprecatedComment comment) {
                          if (getContext() == null || recyclerView == null) {
                            return;
                          }

                          getAdapter(BulkMessageDetailFragment2.this).addComment(comment);
                          recyclerView.smoothScrollToPosition(getAdapter(BulkMessageDetailFragment2.this).getItemCount() - 1);
                        }
                      }).map(new Promise.Transformer<DeprecatedComment, Void>() {
          @Override
          public Void transform(DeprecatedComment comment) {
            return null;
          }
        });
  }

  @Override
  public void onFocusGrabbed() {
    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

    // Scroll to bottom when comments are already loaded.
    if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
      recyclerView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (getAdapter(BulkMessageDetailFragment2.this).getItemCount() > 0) {
            recyclerView.smoothScrollToPosition(getAdapter(BulkMessageDetailFragment2.this).getItemCount() - 1);
          }
        }
      }, 300);
    }
  }

  /**
   * Opens the band page through the application instance using the id read from the arguments.
   */
  public void openBand() {
    TellaTo.getInstance().openBand(bandId);
  }

  /**
   * Limits the home feed to the MESSAGES group, marks the message seen and then refreshes
   * messages, switches RootActivity to the feed tab, and launches the detail 300 ms later. It
   * passes a null name and -1 image id, so the header fills in only after loading. Any exception
   * is caught and logged with the token instead of being thrown.
   */
  public static void showDirectMessage(Context context, final String messageToken, final long bandId) {
    try {
      HomeFeedController controller = Controllers.getHomeFeedController();
      StoryGroup group = StoryGroup.MESSAGES;
      controller.setVisibleGroups(Collections.singleton(group));

      Controllers.getMessageController().markSeenById(messageToken, true).then(new Promise.Chainer<Void, Void>() {
        @Override
        public Promise<Void> chain(Void aVoid) {
          return Controllers.getMessageController().refreshMessages(true);
        }
      });

      // Switch to feed tab.
      if (context instanceof RootActivity) {
        ((RootActivity) context).switchStack(R.id.switcher_feed);
      }

      Controllers.getHomeFeedController().setVisibleGroups(Collections.singleton(group));
      final Handler handler = new Handler(Looper.getMainLooper());
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          launchDetail(context, bandId, null, -1, MessageToken.parse(messageToken), false);
        }
      }, 300);

    } catch (Exception e) {
      BCLog.BANDCAMP_LOG.errorException(e, "Failed to show direct message with token: ", messageToken);
    }
  }

  @Override
  public ActivityResultLauncher<CropImageContractOptions> getResults() {
    return pickerLauncher;
  }
}
