/*
 * Shows one bulk message thread with its comments in a list, and lets the user reply with text or
 * a photo, unfollow the band, delete the message or report it. The screen is opened through start,
 * which sends an intent to RootActivity carrying the arguments that putArguments writes. The
 * nested PushMessageHandler and DeepLinkHandler also open it: each marks the message read,
 * refreshes the messages story group, then calls start after a short delay. onCreateView reads the
 * arguments and creates the MessageAdapter only once, keeping it when the view is rebuilt; the
 * adapter reports back through onMessagesLoaded. MessageCommenter calls back for posting, image
 * picking and focus, and the ImagePicker callbacks switch the commenter's upload mode.
 */
package com.mivevex.android.messaging;

import androidx.core.view.ViewCompat;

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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import resources.ResourceFormatter;
import deeplink.FeedDeepLinks;
import imagepicker.ImagePicker;
import services.AppServices;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.controller.ControllerKeys;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.messaging.widget.MessageCommenter;
import com.mivevex.android.messaging.widget.MessageItemDecoration;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.settings.model.EditableBio;
import com.mivevex.android.settings.model.MakeImageResponse;
import com.mivevex.android.settings.model.PrecannedBanner;
import com.mivevex.android.shared.widget.HomeMenuItem;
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

import java.util.Collections;

public class BulkMessageDetailFragment extends BaseFragment implements MessageAdapter.MessageLoadListener, MessageCommenter.ImagePickerRequestListener, MessageCommenter.OnPostCommentListener, MessageCommenter.OnFocusGrabbedListener, ImagePicker.ImagePickerCallback {
    private Unbinder unbinder;

    @BindView(R.id.appbar)
    AppBarLayout mAppBar;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.band_image)
    ImageView mBandImage;
    @BindView(R.id.band_name)
    TextView mBandName;

    @BindView(R.id.swipe_to_refresh)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;
    @BindView(R.id.commenter)
    MessageCommenter mCommenter;

    @BindView(R.id.progress)
    DelayedProgressOverlay mProgressOverlay;

    /**
     * Assigned only in onCreateView and only while still null, and never set back to null.
     * onResume, onPause and onDestroyView therefore use it without a null check.
     */
    private MessageAdapter messageAdapter;
    /**
     * Read again from the arguments on each view creation; the toolbar click passes it to
     * showBand.
     */
    private long bandId;
    private MessageToken messageToken;
    /**
     * Tells the first onCreateView apart from later ones that run after the view was destroyed and
     * rebuilt, so the launch-time focus and scroll requests apply only once.
     */
    private boolean firstAttach = true;
    private ToolbarScrollListener toolbarScrollListener;
    /**
     * Read by onMessagesLoaded; while true, each completed load jumps to the last item.
     */
    private boolean scrollToBottom;
    /**
     * Read on each onResume to decide whether to focus the comment editor.
     */
    private boolean commentEditorFocused;
    
    /**
     * Replaced on every picker request; onActivityResult forwards results to whichever picker was
     * created last.
     */
    private ImagePicker imagePicker;

    /**
     * The screen opens indirectly: the intent targets RootActivity, and the extras written by
     * putArguments carry the controller key, the feed stack id and the data that onCreateView
     * reads back.
     */
    public static void start(Context context, long bandId, String bandName, long bandImageId, Token messageToken, boolean commentEditorFocused, boolean scrollToBottom) {
        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        Bundle bundle = new Bundle();
        putArguments(bundle, bandId, bandName, bandImageId, messageToken, commentEditorFocused, scrollToBottom);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    /**
     * messageToken must not be null, because its string form is stored here and parsed again with
     * MessageToken.parse in onCreateView. Push and deep-link launches pass a null bandName and -1
     * for the image id.
     */
    public static void putArguments(Bundle bundle, long bandId, String bandName, long bandImageId, Token messageToken, boolean commentEditorFocused, boolean scrollToBottom) {
        bundle.putString(ControllerKeys.KEY_CONTROLLER, "bulk_message_detail");
        bundle.putInt("RootActivityStackID", R.id.switcher_feed);
        bundle.putLong("band_id", bandId);
        bundle.putString("band_name", bandName);
        bundle.putLong("band_image_id", bandImageId);
        bundle.putString("message_token", messageToken.toString());
        bundle.putBoolean("comment_editor_focused", commentEditorFocused);
        bundle.putBoolean("scroll_to_bottom", scrollToBottom);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bulk_message_detail_fragment, container, false);

        unbinder = ButterKnife.bind(this, view);
        Bundle args = getArguments();

        // Defaults to 0 when absent; push and deep-link launches pass -1, which skips the header
        // binding below.
        long bandImageId = args.getLong("band_image_id", 0);
        String bandName = args.getString("band_name");
        String messageTokenStr = args.getString("message_token");
        messageToken = MessageToken.parse(messageTokenStr);

        // Only honour these on the first view creation
        if (firstAttach) {
            commentEditorFocused = args.getBoolean("comment_editor_focused", false);
            scrollToBottom = args.getBoolean("scroll_to_bottom", false);
        }
        else {
            // On rebuilt views both flags are cleared, so coming back to this screen does not
            // refocus the editor or jump to the bottom again.
            commentEditorFocused = false;
            scrollToBottom = false;
        }
        // From here on, every later onCreateView on this instance takes the else branch above.
        firstAttach = false;
        bandId = args.getLong("band_id");
        
        // A push launch passes bandName null and image id -1, so the header is left empty here and
        // filled later by onMessagesLoaded from the adapter's values.
        if (bandImageId != -1 && !TextUtils.isEmpty(bandName)) {
            bindBandHeader(bandImageId, bandName);
        }
        
    	// Tied to this view's app bar; it is added to the list below and removed again in
    	// onDestroyView.
    	toolbarScrollListener = new ToolbarScrollListener(mAppBar);
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(inflater.getContext(), R.color.shared_bc_aqua));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no adapter there is nothing to reload, so the spinner is stopped right
                // away.
                if (BulkMessageDetailFragment.this.messageAdapter == null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    return;
                }

                // always runs its callback on both success and failure, so the spinner stops
                // either way.
                messageAdapter.refresh().always(new Promise.CompletionCallback() {
                    @Override
                    public void onComplete() {
                        // The reload can finish after unbind set the field to null, or after the
                        // view lost its window token; in those cases the spinner is left
                        // untouched.
                        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.getWindowToken() != null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        });

        // On the first view the adapter is built and the overlay stays up until onMessagesLoaded
        // hides it. On rebuilt views the kept adapter is attached again and the overlay is hidden
        // straight away.
        if (messageAdapter == null) {
            messageAdapter = new MessageAdapter(
                    AppServices.messageController(),
                    args.getLong("band_id"),
                    bandName,
                    bandImageId,
                    messageToken
            );
            // This is how onMessagesLoaded reaches the fragment; it is set once, when the adapter
            // is created.
            messageAdapter.setLoadListener(this);
            mProgressOverlay.show();
        } else {
            mProgressOverlay.hide();
        }

        MonkeyLinearLayoutManager layoutManager = new MonkeyLinearLayoutManager(view.getContext());
        // The cast relies on the list's default item animator being a SimpleItemAnimator. Turning
        // off change animations makes items updated in place redraw without a cross-fade.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)mRecyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(messageAdapter);
        mRecyclerView.addOnScrollListener(toolbarScrollListener);
        mRecyclerView.addItemDecoration(new MessageItemDecoration());

        // All three listeners are cleared again in onDestroyView.
        mCommenter.setImagePickerRequestListener(this);
        mCommenter.setOnPostCommentListener(this);
        mCommenter.setOnFocusGrabbedListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter outlives the view, so it is paused here before the view and its bindings are
        // released.
        messageAdapter.pause();

        mCommenter.setImagePickerRequestListener(null);
        mCommenter.setOnPostCommentListener(null);
        mCommenter.setOnFocusGrabbedListener(null);

        mRecyclerView.removeOnScrollListener(toolbarScrollListener);
        // This sets every bound view field to null. That is why later asynchronous callbacks check
        // mRecyclerView, mCommenter or mSwipeRefreshLayout before using them.
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // The fragment supplies its own toolbar (see handlesOwnToolbar), so it installs it on the
        // host activity on every resume.
        getHostActivity().setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up navigation goes through the activity's own options handling with a
                // HomeMenuItem, after prepareForNavigation, as if the home item had been pressed.
                BaseActivity activity = (BaseActivity) getHostActivity();

                activity.prepareForNavigation();
                activity.onOptionsItemSelected(new HomeMenuItem());
            }
        });

        // Resumed here and paused in onPause, so the adapter's work follows the fragment's resumed
        // state.
        messageAdapter.resume();

        // True only on the first view, and only when the launch asked for comment_editor_focused.
        if (commentEditorFocused) {
            mCommenter.focusEditor();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        messageAdapter.pause();
    }

    @Override
    public Integer getOptionsMenuResource() {
        // null means no options menu; the menu needs the adapter for the band id and name.
        if (messageAdapter == null) {
            return null;
        }
        return R.menu.bulk_message_details_options;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Must run only once the adapter exists: otherwise the resource is null and unboxing it to
        // an int throws.
        inflater.inflate(getOptionsMenuResource(), menu);

        MenuItem unfollowItem = menu.findItem(R.id.unfollow);

        // The unfollow item is shown and enabled only while the follow controller reports the band
        // as followed.
        boolean followingBand = AppServices.followController().isFollowing(messageAdapter.getBandId());
        if (!followingBand) {
            unfollowItem.setVisible(false);
            unfollowItem.setEnabled(false);
        } else {
            unfollowItem.setVisible(true);
            unfollowItem.setEnabled(true);
        }

        // The band name here comes from the adapter, not from the arguments.
        unfollowItem.setTitle(getString(R.string.unfollow_artist, new Object[]{messageAdapter.getBandName()}));
        MenuItem deleteItem = menu.findItem(R.id.delete);

        deleteItem.setTitle(ResourceFormatter.format(TellaTo.getInstance(), R.string.delete_message));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // With no adapter there is no band or message to act on, so the event goes straight to
        // default handling.
        if (messageAdapter == null) {
            return super.onOptionsItemSelected(item);
        }

        Promise<Void> promise = null;
        // The delete action keeps this default message; unfollow replaces it.
        int errorMessage = R.string.error_message_dismiss;

        if (item.getItemId() == R.id.unfollow) {
            promise = AppServices.messageController().unfollowBand(messageAdapter.getBandId());
            errorMessage = R.string.error_message_unfollow;
        } else if (item.getItemId() == R.id.delete) {
            // Deletion uses the adapter's message key, not the token from the arguments.
            promise = AppServices.messageController().deleteMessage(messageAdapter.getMessageKey());
        } else if (item.getItemId() == R.id.report) {
            
            // Report is handled at once and consumes the event. It is skipped if the fragment is
            // detached or the adapter has no message details yet.
            final Context context = getContext();
            DeprecatedMessageDetails details = messageAdapter.getMessageDetails();
            
            if (context != null && details != null) {
                AppServices.messageController().reportMessage(context, details);
            }

            return true;
        }

        // Only unfollow and delete produce a promise; any other item goes straight to the base
        // handler.
        if (promise != null) {
            // Copied into a final local so the anonymous error callback can capture it.
            final int promiseErrorMessage = errorMessage;
            promise.then(new Promise.SuccessCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // On success the screen closes by calling onBackPressed, unless the fragment
                    // has already left its activity.
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().onBackPressed();
                }
            }).error(new Promise.ErrorCallback() {
                @Override
                public void onError(String error, Throwable t) {
                    if (getContext() == null) {
                        return;
                    }
                    Toast.makeText(getContext(), promiseErrorMessage, Toast.LENGTH_LONG).show();
                }
            });
        }

        // Unfollow and delete also reach the base handler immediately, before their promise
        // completes.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Called from onCreateView with the argument values and again from onMessagesLoaded with the
     * adapter's values. The null check covers a load that finishes after unbind.
     */
    private void bindBandHeader(long bandImageId, String bandName) {
        if (mBandName == null || mBandImage == null) {
            return;
        }
        
        Image.loadBandImageIntoBubbleHeader(mBandImage, bandImageId);
        mBandName.setText(bandName);
    }

    @Override
    public void onMessagesLoaded(final MessageAdapter adapter) {
        // Scrolls to itemCount − 1 after 100 ms; for example, with 12 items it scrolls to position
        // 11. The runnable checks mRecyclerView again because the view may have been unbound in
        // the meantime.
        if (scrollToBottom && mRecyclerView != null) {
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mRecyclerView != null) {
                        mRecyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            }, 100);
        }

        if (mProgressOverlay != null) {
            mProgressOverlay.hide();
        }
        
        // Fills the header for launches that passed no name, using the adapter's band name and
        // image id.
        bindBandHeader(adapter.getBandImageId(), adapter.getBandName());
    }
    
    @OnClick(R.id.toolbar_innards)
    void onToolbarInnardsClicked() {
    	// canScrollVertically(-1) is true while the list is not at its top. The first tap scrolls
    	// to the top; a tap when already at the top calls showBand with bandId.
    	if (mRecyclerView.canScrollVertically(-1)) {
    		mRecyclerView.smoothScrollToPosition(0);
    	}
    	else {
    		TellaTo.getInstance().showBand(bandId);
    	}
    }

    @Override
    public void onImagePickerRequested() {
        // A new picker replaces any earlier one each time the commenter asks for one.
        imagePicker = new ImagePicker(getHostActivity(), this, this, 0);
        imagePicker.show(getHostActivity(), R.string.settings_prompt_set_profile_image, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A result that arrives with no picker is logged and dropped.
        if (imagePicker == null) {
            BCLog.images.logError("BulkMessageDetailFragment.onActivityResult - no mImagePicker available.");
            return;
        }
        
        imagePicker.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPickCancelled(int tag) {
        // ignored
    }

    @Override
    public void onPhotoSelected(int tag, String photoId) {
        // ignored
    }

    @Override
    public void onPrecannedBannerSelected(int tag, PrecannedBanner precannedSelection) {
        // ignored
    }

    @Override
    public void onUploadStarted(int tag) {
        // A detached fragment skips the mode change.
        if (getContext() == null)
            return;
        mCommenter.setMode(MessageCommenter.MODE_PHOTO_UPLOADING);
    }

    @Override
    public void onUploadSucceeded(int tag, BitmapUploadResponse result) {
        // makeImage turns the upload into an image id that is shown on the commenter. flatMap then
        // stores the upload in the editable bio and saves it. The error callback at the end logs
        // the failure, puts the commenter back into prompt mode and shows a toast.
        AppServices.bioController().makeImage(result).then(new Promise.SuccessCallback<MakeImageResponse>() {
            @Override
            public void onSuccess(MakeImageResponse imageIdResponse) {
                // The commenter may have been unbound by the time the image id arrives.
                if (mCommenter == null) {
                    return;
                }
                mCommenter.setFanImageId(imageIdResponse.getImageId());
            }
        }).flatMap(new Promise.FlatMapCallback<MakeImageResponse, Boolean>() {
            @Override
            public Promise<Boolean> apply(MakeImageResponse arg) {
                EditableBio editableBio = AppServices.bioController().getEditableBio();
                editableBio.setImageUploadResponse(arg);
                return AppServices.bioController().saveBio(editableBio);
            }
        }).error(new Promise.ErrorCallback() {
            @Override
            public void onError(String error, Throwable t) {
                if (mCommenter == null) {
                    return;
                }
                BCLog.images.logException(t, new Object[]{"Upload failed:", error});
                mCommenter.setMode(MessageCommenter.MODE_PROMPT_FOR_IMAGE);
                Toast.makeText(mCommenter.getContext(), R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onUploadFailed(int tag, Throwable t, String message) {
        // If the failure arrives after the fragment is detached, nothing is logged or shown.
        if (getContext() == null) {
            return;
        }
        BCLog.images.logException(t, new Object[]{"Upload failed:", message});
        mCommenter.setMode(MessageCommenter.MODE_PROMPT_FOR_IMAGE);
        Toast.makeText(getContext(), R.string.bio_upload_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPickFailed(int tag, Throwable t, String message) {
        // ignored
    }

    @Override
    public boolean handlesOwnToolbar() {
        // Reports that this screen installs its own toolbar, which onResume does.
        return true;
    }

    @Override
    public Promise<Void> onPostComment(String comment) {
        // The commenter gets a Promise<Void>: the posted comment is added to the adapter, the list
        // scrolls to it, and the value is then mapped to null.
        return AppServices.messageController().postComment(messageToken, comment)
                .then(new Promise.SuccessCallback<DeprecatedComment>() {
                    @Override
                    public void onSuccess(DeprecatedComment result) {
                        // If the view is gone, the new comment is not added to the adapter and no
                        // scroll happens.
                        if (mRecyclerView == null) {
                            return;
                        }
                        
                        messageAdapter.addComment(result);

                        // With 8 items after the add, this scrolls to position 7, where the new
                        // comment is.
                        mRecyclerView.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                    }
                }).map(new Promise.MapCallback<DeprecatedComment, Void>() {
                    @Override
                    public Void apply(DeprecatedComment result) {
                        return null;
                    }
                });
    }

    @Override
    public void onFocusGrabbed() {
        // With 10 items and item 9 visible the list counts as at the bottom, so 300 ms later it
        // scrolls back to position 9.
        if (((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition() ==
                messageAdapter.getItemCount() - 1) {
            // if the list was showing its last item, scroll back to the bottom shortly after
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again at run time, so an unbound view is skipped and an empty list
                    // never scrolls to position -1.
                    if (mRecyclerView != null && messageAdapter.getItemCount() > 0) {
                        mRecyclerView.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
                    }
                }
            }, 300);
        }
    }

    /**
     * Lifts the app bar to a 3 dp elevation when the list is scrolled away from its top and sets
     * it to 0 at the top. It reacts only when scrolling settles or stops, not during a drag.
     */
    private static class ToolbarScrollListener extends RecyclerView.OnScrollListener {

        private final AppBarLayout appBarLayout;
        private final float elevation;

        ToolbarScrollListener(AppBarLayout appbar) {
            this.appBarLayout = appbar;

            // Converted from 3 dp to pixels once, when the listener is created.
            elevation = AppServices.dimensions().dpToPx(3);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // settling or idle
            if (newState == 2 || newState == 0) {
                if (recyclerView.canScrollVertically(-1)) {
                    ViewCompat.setElevation(appBarLayout, elevation);
                }
                else {
                    ViewCompat.setElevation(appBarLayout, 0);
                }
            }
        }
    }
    
    public static class PushMessageHandler {

        public static boolean isPushMessage(String type) {
            PushNotifications.PushType pushType = PushNotifications.PushType.fromRawType(type);
            // Only the FanMessage push type is accepted; any other raw type gives false.
            return pushType == PushNotifications.PushType.FanMessage;
        }

        /**
         * Returns false for a bundle without message_data, for a message class other than "b", and
         * for the two exceptions caught below. Otherwise it schedules the screen and returns true.
         */
        public static boolean handle(final Context context, Bundle data) {
            if (!data.containsKey("message_data")) {
                return false;
            }

            try {

                String messageData = data.getString("message_data");
                // The payload is JSON parsed with the app's custom Gson.
                final NotificationMessageData messageMetadata = BCGson.getCustomGson().fromJson(messageData, NotificationMessageData.class);

                final long bandId = messageMetadata.getBandId();
                final String messageClass = messageMetadata.getMessageClass();
                final MessageToken messageToken = messageMetadata.getMessageToken();

                if (!"b".equals(messageClass)) {
                    // only band messages are handled here
                    return false;
                }

                // Marks the message read, then refreshes the messages; the promise is not waited
                // on, so the screen opens regardless of the outcome.
                AppServices.messageController().markMessageRead(messageToken.toString(), true).flatMap(new Promise.FlatMapCallback<Void, Void>() {
                    @Override
                    public Promise<Void> apply(Void arg) {
                        return AppServices.messageController().refresh(true);
                    }
                });

                // When the context is the root activity it switches to the feed stack first, the
                // same stack id that putArguments writes.
                if (context instanceof RootActivity) {
                    ((RootActivity)context).switchToStack(R.id.switcher_feed);
                }
                AppServices.feedController().refreshStoryGroups(Collections.singleton(StoryGroup.MESSAGES));

                // Opens the screen 300 ms later on the main thread, with no band name and image id
                // -1, so the header is filled once the messages load.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BulkMessageDetailFragment.start(context, bandId, null, -1, messageToken, false, false);
                    }
                }, 300);

                return true;

            } catch (NumberFormatException e) {
                return false;
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        }
    }

    public static class DeepLinkHandler {

        public static boolean canHandle(Uri uri) {

            // Requires the expected scheme and the messages authority, plus non-empty
            // message_token, message_class and band_id. Among such links, only class "b" is
            // accepted.
            if (!"x-bandcamp".equals(uri.getScheme()) || !"messages".equals(uri.getAuthority())) {
                return false;
            }

            String messageToken = uri.getQueryParameter("message_token");
            String messageClass = uri.getQueryParameter("message_class");
            String bandId = uri.getQueryParameter("band_id");

            if (TextUtils.isEmpty(messageToken) || TextUtils.isEmpty(messageClass) || TextUtils.isEmpty(bandId)) {
                return false;
            }

            return "b".equals(uri.getQueryParameter("message_class"));
        }

        /**
         * Follows the same steps as the push handler, but takes its values from the query string.
         * Any exception is logged, and the link is then passed to the feed deep-link handler if
         * that handler accepts it.
         */
        public static void handle(final Context context, Uri uri) {
            try {
                AppServices.feedController().refreshStoryGroups(Collections.singleton(StoryGroup.MESSAGES));
                final String token = uri.getQueryParameter("message_token");
                // Long.parseLong throws NumberFormatException for a value such as "12a" or a null
                // parameter, which lands in the catch below.
                final long bandId = Long.parseLong(uri.getQueryParameter("band_id"), 10);

                AppServices.messageController().markMessageRead(token, true).flatMap(new Promise.FlatMapCallback<Void, Void>() {
                    @Override
                    public Promise<Void> apply(Void arg) {
                        return AppServices.messageController().refresh(true);
                    }
                });

                if (context instanceof RootActivity) {
                    ((RootActivity)context).switchToStack(R.id.switcher_feed);
                }
                AppServices.feedController().refreshStoryGroups(Collections.singleton(StoryGroup.MESSAGES));

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BulkMessageDetailFragment.start(context, bandId, null, -1, MessageToken.parse(token), false, false);
                    }
                }, 300);
            } catch (Exception e) {
                BCLog.navigation.logException(e, new Object[]{"Invalid show message deep link:", uri.toString(), "trying feed"});
                if (FeedDeepLinks.Feed.canHandle(uri)) {
                    FeedDeepLinks.Feed.handle(context, uri);
                }
            }
        }
    }
}
