/*
 * Binds one inbox message story into a feed row and handles the row's taps, long-press menu and
 * delete gestures. bind fills the band name, image, blurb, date, type label and preview image from
 * the story. It also subscribes the new-activity indicator to a seen-status promise from the inbox
 * service, first dropping its callbacks from the previous promise because the holder is reused
 * across stories. A tap opens either a direct-message detail screen or the band's message list,
 * depending on the message class. The delete button and the long-press menu both end in
 * deleteClicked, and the static swipeTouchListener lets a RecyclerView pass touches on a revealed
 * delete button straight to that button.
 */
package com.mivevex.android.home.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.mivevex.android.R;
import com.mivevex.android.fan.model.SimpleFollowableBand;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.messaging.BandMessagesLauncher;
import com.mivevex.android.messaging.DirectMessageDetailFragment;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.story.InboxMessageStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.shared.platform.PlatformInfo;
import com.mivevex.shared.util.StringUtils;
import textstyle.ResourceFormatter;
import timeformat.TextFormatter;
import services.AppServices;

public class InboxMessageHolder extends StoryViewHolder implements PopupMenu.OnMenuItemClickListener {

    /**
     * Message class value that marks a direct message. For it, bind shows the direct-message type
     * label and onClick opens the direct-message detail screen instead of the band's message list.
     */
    private static final String CLASS_DIRECT = "d";

    @BindView(R.id.delete_bg)
    View       mDeleteBody;
    @BindView(R.id.delete_button)
    View       mDeleteButton;
    @BindView(R.id.body)
    View       mBody;
    @BindView(R.id.band_name)
    TextView   mBandName;
    @BindView(R.id.story_date)
    TextView   mStoryDate;
    @BindView(R.id.story_type)
    TextView   mStoryType;
    @BindView(R.id.new_activity_indicator)
    View       mIndicator;
    @BindView(R.id.band_image)
    ImageView  mBandImage;
    @BindView(R.id.blurb)
    TextView   mBlurb;
    @BindView(R.id.message_image)
    ImageView  mMessageImage;
    @BindView(R.id.divider)
    View       mDivider;

    /**
     * Story currently bound. It is set in bind and read by every click and menu handler, so those
     * handlers act on whatever story was bound last.
     */
    private InboxMessageStory   story;

    /**
     * Seen-status promise for the current story, kept so its callbacks can be detached when the
     * holder is rebound to another story.
     */
    private Promise<Boolean>                    seenPromise;
    /**
     * The same callback object is attached to every promise this holder subscribes to. A true
     * (seen) result hides the indicator with INVISIBLE, so its space stays reserved; a false
     * result shows it.
     */
    private Promise.ResultCallback<Boolean>     seenSuccessCallback = new Promise.SuccessCallback<Boolean>() {
        @Override
        public void onResult(Boolean value) {
            mIndicator.setVisibility(value ? View.INVISIBLE : View.VISIBLE);
        }
    };
    private Promise.FailureCallback             seenErrorCallback = new Promise.ErrorCallback() {
        @Override
        public void onError(String errorTitle, Throwable t) {
            // When the seen status cannot be determined the indicator is shown, so an unknown
            // state reads as unseen.
            mIndicator.setVisibility(View.VISIBLE);
        }
    };

    public InboxMessageHolder(View rootView) {
        super(rootView);
        ButterKnife.bind(this, rootView);
    }

    @Override
    public void bind(
            int adapterPosition,
            int positionInContent,
            int numMagpieItemsInSection,
            Story story,
            boolean previousLaunchWasAlbum,
            View.OnClickListener clickListener)
    {
        // Clears any swipe offset left over from the story this recycled holder showed before.
        resetSwipe();
        final Context context = itemView.getContext();
        this.story = (InboxMessageStory) story;

        if (seenPromise != null) {
            // Detaches the shared callbacks from the previous story's promise; without this, a
            // late result for that story would set the indicator on this row.
            seenPromise.removeResultCallback(seenSuccessCallback).removeFailureCallback(seenErrorCallback);
        }
        // The second argument is true only when the story carries a positive seen date; for
        // example, seenDateMillis 0 passes false.
        seenPromise = AppServices.inbox().seenStatus(this.story.getMessageToken().toString(), this.story.getSeenDateMillis() > 0)
                .addResultCallback(seenSuccessCallback)
                .addFailureCallback(seenErrorCallback);
        // The divider is shown by default. It is hidden only for the last row of a section that
        // has more than one row: with 3 rows, positionInContent 2 hides it, while a single-row
        // section keeps it.
        mDivider.setVisibility(View.VISIBLE);
        if (positionInContent == numMagpieItemsInSection - 1 && numMagpieItemsInSection > 1) {
            mDivider.setVisibility(View.GONE);
        }
        DeprecatedFeedBandInfo bandInfo = this.story.getBandInfo();
        mBandName.setText(bandInfo.getName());
        // A missing band image id is passed as 0.
        Image.loadBandImageIntoBubbleHeader(mBandImage,
                bandInfo.getImageId() == null ? 0 : bandInfo.getImageId());

        // show the message if there is one, otherwise a new-release description;
        // if neither applies, hide the blurb
        mBlurb.setVisibility(View.VISIBLE);
        if (StringUtils.isEmpty(this.story.getMessage())) {
            // With no message text, a subscription-only new release picks between two strings
            // according to whether the story has a service name.
            if (this.story.isNewRelease() && this.story.isSubscriptionOnly()) {
                mBlurb.setText(context.getString(
                        StringUtils.isEmpty(this.story.getServiceName()) ?
                                R.string.inbox_message_new_release_sub_only :
                                R.string.inbox_message_new_release_sup_only));
            }
            else if (this.story.isNewRelease()) {
                mBlurb.setText(context.getString(R.string.inbox_message_new_release));
            }
            else {
                // When there is neither a message nor a new release the blurb is hidden; the
                // VISIBLE set above restores it on the next bind.
                mBlurb.setVisibility(View.GONE);
            }
        }
        else {
            mBlurb.setText(this.story.getMessage());
        }

        // The story time is converted from milliseconds to seconds before formatting; for example,
        // 90000 ms becomes 90.
        mStoryDate.setText(TextFormatter.formatRelativeDate(context.getResources(), story.getStoryDateMillis() / 1000));
        if (CLASS_DIRECT.equals(this.story.getMessageToken().getMessageClass())) {
            mStoryType.setText(R.string.inbox_message_type_direct);
            mStoryType.setVisibility(View.VISIBLE);
        } else {
            mStoryType.setVisibility(View.GONE);
        }
        // Preview image priority: first the message's own image when its id is positive, then the
        // release artwork for a new release with a positive art id, and otherwise the image is
        // hidden.
        mMessageImage.setVisibility(View.VISIBLE);
        if (this.story.getMessageImageId() != null && this.story.getMessageImageId() > 0) {
            Image.loadMessageImageIntoPreview(mMessageImage, this.story.getMessageImageId());
        }
        else if (this.story.getArtId() > 0 && this.story.isNewRelease()) {
            Artwork.loadIntoImageView(mMessageImage, this.story.getArtId());
        }
        else {
            mMessageImage.setVisibility(View.GONE);
        }
    }

    @Override
    public Story getStory() {
        return story;
    }

    /**
     * With no connection this only shows the not-connected notice, and the story is neither marked
     * clicked nor marked seen.
     */
    @OnClick(R.id.message)
    void onClick() {
        if (!PlatformInfo.getInstance().isConnected()) {
            AppServices.ui().showNotConnected(itemView.getContext());
            return;
        }

        DeprecatedFeedBandInfo bandInfo = story.getBandInfo();
        AppServices.stories().markClicked(story);
        AppServices.inbox().setSeen(story, true);
        if (CLASS_DIRECT.equals(story.getMessageToken().getMessageClass())) {
            // Direct messages open the detail screen keyed by the story's band id and message
            // token. Other messages open the band's message list keyed by the band info id. In
            // both cases a null image id is sent as 0.
            DirectMessageDetailFragment.launch(itemView.getContext(),
                    story.getBandId(),
                    bandInfo.getName(),
                    bandInfo.getImageId() != null ? bandInfo.getImageId() : 0,
                    story.getMessageToken(), false);
        } else {
            BandMessagesLauncher.launch(itemView.getContext(),
                    bandInfo.getId(),
                    bandInfo.getName(),
                    bandInfo.getImageId() != null ? bandInfo.getImageId() : 0);
        }
    }

    /**
     * Reached from the delete button (directly, or through swipeTouchListener's performClick) and
     * from the long-press menu. Only a failure is reported back, as a long toast.
     */
    @OnClick(R.id.delete_button)
    public void deleteClicked() {
        AppServices.inbox().dismiss(story).addFailureCallback(new Promise.ErrorCallback() {
            @Override
            public void onError(String message, Throwable throwable) {
                if (itemView.getWindowToken() == null) {
                    // the view is no longer attached
                    return;
                }
                Toast.makeText(itemView.getContext(), R.string.error_message_dismiss, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The menu is anchored to the end edge of the row. Its unfollow title is filled with the band
     * name and its delete title is styled. Returning true marks the long press as consumed.
     */
    @OnLongClick(R.id.message)
    boolean onLongClick() {
        PopupMenu popup = new PopupMenu(itemView.getContext(), itemView, Gravity.END);
        popup.inflate(R.menu.message_inbox_item_options_read);
        popup.getMenu().findItem(R.id.unfollow)
                .setTitle(itemView.getContext().getString(R.string.unfollow_artist, story.getBandInfo().getName()));
        popup.getMenu().findItem(R.id.delete).setTitle(ResourceFormatter.styledString(itemView.getContext(), R.string.delete_inbox_message));
        popup.setOnMenuItemClickListener(this);
        popup.show();
        return true;
    }

    //
    // PopupMenu.OnMenuItemClickListener Implementation

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Delete goes through the same dismissal path as the delete button. Unfollow builds a
        // followable band from the story's band id and band name. Every item, including one that
        // matches neither branch, is reported as handled.
        if (item.getItemId() == R.id.delete) {
            deleteClicked();
        } else if (item.getItemId() == R.id.unfollow) {
            AppServices.follows().unfollow(new SimpleFollowableBand(story.getBandId(), story.getBandInfo().getName()));
        }
        return true;
    }

    //
    // Infra for swiping to show delete button

    public static RecyclerView.OnItemTouchListener swipeTouchListener = new RecyclerView.OnItemTouchListener() {

        // One static listener is shared by every RecyclerView that installs it. It takes over a
        // down, move or up event only when the event lands on an InboxMessageHolder whose delete
        // button is revealed and under the touch, so that onTouchEvent below can drive the button;
        // every other touch goes to the rows as usual.
        @Override
        public boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_MOVE
                    || event.getAction() == MotionEvent.ACTION_DOWN) {
                // findChildViewUnder works in the RecyclerView's own coordinates, while the
                // delete-button check uses the event's raw coordinates.
                final View child = recyclerView.findChildViewUnder(event.getX(), event.getY());

                if (child == null) {
                    return false;
                }

                final RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);

                // take over the event only when it hits the delete button
                if (viewHolder instanceof InboxMessageHolder) {
                    return ((InboxMessageHolder) viewHolder).isDeleteButtonTouched(event.getRawX(), event.getRawY());
                }
            }
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

        // Receives the events of a gesture once it has been intercepted, and re-checks each one
        // against the button. Down presses the button. Up releases it and performs its click,
        // which runs deleteClicked through the bound listener. Any other action except move, such
        // as cancel, releases it. Events that drift off the button change nothing.
        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
            final View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
            if (child == null) {
                return;
            }
            final RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(child);
            if (viewHolder instanceof InboxMessageHolder) {
                InboxMessageHolder inboxMessageHolder = (InboxMessageHolder)viewHolder;
                if (inboxMessageHolder.isDeleteButtonTouched(event.getRawX(), event.getRawY())) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        inboxMessageHolder.mDeleteButton.setPressed(false);
                        inboxMessageHolder.mDeleteButton.performClick();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        inboxMessageHolder.mDeleteButton.setPressed(true);
                    } else if (event.getAction() != MotionEvent.ACTION_MOVE) {
                        inboxMessageHolder.mDeleteButton.setPressed(false);
                    } // ignore ACTION_MOVE
                }
            }
        }
    };


    /**
     * Horizontal swipe offset of the row body; resetSwipe returns at once while it is 0.
     */
    float swipeOffset = 0f;

    /**
     * Returns the row to its unswiped layout: the body translation is cleared and the delete
     * background's width is set to 0.
     */
    private void resetSwipe() {
        if (swipeOffset == 0) {
            return;
        }
        swipeOffset = 0f;
        mBody.setTranslationX(0);
        ViewGroup.LayoutParams lp = mDeleteBody.getLayoutParams();
        lp.width = 0;
        mDeleteBody.setLayoutParams(lp);
    }

    private boolean isDeleteButtonHidden() {
        // True when the delete background's layout width is at least the button's layout width;
        // for example, a button 80 wide with a background of 80 or more. isDeleteButtonTouched
        // requires this before it tests any coordinates.
        return mDeleteButton.getLayoutParams().width <= mDeleteBody.getLayoutParams().width;
    }

    private boolean isDeleteButtonTouched(float x, float y) {
        if (!isDeleteButtonHidden()) {
            // the button only reacts once the delete area is wide enough to hold it
            return false;
        }

        Rect rect = new Rect();
        mDeleteButton.getGlobalVisibleRect(rect);

        // Raw coordinates are truncated to whole pixels (120.9 becomes 120) and tested against the
        // button's visible rectangle; an empty rectangle contains no point.
        return rect.contains((int) x, (int) y);
    }
}
