/*
 * Binds a story card whose expansion button tells the story's collector pager to show all
 * collectors. The monkey handler clicks that same button. Each bind replaces the button's listener
 * with one tied to the pager of the current story.
 */
package app.feed3;

import android.view.View;

import api.Controllers;
import app.collectors.CollectorPager;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.story.Story;

import java.lang.ref.WeakReference;

public class ExpandableStoryViewHolder extends StoryViewHolder implements MonkeyHandler {
    public Story story;

    public ExpandableStoryViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int section, int position, int totalItems, Story story, boolean selected, View.OnClickListener clickListener) {
        this.story = story;

        // A new listener is built on every bind, so a recycled view never points at the previous
        // story's pager. If getViewModel gives null, the reference holds null and clicks do
        // nothing.
        itemView.findViewById(R.id.expansion_button).setOnClickListener(new ExpansionClickListener(Controllers.getHomeFeedController().getViewModel(story)));
    }

    /**
     * Shows all collectors of the pager, if it is still alive.
     */
    public static class ExpansionClickListener implements View.OnClickListener {
        /**
         * The pager is held weakly, so a listener left on a view does not keep it alive. Once the
         * pager is collected, get() returns null and onClick returns early.
         */
        public final WeakReference<CollectorPager> ref;

        public ExpansionClickListener(CollectorPager pager) {
            this.ref = new WeakReference<>(pager);
        }

        @Override
        public void onClick(View v) {
            CollectorPager pager = ref.get();
            if (pager == null) return;
            pager.setShowAll(true);
        }
    }

    @Override
    public void onMonkeyEvent(MonkeyMode mode) {
        // Needs a prior bind, since the button has no listener before one.
        itemView.findViewById(R.id.expansion_button).performClick();
    }
}
