package com.mivevex.android.fan.view;

import android.content.Context;
import com.google.android.material.tabs.TabLayout;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.tellato.fan.data.FollowedBand;
import com.mivevex.tellato.fan.data.FollowedFollowingFan;
import com.mivevex.tellato.fan.data.FollowsResponse;
import com.mivevex.shared.util.BCLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * The adapter provides views for followed bands and fans, with tabs to switch between
 * them when both are present.
 */
public class FollowingAdapter extends RecyclerView.Adapter<FollowViewHolder> implements TabLayout.OnTabSelectedListener {

  /**
   * MODE_EMPTY is never a valid request. The adapter switches to it only when both lists are
   * empty.
   */
  public static final int MODE_ARTISTS = 0;
  public static final int MODE_FANS = 1;
  public static final int MODE_EMPTY = 2;

  @Retention(RetentionPolicy.SOURCE)
  public @interface Mode {
  }

  /**
   * Keep track of the following information:
   * - The follows data (used to vend into the rows)
   * - Is this is the logged in user's page
   * - Current mode (fans or followed items)
   * - Number of rows in the list: may be items plus a header, or a header in the 'zero' state
   */
  private final PlayerApplication mApp;
  private FollowsResponse mData;
  private final boolean mIsForLoggedInUser;
  @Mode
  private int mMode;
  /**
   * getItemCount returns this value, so it must be recomputed whenever the mode or the lists
   * change.
   */
  private int mCount;

  public FollowingAdapter(Context context, FollowsResponse data, @Mode int mode, boolean isForLoggedInUser) {
    mApp = (PlayerApplication) context.getApplicationContext();
    mData = data;
    mIsForLoggedInUser = isForLoggedInUser;
    mMode = mode;
    // The requested mode is only a preference. It is resolved against the data, falling back to
    // whichever list has items. For example, 5 bands, 2 fans and MODE_ARTISTS give a count of 6:
    // five band rows plus the tabs row.
    if (mData.getFollowingBands().isEmpty() && mData.getFollowingFans().isEmpty()) {
      // "not following anyone yet" message
      mCount = 1;
      mMode = MODE_EMPTY;
    } else {
      // The following caters to the possibility that only one followable
      // type might be present.
      if (mMode == MODE_ARTISTS && !mData.getFollowingBands().isEmpty()) {
        // Only bands -> just 1 row per band
        // Bands, fans -> +1 row for tabs + 1 row per band
        mCount = mData.getFollowingBands().size() + (mData.getFollowingFans().isEmpty() ? 0 : 1);
      } else {
        mMode = MODE_FANS;
      }
      // When the block above kept MODE_ARTISTS, the else branch below recomputes the same count.
      // The mode always ends as artists or fans here, because at least one list is non-empty.
      if (mMode == MODE_FANS && !mData.getFollowingFans().isEmpty()) {
        // Only fans -> just 1 row per fan
        // Bands, fans -> +1 row for tabs + 1 row per fan
        mCount =
            mData.getFollowingFans().size() + (mData.getFollowingBands().isEmpty() ? 0 : 1);
      } else {
        mCount = mData.getFollowingBands().size() + (mData.getFollowingFans().isEmpty() ? 0 : 1);
        mMode = MODE_ARTISTS;
      }
    }
  }

  /**
   * This uses the same resolution as the constructor, with the current mode as the preference.
   */
  public void setData(FollowsResponse data) {
    mData = data;
    if (mData.getFollowingBands().isEmpty() && mData.getFollowingFans().isEmpty()) {
      // "not following anyone yet" message
      mCount = 1;
      mMode = MODE_EMPTY;
    } else {
      // The following caters to the possibility that only one followable
      // type might be present.
      if (mMode == MODE_ARTISTS && !mData.getFollowingBands().isEmpty()) {
        // Only bands -> just 1 row per band
        // Bands, fans -> +1 row for tabs + 1 row per band
        mCount = mData.getFollowingBands().size() + (mData.getFollowingFans().isEmpty() ? 0 : 1);
      } else {
        mMode = MODE_FANS;
      }
      if (mMode == MODE_FANS && !mData.getFollowingFans().isEmpty()) {
        // Only fans -> just 1 row per fan
        // Bands, fans -> +1 row for tabs + 1 row per fan
        mCount = mData.getFollowingFans().size() + (mData.getFollowingBands().isEmpty() ? 0 : 1);
      } else {
        mCount = mData.getFollowingBands().size() + (mData.getFollowingFans().isEmpty() ? 0 : 1);
        mMode = MODE_ARTISTS;
      }
    }
    // A full refresh is needed because both the mode and the row count may have changed.
    this.notifyDataSetChanged();
  }

  @Override
  public int getItemViewType(int position) {
        // Position 0 is the tabs row whenever the list not being shown has items.
        return
        (mMode == MODE_ARTISTS && position == 0 && !mData.getFollowingFans().isEmpty()) ||
            (mMode == MODE_FANS && position == 0 && !mData.getFollowingBands().isEmpty()) ?
        FollowingTabsHolder.VIEW_TYPE : mMode == MODE_EMPTY ?
        R.id.not_following_anyone_holder : FollowViewHolder.VIEW_TYPE;
  }

  @Override
  public FollowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater factory = LayoutInflater.from(parent.getContext());
        FollowViewHolder holder = null;

        // getItemViewType returns only these three types.
        switch (viewType) {
            case R.id.not_following_anyone_holder:
                holder = new NotFollowingAnyoneViewHolder(factory.inflate(NotFollowingAnyoneViewHolder.LAYOUT, parent, false));
                break;
            case R.id.fan_artist_tabs_holder:
                // The current mode decides which tab starts selected.
                holder = new FollowingTabsHolder(factory.inflate(FollowingTabsHolder.LAYOUT, parent, false), mMode);
                break;
            case R.id.fan_artist_follow_holder:
                holder = new FollowViewHolder(factory.inflate(FollowViewHolder.LAYOUT, parent, false), false);
                break;
        }

        return holder;
    }

  @Override
  public void onViewAttachedToWindow(FollowViewHolder holder) {
    super.onViewAttachedToWindow(holder);
    // The tab listener is attached only while the tabs row is on screen, and removed when it
    // detaches.
    if (holder instanceof FollowingTabsHolder) {
      ((FollowingTabsHolder) holder).addOnTabSelectedListener(this);
    }
  }

  @Override
  public void onViewDetachedFromWindow(FollowViewHolder holder) {
      super.onViewDetachedFromWindow(holder);
    if (holder instanceof FollowingTabsHolder) {
      ((FollowingTabsHolder) holder).removeOnTabSelectedListener(this);
    }
  }

  @Override
    public void onBindViewHolder(FollowViewHolder holder, int position) {

        // With a tabs row, adapter positions are one ahead of list indexes. The tabs row itself
        // needs no binding.
        if ((mMode == MODE_ARTISTS && !mData.getFollowingFans().isEmpty()) ||
            (mMode == MODE_FANS && !mData.getFollowingBands().isEmpty())) {
            // Tabs and items; assume tabs at the top then items following
            if (position <= 0) {
                return;
            }
            position--;
        }

      if (mMode == MODE_ARTISTS) {
        if (position >= mData.getFollowingBands().size()) {
          // An out-of-range position is logged with the counts instead of thrown. The row is left
          // as it was.
          BCLog.UI_LOG.errorException(new ArrayIndexOutOfBoundsException("invalid position for followed band: " + position), "Is for logged in user?", mIsForLoggedInUser, "mode:", mMode, "count:", mCount, "bands:", mData.getFollowingBands().size(), "fans:", mData.getFollowingFans().size());
        } else {
          holder.bind(mApp, mData.getFollowingBands().get(position), mIsForLoggedInUser);
        }
      } else if (mMode == MODE_FANS) {
      if (position >= mData.getFollowingFans().size()) {
        BCLog.UI_LOG.errorException(new ArrayIndexOutOfBoundsException("invalid position for followed fan: " + position), "Is for logged in user?", mIsForLoggedInUser, "mode:", mMode, "count:", mCount, "bands:", mData.getFollowingBands().size(), "fans:", mData.getFollowingFans().size());
      } else {
        holder.bind(mApp, mData.getFollowingFans().get(position), mIsForLoggedInUser, false);
      }
      } else {
          // Only the empty placeholder reaches this branch.
          holder.bind(mApp, mIsForLoggedInUser);
      }
    }

    @Override
    public int getItemCount() {
        return mCount;
    }

    @Override
    public long getItemId(int position) {
        // The tabs row and the empty row get id 0. Band ids are shifted left 32 bits so they
        // differ from fan ids: band 7 becomes 30064771072, while fan 7 stays 7.
        long out = 0;

        if ((mMode == MODE_ARTISTS && !mData.getFollowingFans().isEmpty()) ||
            (mMode == MODE_FANS && !mData.getFollowingBands().isEmpty())) {
            if (position <= 0) {
                return out;
            }
            position--;
        }

        if (mMode == MODE_ARTISTS) {
            FollowedBand item = mData.getFollowingBands().get(position);
            out = ((long) item.getId()) << 32;
        } else if (mMode == MODE_FANS) {
            FollowedFollowingFan holder = mData.getFollowingFans().get(position);
            out = holder.getId();
        }

        return out;
    }

  public @Mode
  int getMode() {
    return mMode;
  }

    public void setMode(@Mode int mode) {
        // Reselecting the current mode does nothing and does not refresh.
        if (mode != mMode) {
            mMode = mode;
            // hasTabs reads mMode, so it must run after the assignment above.
            boolean hasTabs = hasTabs();

            // re-calculate the count
            if (mMode == MODE_ARTISTS) {
                mCount = mData.getFollowingBands().size() + (hasTabs ? 1 : 0);
            }

            if (mMode == MODE_FANS) {
                mCount = mData.getFollowingFans().size() + (hasTabs ? 1 : 0);
            }

            if (mMode == MODE_EMPTY) {
                mCount = 1;
            }

            notifyDataSetChanged();
        }
    }

    /**
     * A tabs row exists only when the list not shown has items.
     */
    private boolean hasTabs() {
      if(mMode == MODE_ARTISTS) {
        return !mData.getFollowingFans().isEmpty();
      } else if(mMode == MODE_FANS) {
        return !mData.getFollowingBands().isEmpty();
      } else {
        return false;
      }
    }

  @Override
  public void onTabSelected(TabLayout.Tab tab) {
      // The tag is the resource id set in FollowingTabsHolder. Any tab other than bands selects
      // fans.
      if ((int) tab.getTag() == R.id.bands) {
          setMode(MODE_ARTISTS);
      } else {
          setMode(MODE_FANS);
      }
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {

  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {

  }

  /**
   * The implementations of removeItem (fan & band) look more complicated than they in fact
   * are because they handle the the logic involved of converting the mode into the special
   * "Empty" mode i.e. if you are in the only populated tab, and you remove all items from that
   * tab.
   */
  public void removeFan(long fanId) {
    // A linear search finds the first fan with this id. An unknown id changes nothing.
    List<FollowedFollowingFan> items = mData.getFollowingFans();
    int positionToRemove = -1;
    int count = items.size();
    for (int i = 0; i < count; i++) {
      if (items.get(i).getId() == fanId) {
        positionToRemove = i;
        break;
      }
    }
    if (positionToRemove != -1) {
      items.remove(positionToRemove);
      // Emptying both lists switches to the empty row. Emptying only the fans switches to the
      // artists view, or drops the tabs row when it already shows artists.
      if (items.isEmpty() && mData.getFollowingBands().isEmpty()) {
        setMode(MODE_EMPTY);
      } else if (items.isEmpty() && mMode == MODE_ARTISTS) {
        --mCount;
        notifyItemRemoved(0);
      } else if (items.isEmpty()) {
        setMode(MODE_ARTISTS);
      } else if (mMode == MODE_FANS) {
        --mCount;
        // mCount is lowered before the notify so the count matches. A tabs row shifts the index by
        // one, so index 2 becomes position 3.
        notifyItemRemoved(positionToRemove + (hasTabs() ? 1 : 0));
      }
    }
  }

  /**
   * See comments for removeFan.
   */
  public void removeBand(long bandId) {
    // This mirrors removeFan, with the roles of bands and fans swapped.
    List<FollowedBand> items = mData.getFollowingBands();
    int positionToRemove = -1;
    int count = items.size();
    for (int i = 0; i < count; i++) {
      if (items.get(i).getId() == bandId) {
        positionToRemove = i;
        break;
      }
    }
    if (positionToRemove != -1) {
      items.remove(positionToRemove);
      if (items.isEmpty() && mData.getFollowingFans().isEmpty()) {
        setMode(MODE_EMPTY);
      } else if (items.isEmpty() && mMode == MODE_FANS) {
        --mCount;
        notifyItemRemoved(0);
      } else if (items.isEmpty()) {
        setMode(MODE_FANS);
      } else if (mMode == MODE_ARTISTS) {
        --mCount;
        notifyItemRemoved(positionToRemove + (hasTabs() ? 1 : 0));
      }
    }
  }

}
