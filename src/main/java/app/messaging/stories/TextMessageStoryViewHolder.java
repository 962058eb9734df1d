/*
 * Shows a message story's formatted text with tappable links. Tapping the text opens the message
 * detail screen, or shows an offline snackbar when there is no network. bind first resets the
 * padding on all sides, then drops the bottom padding for non-release stories.
 */
package app.messaging.stories;

import android.text.method.LinkMovementMethod;
import android.view.Gravity;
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

public class TextMessageStoryViewHolder extends StoryViewHolder {
    public TextView messageView;

    public DeprecatedMessageStory story;

    public TextMessageStoryViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
        bindClickListener(itemView);
    }

    private void bindClickListener(View itemView) {
        View messageView = itemView.findViewById(R.id.message);
        messageView.setOnClickListener(v -> onClick(v));
    }

    private void bindViews(View itemView) {
        messageView = itemView.findViewById(R.id.message);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int storyIndex, int screenWidth, int screenHeight, Story story, boolean isListening, View.OnClickListener clickListener) {
        int paddingSmall = itemView.getResources().getDimensionPixelSize(R.dimen.message_padding_default);
        // All four sides are reset first, so a reused view that was bound to a non-release story
        // gets its bottom padding back.
        messageView.setPadding(paddingSmall, paddingSmall, paddingSmall, paddingSmall);

        this.story = (DeprecatedMessageStory)story;
        messageView.setText(com.mivevex.android.shared.util.Utils.formatMarkup(this.story.getMessage(), false));
        messageView.setGravity(Gravity.START);
        // Non-release stories get no bottom padding. For example, with message_padding_default at
        // 16px, the padding becomes 16, 16, 16, 0.
        if (!this.story.isReleaseStory()) {
            messageView.setPadding(paddingSmall, paddingSmall, paddingSmall, 0);
        }
        // This lets link spans in the formatted text respond to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void onClick(View v) {
        if (Platform.getNetwork().isConnected()) {
            // Both trailing flags are false, the same as a bulk message header tap.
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
