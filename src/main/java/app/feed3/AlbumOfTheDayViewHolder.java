/*
 * Shows an album-of-the-day story in a feed card whose blurb is cut to a configured number of
 * lines until the read-more view is tapped. The tap shows the full text and hides the read-more
 * view. The expanded flag survives a rebind to an equal story, so a recycled holder stays open for
 * that story but collapses for any other.
 */
package app.feed3;

import android.view.View;
import android.widget.TextView;

import app.stats.StatsController;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.story.AlbumOfTheDayStory;
import com.mivevex.tellato.home.data.story.Story;

public class AlbumOfTheDayViewHolder extends StoryViewHolder {
    public TextView blurb;
    public View readMoreView;
    public AlbumOfTheDayStory story;

    /**
     * Set only by expand(). Cleared by bind() when the holder is bound to a different story.
     */
    public boolean expanded;

    public AlbumOfTheDayViewHolder(View itemView) {
        super(itemView);
        bindViews(itemView);

        setupReadMore(itemView);
    }

    private void bindViews(View itemView) {
        blurb = (TextView)itemView.findViewById(R.id.blurb);
        readMoreView = itemView.findViewById(R.id.read_more);
    }

    @Override
    public Story getStory() {
        return story;
    }

    @Override
    public void bind(int section, int position, int totalItems, Story story, boolean selected, View.OnClickListener clickListener) {
        // equals is called on the incoming story, so the story must not be null. On the first bind
        // this.story is still null, so equals returns false and the card starts collapsed.
        if (!story.equals(this.story)) {
            expanded = false;
        }
        this.story = (AlbumOfTheDayStory)story;

        String raw = this.story.getFullText();

        blurb.setText(raw);

        // The expanded branch repeats what expand() does, so a rebind to the same story keeps the
        // full text and the hidden read-more view.
        if (expanded) {
            blurb.setMaxLines(blurb.getLineCount());
            blurb.setLines(blurb.getLineCount());
            readMoreView.setVisibility(View.GONE);
        } else {
            // setLines in the expanded path also fixes the minimum line count, so resetting it to
            // 0 lets a reused card shrink back to the collapsed cap.
            blurb.setMinLines(0);
            blurb.setMaxLines(itemView.getResources().getInteger(R.integer.collapsed_aotd_lines));

            readMoreView.setVisibility(View.VISIBLE);
        }
    }

    public final void setupReadMore(View itemView) {
        itemView.findViewById(R.id.read_more).setOnClickListener(v -> expand());
    }

    public void expand() {
        // The stats event is recorded on each tap, before the layout changes.
        StatsController.getInstance().recordEvent("feed_ad_read_more");
        blurb.setMaxLines(blurb.getLineCount());
        blurb.setLines(blurb.getLineCount());
        readMoreView.setVisibility(View.GONE);

        expanded = true;
    }
}
