/*
 * Shows a message story's formatted text with tappable links and opens the message detail on tap,
 * or the login screen when the user is not logged in.
 */
package com.mivevex.android.messaging.view.feed;

import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.R;
import com.mivevex.android.home.view.StoryViewHolder;
import com.mivevex.android.messaging.BulkMessageDetailFragment;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.platform.PlatformInfo;
import formatting.TextFormatter;
import services.AppServices;

/**
 * Shows the text of a message story
 */
public class MessageTextHolder extends StoryViewHolder {
    @BindView(R.id.message) TextView mMessageText;

    private DeprecatedMessageStory story;

    public MessageTextHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    @Override
    public void bind(int position, int columns, int storyCount, Story s, boolean showDetails, View.OnClickListener listener) {
        Resources resources = itemView.getResources();
        int padding = resources.getDimensionPixelSize(R.dimen.message_padding_default);
        // Padding is reset on all four sides on every bind, so a recycled view does not keep the
        // zero bottom padding set for an earlier non-release story.
        mMessageText.setPadding(padding, padding, padding, padding);
        story = (DeprecatedMessageStory) s;
        mMessageText.setText(TextFormatter.formatMessageText(story.getMessage(), false));
        mMessageText.setGravity(Gravity.START);
        // Non-release stories drop the bottom padding, so a default padding of 16 px gives 16, 16,
        // 16, 0.
        if (!story.isReleaseStory()) {
            mMessageText.setPadding(padding, padding, padding, 0);
        }
        // LinkMovementMethod makes links in the formatted text respond to taps.
        mMessageText.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    @Override
    public Story getStory() {
        return story;
    }

    @OnClick(R.id.message) void onClick(View view) {
        if (PlatformInfo.getInstance().isLoggedIn()) {
            // Both trailing flags are false here, while the footer's calls pass true for either
            // the comments flag or the compose flag.
            BulkMessageDetailFragment.show(view.getContext(),
                    story.getBandId(), story.getBandName(), story.getBandImageId(), story.getStoryToken(), false, false);
        }
        else {
            AppServices.getLoginHelper().showLogin(view.getContext());
        }
    }
}
