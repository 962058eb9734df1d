/*
 * Binds the header card of a subscription story. The title starts as a fixed supported-by string.
 * For a FolloweeSubscriptionStory whose pager exists, it is replaced by a plural string chosen by
 * the pager's total count. An empty or null service name selects the subscribers plurals; any
 * other name selects the supporters plurals.
 */
package app.feed3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import api.Controllers;
import app.collectors.CollectorPager;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.story.FolloweeSubscriptionStory;
import com.mivevex.tellato.home.data.story.Story;

public class SubscriptionViewHolder extends StoryViewHolder {
    public final TextView title;

    public Story story;

    public SubscriptionViewHolder(View itemView) {
        super(itemView);

        title = (TextView) itemView.findViewById(R.id.title);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int section, int position, int totalItems, Story story, boolean selected, View.OnClickListener clickListener) {
        this.story = story;

        Context context = itemView.getContext();

        // 12dp is converted to pixels on each bind, and the int cast drops any fraction, so 31.5
        // becomes 31. Only the top padding is kept; the other sides are set to 0.
        int padding = (int)Controllers.getViewUtils().dpToPx(12f);
        itemView.findViewById(R.id.title).setPadding(0, padding, 0, 0);

        // Set before the type check, so other story types and a missing pager still show this
        // default.
        title.setText(R.string.supported_by);

        if (story instanceof FolloweeSubscriptionStory) {
            FolloweeSubscriptionStory subStory = (FolloweeSubscriptionStory) story;

            CollectorPager pager = Controllers.getHomeFeedController().getViewModel(story);

            Resources res = context.getResources();
            if (pager != null) {
                // The total count only selects the plural form; no format arguments are passed.
                String text = res.getQuantityString(TextUtils.isEmpty(subStory.getServiceName()) ? R.plurals.subscribers : R.plurals.supporters,
                                                             pager.getTotalCount());
                title.setText(text);
            }
        }

    }

}
