/*
 * Displays a horizontal list of suggested fans inside a feed card. The constructor configures the
 * nested RecyclerView once, with a shared pool, a horizontal layout manager and a scroll
 * interceptor. `bind` builds a SuggestedFanAdapter only for a SuggestedFansStory and shows the
 * title only after the first position.
 */
package app.feed3;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.home.data.story.SuggestedFansStory;

import app.feed.SuggestedFanAdapter;
import app.ui.recyclerview.NestedScrollInterceptor;
import com.mivevex.android.home.widget.SharedViewPool;

public class SuggestedFansViewHolder extends StoryViewHolder {
	private Story story;

	public SuggestedFansViewHolder(View itemView) {
		super(itemView);

		RecyclerView recycler = itemView.findViewById(R.id.suggestions);
		// The shared pool from SharedViewPool lets item views be reused across these nested lists.
		recycler.setRecycledViewPool(SharedViewPool.getInstance());

		LinearLayoutManager layoutManager = new MonkeyLinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
		recycler.setLayoutManager(layoutManager);

		recycler.addOnItemTouchListener(new NestedScrollInterceptor());
	}

	@Override
	public Story getStory() {
		return story;
	}

	@Override
	public void bind(int viewType, int position, int itemCount, Story story, boolean lastSwipedStoryView, View.OnClickListener clickListener) {
		this.story = story;
		RecyclerView recycler = itemView.findViewById(R.id.suggestions);

		// A new adapter is created on each bind for a SuggestedFansStory; other story types leave
		// the current adapter in place.
		if (story instanceof SuggestedFansStory) {
			SuggestedFansStory fans = (SuggestedFansStory) story;
			SuggestedFanAdapter adapter = new SuggestedFanAdapter(fans.getSuggestedFans(), 4);
			// Turns off nested scrolling so the inner list does not take part in the parent's
			// nested scrolling.
			recycler.setNestedScrollingEnabled(false);
			recycler.setAdapter(adapter);
		}

		View suggestionsTitle = itemView.findViewById(R.id.suggestions_title);
		// Only display the title for the cards that aren't rendered first.
		suggestionsTitle.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
	}
}
