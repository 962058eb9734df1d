/*
 * Shows a thank-you story header by loading the band image into a bubble header and showing the
 * thanks title. The title, date and type icon are hidden. The constructor only looks up views.
 * bind does all the work and attaches no click handling.
 */
package app.messaging.stories;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.messaging.data.DeprecatedMessageStory;

import app.feed3.StoryViewHolder;

public class ThanksStoryViewHolder extends StoryViewHolder {
    public ImageView bandImage;
    public TextView thanksView;
    public TextView dateView;
    public ImageView typeIcon;
    public TextView titleView;

    public DeprecatedMessageStory story;

    public View headerContainer;

    public ThanksStoryViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        titleView = itemView.findViewById(R.id.title);
        typeIcon = itemView.findViewById(R.id.type_icon);
        dateView = itemView.findViewById(R.id.story_date);
        thanksView = itemView.findViewById(R.id.thanks_title);
        bandImage = itemView.findViewById(R.id.image);
        headerContainer = itemView.findViewById(R.id.header_container);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int storyIndex, int screenWidth, int screenHeight, Story story, boolean isListening, View.OnClickListener clickListener) {
        Context context = itemView.getContext();

        this.story = (DeprecatedMessageStory)story;

        Image.loadBandImageIntoBubbleHeader(bandImage, this.story.getBandImageId());
        // The date text is filled, from milliseconds divided by 1000, even though this bind then
        // hides the date view. The text shows only if that view's visibility changes.
        dateView.setText(com.mivevex.android.shared.util.Utils.formatDate(context.getResources(), story.getStoryDateMillis() / 1000));
        // Visibility is set on every bind for all four views, so reused holders end up in the same
        // state.
        titleView.setVisibility(View.GONE);
        thanksView.setVisibility(View.VISIBLE);
        dateView.setVisibility(View.GONE);
        typeIcon.setVisibility(View.GONE);
    }
}
