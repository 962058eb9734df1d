/*
 * Shows a horizontally scrolling row of supporter avatars inside one feed item. The constructor
 * adds a DisableParentScrollListener to the inner recycler, and bind gives it a horizontal
 * MonkeyLinearLayoutManager and a new SupportersAdapter over the manager's unjustified supporters.
 * The adapter inflates one SupporterHolder per entry and passes it the position and the list size,
 * so the first and last avatars get edge padding. Tapping an avatar reads the fan id that update
 * stored as a view tag and opens that fan.
 */
package com.mivevex.android.fan.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanCollectionItem;
import com.mivevex.android.fan.model.FanTrack;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.shared.widget.recyclerview.DisableParentScrollListener;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;
import com.mivevex.generated.Controllers;

import java.util.List;

public class SupportersHolder extends CollectionWishlistViewHolder {

    public static final int VIEW_TYPE = R.id.feed_story_collected_by_supporters;
    public static final int LAYOUT = R.layout.feed_collected_by_supporters_recycler;

    public SupportersHolder(View itemView) {
        super(itemView);
        RecyclerView recycler = itemView.findViewById(R.id.unjustified_collectors_list);
        // The listener is added once here rather than in bind, because bind runs on every rebind
        // and RecyclerView would keep adding listeners to its list.
        recycler.addOnItemTouchListener(new DisableParentScrollListener());
    }

    @Override
    public void bind(Context ctx, int version, @NonNull FanBio fanBio, @NonNull FanCollectionItem item,
                     @Nullable FanTrack track, SupportersManager supportersManager) {

        // With a null manager, nothing is reset, so a recycled holder keeps the layout manager and
        // adapter from its previous bind.
        if (supportersManager != null) {
            // bind the recycler view
            RecyclerView recycler = itemView.findViewById(R.id.unjustified_collectors_list);
            recycler.setLayoutManager(new MonkeyLinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false));
            // A new adapter is built on each bind; it keeps a reference to the returned list
            // rather than a copy.
            recycler.setAdapter(new SupportersAdapter(supportersManager.getUnjustifiedSupporters()));
        }
    }

    private static class SupportersAdapter extends RecyclerView.Adapter<SupporterHolder> {

        /**
         * Its size drives both the item count and the last-item padding check in
         * SupporterHolder.update.
         */
        private final List<TalreviaCollector> mSupporters;

        SupportersAdapter(List<TalreviaCollector> supporters) {
            mSupporters = supporters;
        }

        @Override
        public SupporterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new SupporterHolder(inflater.inflate(SupporterHolder.LAYOUT, parent, false));
        }

        @Override
        public void onBindViewHolder(SupporterHolder holder, int position) {
            // The total is passed so the holder can tell whether this position is the last one.
            holder.update(position, mSupporters.size(), mSupporters.get(position));
        }

        @Override
        public int getItemCount() {
            return mSupporters.size();
        }
    }

    // each item in the horizontal list
    private static class SupporterHolder extends RecyclerView.ViewHolder implements MonkeyableHolder {

        public static final int LAYOUT = R.layout.collected_by_unjustified_review;
        /**
         * 18dp converted to pixels once per holder; it is used as left padding on the first item
         * and right padding on the last.
         */
        private final int mFirstItemPadding;
        private View.OnClickListener mItemClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is written in update, so a tap only navigates once this view has been
                // bound to a supporter.
                Long fanId = (Long) v.getTag(R.id.fan_id);
                if (fanId != null) {
                    Controllers.stats().recordEvent("supported_by_tap_feed");
                    Controllers.views().showFan(v.getContext(), fanId);
                }
            }
        };

        SupporterHolder(View itemView) {
            super(itemView);
            mFirstItemPadding = (int) Controllers.views().dipToPixels(18);
            itemView.setOnClickListener(mItemClicked);
        }

        public void update(int position, int total, @NonNull TalreviaCollector supporter) {

            ImageView imgView = itemView.findViewById(R.id.collected_by_unjustified_image);

            // Every branch sets the horizontal padding, because recycled views keep padding from
            // earlier positions. With total 3, position 0 gets left padding, 2 gets right padding
            // and 1 gets none; with total 1, position 0 takes the first branch, so only left
            // padding.
            if (position == 0) {
                itemView.setPadding(mFirstItemPadding, itemView.getPaddingTop(), 0, itemView.getPaddingBottom());
            } else if (position == total - 1) {
                itemView.setPadding(0, itemView.getPaddingTop(), mFirstItemPadding, itemView.getPaddingBottom());
            } else {
                itemView.setPadding(0, itemView.getPaddingTop(), 0, itemView.getPaddingBottom());
            }

            imgView.setContentDescription(supporter.getName());
            Image.loadFanImageInto(imgView, supporter.getImageId());

            // Read back by mItemClicked to pick which fan to show.
            itemView.setTag(R.id.fan_id, supporter.getFanId());
        }

        @Override
        public void monkeyTestAction(MonkeyController controller) {
            // Goes through mItemClicked, so it records the tap event and opens the fan only when a
            // fan id is tagged.
            itemView.performClick();
        }
    }
}
