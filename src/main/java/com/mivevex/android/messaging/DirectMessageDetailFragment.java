/*
 * Shows one direct-message thread: a header with the band image and name, a RecyclerView of
 * messages fed by DirectMessageAdapter, and a MessageCommenter for replies and profile-photo
 * upload. launch and putDetailArguments pack the band id, name, image id, message token and focus
 * flag into a Bundle that RootActivity opens, and onCreateView reads them back. The adapter is
 * built only once, so it outlives view recreation. It is started in onResume and stopped in
 * onPause and onDestroyView, and its callbacks scroll the list, hide the progress overlay and
 * rebuild the options menu. The nested handlers turn push payloads and deep links of message class
 * "d" into a read mark, a message refresh and a delayed launch of this screen.
 */
package com.mivevex.android.messaging;

import androidx.core.view.ViewCompat;
import resources.ResourceFormatter;
import imagepicker.ImagePicker;
import services.AppServices;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.controller.ControllerConstants;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.messaging.widget.MessageCommenter;
import com.mivevex.android.messaging.widget.MessageItemDecoration;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.settings.model.EditableBio;
import com.mivevex.android.settings.model.MakeImageResponse;
import com.mivevex.android.settings.model.PrecannedBanner;
import com.mivevex.android.shared.widget.BackMenuItem;
import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.android.util.Promise;
import com.mivevex.android.view.BaseActivity;
import com.mivevex.android.view.BaseFragment;
import com.mivevex.android.widget.DelayedProgressOverlay;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.messaging.data.DeprecatedComment;
import com.mivevex.tellato.messaging.data.DeprecatedMessageDetails;
import com.mivevex.tellato.push.data.NotificationMessageData;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.messaging.RemoteMessage;

import deeplink.DeepLinkRouter;

import java.util.Collections;
import java.util.Map;

public class DirectMessageDetailFragment extends BaseFragment
  implements DirectMessageAdapter.MessageDetailsListener, DirectMessageAdapter.RefreshListener, MessageCommenter.ImagePickerRequestListener, MessageCommenter.PostCommentListener, MessageCommenter.FocusGrabbedListener, ImagePicker.ImagePickerCallback {

  @BindView(R.id.appbar)
  AppBarLayout mAppBar;

  @BindView(R.id.toolbar)
  Toolbar mToolbar;

  @BindView(R.id.band_image)
  ImageView mBandImage;

  @BindView(R.id.band_name)
  TextView mBandName;

  @BindView(R.id.recycler_view)
  RecyclerView mRecyclerView;

  @BindView(R.id.commenter)
  MessageCommenter mCommenter;

  @BindView(R.id.progress)
  DelayedProgressOverlay mProgressOverlay;

  /**
   * True until the first onCreateView, so the comment_editor_focused argument is honoured only on
   * the first view creation and not when the view is rebuilt with the same arguments.
   */
  private boolean firstLoad = true;
  /**
   * Band of the open thread, taken from the arguments; handlePushMessage compares incoming pushes
   * against it. It stays -1 before onCreateView or when the argument is absent.
   */
  private long bandId = -1;
  /**
   * Created on the first onCreateView and reused afterwards, so loaded messages survive view
   * recreation; null until then, which getOptionsMenuRes and onOptionsItemSelected check.
   */
  private DirectMessageAdapter adapter;
  /**
   * Set only once the user asks for a profile image; onActivityResult forwards results to it.
   */
  private ImagePicker imagePicker;
  /**
   * Parsed from the arguments; identifies the thread that postComment sends to.
   */
  private MessageToken messageToken;
  /**
   * Made anew for each view because it holds that view's app bar.
   */
  private AppBarScrollListener scrollListener;
  /**
   * Tells onResume whether to focus the comment editor.
   */
  private boolean commentEditorFocused;
  private Unbinder unbinder;

  /**
   * Opens the thread through RootActivity with an ACTION_VIEW intent; the extras carry the
   * controller key that selects this screen.
   */
  public static void launch(Context context, long bandID, String bandName, long bandImageID, Token messageToken, boolean commentEditorFocused) {
    Intent i = new Intent(context, RootActivity.class);
    i.setAction(Intent.ACTION_VIEW);

    Bundle args = new Bundle();
    putDetailArguments(args, bandID, bandName, bandImageID, messageToken, commentEditorFocused);
    i.putExtras(args);
    context.startActivity(i);
  }

  /**
   * Writes the keys that onCreateView reads back; the controller key and stack id route
   * RootActivity to this screen on the feed stack. messageToken must be non-null, since toString
   * is called on it.
   */
  public static void putDetailArguments(Bundle args, long bandId, String bandName, long imageID, Token messageToken, boolean commentEditorFocused) {
    args.putString(ControllerConstants.ROOT_CONTROLLER_KEY, "direct_message_detail");
    args.putInt("RootActivityStackID", R.id.switcher_feed);
    args.putLong("band_id", bandId);
    args.putString("band_name", bandName);
    args.putLong("band_image_id", imageID);
    args.putString("message_token", messageToken.toString());
    args.putBoolean("comment_editor_focused", commentEditorFocused);
  }

  @Override
  public boolean allowsBackNavigation() {
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    View view = inflater.inflate(R.layout.direct_message_detail_fragment, container, false);

    unbinder = ButterKnife.bind(this, view);

    Bundle args = getArguments();

    // A missing image id reads as 0.
    long imageID = args.getLong("band_image_id", 0);
    String bandName = args.getString("band_name");

    messageToken = MessageToken.parse(args.getString("message_token"));

    // Example: launched with the flag true, the first view focuses the editor; when the view is
    // rebuilt later with the same arguments, firstLoad is false, so the editor is not focused
    // again.
    if (firstLoad) {
      commentEditorFocused = args.getBoolean("comment_editor_focused", false);
    } else {
      commentEditorFocused = false;
    }

    firstLoad = false;

    bandId = args.getLong("band_id", -1);

    // The push and deep-link launches pass -1 and a null name, so this is skipped for them and the
    // header is filled later by onMessageDetailsUpdated.
    if (imageID != -1 || !TextUtils.isEmpty(bandName)) {
      bindBandHeader(imageID, bandName);
    }

    scrollListener = new AppBarScrollListener(mAppBar);

    // A reused adapter already holds data, so the overlay is hidden rather than shown while
    // loading.
    if (adapter == null) {
      adapter = new DirectMessageAdapter(
        AppServices.getMessagingService(),
        args.getLong("band_id"),
        bandName,
        imageID,
        messageToken
      );

      adapter.setMessageDetailsListener(this);
      adapter.setRefreshListener(this);

      mProgressOverlay.show();
    } else {
      mProgressOverlay.hide();
    }

    MonkeyLinearLayoutManager layoutManager = new MonkeyLinearLayoutManager(view.getContext());
    ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

    mRecyclerView.setLayoutManager(layoutManager);
    mRecyclerView.setAdapter(adapter);

    mRecyclerView.addOnScrollListener(scrollListener);
    mRecyclerView.addItemDecoration(new MessageItemDecoration());

    mCommenter.setImagePickerRequestListener(this);
    mCommenter.setOnPostCommentListener(this);
    mCommenter.setOnFocusGrabbedListener(this);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Stops the adapter and detaches every listener from the old views before unbind nulls the
    // bound fields.
    adapter.stop();

    mCommenter.setImagePickerRequestListener(null);
    mCommenter.setOnPostCommentListener(null);
    mCommenter.setOnFocusGrabbedListener(null);

    mRecyclerView.removeOnScrollListener(scrollListener);

    // Must stay last, because it nulls the view fields that the lines above still use.
    unbinder.unbind();
  }

  @Override
  public void onResume() {
    super.onResume();

    // The toolbar becomes the action bar on each resume. Its navigation click runs
    // prepareForNavigation and then goes back through the activity's option handling with a
    // BackMenuItem.
    getBaseActivity().setSupportActionBar(mToolbar);
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        BaseActivity activity = (BaseActivity) getBaseActivity();

        activity.prepareForNavigation();
        activity.onOptionsItemSelected(new BackMenuItem());
      }
    });

    // Paired with stop in onPause, so updates run only while the screen is resumed.
    adapter.start();

    if (commentEditorFocused) {
      mCommenter.focusEditor();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    adapter.stop();
  }

  @Override
  public Integer getOptionsMenuRes() {
    // No menu until the adapter exists, because onCreateOptionsMenu reads the band and the message
    // details from it.
    if (adapter == null) {
      return null;
    }

    return R.menu.bulk_message_details_options;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(getOptionsMenuRes(), menu);

    MenuItem unfollowItem = menu.findItem(R.id.unfollow);

    // Unfollow is shown and enabled only while the band is followed.
    if (!AppServices.getFollowService().isFollowing(adapter.getBandId())) {
      unfollowItem.setVisible(false);
      unfollowItem.setEnabled(false);
    } else {
      unfollowItem.setVisible(true);
      unfollowItem.setEnabled(true);
    }

    unfollowItem.setTitle(getString(R.string.unfollow_artist, adapter.getBandName()));
    menu.findItem(R.id.delete).setTitle(ResourceFormatter.getString(TellaTo.getInstance(), R.string.delete_message));

    // Report is offered only when the loaded details hold an artist comment; before the details
    // load, getMessageDetails returns null and the item stays hidden.
    MenuItem reportItem = menu.findItem(R.id.report);
    DeprecatedComment lastComment = null;
    DeprecatedMessageDetails messageDetails = adapter.getMessageDetails();
    if (messageDetails != null) {
      lastComment = messageDetails.getLatestArtistComment();
    }

    BCLog.messaging.debug("last comment:" + (lastComment != null ? lastComment.getCommentText() : "NULL"));

    reportItem.setVisible(lastComment != null);
    reportItem.setEnabled(lastComment != null);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (adapter == null) {
      return super.onOptionsItemSelected(item);
    }

    // Unfollow and delete each yield a promise: success leaves the screen, failure shows
    // errorMessage, which stays at the dismiss error for delete.
    Promise<Void> promise = null;
    int errorMessage = R.string.error_message_dismiss;

    if (item.getItemId() == R.id.unfollow) {
      promise = AppServices.getMessagingService().unfollow(adapter.getBandId());
      errorMessage = R.string.error_message_unfollow;
    } else if (item.getItemId() == R.id.delete) {
      promise = AppServices.getMessagingService().deleteMessage(adapter.getMessageId(), adapter.getFanId());
    } else if (item.getItemId() == R.id.report) {
      // Report is handled entirely here and returns true without reaching super or the promise
      // handling.
      Context ctx = getContext();
      DeprecatedComment lastComment = adapter.getMessageDetails().getLatestArtistComment();

      if (ctx != null && lastComment != null) {
        AppServices.getMessagingService().reportComment(ctx, lastComment);
      }

      return true;
    }

    if (promise != null) {
      final int errorMsg = errorMessage;

      promise.addSuccessListener(new Promise.SuccessListener<Void>() {
        @Override
        public void onSuccess(Void aVoid) {
          // The promise may settle after the fragment is detached, so a null activity or context
          // ends the callback.
          if (getActivity() == null) {
            return;
          }

          getActivity().onBackPressed();
        }
      }).addFailureListener(new Promise.FailureListener() {
        @Override
        public void onFailure(String reason, Throwable ex) {
          if (getContext() == null) {
            return;
          }

          Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
      });
    }

    return super.onOptionsItemSelected(item);
  }

  private void bindBandHeader(long id, String name) {
    // Views are null after unbind, and asynchronous callbacks can still reach this method.
    if (mBandName == null || mBandImage == null) {
      return;
    }

    Image.loadBandImageIntoBubbleHeader(mBandImage, id);
    mBandName.setText(name);
  }

  @Override
  public void onMessageDetailsUpdated(DirectMessageAdapter adapter) {
    if (mRecyclerView == null) {
      return;
    }

    // The newest message is the last item: with 10 items the list jumps to position 9.
    mRecyclerView.scrollToPosition(adapter.getItemCount() - 1);
    mProgressOverlay.hide();

    FragmentActivity activity = getActivity();
    if (activity != null) {
      // Rebuilds the menu so unfollow and report match the details just loaded.
      activity.invalidateOptionsMenu();
    }

    bindBandHeader(adapter.getBandImageId(), adapter.getBandName());
  }

  @OnClick(R.id.toolbar_innards)
  void onToolbarInnardsClicked() {
    // Uses the band id from the arguments, not the adapter's.
    TellaTo.getInstance().openBand(bandId);
  }

  @Override
  public void showProfileImagePicker() {
    // A new picker with request code 0 is created for each request, and its callbacks come back to
    // this fragment.
    imagePicker = new ImagePicker(getBaseActivity(), this, this, 0);
    imagePicker.showChooser(getBaseActivity(), R.string.settings_prompt_set_profile_image, false);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // No picker exists if this fragment instance never opened the chooser.
    if (imagePicker == null) {
      BCLog.messaging.error("BulkMessageDetailFragment.onActivityResult - no mImagePicker available.");
      return;
    }

    imagePicker.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onPickerCancelled(int requestCode) {
  }

  @Override
  public void onPickerError(int requestCode, Throwable error, String message) {
  }

  @Override
  public void onPickerResult(int requestCode, String imagePath) {
  }

  @Override
  public void onBannerSelected(int requestCode, PrecannedBanner banner) {
  }

  /**
   * Puts the commenter into its photo-uploading state; the context check skips this once the
   * fragment is detached.
   */
  @Override
  public void onCommentModeChanged(int newMode) {
    if (getContext() == null) {
      return;
    }

    mCommenter.setMode(MessageCommenter.MODE_PHOTO_UPLOADING);
  }

  @Override
  public void onImageUploaded(int requestCode, BitmapUploadResponse uploadResponse) {
    // Two steps: the uploaded bitmap becomes a profile image whose id goes to the commenter, then
    // the chained step stores the response in the editable bio and saves it. A failure reported on
    // the chained promise returns the commenter to prompting for an image and shows a toast.
    AppServices.getProfileService().uploadImage(uploadResponse)
      .addSuccessListener(new Promise.SuccessListener<MakeImageResponse>() {
        @Override
        public void onSuccess(MakeImageResponse imageResponse) {
          if (mCommenter == null) {
            return;
          }

          mCommenter.setFanImageId(imageResponse.getImageId());
        }
      }).then(new Promise.Chainer<MakeImageResponse, Boolean>() {
      @Override
      public Promise<Boolean> chain(MakeImageResponse value) {
        EditableBio bio = AppServices.getProfileService().getEditableBio();
        bio.setImageUploadResponse(value);
        return AppServices.getProfileService().saveBio(bio);
      }
    }).addFailureListener(new Promise.FailureListener() {
      @Override
      public void onFailure(String reason, Throwable ex) {
        if (mCommenter == null) {
          return;
        }

        BCLog.messaging.warn(ex, "Upload failed:", reason);
        mCommenter.setMode(MessageCommenter.MODE_PROMPT_FOR_IMAGE);

        Toast.makeText(getContext(), R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
      }
    });
  }

  @Override
  public void onImageUploadFailed(int requestCode, Throwable ex, String message) {
    // Nothing is shown once the fragment has lost its context.
    if (getContext() == null) {
      return;
    }

    BCLog.messaging.warn(ex, "Upload failed:", message);
    mCommenter.setMode(MessageCommenter.MODE_PROMPT_FOR_IMAGE);

    Toast.makeText(getContext(), R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
  }

  @Override
  public Promise<Void> postComment(String rawComment) {
    return AppServices.getMessagingService().sendComment(messageToken, rawComment)
      .addSuccessListener(new Promise.SuccessListener<DeprecatedComment>() {
        @Override
        public void onSuccess(DeprecatedComment comment) {
          if (getContext() == null || mRecyclerView == null) {
            return;
          }

          adapter.addComment(comment);
          mRecyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
      }).map(new Promise.Transformer<DeprecatedComment, Void>() {
        @Override
        public Void transform(DeprecatedComment comment) {
          return null;
        }
      });
  }

  @Override
  public void scrollToLatestIfVisible() {
    // scroll to bottom only if we're not reading backlog
    if (((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
      mRecyclerView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (mRecyclerView != null && adapter.getItemCount() > 0) {
            mRecyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
          }
        }
      }, 300);
    }
  }

  @Override
  public void refreshLatest() {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      activity.invalidateOptionsMenu();
    }

    mRecyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
  }

  /**
   * Consumes a push only if it is a class "d" message for the band shown here; then it marks the
   * message read and starts the adapter again to reload. Any other payload returns false and is
   * left unhandled here.
   */
  public boolean handlePushMessage(RemoteMessage message) {
    Map<String, String> data = message.getData();
    if (data == null) {
      return false;
    }

    String messageDataStr = data.get("message_data");
    if (TextUtils.isEmpty(messageDataStr)) {
      return false;
    }

    NotificationMessageData messageData = BCGson.getCustomGson().fromJson(messageDataStr, NotificationMessageData.class);

    String messageClass = messageData.getMessageClass();
    long bandId = messageData.getBandId();

    if (!"d".equals(messageClass)) {
      return false;
    }

    if (this.bandId != bandId) {
      return false;
    }

    AppServices.getMessagingService().markMessageRead(messageData.getMessageToken().toString(), true);
    adapter.start();

    return true;
  }

  /**
   * Gives the app bar a 3 dp elevation while the list can still scroll up, that is while content
   * sits beneath it, and none at the top. It is checked only when scrolling settles or stops, not
   * on every frame.
   */
  private static class AppBarScrollListener extends RecyclerView.OnScrollListener {

    private final AppBarLayout appBar;
    private final float maxElevation;

    AppBarScrollListener(AppBarLayout appBar) {
      this.appBar = appBar;
      this.maxElevation = AppServices.getDensityHelper().dpToPx(3);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);

      if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE) {
        if (recyclerView.canScrollVertically(-1)) {
          ViewCompat.setElevation(appBar, maxElevation);
        } else {
          ViewCompat.setElevation(appBar, 0);
        }
      }
    }
  }

  public static class PushNotificationHandler {

    public static boolean isFanMessageType(String rawPushType) {
      return PushNotifications.PushType.fromRawType(rawPushType) == PushNotifications.PushType.FanMessage;
    }

    /**
     * For a bundle whose message_data JSON has class "d": marks the message read and then
     * refreshes messages, switches RootActivity to the feed stack, refreshes the messages story
     * group, and after 300 ms launches the thread with a null name and image id -1. It returns
     * false for other classes or when message_data is absent.
     */
    public static boolean handleNotification(final Context context, Bundle data) {
      if (!data.containsKey("message_data")) {
        return false;
      }

      try {
        String messageDataStr = data.getString("message_data");
        NotificationMessageData messageData = BCGson.getCustomGson().fromJson(messageDataStr, NotificationMessageData.class);

        final long bandId = messageData.getBandId();
        String messageClass = messageData.getMessageClass();
        final MessageToken token = messageData.getMessageToken();

        if (!"d".equals(messageClass)) {
          return false;
        }

        AppServices.getMessagingService().markMessageRead(token.toString(), true)
          .then(new Promise.Chainer<Void, Void>() {
            @Override
            public Promise<Void> chain(Void value) {
              return AppServices.getMessagingService().refreshMessages(true);
            }
          });

        if (context instanceof RootActivity) {
          ((RootActivity) context).switchToStack(R.id.switcher_feed);
        }

        AppServices.getStoryService().refreshStoryGroups(Collections.singleton(StoryGroup.MESSAGES));

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            DirectMessageDetailFragment.launch(context, bandId, null, -1, token, false);
          }
        }, 300);
      } catch (NumberFormatException | IndexOutOfBoundsException e) {
        return false;
      }

      return true;
    }
  }

  public static class DeepLinkHandler {

    /**
     * Accepts only the custom scheme with authority "messages", non-empty message_token,
     * message_class and band_id parameters, and class "d".
     */
    public static boolean isMessageDeepLink(Uri uri) {
      if (!"x-bandcamp".equals(uri.getScheme())) {
        return false;
      }

      if (!"messages".equals(uri.getAuthority())) {
        return false;
      }

      if (TextUtils.isEmpty(uri.getQueryParameter(("message_token")))) {
        return false;
      }

      if (TextUtils.isEmpty(uri.getQueryParameter(("message_class")))) {
        return false;
      }

      if (TextUtils.isEmpty(uri.getQueryParameter("band_id"))) {
        return false;
      }

      return "d".equals(uri.getQueryParameter("message_class"));
    }

    /**
     * Follows the same steps as the push handler but takes the token and band id from query
     * parameters. A band_id that does not parse as a base-10 long, or any other exception, is
     * logged, and the URI is opened as a feed link if it is one.
     */
    public static void handleDeepLink(final Context context, Uri uri) {
      try {
        AppServices.getStoryService().refreshStoryGroups(Collections.singleton(StoryGroup.MESSAGES));

        final String tokenParam = uri.getQueryParameter(("message_token"));

        final long bandId = Long.parseLong(uri.getQueryParameter("band_id"), 10);

        AppServices.getMessagingService().markMessageRead(tokenParam, true)
          .then(new Promise.Chainer<Void, Void>() {
            @Override
            public Promise<Void> chain(Void value) {
              return AppServices.getMessagingService().refreshMessages(true);
            }
          });

        if (context instanceof RootActivity) {
          ((RootActivity) context).switchToStack(R.id.switcher_feed);
        }

        AppServices.getStoryService().refreshStoryGroups(Collections.singleton(StoryGroup.MESSAGES));

        // The launch is posted 300 ms later on the main looper, after the stack switch above has
        // been made.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            DirectMessageDetailFragment.launch(context, bandId, null, -1, MessageToken.parse(tokenParam), false);
          }
        }, 300);
      } catch (Exception e) {
        BCLog.navigation.warn(e, "Invalid show message deep link:", uri.toString(), "trying feed");

        if (DeepLinkRouter.FeedLinkHandler.isFeedLink(uri)) {
          DeepLinkRouter.FeedLinkHandler.openFeed(context, uri);
        }
      }
    }
  }
}
