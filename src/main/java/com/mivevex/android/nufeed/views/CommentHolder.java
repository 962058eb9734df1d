/*
 * Binds one feed comment row: the commenter's picture, name, relative date and linkified text,
 * click handling for the picture and name, an optional delete button with a confirmation dialog,
 * and a background and padding chosen from the row's position in the comment list. The constructor
 * looks up the child views once and configures the image cache. setComment is then called for each
 * comment the row shows. It overwrites every listener and view state it touches, so the holder can
 * be reused for another comment. The container's original top and bottom padding are captured on
 * the first setComment call and restored on later ones.
 */
package com.mivevex.android.nufeed.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.model.feed.FeedStory;
import com.mivevex.android.model.feed.FeedStoryComment;
import com.mivevex.android.model.feed.ICommentWorthyFeedStory;
import com.mivevex.android.util.FeedUtils;
import com.mivevex.android.util.Utils;
import com.mivevex.android.widget.CachedImageView;

public class CommentHolder {

    public static final int LAYOUT = R.layout.feed_comment;
    public static final int TYPE = AdapterViewTypes.COMMENT;

    private final PlayerApplication mApp;

    private final TextView mName, mComment, mDate;
    private final CachedImageView mImage;
    private final View mContainer;
    private final View mRootView;
    private final Button mDeleteButton;

    /**
     * Negative until the first setComment call reads the layout's bottom padding. Together with
     * mPaddingTop it keeps the layout's own values so they can be restored after a row was styled
     * as the last or first comment.
     */
    private int mPaddingBottom = -1;
    private int mPaddingTop;


    public CommentHolder(View rootView) {
        mApp = (PlayerApplication) rootView.getContext().getApplicationContext();

        mRootView = rootView;
        mContainer = rootView.findViewById(R.id.container);
        mImage = (CachedImageView) rootView.findViewById(R.id.fan_image);
        mName = (TextView) rootView.findViewById(R.id.fan_name);
        mComment = (TextView) rootView.findViewById(R.id.comment);
        mDate = (TextView) rootView.findViewById(R.id.relative_date);
        mDeleteButton = (Button) rootView.findViewById(R.id.delete);

        mImage.setImageCache("fan_photos");
        // Thumbnail size follows the inflated layout height, so the image view must already have
        // layout params when the holder is built.
        mImage.setThumbSize(mImage.getLayoutParams().height);
    }

    public void setComment(final ICommentWorthyFeedStory story, final FeedStoryComment comment,
                           int commentIndex, int commentsCount, boolean showingExpander,
                           boolean alwaysShowDelete) {

        long imageId = comment.getFanImageId();
        // The checks run in order. A fan linked to a band shows the story's band image even on our
        // own comment. Only otherwise does our own comment show the current identity image, and
        // any other comment keeps the fan's image.
        if (comment.fanIsLinkedToBand()) {
            // if this is a comment by the fan for their own band, use the band's pic
            imageId = story.getBandImageId();
        }else if (comment.getFanId() == mApp.settings().getIdentityID()) {
            // if this is our own comment, use the current identity pic
            imageId = mApp.settings().getIdentityImageID();
        }
        mImage.setImageId(imageId);
        mName.setText(comment.getFanName());
        mDate.setText(Utils.relativeTime(comment.getNewDate()));
        mComment.setText(FeedUtils.linkifyText(comment.getComment(), false));
        mComment.setMovementMethod(LinkMovementMethod.getInstance());

        // The picture and the name share one listener. For a band-linked commenter it goes to the
        // story's band, otherwise to the commenter's fan page.
        View.OnClickListener gotofan = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (comment.fanIsLinkedToBand()) {
                    navigateToBand(v, story);
                }else {
                    navigateToFan(v, comment);
                }
            }
        };

        mImage.setOnClickListener(gotofan);
        mName.setOnClickListener(gotofan);

        // show/handle the delete button if this is our own comment or deleting is always allowed
        if (alwaysShowDelete || comment.getFanId() == mApp.settings().getIdentityID()) {
            mDeleteButton.setVisibility(View.VISIBLE);
        } else {
            mDeleteButton.setVisibility(View.GONE);
        }

        // The listener is set for every comment, but a GONE button cannot be tapped, so deletion
        // is reachable only when the check above showed the button. Confirming passes the story
        // and comment captured at bind time to the comment service.
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(v.getContext())
                    .setPositiveButton(R.string.comment_delete_confirm,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            mApp.comments().deleteComment(story, comment);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel_capital, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setMessage(R.string.comment_delete_dialog_message)
                    .show();
            }
        });

        // Runs once per holder. Later calls must not read the padding back, because the branches
        // below overwrite it and a 15dp or 7dp value would then be taken as the layout default.
        if (mPaddingBottom < 0) {
            mPaddingBottom = mContainer.getPaddingBottom();
            mPaddingTop = mContainer.getPaddingTop();
        }

        // the last comment gets the bottom shadow and extra bottom padding; the first comment
        // gets a top border unless the expander is shown above it.
        if (commentIndex == commentsCount - 1) {
            // Checked before the first-comment case, so a single comment (index 0 of 1) gets the
            // bottom shadow and 15dp bottom padding, not a top border. With 3 comments, index 2
            // lands here. Index 0 takes the next branch unless the expander is shown, and index 1
            // takes the last branch.
            mContainer.setBackgroundResource(R.drawable.shadow_footer_bottom);
            mContainer.setPadding(mContainer.getPaddingLeft(),
                                  mPaddingTop,
                                  mContainer.getPaddingRight(),
                                  (int) (mApp.views().dipToPixels(15)));
        } else if (commentIndex == 0 && ! showingExpander) {
            mContainer.setBackgroundResource(R.drawable.shadow_footer_middle);
            mContainer.setPadding(mContainer.getPaddingLeft(),
                                  (int) (mApp.views().dipToPixels(7)),
                                  mContainer.getPaddingRight(),
                                  mPaddingBottom);
        } else {
            mContainer.setBackgroundResource(R.drawable.shadow_footer_middle_notopborder);
            mContainer.setPadding(mContainer.getPaddingLeft(),
                                  mPaddingTop,
                                  mContainer.getPaddingRight(),
                                  mPaddingBottom);
        }


    }

    /**
     * Does nothing when the story is not a FeedStory, because the band id is read from FeedStory's
     * band field.
     */
    private void navigateToBand(View v, ICommentWorthyFeedStory story) {
        if (story instanceof FeedStory) {
            mApp.views().showBand(v.getContext(), ((FeedStory) story).band.bandId);
        }
    }

    private void navigateToFan(View v, FeedStoryComment comment) {
        mApp.views().showFan(v.getContext(), comment.getFanId());
    }

}
