/*
 * Shows a story's comment count and icon under a message card and keeps the count in step with
 * comment events from the shared comment store. bind sets the count from the story. It picks the
 * new-comment icon when the story has unread activity that the store has not marked as viewed.
 * Tapping the footer opens the message detail with the comments flag. Releasing a touch on the
 * write-a-comment area opens it with the compose flag. Both show the login screen instead when the
 * user is not logged in.
 */
package com.mivevex.android.messaging.view.feed;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import commentevents.CommentAddedEvent;
import commentevents.CommentDeletedEvent;

import com.mivevex.android.R;
import com.mivevex.android.home.view.StoryViewHolder;
import com.mivevex.android.messaging.BulkMessageDetailFragment;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.platform.PlatformInfo;
import services.AppServices;

import java.util.Observable;
import java.util.Observer;

/**
 * Footer holder that displays top-level comment information and links to the bulk message detail view
 */
public class CommentsFooterHolder extends StoryViewHolder implements Observer {
    @BindView(R.id.comment_count_label) TextView mCommentCountLabel;
    @BindView(R.id.comment_footer_container) View mContainer;
    @BindView(R.id.shadow_container) View mShadowContainer;
    @BindView(R.id.comment_icon) ImageView mCommentIcon;

    private DeprecatedMessageStory story;

    public CommentsFooterHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        // Registered at construction and again on each attach, removed on detach. Events arrive
        // for every story and are filtered by story token in update.
        AppServices.getCommentStore().getObservable().addObserver(this);
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                AppServices.getCommentStore().getObservable().addObserver(CommentsFooterHolder.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                AppServices.getCommentStore().getObservable().deleteObserver(CommentsFooterHolder.this);
            }
        });
    }

    @Override
    public void bind(int position, int columns, int storyCount, Story s, boolean showDetails, View.OnClickListener listener) {
        story = (DeprecatedMessageStory) s;
        Context context = itemView.getContext();
        Resources resources = context.getResources();
        updateCommentCount(story.getNumComments());
        if (story.hasUnreadActivity() && !AppServices.getCommentStore().isViewed(story.getStoryToken())) {
            mCommentIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_comment_new));
        }
        else {
            mCommentIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_comment));
        }
    }

    @Override
    public Story getStory() {
        return story;
    }

    @OnClick(R.id.comment_footer_container)
    void onContainerClick(View view) {
        if (PlatformInfo.getInstance().isLoggedIn()) {
            BulkMessageDetailFragment.show(view.getContext(),
                    story.getBandId(), story.getBandName(), story.getBandImageId(), story.getStoryToken(), false, true);
        }
        else {
            AppServices.getLoginHelper().showLogin(view.getContext());
        }
    }
    
    private void updateCommentCount(int count) {
        Resources resources = itemView.getResources();
        // getQuantityString picks the plural form that matches count and also passes count as the
        // format argument, so 1 gives the singular form and 5 the plural.
        mCommentCountLabel.setText(resources.getQuantityString(R.plurals.comment_count, count, count));
        // Zero or negative counts hide both the label and the icon; a decrement from 0 gives -1,
        // which hides them too.
        if (count <= 0) {
            mCommentCountLabel.setVisibility(View.GONE);
            mCommentIcon.setVisibility(View.GONE);
        }
        else {
            mCommentCountLabel.setVisibility(View.VISIBLE);
            mCommentIcon.setVisibility(View.VISIBLE);
        }
    }

    @OnTouch(R.id.write_a_comment)
    boolean onWriteACommentTouch(View v, MotionEvent event) {
        // Before the first bind there is no story, so the touch is not consumed.
        if (story == null) {
            return false;
        }

        // The touch mirrors the pressed state onto the whole footer container. The action runs on
        // ACTION_UP, and ACTION_CANCEL only clears the pressed state.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mContainer.setPressed(true);
        }
        else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            mContainer.setPressed(false);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            mContainer.setPressed(false);
            if (PlatformInfo.getInstance().isLoggedIn()) {
                BulkMessageDetailFragment.show(v.getContext(),
                        story.getBandId(), story.getBandName(), story.getBandImageId(), story.getStoryToken(), true, false);
            }
            else {
                AppServices.getLoginHelper().showLogin(v.getContext());
            }
        }
        // Once a story is bound, every touch is consumed, ACTION_MOVE included, so the
        // write-a-comment view's own touch handling does not receive these events.
        return true;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Events for other stories are skipped by comparing story tokens. A matching event
        // recomputes the label from the story's stored count plus or minus one; it does not add to
        // the value shown last.
        if (arg instanceof CommentAddedEvent) {
            CommentAddedEvent e = (CommentAddedEvent) arg;
            if (story.getStoryToken().equals(e.getStoryToken())) {
                updateCommentCount(story.getNumComments() + 1);
            }
        }
        if (arg instanceof CommentDeletedEvent) {
            CommentDeletedEvent e = (CommentDeletedEvent) arg;
            if (story.getStoryToken().equals(e.getStoryToken())) {
                updateCommentCount(story.getNumComments() - 1);
            }
        }
    }
}
