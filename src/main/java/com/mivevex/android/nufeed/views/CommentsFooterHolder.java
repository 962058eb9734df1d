/*
 * Binds the comments footer of a comment-capable feed story. It shows a count label with singular
 * or plural wording and an icon that hides when there are no comments. A tap on the footer opens
 * the comment list, and the write-comment control opens the story's item screen. updateView casts
 * the story to ICommentWorthyFeedStory, so it only suits stories implementing that interface. Both
 * handlers choose their destination from the story type string and do nothing for types other than
 * "sm" and "snr".
 */
package com.mivevex.android.nufeed.views;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.ICommentWorthyFeedStory;

/**
 * Footer view holder for feed stories which can have comments.
 */
public class CommentsFooterHolder extends ViewHolder {

    public static final int LAYOUT = R.layout.feed_comments_footer;
    public static final int TYPE = AdapterViewTypes.COMMENTS_FOOTER;

    private final TextView mWriteCommentButton, mCommentCountLabel;
    private final ImageView mCommentIcon;
    private final View mContainer;

    public CommentsFooterHolder(View rootView, FeedStory story) {
        super(rootView, story);

        mContainer = rootView.findViewById(R.id.comment_footer_container);
        mCommentIcon = (ImageView) rootView.findViewById(R.id.comment_icon);
        mCommentCountLabel = (TextView) rootView.findViewById(R.id.comment_count_label);
        mWriteCommentButton = (TextView) rootView.findViewById(R.id.write_comment);

    }

    @Override
    protected void updateView(final FeedStory story) {
        ICommentWorthyFeedStory smfs = (ICommentWorthyFeedStory) story;

        // For 1 comment the label is the count plus the comment_lower string. For any other count,
        // including 0, the comments string is used.
        mCommentCountLabel.setText(smfs.getCommentsCount() + " " +
                                   mCommentCountLabel.getContext().getString(
                                           smfs.getCommentsCount() == 1 ? R.string.comment_lower :
                                                                          R.string.comments));

        if (smfs.getCommentsCount() == 0) {
            // INVISIBLE rather than GONE keeps the space of the label and icon, so the footer
            // layout does not shift when the count is zero.
            mCommentCountLabel.setVisibility(View.INVISIBLE);
            mCommentIcon.setVisibility(View.INVISIBLE);
        } else {
            mCommentCountLabel.setVisibility(View.VISIBLE);
            mCommentIcon.setVisibility(View.VISIBLE);
        }

        mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerApplication app = (PlayerApplication) v.getContext().getApplicationContext();
                if ("sm".equals(story.getType())) {
                    app.views().showArtistMessageComments(v.getContext(), story.getStoryId());
                } else if ("snr".equals(story.getType())) {
                    app.views().showNewReleaseComments(v.getContext(), story.getStoryId());
                }
            }
        });

        // Handled as a touch rather than a click. Returning true for ACTION_DOWN is what makes the
        // rest of the gesture, including ACTION_UP, reach this listener, and navigation happens
        // only on ACTION_UP. Any other action returns false.
        mWriteCommentButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    PlayerApplication app = (PlayerApplication) v.getContext().getApplicationContext();
                    if ("sm".equals(story.getType())) {
                        app.views().showArtistMessage(
                                v.getContext(), story.getStoryId(), true, false);
                    } else if ("snr".equals(story.getType())) {
                        app.views().showNewRelease(
                                v.getContext(), story.getStoryId(), true, false);
                    }

                    // consume the end of the touch so no other handler processes it
                    result = true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // consume the start of the touch as well
                    result = true;
                }
                return result;
            }
        });

    }

}
