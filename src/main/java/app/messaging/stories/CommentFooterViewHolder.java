/*
 * Shows a comment count and icon under a message story, and keeps the count current by observing
 * the message controller's events. The constructor registers the holder as an observer,
 * re-registers it on window attach, and removes it on detach. bind sets the count from the story
 * and picks either a new-activity icon or a plain one. Footer taps and write-a-comment touches
 * open the message detail screen with different trailing flags, or show an offline snackbar.
 * update adjusts the shown count by one when a reply or comment token event matches the bound
 * story.
 */
package app.messaging.stories;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;
import com.mivevex.shared.data.MessageToken;
import com.mivevex.shared.platform.Platform;

import api.Controllers;
import app.messaging.BulkMessageDetailFragment;
import app.feed3.StoryViewHolder;
import app.token.CommentMessageTokens;
import app.token.ReplyMessageTokens;
import androidx.core.content.ContextCompat;

import java.util.Observable;
import java.util.Observer;

/**
 * View holder for the comment footer of a message story.
*/
public class CommentFooterViewHolder extends StoryViewHolder implements Observer {
    public View footerContainer;
    public ImageView commentIcon;
    public TextView countLabel;

    public View shadowContainer;

    public DeprecatedMessageStory story;


    public CommentFooterViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
        bindClickListeners(itemView);

        // java.util.Observable.addObserver ignores an observer that is already registered, so this
        // call and the attach callback do not register the holder twice.
        Controllers.getMessageController().getEvents().addObserver(this);
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Controllers.getMessageController().getEvents().addObserver(CommentFooterViewHolder.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // On detach the holder is removed, so events stop reaching it while it is off the
                // window. The next attach adds it back.
                Controllers.getMessageController().getEvents().deleteObserver(CommentFooterViewHolder.this);
            }
        });
    }

    private void bindClickListeners(View itemView) {
        View footerContainerView = itemView.findViewById(R.id.comment_footer_container);
        footerContainerView.setOnClickListener(v -> onFooterClick(v));

        View writeACommentView = itemView.findViewById(R.id.write_a_comment);
        // Returning true consumes every event on this view. The boolean returned by
        // onWriteCommentTouch is ignored here.
        writeACommentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                onWriteCommentTouch(v, motionEvent);
                return true;
            }
        });
    }

    private void bindViews(View itemView) {
        countLabel = itemView.findViewById(R.id.comment_count_label);
        commentIcon = itemView.findViewById(R.id.comment_icon);
        footerContainer = itemView.findViewById(R.id.comment_footer_container);

        shadowContainer = itemView.findViewById(R.id.shadow_container);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int storyIndex, int screenWidth, int screenHeight, Story story, boolean isListening, View.OnClickListener clickListener) {
        this.story = (DeprecatedMessageStory)story;
        Context context = itemView.getContext();
        Resources res = context.getResources();

        // The count starts from the story's stored value. Later events also compute from this
        // stored value, not from the displayed text.
        updateCommentCount(this.story.getNumComments());

        // The new-comment icon appears only when the story has unread activity and the controller
        // has not recorded the story as dismissed.
        if (this.story.hasUnreadActivity() && !Controllers.getMessageController().isStoryDismissed(this.story.getStoryToken())) {
            commentIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_comment_new));
        } else {
            commentIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_comment));
        }
    }

    public void onFooterClick(View v) {
        if (Platform.getNetwork().isConnected()) {
            // The seventh argument is true only for this footer tap. Header and message taps pass
            // false for both trailing flags.
            BulkMessageDetailFragment.launchDetail(
                    v.getContext(),
                    story.getBandId(),
                    story.getBandName(),
                    story.getBandImageId(),
                    story.getStoryToken(),
                    false,
                    true);
        } else {
            Controllers.getViewUtils().showOfflineSnackbar(v.getContext());
        }
    }

    public boolean onWriteCommentTouch(View v, MotionEvent event) {
        // Touches that arrive before any bind are not consumed and return false.
        if (story == null) {
            return false;
        }

        // The pressed state is mirrored onto the footer container, so the whole footer shows touch
        // feedback. A cancel clears that state without opening anything.
        if ( event.getAction() == MotionEvent.ACTION_DOWN){
            footerContainer.setPressed(true);
        }
        else if ( event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            footerContainer.setPressed(false);
        }
        else if ( event.getAction() == MotionEvent.ACTION_UP)
        {
            // Only ACTION_UP launches the detail screen, and it sets the sixth argument to true,
            // unlike the footer tap.
            footerContainer.setPressed(false);

            if (Platform.getNetwork().isConnected()) {
                BulkMessageDetailFragment.launchDetail(
                        v.getContext(),
                        story.getBandId(),
                        story.getBandName(),
                        story.getBandImageId(),
                        story.getStoryToken(),
                        true,
                        false);
            } else {
                Controllers.getViewUtils().showOfflineSnackbar(v.getContext());
            }
        }

        return true;
    }

    // helpers

    public final void updateCommentCount(int commentCount) {
        Resources res = itemView.getResources();
        // getQuantityString picks the plural form for the count and also passes the count as the
        // format argument. For example, 1 gives the singular form and 3 gives the plural.
        String label = res.getQuantityString(R.plurals.comment_count, commentCount, commentCount);
        countLabel.setText(label);

        // A zero or negative count hides both the label and the icon, so the icon chosen in bind
        // is not visible.
        if (commentCount <= 0) {
            countLabel.setVisibility(View.GONE);
            commentIcon.setVisibility(View.GONE);
        } else {
            countLabel.setVisibility(View.VISIBLE);
            commentIcon.setVisibility(View.VISIBLE);
        }
    }

    // implement Observer

    @Override
    public void update(Observable observable, Object arg) {
        if(arg instanceof ReplyMessageTokens){
            MessageToken messageToken = ((ReplyMessageTokens)arg).getMessageToken();
            // The shown count becomes the stored count plus one. For example, a stored 4 shows 5,
            // and a second matching event shows 5 again unless the stored count has changed.
            if(story.getStoryToken().equals(messageToken)){
                // comment bumped
                updateCommentCount(story.getNumComments() + 1);
            }
        }
        // This is a separate if rather than an else-if. Here the shown count is the stored count
        // minus one; for example, a stored 1 shows 0, which hides the label and icon.
        if(arg instanceof CommentMessageTokens){
            MessageToken messageToken = ((CommentMessageTokens)arg).getMessageToken();
            if(story.getStoryToken().equals(messageToken)){
                // comment removed
                updateCommentCount(story.getNumComments() - 1);
            }
        }
    }
}
