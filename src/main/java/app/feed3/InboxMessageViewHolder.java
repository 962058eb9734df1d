/*
 * Renders one inbox message row and handles tap, long press, swipe-to-delete and deletion. `bind`
 * clears any swipe offset and requests that the message be marked seen, toggling the unread dot
 * from that promise. It then fills band name, image, blurb, date, type label and preview image
 * from the InboxMessageStory. A tap opens either a message detail or the band's message feed, and
 * a long press offers unfollow and delete. The static `inboxTouchListener`, attached to the
 * RecyclerView, takes touches that land on a revealed delete button and drives its pressed state
 * and click; whether the button is revealed depends on the delete background's width.
 */
package app.feed3;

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

import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;
import app.messaging.BulkMessageDetailFragment2;
import app.messaging.BulkMessageFeedFragment;
import app.text.LocalizedStrings;
import com.mivevex.android.R;
import com.mivevex.android.fan.model.SimpleFollowableBand;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.DeprecatedFeedBandInfo;
import com.mivevex.tellato.home.data.story.InboxMessageStory;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.shared.platform.Platform;
import util.StringUtils;

import androidx.appcompat.widget.PopupMenu;

public class InboxMessageViewHolder extends StoryViewHolder implements PopupMenu.OnMenuItemClickListener {
	private InboxMessageStory story;

	private View deleteBackground;
	private View deleteButton;
	private View body;
	private ImageView bandImage;
	private TextView bandName;
	private TextView storyDate;
	private TextView storyType;
	private TextView blurb;
	private ImageView messageImage;
	private View newActivityIndicator;
	private View divider;
	private Promise<Boolean> seenPromise;

	/**
	 * A true result hides the dot (INVISIBLE keeps its space) and false shows it. Both listeners
	 * are fields so that they can be detached from an old promise when the holder is rebound.
	 */
	private Promise.SuccessListener<Boolean> seenListener = new Promise.MainThreadSuccessListener<Boolean>() {
		@Override
		public void onSuccessOnMainThread(Boolean isStorySeen) {
			InboxMessageViewHolder.this.newActivityIndicator.setVisibility(isStorySeen ? View.INVISIBLE : View.VISIBLE);
		}
	};

	private Promise.FailureListener errorListener = new Promise.MainThreadFailureListener() {
		@Override
		public void onFailureOnMainThread(String shortMessage, Throwable error) {
			// Defaulting to show the dot for all errors.
			InboxMessageViewHolder.this.newActivityIndicator.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Public and reset to 0 by `resetSwipe`. Any non-zero value makes the next bind undo the body
	 * translation and shrink the delete background back to zero width.
	 */
	public float swipeOffset = 0;

	// Routes touches on a revealed delete button to that button
	public static RecyclerView.OnItemTouchListener inboxTouchListener = new RecyclerView.OnItemTouchListener() {
		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			// Only down, move and up are checked; cancel and other actions are never intercepted.
			// Returning true sends the rest of the gesture to `onTouchEvent` below.
			if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_MOVE || e.getAction() == MotionEvent.ACTION_DOWN) {
				View touchedView = rv.findChildViewUnder(e.getX(), e.getY());
				if (touchedView != null) {
					RecyclerView.ViewHolder holder = rv.getChildViewHolder(touchedView);
					if (holder instanceof InboxMessageViewHolder) {
						// Raw coordinates are passed because the check compares them against the
						// button's global visible rect.
						return InboxMessageViewHolder.isTouchOnDeleteButton((InboxMessageViewHolder) holder, e.getRawX(), e.getRawY());
					}
				}
			}
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {
			RecyclerView.ViewHolder holder = rv.findChildViewUnder(e.getX(), e.getY()) == null ? null : rv.getChildViewHolder(rv.findChildViewUnder(e.getX(), e.getY()));
			if (holder instanceof InboxMessageViewHolder) {
				InboxMessageViewHolder inboxHolder = (InboxMessageViewHolder) holder;
				if (InboxMessageViewHolder.isTouchOnDeleteButton(inboxHolder, e.getRawX(), e.getRawY())) {
					// Runs only while the touch is still over a revealed button. Up clears the
					// pressed state and clicks, down presses, move leaves the state as is, and any
					// other action, such as cancel, clears the pressed state.
					if (e.getAction() == MotionEvent.ACTION_UP) {
						inboxHolder.deleteButton.setPressed(false);
						inboxHolder.deleteButton.performClick();
					} else if (e.getAction() == MotionEvent.ACTION_DOWN) {
						inboxHolder.deleteButton.setPressed(true);
					} else if (e.getAction() != MotionEvent.ACTION_MOVE) {
						inboxHolder.deleteButton.setPressed(false);
					}
				}
			}
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}
	};

	public InboxMessageViewHolder(View itemView) {
		super(itemView);

		bindViews(itemView);
		setClickListeners(itemView);
	}

	private void setClickListeners(View itemView) {
		itemView.findViewById(R.id.message).setOnClickListener(view -> InboxMessageViewHolder.this.onMessageClicked());

		itemView.findViewById(R.id.message).setOnLongClickListener(view -> {
			InboxMessageViewHolder.this.showOptionsMenu();
			return true;
		});

		itemView.findViewById(R.id.delete_button).setOnClickListener(view -> {
			InboxMessageViewHolder.this.dismissMessage();
		});
	}

	private void bindViews(View itemView) {
		deleteBackground = itemView.findViewById(R.id.delete_bg);
		deleteButton = itemView.findViewById(R.id.delete_button);
		body = itemView.findViewById(R.id.body);
		bandName = itemView.findViewById(R.id.band_name);
		storyDate = itemView.findViewById(R.id.story_date);
		storyType = itemView.findViewById(R.id.story_type);
		newActivityIndicator = itemView.findViewById(R.id.new_activity_indicator);
		bandImage = itemView.findViewById(R.id.band_image);
		blurb = itemView.findViewById(R.id.blurb);
		messageImage = itemView.findViewById(R.id.message_image);
		divider = itemView.findViewById(R.id.divider);
	}

	@Override
	public Story getStory() {
		return story;
	}

	@Override
	public void bind(int viewType, int position, int itemCount, Story s, boolean lastSwipedStoryView, View.OnClickListener clickListener) {
		// Runs first so a recycled holder that was swiped open on another row comes back closed.
		resetSwipe();

		Context context = itemView.getContext();
		story = (InboxMessageStory) s;

		// Detaches this holder's listeners from the previous story's promise, so a late result
		// cannot change the dot for the newly bound story.
		if (seenPromise != null) {
			seenPromise.removeSuccessListener(seenListener).removeFailureListener(errorListener);
		}
		// Passes whether the story already has a seen date (seenDateMillis > 0). The dot then
		// follows the promise's Boolean, and any failure shows it.
		seenPromise = Controllers.getMessageController().markMessageSeen(story.getMessageToken().toString(), story.getSeenDateMillis() > 0).addSuccessListener(seenListener).addFailureListener(errorListener);

		divider.setVisibility(View.VISIBLE);
		// For example, with itemCount 5 only position 4 hides its divider. A single item
		// (itemCount 1) keeps its divider. Visibility is reset first because rows are recycled.
		if (position == itemCount - 1 && itemCount > 1) {
			divider.setVisibility(View.GONE);
		}

		DeprecatedFeedBandInfo bandInfo = story.getBandInfo();
		bandName.setText(bandInfo.getName());
		// A null band image id is passed as 0.
		Image.loadBandImageIntoBubbleHeader(bandImage, bandInfo.getImageId() == null ? 0 : bandInfo.getImageId());

		blurb.setVisibility(View.VISIBLE);
		// With no message text: a release that is both new and subscription-only uses the sub-only
		// string when the service name is empty and the sup-only string otherwise. Any other new
		// release gets the generic string, and everything else hides the blurb, which was made
		// visible above for recycled rows.
		if (StringUtils.isEmpty(story.getMessage())) {
			if (story.isNewRelease() && story.isSubscriptionOnly()) {
				int stringID = StringUtils.isEmpty(story.getServiceName()) ? R.string.inbox_message_new_release_sub_only : R.string.inbox_message_new_release_sup_only;
				blurb.setText(context.getString(stringID));
			} else if (story.isNewRelease()) {
				blurb.setText(context.getString(R.string.inbox_message_new_release));
			} else {
				blurb.setVisibility(View.GONE);
			}
		} else {
			blurb.setText(story.getMessage());
		}

		// Millis are converted to whole seconds by integer division (1999 ms becomes 1) before
		// formatting.
		storyDate.setText(Utils.formatDate(context.getResources(), s.getStoryDateMillis() / 1000));

		// message type
		if ("d".equals(((InboxMessageStory) s).getMessageToken().getMessageClass())) {
			// Only message class "d" gets the direct label. The same check in `onMessageClicked`
			// chooses the detail screen.
			storyType.setText(R.string.inbox_message_type_direct);
			storyType.setVisibility(View.VISIBLE);
		} else {
			storyType.setVisibility(View.GONE);
		}

		messageImage.setVisibility(View.VISIBLE);
		// Preview order: a positive message image id, otherwise a positive art id on a new
		// release, otherwise the image is hidden.
		if (story.getMessageImageId() != null && story.getMessageImageId() > 0) {
			Image.loadMessageImageIntoPreview(messageImage, story.getMessageImageId());
		} else if (story.getArtId() > 0 && story.isNewRelease()) {
			Artwork.loadIntoImageView(messageImage, story.getArtId());
		} else {
			messageImage.setVisibility(View.GONE);
		}
	}

	public void dismissMessage() {
		// Only failure is handled here. The toast is skipped when the row's view no longer has a
		// window token, such as after it was detached.
		Controllers.getMessageController().deleteMessage(story).addFailureListener(new Promise.MainThreadFailureListener() {
			@Override
			public void onFailureOnMainThread(String shortMessage, Throwable error) {
				if (InboxMessageViewHolder.this.itemView.getWindowToken() == null) return;
				Toast.makeText(InboxMessageViewHolder.this.itemView.getContext(), R.string.error_message_dismiss, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void resetSwipe() {
		// Rows that were never swiped return early and keep their layout params untouched.
		if (swipeOffset == 0) return;
		swipeOffset = 0;
		body.setTranslationX(0);
		ViewGroup.LayoutParams params = deleteBackground.getLayoutParams();
		params.width = 0;
		deleteBackground.setLayoutParams(params);
	}

	private boolean isPointInDeleteButton(float x, float y) {
		// The button counts as revealed only when its layout width is at most the delete
		// background's width. For example, a background 60 px wide with an 80 px button is not
		// revealed; at 80 px it is.
		if (!isDeleteButtonCovered()) return false;
		Rect outRect = new Rect();
		deleteButton.getGlobalVisibleRect(outRect);
		return outRect.contains((int) x, (int) y);
	}

	private boolean isDeleteButtonCovered() {
		return deleteButton.getLayoutParams().width <= deleteBackground.getLayoutParams().width;
	}

	private static boolean isTouchOnDeleteButton(InboxMessageViewHolder holder, float rawX, float rawY) {
		return holder.isPointInDeleteButton(rawX, rawY);
	}

	public void onMessageClicked() {
		// When offline, only the snackbar is shown; no click is recorded and nothing is marked
		// seen.
		if (!Platform.getNetwork().isConnected()) {
			Controllers.getViewUtils().showOfflineSnackbar(itemView.getContext());
			return;
		}

		DeprecatedFeedBandInfo bandInfo = story.getBandInfo();

		Controllers.getHomeFeedController().recordStoryClick(story);
		// The click is recorded and the story marked seen before navigation starts.
		Controllers.getMessageController().markStorySeen(story, true);

		if ("d".equals(story.getMessageToken().getMessageClass())) {
			// Direct messages open the detail screen for this token using the story's band id.
			// Other messages open the band's message feed using the band info id. Both pass 0 when
			// the image id is null.
			BulkMessageDetailFragment2.launchDetail(itemView.getContext(), story.getBandId(), bandInfo.getName(), bandInfo.getImageId() != null ? bandInfo.getImageId() : 0, story.getMessageToken(), false);
		} else {
			BulkMessageFeedFragment.start(itemView.getContext(), bandInfo.getId(), bandInfo.getName(), bandInfo.getImageId() != null ? bandInfo.getImageId() : 0);
		}
	}

	public boolean showOptionsMenu() {
		PopupMenu menu = new PopupMenu(itemView.getContext(), itemView, Gravity.END);
		menu.inflate(R.menu.message_inbox_item_options_read);

		// Titles are set in code: the unfollow entry embeds the band name, and the delete entry
		// comes from LocalizedStrings.
		menu.getMenu().findItem(R.id.unfollow).setTitle(itemView.getContext().getString(R.string.unfollow_artist, story.getBandInfo().getName()));
		menu.getMenu().findItem(R.id.delete).setTitle(LocalizedStrings.getText(itemView.getContext(), R.string.delete_inbox_message));
		menu.setOnMenuItemClickListener(InboxMessageViewHolder.this);

		menu.show();

		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returns true for every item, including ids that neither branch handles.
		if (item.getItemId() == R.id.delete) {
			dismissMessage();
		} else if (item.getItemId() == R.id.unfollow) {
			Controllers.getBandFollowController().unfollow(new SimpleFollowableBand(story.getBandId(), story.getBandInfo().getName()));
		}

		return true;
	}
}
