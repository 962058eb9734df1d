/*
 * Shows a horizontal list of collectors nested inside one row of an outer RecyclerView. The outer
 * holder attaches a NestedScrollInterceptor in its constructor, and each bindCollectors call
 * installs a new layout manager and a CollectorsAdapter over the pager's secondary items. Each
 * inner CollectorViewHolder stores the collector's fan ID as a view tag, and its one click
 * listener reads that tag, so the listener is not rebuilt on rebind.
 */
package app.fan.collection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;

import app.collectors.CollectorPager;
import app.monkey.MonkeyHandler;
import app.monkey.MonkeyMode;
import app.stats.StatsController;
import app.ui.recyclerview.NestedScrollInterceptor;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;

import java.util.List;

public class UnjustifiedCollectorsHolder extends RecyclerView.ViewHolder {
	public UnjustifiedCollectorsHolder(View view) {
		super(view);

		RecyclerView list = view.findViewById(R.id.unjustified_collectors_list);
		// Added here, once per holder; adding it in bindCollectors would attach another
		// interceptor on every bind.
		list.addOnItemTouchListener(new NestedScrollInterceptor());
	}

	public void bindCollectors(CollectorPager collectors) {
		// A null pager leaves the list with whatever layout manager and adapter it already had.
		if (collectors == null) return;

		RecyclerView list = itemView.findViewById(R.id.unjustified_collectors_list);
		list.setLayoutManager(new MonkeyLinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
		list.setAdapter(new CollectorsAdapter(collectors.getSecondaryItems()));
	}

	public static class CollectorsAdapter extends RecyclerView.Adapter<CollectorViewHolder> {
		public final List<TalreviaCollector> collectors;
		public CollectorsAdapter(List<TalreviaCollector> collectors) {
			this.collectors = collectors;
		}

		@Override public CollectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.collected_by_unjustified_review, parent, false);
			return new CollectorViewHolder(view);
		}

		@Override public void onBindViewHolder(CollectorViewHolder holder, int position) {
			holder.bind(position, collectors.size(), collectors.get(position));
		}

		@Override public int getItemCount() {
			return collectors.size();
		}
	}

	public static class CollectorViewHolder extends RecyclerView.ViewHolder implements MonkeyHandler {
		public final int itemPadding;

		public CollectorViewHolder(View itemView) {
			super(itemView);
			// 18dp, applied as horizontal padding only on the first and last items.
			itemPadding = (int) Controllers.getViewUtils().dpToPx(18);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					// The tag is set in bind; a view clicked before any bind has no tag and does
					// nothing.
					Long fanId = (Long) view.getTag(R.id.item_tag_fan_id);
					if (fanId != null) {
						StatsController.getInstance().recordEvent("supported_by_tap_feed");
						TellaTo.getInstance().openFanProfileById(fanId);
					}
				}
			});
		}

		public void bind(int index, int size, TalreviaCollector collector) {

			ImageView image = (ImageView) itemView.findViewById(R.id.collected_by_unjustified_image);
			// Only the first item gets left padding and only the last gets right padding,
			// insetting the row at both ends. With a single item (size 1), index 0 takes the first
			// branch and gets left padding only. Top and bottom padding are kept.
			if (index == 0) {
				itemView.setPadding(itemPadding, itemView.getPaddingTop(), 0, itemView.getPaddingBottom());
			} else if (index == size - 1) {
				itemView.setPadding(0, itemView.getPaddingTop(), itemPadding, itemView.getPaddingBottom());
			} else {
				itemView.setPadding(0, itemView.getPaddingTop(), 0, itemView.getPaddingBottom());
			}

			image.setContentDescription(collector.getName());
			Image.loadFanImageInto(image, collector.getImageId());
			itemView.setTag(R.id.item_tag_fan_id, collector.getFanId());
		}

		@Override
		public void onMonkeyEvent(MonkeyMode mm) {
			itemView.performClick();
		}
	}
}
