/*
 * Displays a horizontally scrolling row of collectors for a feed story. `bind` asks the home feed
 * controller for the story's CollectorPager and wraps its secondary items in a new
 * CollectorsAdapter. Each CollectorViewHolder pads the row edges, loads the collector's image and
 * stores the fan id as a view tag, which a tap reads to open that fan's profile. The nested list's
 * pool, horizontal layout manager and scroll interceptor are set once in the constructor, so binds
 * only swap adapters.
 */
package app.feed3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;
import app.collectors.CollectorPager;
import app.stats.StatsController;
import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;

import java.util.List;

import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.ui.recyclerview.NestedScrollInterceptor;
import com.mivevex.android.home.widget.SharedViewPool;

public class CollectorsViewHolder extends StoryViewHolder {
	private Story story;

	private RecyclerView collectorsList;

	public CollectorsViewHolder(View itemView) {
		super(itemView);
		findViews(itemView);

		// Set once per holder. Later binds replace only the adapter, so pooled item views stay
		// available across rebinds.
		collectorsList.setRecycledViewPool(SharedViewPool.getInstance());

		LinearLayoutManager layoutManager = new MonkeyLinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
		collectorsList.setLayoutManager(layoutManager);

		// Added in the constructor, not in `bind`, because each `addOnItemTouchListener` call adds
		// another listener and rebinding would stack them.
		collectorsList.addOnItemTouchListener(new NestedScrollInterceptor());
	}

	private void findViews(View itemView) {
		collectorsList = itemView.findViewById(R.id.unjustified_collectors_list);
	}

	@Override
	public Story getStory() {
		return story;
	}

	@Override
	public void bind(int viewType, int position, int itemCount, Story story, boolean lastSwipedStoryView, View.OnClickListener clickListener) {
		this.story = story;

		CollectorPager collection = Controllers.getHomeFeedController().getViewModel(story);

		// With no pager, the list is cleared so no previous story's collectors remain.
		if (collection == null) {
			collectorsList.setAdapter(null);
			return;
		}

		RecyclerView recyclerView = itemView.findViewById(R.id.unjustified_collectors_list);
		// A fresh adapter is built on every bind, so the row shows the current story's collectors.
		// The adapter keeps the list it is given and reads its size and items from it.
		CollectorsAdapter adapter = new CollectorsAdapter(collection.getSecondaryItems());
		recyclerView.setAdapter(adapter);
	}

	private static class CollectorViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler, View.OnClickListener {
		private final int edgePadding;
		private final int defaultRightPadding;

		public CollectorViewHolder(View itemView) {
			super(itemView);
			// 18 dp converted to pixels once per holder; used as the outer padding on the first
			// and last items.
			this.edgePadding = (int) Controllers.getViewUtils().dpToPx(18);
			// Captures the layout's own right padding before any bind changes it, so later binds
			// can restore it on reused views.
			this.defaultRightPadding = itemView.getPaddingRight();
			itemView.setOnClickListener(this);
		}

		public void bindCollector(int position, int numCollectors, TalreviaCollector collector) {
			ImageView userImage = itemView.findViewById(R.id.collected_by_unjustified_image);

			// Every branch sets both side paddings because holders are reused at other positions.
			// With 3 collectors, position 0 gets left edge padding, position 2 gets right edge
			// padding and position 1 gets neither. With a single collector only the first branch
			// runs, giving left edge padding and the default right padding.
			if (position == 0) {
				itemView.setPadding(edgePadding, itemView.getPaddingTop(), defaultRightPadding, itemView.getPaddingBottom());
			} else if (position == numCollectors - 1) {
				itemView.setPadding(0, itemView.getPaddingTop(), edgePadding, itemView.getPaddingBottom());
			} else {
				itemView.setPadding(0, itemView.getPaddingTop(), defaultRightPadding, itemView.getPaddingBottom());
			}

			userImage.setContentDescription(collector.getName());

			long imageId;
			// When the collector's fan id equals the bio controller's id, the image id comes from
			// the bio controller instead of the collector record.
			if (collector.getFanId() == Controllers.getBioController().getId()) {
				imageId = Controllers.getBioController().getImageId();
			} else {
				imageId = collector.getImageId();
			}

			Image.loadFanImageInto(userImage, imageId);

			// Reset on every bind so a reused view's tap opens the current collector, not a
			// previous one.
			itemView.setTag(R.id.item_tag_fan_id, collector.getFanId());
		}

		@Override
		public void onClick(View view) {
			Object tag = view.getTag(R.id.item_tag_fan_id);
			// The tag is set only in `bindCollector`, so a view that was never bound ignores taps.
			if (tag != null) {
				StatsController.getInstance().recordEvent("supported_by_tap_feed");
				Long fanId = (Long) tag;
				TellaTo.getInstance().openFanProfileById(fanId);
			}
		}

		@Override
		public void onMonkeyEvent(MonkeyMode mode) {
			// Goes through `performClick` so the same `onClick` path, including the stats event,
			// runs.
			itemView.performClick();
		}
	}

	private static class CollectorsAdapter extends RecyclerView.Adapter<CollectorViewHolder> {
		private final List<TalreviaCollector> collectors;

		public CollectorsAdapter(List<TalreviaCollector> collectors) {
			this.collectors = collectors;
		}

		@Override
		public void onBindViewHolder(CollectorViewHolder holder, int position) {
			holder.bindCollector(position, collectors.size(), collectors.get(position));
		}

		@Override
		public CollectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			return new CollectorViewHolder(inflater.inflate(R.layout.collected_by_unjustified_review, parent, false));
		}

		@Override
		public int getItemViewType(int position) {
			// Every item reports the same view type, a resource id, so all items share one holder
			// type.
			return R.id.feed_story_supporters_adapter_item;
		}

		@Override
		public int getItemCount() {
			return collectors.size();
		}
	}
}
