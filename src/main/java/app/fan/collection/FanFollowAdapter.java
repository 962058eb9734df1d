/*
 * Drives a follow list that shows either followed bands (mode 0), followed fans (mode 1), or a
 * single "not following anyone" row (mode 2). When both lists are non-empty, position 0 holds a
 * tabs row and every follow shifts down by one. mode and the cached itemCount are recomputed
 * together in the constructor, setFollows, setMode and the remove methods, and getItemViewType,
 * getItemId and onBindViewHolder all derive the tabs offset from them. Tab selections reach
 * setMode through this adapter's listener, which is registered only while the tabs row is
 * attached.
 */
package app.fan.collection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.tellato.fan.data.BandFollow;
import com.mivevex.tellato.fan.data.FanFollow;
import com.mivevex.tellato.fan.data.FanFollows;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class FanFollowAdapter extends RecyclerView.Adapter<FollowViewHolder> implements TabLayout.OnTabSelectedListener {

    private final TellaTo app;
    private final boolean loggedInUser;
    private FanFollows follows;
    /**
     * 0 shows bands, 1 shows fans, 2 shows the empty-state row.
     */
    private int mode;
    /**
     * Cached row count; every place that changes mode or the lists must update it before
     * notifying.
     */
    private int itemCount;
    private boolean compact;

    public FanFollowAdapter(Context context, FanFollows follows, int defaultMode, boolean loggedInUser, boolean compact) {
        this.app = (TellaTo) context.getApplicationContext();
        this.follows = follows;
        this.loggedInUser = loggedInUser;
        this.compact = compact;
        this.mode = defaultMode;

        // Example: defaultMode 1 with 3 bands and 0 fans falls through to mode 0 and 3 rows;
        // defaultMode 0 with 3 bands and 2 fans stays in mode 0 with 4 rows, the first being the
        // tabs row.
        if (this.follows.getFollowingBands().isEmpty() && this.follows.getFollowingFans().isEmpty()) {
            this.mode = 2;
            itemCount = 1; // 1 list item with the "not following anyone yet" text
        } else {
            // Any mode other than 0, or mode 0 with no bands, is first turned into mode 1.
            if (this.mode != 0 || this.follows.getFollowingBands().isEmpty()) {
                mode = 1;
            }
            if (mode == 1 && !this.follows.getFollowingFans().isEmpty()) {
                itemCount = this.follows.getFollowingFans().size() + (this.follows.getFollowingBands().isEmpty() ? 0 : 1);
            } else {
                // no fans followed but some bands, so the requested defaultMode is ignored
                mode = 0;
                itemCount = this.follows.getFollowingBands().size() + (this.follows.getFollowingFans().isEmpty() ? 0 : 1);
            }
        }
    }

    public int getMode() {
        return mode;
    }

    @Override
    @NonNull
    public FollowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == R.id.fan_artist_follow_holder) {
            View talreviaItem = inflater.inflate(R.layout.fan_artist_follow_holder, parent, false);
            return new FollowViewHolder(talreviaItem, false);
        } else if (viewType == R.id.fan_artist_tabs_holder) {
            int tabLayoutId = FanArtistTabsHolder.getTabsLayoutId(loggedInUser);
            View collectionTabs = inflater.inflate(tabLayoutId, parent, false);
            // The tabs holder is built with the mode current at creation time, which picks its
            // selected tab.
            return new FanArtistTabsHolder(collectionTabs, mode, loggedInUser);
        }
        // Any other view type, including the not-following-anyone type, gets the empty-state
        // holder.
        View notFollowingAnyone = inflater.inflate(R.layout.not_following_anyone_holder, parent, false);
        return new SimpleNoFollowersHolder(notFollowingAnyone);
    }

    @Override
    public void onBindViewHolder(@NonNull FollowViewHolder holder, int position) {
        // A tabs row exists when the list not being shown is non-empty. Example: mode 0 with 3
        // bands and 2 fans: position 0 binds the tabs row, position 2 binds band index 1.
        final boolean hasTabs = (mode == 0 && !follows.getFollowingFans().isEmpty()) || (mode == 1 && !follows.getFollowingBands().isEmpty());
        final int index = hasTabs ? position - 1 : position;

        if (hasTabs && index < 0) {
            holder.bindEmpty(app, loggedInUser, compact);
        } else if (mode == 0) {
            if (index < follows.getFollowingBands().size()) {
                holder.bindBand(app, follows.getFollowingBands().get(index), loggedInUser, compact);
            } else {
                // An index past the list is logged with the counts instead of binding, leaving the
                // holder as it was.
                BCLog.UI_LOG.errorException(new ArrayIndexOutOfBoundsException("invalid position for followed band: " + index),
                        "Is for logged in user?", loggedInUser,
                        "mode:", mode,
                        "count:", itemCount,
                        "bands:", follows.getFollowingBands().size(),
                        "fans:", follows.getFollowingFans().size());
            }
        } else if (mode == 1) {
            if (index < follows.getFollowingFans().size()) {
                holder.bindFan(app, follows.getFollowingFans().get(index), loggedInUser, false, compact);
            } else {
                BCLog.UI_LOG.errorException(new ArrayIndexOutOfBoundsException("invalid position for followed fan: " + index),
                        "Is for logged in user?", loggedInUser,
                        "mode:", mode,
                        "count:", itemCount,
                        "bands:", follows.getFollowingBands().size(),
                        "fans:", follows.getFollowingFans().size());
            }
        } else {
            holder.bindEmpty(app, loggedInUser, compact);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull FollowViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // The adapter listens to the tabs only while that row is attached, so a detached row stops
        // changing the mode.
        if (holder instanceof FanArtistTabsHolder) {
            ((FanArtistTabsHolder)holder).addTabListener(this);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull FollowViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        if (holder instanceof FanArtistTabsHolder) {
            ((FanArtistTabsHolder)holder).removeTabListener(this);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mode == 0) {
            if (position == 0 && !follows.getFollowingFans().isEmpty()) {
                return R.id.fan_artist_tabs_holder;
            }
            return R.id.fan_artist_follow_holder;
        } else if (mode == 1) {
            if (position == 0 && !follows.getFollowingBands().isEmpty()) {
                return R.id.fan_artist_tabs_holder;
            }
            return R.id.fan_artist_follow_holder;
        }
        return R.id.fan_profile_not_following_anyone_holder;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public long getItemId(int index) {
        // Same tabs test as onBindViewHolder; the tabs row takes ID 0 and follow indexes are
        // shifted back by one.
        if ((mode == 0 && !follows.getFollowingFans().isEmpty()) || (mode == 1 && !follows.getFollowingBands().isEmpty())) {
            if (index > 0) {
                --index;
            } else {
                return 0; // tabs item ID
            }
        }

        if (mode == 0) {
            BandFollow follow = follows.getFollowingBands().get(index);
            return follow.getID() << 32; // shifted to keep band IDs apart from fan IDs
        } else if (mode == 1) {
            FanFollow follow = follows.getFollowingFans().get(index);
            return follow.getID();
        }
        return 0; // not following anyone yet item ID
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tag was set by FanArtistTabsHolder; the bands tag selects mode 0 and any other tag
        // selects mode 1.
        if ((int)tab.getTag() == R.id.item_tag_bands) {
            setMode(0);
        } else {
            setMode(1);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // no-op
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // no-op
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setCompact(boolean compact) {
        // Rebinds all rows only when the compact flag actually changes.
        if (this.compact == compact) {
            return;
        }
        this.compact = compact;
        notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setFollows(FanFollows follows) {
        this.follows = follows;
        // Unlike the constructor, this starts from the current mode, so a list showing fans stays
        // on fans while any fans remain.
        if (this.follows.getFollowingBands().isEmpty() && this.follows.getFollowingFans().isEmpty()) {
            mode = 2;
            itemCount = 1; // 1 list item with the "not following anyone yet" text
        } else {
            if (mode != 0 || this.follows.getFollowingBands().isEmpty()) {
                mode = 1;
            }
            if (mode == 1 && !this.follows.getFollowingFans().isEmpty()) {
                itemCount = this.follows.getFollowingFans().size() + (this.follows.getFollowingBands().isEmpty() ? 0 : 1);
            } else {
                // no fans followed but some bands, so the current mode is ignored
                mode = 0;
                itemCount = this.follows.getFollowingBands().size() + (this.follows.getFollowingFans().isEmpty() ? 0 : 1);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * True when the list not shown in the current mode is non-empty, which is exactly when a tabs
     * row sits at position 0; always false in mode 2.
     */
    private boolean hasFollowsInMode() {
        if (mode == 0) {
            return !follows.getFollowingFans().isEmpty();
        }

        if (mode == 1) {
            return !follows.getFollowingBands().isEmpty();
        }

        return false;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setMode(int mode) {
        // Returns without notifying when mode is unchanged. Example: switching to mode 1 with 3
        // bands and 2 fans gives 1 tabs row plus 2 fans, so 3 rows.
        if (mode == this.mode) {
            return;
        }
        this.mode = mode;
        final int hasFollowsInMode = hasFollowsInMode() ? 1 : 0;
        if (this.mode == 0) {
            itemCount = hasFollowsInMode + follows.getFollowingBands().size();
        }
        if (this.mode == 1) {
            itemCount = hasFollowsInMode + follows.getFollowingFans().size();
        }
        if (this.mode == 2) {
            itemCount = 1; // 1 list item with the "not following anyone yet" text
        }
        this.notifyDataSetChanged();
    }

    public void removeBand(long bandID) {
        // Removes the first band with a matching ID from the list getFollowingBands returns; an
        // unknown ID changes nothing.
        List<BandFollow> followingBands = follows.getFollowingBands();

        int removeIndex = -1;
        for (int index = 0, numBands = followingBands.size(); index < numBands; ++index) {
            BandFollow band = followingBands.get(index);
            if (band.getID() == bandID) {
                removeIndex = index;
                break;
            }
        }

        if (removeIndex != -1) {
            followingBands.remove(removeIndex);

            if (followingBands.isEmpty() && follows.getFollowingFans().isEmpty()) {
                // Both lists are now empty, so the list switches to the single empty-state row.
                setMode(2);
            } else if (followingBands.isEmpty()) {
                // With no bands left, the view switches to the fans list, or drops the tabs row when
                // it already shows fans.
                if (mode == 1) {
                    --itemCount;
                    // Position 0 is the tabs row, which no longer has a second tab to show.
                    notifyItemRemoved(0);
                } else {
                    setMode(1);
                }
            } else if (mode == 0) {
                --itemCount;
                // The removed band's row sits one below its list index when the tabs row is
                // present; in mode 1 no row changes, since bands are not shown.
                notifyItemRemoved(removeIndex + (hasFollowsInMode() ? 1 : 0));
            }
        }
    }

    public void removeFan(long fanID) {
        // Mirror of removeBand with the roles of bands and fans swapped.
        List<FanFollow> followingFans = follows.getFollowingFans();

        int removeIndex = -1;
        for (int index = 0, numFans = followingFans.size(); index < numFans; ++index) {
            FanFollow fan = followingFans.get(index);
            if (fan.getID() == fanID) {
                removeIndex = index;
                break;
            }
        }

        if (removeIndex != -1) {
            followingFans.remove(removeIndex);

            if (followingFans.isEmpty() && follows.getFollowingBands().isEmpty()) {
                setMode(2);
            } else if (followingFans.isEmpty()) {
                // In mode 0 the fans list is the hidden one, so only the tabs row at position 0
                // goes away; in mode 1 the list switches to bands.
                if (mode == 0) {
                    --itemCount;
                    notifyItemRemoved(0);
                } else {
                    setMode(0);
                }
            } else if (mode == 1) {
                --itemCount;
                notifyItemRemoved(removeIndex + (hasFollowsInMode() ? 1 : 0));
            }
        }
    }
}
