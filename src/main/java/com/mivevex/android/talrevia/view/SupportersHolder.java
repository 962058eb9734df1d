/*
 * Shows a horizontal carousel of supporter images, each opening that supporter's fan page when
 * tapped. Every bind calls update with the SupportersManager and a stats event name. update
 * installs a fresh layout manager and SupportersAdapter over getUnjustifiedSupporters. The adapter
 * passes the event name to each SupporterHolder it creates. On click, that holder records the
 * event and opens the fan page for the fan id stored in the view's tag by its last bind.
 */
package com.mivevex.android.talrevia.view;

import android.support.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivevex.android.R;
import com.mivevex.android.band.model.BandFull;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.android.monkey.widget.MonkeyLinearLayoutManager;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.shared.widget.recyclerview.DisableParentScrollListener;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.PackageDetails;
import com.mivevex.android.talrevia.model.TalreviaInfo;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;
import com.mivevex.generated.Controllers;

import java.util.List;

public class SupportersHolder extends ViewHolder {

    public static final int VIEW_TYPE = R.id.talrevia_collected_by_supporters;
    public static final int LAYOUT = R.layout.talrevia_collected_by_supporters_recycler;

    public  SupportersHolder(View rootView) {
        super(rootView);
        RecyclerView recyclerView = itemView.findViewById(R.id.unjustified_collectors_list);
        recyclerView.addOnItemTouchListener(new DisableParentScrollListener()); // Prevent scrolling parent when carousel is touched
    }

    @Override
    public void setLimitedTalreviaData(TalreviaInfo talrevia, DiscoverSpec spec, SupportersManager supporters, boolean[] isLyricsVisibleByTrackId, int selectedTrack, int trackListTopMargin) {
        // Limited data records "supported_by_tap_talrevia". Owned and merch data both record
        // "supported_by_tap_limited_talrevia".
        update(supporters, "supported_by_tap_talrevia");
    }

    @Override
    public void setOwnedTalreviaData(OwnedTalreviaDeets talrevia, DiscoverSpec spec, SupportersManager supporters, boolean[] isLyricsVisibleByTrackId, int selectedTrack, int trackListTopMargin) {
        update(supporters, "supported_by_tap_limited_talrevia");
    }

    @Override
    public void setMerchData(PackageDetails details, BandFull band, SupportersManager supporters, int verticalMargin) {
        update(supporters, "supported_by_tap_limited_talrevia");
    }

    /**
     * A new layout manager and adapter are made on every call, so the carousel always reflects the
     * latest bind's supporters and event name.
     */
    public  void update(SupportersManager supporters, String tapEvent) {
        RecyclerView recycler = itemView.findViewById(R.id.unjustified_collectors_list);
        recycler.setLayoutManager(new MonkeyLinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        recycler.setAdapter(new SupportersAdapter(supporters.getUnjustifiedSupporters(), tapEvent));
    }

    private static class SupportersAdapter extends RecyclerView.Adapter<SupporterHolder> {

        /**
         * Kept as passed in, and the size and position lookups both read this same list.
         */
        private final List<TalreviaCollector> mSupporters;
        private final String mTapEvent;

        public SupportersAdapter(List<TalreviaCollector> list, String tapEvent) {
            mSupporters = list;
            mTapEvent = tapEvent;
        }

        @Override
        public SupporterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            // The tap event is fixed per holder when it is created and is not changed by later
            // binds.
            return new SupporterHolder(inf.inflate(SupporterHolder.LAYOUT, parent, false), mTapEvent);
        }

        @Override
        public void onBindViewHolder(SupporterHolder holder, int position) {
            // The list size is passed along so the holder can tell when it is at the last
            // position.
            holder.update(position, mSupporters.size(), mSupporters.get(position));
        }

        @Override
        public int getItemCount() {
            return mSupporters.size();
        }
    }

    private static class SupporterHolder extends RecyclerView.ViewHolder implements MonkeyableHolder {

        public static final int LAYOUT = R.layout.collected_by_unjustified_review;

        /**
         * The left and right paddings come from the inflated layout at construction, so every bind
         * can restore them after the view carried first-item or last-item padding.
         */
        private final int mFirstItemPadding;
        private final int mPaddingRight;
        private final int mPaddingLeft;
        private final String mTapEvent;

        private View.OnClickListener mItemClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set on every update, so it is absent only before the first bind. A
                // null id makes the click do nothing, with no event recorded.
                Long fanId = (Long) v.getTag(R.id.fan_id);
                if (fanId != null) {
                    Controllers.stats().recordEvent(mTapEvent);
                    Controllers.views().showFan(v.getContext(), fanId);
                }
            }
        };

        public SupporterHolder(View itemView, String tapEvent) {
            super(itemView);
            itemView.setOnClickListener(mItemClicked);
            // 20dp converted to pixels and used as the outer padding at both ends of the carousel.
            mFirstItemPadding = (int) Controllers.views().dipToPixels(20);
            mPaddingLeft = itemView.getPaddingLeft();
            mPaddingRight = itemView.getPaddingRight();
            mTapEvent = tapEvent;
        }

        public void update(int position, int size, @NonNull TalreviaCollector supporter) {
            ImageView imgView = itemView.findViewById(R.id.collected_by_unjustified_image);
            // With three supporters, position 0 gets 20dp on the left and the layout's right
            // padding. Position 2 gets the layout's left padding and 20dp on the right. Position 1
            // keeps the layout's own paddings. A single supporter takes only the first branch.
            if (position == 0) {
                itemView.setPadding(mFirstItemPadding, itemView.getPaddingTop(), mPaddingRight, itemView.getPaddingBottom());
            } else if (position == size - 1) {
                itemView.setPadding(mPaddingLeft, itemView.getPaddingTop(), mFirstItemPadding, itemView.getPaddingBottom());
            } else {
                itemView.setPadding(mPaddingLeft, itemView.getPaddingTop(), mPaddingRight, itemView.getPaddingBottom());
            }
            // When the supporter's fan id matches Controllers.bio().getId(), the image id comes
            // from Controllers.bio() rather than from the supporter record.
            Image.loadFanImageInto(imgView, (supporter.getFanId() == Controllers.bio().getId()) ? Controllers.bio().getImageId() : supporter.getImageId());
            itemView.setTag(R.id.fan_id, supporter.getFanId());
        }

        @Override
        public void monkeyTestAction(MonkeyController monkey) {
            // Goes through the same click listener as a real tap, including the stats event and
            // fan page.
            itemView.performClick();
        }
    }
}
