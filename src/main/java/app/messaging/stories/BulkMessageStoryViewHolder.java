/*
 * Renders the header of a bulk message story: its date, a secondary label for releases or
 * subscriber-only content, and a bottom padding that shrinks for release stories with no message.
 * The constructor binds the views, attaches the header click handler, and records the header's
 * layout bottom padding before any bind can change it. Tapping the header opens the message detail
 * screen when the network is connected, or shows the offline snackbar otherwise.
 */
package app.messaging.stories;

import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.platform.Platform;

import api.Controllers;
import app.messaging.BulkMessageDetailFragment;
import app.feed3.StoryViewHolder;
import util.StringUtils;

public class BulkMessageStoryViewHolder extends StoryViewHolder {
    public View headerView;

    public DeprecatedMessageStory story;

    public TextView secondaryLabel;
    public TextView dateView;

    public final int defaultPaddingBottom;

    public BulkMessageStoryViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
        bindClickListener(itemView);
        // This must run after bindViews so that headerView is set, and before any bind so that it
        // captures the layout's own padding. bind restores this value when the small padding is
        // not used, which matters because holders are reused.
        defaultPaddingBottom= headerView.getPaddingBottom();
    }

    private void bindClickListener(View itemView) {
        // This looks up the same header view as bindViews. The handler reads the story field at
        // click time, so it acts on whichever story was last bound.
        View headerView = itemView.findViewById(R.id.bulk_message_story_header);
        headerView.setOnClickListener(v -> onClick(v));
    }

    private void bindViews(View itemView) {
        headerView = itemView.findViewById(R.id.bulk_message_story_header);
        dateView = itemView.findViewById(R.id.message_date);
        secondaryLabel = itemView.findViewById(R.id.secondary_label);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int storyIndex, int screenWidth, int screenHeight, Story story, boolean isListening, View.OnClickListener clickListener) {
        this.story = (DeprecatedMessageStory)story;

        // Story time is in milliseconds, and dividing by 1000 passes seconds; for example, 1500000
        // ms becomes 1500.
        dateView.setText(com.mivevex.android.shared.util.Utils.formatDate(itemView.getResources(), this.story.getStoryDateMillis() / 1000));

        // Release stories always show the label: subscriber-only ones get an exclusive text, and
        // others get the new-release text. Non-release stories set the exclusive text but show it
        // only when isSubscriberExclusive is true; otherwise the label is hidden.
        if (this.story.isReleaseStory()) {
            if (this.story.isSubscriptionOnlyRelease()) {
                // isSubscriptionDefaultName chooses between the subscriber and supporter wording.
                secondaryLabel.setText(this.story.isSubscriptionDefaultName() ? R.string.subscriber_exclusive : R.string.supporter_exclusive);
            } else {
                secondaryLabel.setText(R.string.new_release);
            }
            secondaryLabel.setVisibility(View.VISIBLE);
        } else {
            secondaryLabel.setText(this.story.isSubscriptionDefaultName() ? R.string.subscriber_exclusive : R.string.supporter_exclusive);
            secondaryLabel.setVisibility(this.story.isSubscriberExclusive() ? View.VISIBLE : View.GONE);
        }

        int paddingSmall = itemView.getResources().getDimensionPixelSize(R.dimen.message_padding_default);
        // A release story with an empty message gets the smaller message_padding_default bottom
        // padding. Every other case restores defaultPaddingBottom, so a recycled view does not
        // keep the small padding.
        if (this.story.isReleaseStory() && StringUtils.isEmpty(this.story.getMessage())) {
            headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop(), headerView.getPaddingRight(), paddingSmall);
        } else {
            headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop(), headerView.getPaddingRight(), defaultPaddingBottom);
        }
    }

    public void onClick(View v) {
        if (Platform.getNetwork().isConnected()) {
            // Both trailing flags are false here. CommentFooterViewHolder passes true in the sixth
            // argument when writing a comment, and in the seventh on a footer tap.
            BulkMessageDetailFragment.launchDetail(
                    v.getContext(),
                    story.getBandId(),
                    story.getBandName(),
                    story.getBandImageId(),
                    story.getStoryToken(),
                    false,
                    false);
        } else {
            Controllers.getViewUtils().showOfflineSnackbar(v.getContext());
        }
    }
}
