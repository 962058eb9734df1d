/*
 * Shows a horizontal strip of the fans who collected a story, each as a tappable image. The
 * constructor gives the inner RecyclerView a pool from RecyclerPools, a horizontal layout manager
 * and a RecyclerHelper touch listener. bind fetches the story's collector info and installs a
 * fresh SupportersAdapter over its collectors. The adapter creates a CollectorViewHolder for each
 * image. Each holder pads the ends of the strip, loads the fan's image and tags its view with the
 * fan id, which the holder's click handler reads back to open that fan.
 */
package com.mivevex.android.home.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.home.widget.RecyclerPools;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;
import collectors.CollectorInfo;
import recycler.RecyclerHelper;
import analytics.EventTracker;
import playback.StoryBindable;
import playback.PlaybackEvent;
import services.AppServices;

import java.util.List;

public class SupportersHolder extends StoryViewHolder {

    @BindView(R.id.unjustified_collectors_list)
    RecyclerView mRecycler;

    private Story story;

    public SupportersHolder(View rootView) {
        super(rootView);
        ButterKnife.bind(this, rootView);

        // Recycled views come from the pool supplied by RecyclerPools rather than from one owned
        // only by this list.
        mRecycler.setRecycledViewPool(RecyclerPools.getSupportersPool());
        mRecycler.setLayoutManager(new MonkeyLinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
        mRecycler.addOnItemTouchListener(new RecyclerHelper());

    }

    @Override
    public void bind(
            int adapterPosition,
            int positionInContent,
            int numMagpieItemsInSection,
            Story story,
            boolean previousLaunchWasAlbum,
            View.OnClickListener clickListener) {
        this.story = story;
        CollectorInfo collectorInfo = AppServices.stories().getCollectorInfo(story);
        RecyclerView recycler = (RecyclerView) itemView.findViewById(R.id.unjustified_collectors_list);
        // With no collector info the adapter is removed, so a reused row does not keep showing the
        // previous story's supporters.
        if (collectorInfo == null) {
            recycler.setAdapter(null);
            return;
        }
        // A new adapter is created on every bind, over the list returned by the collector info.
        recycler.setAdapter(new SupportersAdapter(collectorInfo.getCollectors()));
    }

    @Override
    public Story getStory() {
        return story;
    }

    private static class CollectorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, StoryBindable {

        /**
         * 18 dp converted to pixels; it is added before the first image and after the last one.
         */
        private final int itemPadding;

        CollectorViewHolder(View itemView) {
            super(itemView);
            itemPadding = (int)AppServices.ui().dpToPx(18.0f);
            itemView.setOnClickListener(this);
        }

        public void bindCollector(int positionInGroup, int groupSize, TalreviaCollector collector) {
            ImageView image = (ImageView) itemView.findViewById(R.id.collected_by_unjustified_image);
            // Only the ends of the strip get horizontal padding, and top and bottom padding are
            // kept. A lone item (groupSize 1) takes this first branch, so it gets left padding
            // only.
            if (positionInGroup == 0) {
                itemView.setPadding(itemPadding, itemView.getPaddingTop(),
                        0, itemView.getPaddingBottom());
            }
            else if (positionInGroup == groupSize - 1) {
                itemView.setPadding(0, itemView.getPaddingTop(),
                        itemPadding, itemView.getPaddingBottom());
            }
            else {
                itemView.setPadding(0, itemView.getPaddingTop(),
                        0, itemView.getPaddingBottom());
            }
            image.setContentDescription(collector.getName());
            // When the collector is the current account's own fan id, the account's image id is
            // used instead of the collector's.
            Image.loadFanImageInto(image, collector.getFanId() == AppServices.account().getFanId() ? AppServices.account().getImageId() : collector.getImageId());
            // The fan id is stored on the view so that onClick can read it back.
            itemView.setTag(R.id.item_tag_fan_id, collector.getFanId());
        }

        @Override
        public void onPlaybackEvent(PlaybackEvent event) {
            itemView.performClick(); // handled like a tap on the item
        }

        @Override
        public void onClick(View v) {
            // A view without a fan-id tag is ignored. Otherwise the tap is tracked and TellaTo
            // shows that fan.
            Long id = (Long) v.getTag(R.id.item_tag_fan_id);
            if (id != null) {
                EventTracker.getInstance().track("supported_by_tap_feed");
                TellaTo.get().showFan(id);
            }
        }
    }

    private static class SupportersAdapter extends RecyclerView.Adapter {

        /**
         * Collectors exactly as handed over by bind; both the item count and position lookups read
         * this list.
         */
        private final List<TalreviaCollector> collectors;

        SupportersAdapter(List<TalreviaCollector> collectors) {
            this.collectors = collectors;
        }

        public CollectorViewHolder createCollectorViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new CollectorViewHolder(inflater.inflate(R.layout.collected_by_unjustified_review, parent, false));
        }

        public void bindCollectorViewHolder(CollectorViewHolder holder, int position) {
            holder.bindCollector(position, collectors.size(), collectors.get(position));
        }


        //
        // RecyclerView.Adapter Implementation

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCollectorViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCollectorViewHolder((CollectorViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return collectors.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every item reports the same view type, a resource id constant.
            return R.id.feed_story_supporters_adapter_item;
        }
    }


}
