package com.mivevex.android.shared;

import androidx.recyclerview.widget.RecyclerView;
import android.util.Pair;

import com.mivevex.android.shared.util.Utils;
import com.mivevex.shared.util.BCLog;

import java.util.Arrays;

/**
 * A RecyclerView Adapter that presents items segmented into sections or groups.
 * With this class an individual item in a list of items is identified with a pair of (group number, group child number) indexes,
 * instead of a single adapter position.
 */
public abstract class GroupedRecyclerViewAdapter<VH extends RecyclerView.ViewHolder>
                extends RecyclerView.Adapter<VH> {

  private static final BCLog log = BCLog.uiLog;

  /**
   * each entry in this array is the position of the first item in the corresponding group.
   * the last item is the sum of all children in all groups.
   */
  private int[] mGroupPositions;

  /**
   * are we calling notifyItemRange* in response to structural group changes at the moment?
   * we ignore these range changes in our observer if so, since the cached group positions have already been updated.
   * this is because notifyItemRange* will in turn call our onItemRange* observer methods, causing things to get all discombobulated
   */
  private boolean mDoingStructuralGroupChanges = false;

  public GroupedRecyclerViewAdapter() {
    this(false);
  }

  public GroupedRecyclerViewAdapter(boolean allowsStableIds) {
    setHasStableIds(allowsStableIds);

    // keep the cached group positions in sync with item changes reported on this adapter
    registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

      @Override
      public void onChanged() {
        if(log.on(BCLog.Level.VERBOSE)) {
          log.v(GroupedRecyclerViewAdapter.this, "wholesale change invalidating cached group positions");
        }
        // A wholesale change (notifyDataSetChanged) can change anything, so the cache is rebuilt
        // lazily on next use.
        mGroupPositions = null;
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        // ignore if this is merely the end result of structural group changes
        if(mDoingStructuralGroupChanges) {
          if(log.on(BCLog.Level.VERBOSE)) {
            log.v(GroupedRecyclerViewAdapter.this, "ignoring onItemRangeInserted during structural group change");
          }
        } else {
          int group = getGroupChildIndex(positionStart).first;
          // At a group's start the items may instead be appended to an earlier group that ends
          // there; the group whose child count grew takes them.
          for(int g = group - 1; g >= 0 && mGroupPositions[g + 1] == positionStart; g--) {
            if(getChildCount(g) > mGroupPositions[g + 1] - mGroupPositions[g]) { group = g; }
          }
          // Every entry after the affected group shifts by the number of inserted items.
          cacheGroupChildCountDiff(group, itemCount);
          if(log.on(BCLog.Level.VERBOSE)) {
            log.v(GroupedRecyclerViewAdapter.this, "onItemRangeInserted", itemCount, "children in group", group);
          }
        }
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount) {
        // ignore if this is merely the end result of structural group changes
        if(mDoingStructuralGroupChanges) {
          if(log.on(BCLog.Level.VERBOSE)) {
            log.v(GroupedRecyclerViewAdapter.this, "ignoring onItemRangeRemoved during structural group change");
          }
        } else {
          int group = getGroupChildIndex(positionStart).first;
          cacheGroupChildCountDiff(group, -itemCount);
          if(log.on(BCLog.Level.VERBOSE)) {
            log.v(GroupedRecyclerViewAdapter.this, "onItemRangeRemoved", itemCount, "children in group", group);
          }
        }
      }

    });
  }

  /**
   * each time a group gets bigger or smaller, we need to shift the cached positions of all the groups after that group, increasing or decreasing respectively for each item that changed inside the given group
   * @param group index of group that had a change in child count
   * @param childCountDiff number of items that were added (+) or removed (-) in the given group
   */
  private void cacheGroupChildCountDiff(int group, int childCountDiff) {
    // Example: with [0, 2, 2, 5] and 1 child added to group 0, the result is [0, 3, 3, 6]. The
    // group's own start is unchanged. The cache must not be null here.
    for(int i = group + 1; i < mGroupPositions.length; i++) {
      mGroupPositions[i] += childCountDiff;
    }
  }

  /**
   * called when the children of the given group need to be refreshed.
   * note that this may call notifyItemRangeInserted or notifyItemRangeRemoved on this adapter if the group's size changed.
   * @param groupIndex the index of the group to fire notifyItemRangeChanged for
   */
  public final void notifyGroupChanged(int groupIndex) {
    if (mGroupPositions == null) {
      log.w(this, "notifyGroupChanged(" + groupIndex + ") called before the current data set has been rendered; ignoring.");
      return;
    }
    int groupPosition = mGroupPositions[groupIndex];
    // The old count comes from the cache, so getChildCount() must already return the new size when
    // this is called.
    int oldChildCount = mGroupPositions[groupIndex + 1] - groupPosition;
    int newChildCount = getChildCount(groupIndex);
    int diff = newChildCount - oldChildCount;
    if(diff == 0) {
      // the number of items didn't change, so only a range change is needed
      notifyItemRangeChanged(groupPosition, newChildCount);
    } else {
      // update our internal cache so that we can accurately make the other notifyItem Range calls
      cacheGroupChildCountDiff(groupIndex, diff);
      // The cache is already updated; the flag stops the observer, which the notify calls reach
      // synchronously, from applying the same shift twice.
      try {
        mDoingStructuralGroupChanges = true;
        if(diff > 0) {
          // Example: a group starting at 4 grows from 2 to 5 children. This refreshes (4, 2) and
          // inserts 3 items at 6.
          notifyItemRangeChanged(groupPosition, oldChildCount);
          notifyItemRangeInserted(groupPosition + oldChildCount, diff);
        } else {
          notifyItemRangeChanged(groupPosition, newChildCount);
          notifyItemRangeRemoved(groupPosition + newChildCount, -diff);
        }
      } finally {
        mDoingStructuralGroupChanges = false;
      }
    }
  }

  public final void notifyGroupInserted(int insertionPoint) {
    notifyGroupRangeInserted(insertionPoint, 1);
  }

  public final void notifyGroupRangeInserted(int insertionStart, int count) {
    if(mGroupPositions == null) {
      log.w(this, "notifyGroupRangeInserted(" + insertionStart + ", " + count + ") called before the current data set has been rendered; ignoring.");
      return;
    }

    int[] oldPositions = mGroupPositions;

    // insertionStart may range from 0 to the group count; a value equal to the group count appends
    // at the end. getChildCount() must already report the new groups.
    int positionStart = mGroupPositions[insertionStart]; // NB: this position value stays unchanged from oldPositions to mGroupPositions; it is needed for the final notifyItemRangeInserted call
    int totalChildCount = 0;

    mGroupPositions = new int[mGroupPositions.length + count];

    // copy all data up to insertion point into new array
    System.arraycopy(oldPositions, 0, mGroupPositions, 0, insertionStart + 1);
    // When inserting after the last group, nothing follows the insertion point to copy.
    if(insertionStart < oldPositions.length - 1) {
      // copy all data after insertion point into new array
      System.arraycopy(oldPositions, insertionStart + 1, mGroupPositions, insertionStart + 1 + count, oldPositions.length - insertionStart - 1);
    }

    // set group positions, starting from insertion point
    for(int i = 0; i < count; i++) {
      int group = insertionStart + i;
      int childCount = getChildCount(group);
      mGroupPositions[group + 1] = mGroupPositions[group] + childCount;
      totalChildCount += childCount;
    }

    // adjust all groups after the insertion point(s)
    cacheGroupChildCountDiff(insertionStart + count, totalChildCount);

    if(log.on(BCLog.Level.VERBOSE)) {
      log.v(this, "Inserting", count, "groups at", insertionStart, "with", totalChildCount, "total children");
      log.v("before:", Utils.join(oldPositions, ", "));
      log.v("after: ", Utils.join(mGroupPositions, ", "));
    }

    try {
      mDoingStructuralGroupChanges = true;
      notifyItemRangeInserted(positionStart, totalChildCount);
    } finally {
      mDoingStructuralGroupChanges = false;
    }
  }

  public final void notifyGroupRemoved(int removalPoint) {
    notifyGroupRangeRemoved(removalPoint, 1);
  }

  public final void notifyGroupRangeRemoved(int removalStart, int count) {
    if(mGroupPositions == null) {
      log.w(this, "notifyGroupRangeRemoved(" + removalStart + ", " + count + ") called before the current data set has been rendered; ignoring.");
      return;
    }

    int startPosition = mGroupPositions[removalStart];
    // The removed size is read from the cache, so the subclass may already have dropped the
    // groups' data.
    int totalChildCount = mGroupPositions[removalStart + count] - startPosition;

    int[] oldPositions = mGroupPositions;

    mGroupPositions = new int[oldPositions.length - count];

    // copy all old data up to removal point
    System.arraycopy(oldPositions, 0, mGroupPositions, 0, removalStart + 1);
    // copy all old data after removal point
    if(removalStart + count < oldPositions.length - 1) {
      System.arraycopy(oldPositions, removalStart + count + 1, mGroupPositions, removalStart + 1, mGroupPositions.length - removalStart - 1);
    }

    // adjust all groups after the removal point(s)
    cacheGroupChildCountDiff(removalStart, -totalChildCount);

    if(log.on(BCLog.Level.VERBOSE)) {
      log.v(this, "Removing", count, "groups at", removalStart, "with", totalChildCount, "total children");
      log.v("before:", Utils.join(oldPositions, ", "));
      log.v("after: ", Utils.join(mGroupPositions, ", "));
    }

    try {
      mDoingStructuralGroupChanges = true;
      notifyItemRangeRemoved(startPosition, totalChildCount);
    } finally {
      mDoingStructuralGroupChanges = false;
    }
  }

  /**
   * Example: with [0, 2, 2, 5], group 2, child 1 is position 3. Indices are not range-checked.
   */
  public int getPosition(int groupIndex, int childIndex) {
    cacheGroupPositions();
    return mGroupPositions[groupIndex] + childIndex;
  }

  /**
   * @return a Pair whose Integer.first is the group index and Integer.second is the index of the child within the group.
   */
  public Pair<Integer, Integer> getGroupChildIndex(int position) {
    cacheGroupPositions();
    // The position must not exceed getItemCount(); getItemCount() maps to the end of the last group.
    // With empty groups the array holds repeated values, and binarySearch may match any of them.
    int index = Arrays.binarySearch(mGroupPositions, 0, mGroupPositions.length - 1, position);
    Pair res;
    if(index >= 0) {
      // if a group happens to have zero children, return the next one that contains children
      while(index < mGroupPositions.length - 2 && mGroupPositions[index + 1] == position) { index++; }
      // our position is an exact match for the first child position in the group
      res = Pair.create(index, 0);
    } else {
      // discover the index in which the group is that contains the given position.
      int group = -index - 2;
      // discover the child within said group
      int child = position - mGroupPositions[group];
      res = Pair.create(group, child);
    }
    return res;
  }


  private void cacheGroupPositions() {
    if(mGroupPositions == null) {
      // The cache is built once from the subclass counts and is then only adjusted incrementally
      // until a wholesale change clears it.
      mGroupPositions = new int[getGroupCount() + 1];
      mGroupPositions[0] = 0;
      for (int i = 0; i < mGroupPositions.length - 1; i++) {
        mGroupPositions[i + 1] = mGroupPositions[i] + getChildCount(i);
      }
    }
  }

  // abstract methods the subclass must implement

  /**
   * Called to request that the subclass fill in the view holder for the given position.
   * The presented methods (getChildViewType and onBindChildViewHolder) are otherwise identical to RecyclerView.Adapter counterparts.
   * @param viewHolder View holder to set data on
   * @param groupIndex Index of the containing group
   * @param childIndex Index of the child within its containing group
   */
  public abstract void onBindChildViewHolder(VH viewHolder, int groupIndex, int childIndex);

  /**
   * @param groupIndex Index of the containing group
   * @param childIndex Index of the child within its containing group
   * @return the view type entry for the given position. this identifies a layout that should be used for the viewholder for the item at the given position.
   */
  public abstract int getChildViewType(int groupIndex, int childIndex);

  /**
   * Called to request that the subclass identify the number of child items in the given group.
   * @param groupIndex Index of the containing group
   * @return the number of distinct items in the given group of this Adapter.
   */
  public abstract int getChildCount(int groupIndex);

  /**
   * Called to request that the subclass identify the number of groups.
   * @return the number of distinct groups in this Adapter.
   */
  public abstract int getGroupCount();

  // overriding adapter methods

  @Override
  public void onBindViewHolder(VH vh, int position) {
    Pair<Integer, Integer> groupChild = getGroupChildIndex(position);
    onBindChildViewHolder(vh, groupChild.first, groupChild.second);
  }

  @Override
  public int getItemCount() {
    cacheGroupPositions();
    return mGroupPositions[mGroupPositions.length - 1]; // total number of children across all groups
  }

  @Override
  public int getItemViewType(int position) {
    Pair<Integer, Integer> groupChild = getGroupChildIndex(position);
    return getChildViewType(groupChild.first, groupChild.second);
  }
}
