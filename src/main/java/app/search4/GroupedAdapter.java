package app.search4;

import android.util.Pair;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.util.Utils;
import com.mivevex.shared.util.BCLog;

import java.util.Arrays;

/**
 * A RecyclerView.Adapter that displays a set of groups of items as one flat list.
 * <p/>
 * Subclasses must inherit this class with a ViewHolder type parameter and implement:
 * <ul>
 *     <li>getGroupCount: return the number of groups in the data set.</li>
 *     <li>getChildCount: return the number of children in a group.</li>
 *     <li>getChildViewType: return the view type for a child with an index of (group.child).</li>
 *     <li>onBindChildViewHolder: bind the child with an index of (group.child).</li>
 * </ul>
 */

public abstract class GroupedAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public static final BCLog log = BCLog.UI_LOG;

    /**
     * Start flat position of each group, plus one trailing entry holding the total item count, so
     * the array is one longer than the group count. Groups with 2, 0 and 3 children give [0, 2, 2,
     * 5]. Null means not yet built, or discarded by a wholesale change.
     */
    public int[] groupOffsets;
    /**
     * True while a notifyGroup* method dispatches its own item notifications. The observer then
     * skips its shift because the offsets were already updated.
     */
    public boolean structureChanging = false;

    /**
     * Return the child view type for a specific (group.child).
     * <p>
     * The implementation should assume that child is within the range returned by getChildCount(group).
     *
     * @param group group position
     * @param child child position within a group
     * @return view type for group.child
     */
    public abstract int getChildViewType(int group, int child);

    /**
     * Get a View that displays the data at the specified (group.child) position. The View
     * is provided by ViewHolder.
     *
     * @param holder The VH that should be updated to represent the contents of the child at the
     *               given position within the group.
     * @param group  The group whose data is to be bound.
     * @param child  The child whose data is to be bound.
     */
    public abstract void onBindChildViewHolder(VH holder, int group, int child);


    /**
     * Initialize. Subclasses may need to call {@link #setHasStableIds(boolean)} if they have stable IDs for items
     * in the data set.
     */
    public GroupedAdapter() {
        this(false);
    }

    public GroupedAdapter(boolean hasStableIds) {
        setHasStableIds(hasStableIds);

        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (log.isLoggable(BCLog.Level.VERBOSE)) {
                    log.verbose(GroupedAdapter.this, "wholesale change invalidating cached group positions");
                }
                // Rebuilt lazily from getGroupCount and getChildCount on the next lookup.
                groupOffsets = null;
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if (structureChanging) {
                    if (log.isLoggable(BCLog.Level.VERBOSE)) {
                        log.verbose(GroupedAdapter.this, "ignoring onItemRangeInserted during structural group change");
                    }
                    return;
                }
                // Item-level notifications from a subclass keep the offsets in step here. The
                // group is found with the offsets from before the shift. Every group after it
                // moves by itemCount, while its own start stays put.
                // An insertion at the end of the list extends the last group.
                ensureOffsetsBuilt();
                int group = positionStart == groupOffsets[groupOffsets.length - 1]
                        ? groupOffsets.length - 2
                        : findGroupPosition(positionStart).first;
                shiftOffsets(group, itemCount);
                if (log.isLoggable(BCLog.Level.VERBOSE)) {
                    log.verbose(GroupedAdapter.this, "onItemRangeInserted", itemCount, "children in group", group);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (structureChanging) {
                    if (log.isLoggable(BCLog.Level.VERBOSE)) {
                        log.verbose(GroupedAdapter.this, "ignoring onItemRangeRemoved during structural group change");
                    }
                    return;
                }
                // Same as insertion: the group is found before the shift, and later groups move
                // back by itemCount.
                int group = findGroupPosition(positionStart).first;
                shiftOffsets(group, -itemCount);
                if (log.isLoggable(BCLog.Level.VERBOSE)) {
                    log.verbose(GroupedAdapter.this, "onItemRangeRemoved", itemCount, "children in group", group);
                }
            }
        });
    }

    /**
     * Return the number of groups in the data set.
     *
     * @return The total number of groups.
     */
    public abstract int getGroupCount();

    /**
     * Return the number of children in a particular group.
     *
     * @param groupPosition the position of the group whose children are to be counted
     * @return the number of children in the group
     */
    public abstract int getChildCount(int groupPosition);


    @Override
    public void onBindViewHolder(VH holder, int flatPosition) {
        Pair<Integer,Integer> pos = findGroupPosition(flatPosition);
        //noinspection AutoUnboxing
        onBindChildViewHolder(holder, pos.first, pos.second);
    }


    /**
     * Moves the start of every group after startGroup, and the trailing total, by shiftBy.
     * startGroup's own start is unchanged. Requires the offsets to be built.
     */
    public final void shiftOffsets(int startGroup, int shiftBy) {
        for (int group = startGroup + 1; group < groupOffsets.length; group++) {
            groupOffsets[group] += shiftBy;
        }
    }

    /**
     * Example: child counts 2, 0, 3 give [0, 2, 2, 5].
     */
    public final void ensureOffsetsBuilt() {
        if (groupOffsets == null) {
            groupOffsets = new int[getGroupCount() + 1];
            groupOffsets[0] = 0;
            for (int i = 0; i < groupOffsets.length - 1; i++) {
                int groupCount = getChildCount(i);
                groupOffsets[i + 1] = groupOffsets[i] + groupCount;
            }
        }
    }

    /**
     * @param flatPosition flat adapter position
     * @return Pair of (group, position in group)
     */
    public Pair<Integer,Integer> findGroupPosition(int flatPosition) {
        ensureOffsetsBuilt();
        // Precondition: 0 <= flatPosition < getItemCount(). With [0, 2, 2, 5], position 3 is not
        // found and the insertion point 3 gives -4, so the result is group 2, child 3 - 2 = 1.
        int groupSearch = Arrays.binarySearch(groupOffsets, flatPosition);
        if (groupSearch >= 0) {
            int group = groupSearch;
            // With duplicate offsets binarySearch may land on any equal entry. Walking forward
            // always ends on the last group starting here, which is the one holding the child.
            // Position 2 in [0, 2, 2, 5] yields (2, 0).
            while (groupOffsets[group + 1] == flatPosition) {
                // an empty group: the position is the first child of the next group.
                group++;
            }
            return Pair.create(group, 0);
        }
        // no exact match: binarySearch returned -(insertion point) - 1, and the containing group
        // is the one just before the insertion point.
        int group = -groupSearch - 2;
        int child = flatPosition - groupOffsets[group];
        return Pair.create(group, child);
    }

    /**
     * Get the absolute position of a child within the conceptually flat data structure of groups and children.
     * The position is only valid while there are no changes to the data. Do NOT retain or use this position after
     * calling adapter.notifyXxxxx() methods: get the absolute position again instead.
     *
     * @param group relevant group
     * @param child an index within the group
     * @return absolute position
     */
    public int getAbsoluteChildPosition(int group, int child) {
        ensureOffsetsBuilt();
        return groupOffsets[group] + child;
    }

    /**
     * Notify the adapter that a group has changed. This will cause the group's children to be redrawn.
     *
     * @param group the group that has changed
     */
    public final void notifyGroupChanged(int group) {
        // Without offsets there is nothing to compare against. The next lookup builds them from
        // the current data anyway.
        if (groupOffsets == null) {
            log.warn(this, "notifyGroupChanged(" + group + ") called before the current data set has been rendered; ignoring.");
            return;
        }
        int groupStart = groupOffsets[group];
        // The old count comes from the offsets and the new count from the subclass, so the data
        // must already hold the new children when this is called.
        int oldGroupCount = groupOffsets[group + 1] - groupStart;
        int newGroupCount = getChildCount(group);
        int countChange = newGroupCount - oldGroupCount;

        if (countChange == 0) {
            // no change of count, just update the children in place.
            notifyItemRangeChanged(groupStart, newGroupCount);
            return;
        }

        // Offsets are shifted before notifying so that getItemCount and lookups made during the
        // notifications see the new layout. structureChanging keeps the observer from shifting
        // them a second time.
        shiftOffsets(group, countChange);

        try {
            structureChanging = true;

            // Example: a group at flat 4 growing from 2 to 5 children changes positions 4-5 and
            // inserts 3 at 6. Shrinking from 5 to 2 changes 4-5 and removes 3 at 6.
            if (countChange > 0) {
                // update the changed group and the inserted ones
                int changeStart = groupStart;
                int changeEnd = groupStart + oldGroupCount;
                int insertStart = changeEnd;
                int insertCount = countChange;

                notifyItemRangeChanged(changeStart, oldGroupCount);
                notifyItemRangeInserted(insertStart, insertCount);
            }
            else {
                // update the changed group and remove the deleted ones
                int changeStart = groupStart;
                int removeStart = groupStart + newGroupCount;

                notifyItemRangeChanged(changeStart, newGroupCount);
                notifyItemRangeRemoved(removeStart, -countChange);
            }
        }
        finally {
            structureChanging = false;
        }
    }

    /**
     * Notify the adapter that a group has been added to the data set.
     */
    public final void notifyGroupInserted(int group) {
        notifyGroupRangeInserted(group, 1);
    }

    /**
     * Notify the adapter that multiple groups have been inserted.
     * Exactly like notifyGroupInserted except a range of groups is inserted at the
     * given position.
     *
     * @param groupPosition the group position of the first group inserted
     * @param count         the number of groups inserted
     */
    public final void notifyGroupRangeInserted(int groupPosition, int count) {
        if (groupOffsets == null) {
            log.warn(this, "notifyGroupRangeInserted(" + groupPosition + ", " + count + ") called before the current data set has been rendered; ignoring.");
            return;
        }

        // all group offsets after the inserted position need shifting.
        // addedCount is the total number of flat children added
        int flatInserted = groupOffsets[groupPosition];
        // The offsets still describe the data before insertion, and the inserted group starts
        // where the old group at groupPosition started. Example: old [0, 2, 5] with one group of 4
        // children inserted at 1. The copies give [0, 2, _, 5], the loop fills 6, and the shift
        // turns 5 into 9, giving [0, 2, 6, 9].
        int[] prevOffsets = groupOffsets;
        groupOffsets = new int[prevOffsets.length + count];
        System.arraycopy(prevOffsets, 0, groupOffsets, 0, groupPosition + 1);
        // When appending after the last group, the first copy already took every entry, so nothing
        // is moved up.
        if (groupPosition < prevOffsets.length - 1) {
            System.arraycopy(prevOffsets, groupPosition + 1, groupOffsets, groupPosition + 1 + count, prevOffsets.length - groupPosition - 1);
        }

        int addedCount = 0;
        for (int i = 0; i < count; i++) {
            int group = groupPosition + i;
            // getChildCount must already report the inserted groups' children.
            int childCount = getChildCount(group);
            groupOffsets[group + 1] = groupOffsets[group] + childCount;
            addedCount += childCount;
        }

        shiftOffsets(groupPosition + count, addedCount);

        if (log.isLoggable(BCLog.Level.VERBOSE)) {
            log.verbose(this, "Inserting", count, "groups at", groupPosition, "with", addedCount, "total children");
            log.verbose("before:", Utils.join(prevOffsets, ", "));
            log.verbose("after: ", Utils.join(groupOffsets, ", "));
        }

        try {
            structureChanging = true;
            // Dispatched after the offsets are rebuilt so that queries made during the
            // notification see the new count.
            notifyItemRangeInserted(flatInserted, addedCount);
        }
        finally {
            structureChanging = false;
        }
    }

    /**
     * Notify the adapter that multiple contiguous groups were removed from the data set.
     *
     * @param group           The position of the first group that was removed.
     * @param count           The number of groups removed from the data set
     */
    public final void notifyGroupRangeRemoved(int group, int count) {
        if (groupOffsets == null) {
            log.warn(this, "notifyGroupRangeRemoved(" + group + ", " + count + ") called before the current data set has been rendered; ignoring.");
            return;
        }

        // all group offsets after the removed position need shifting.
        // removedCount is the total number of flat children removed
        int flatRemoved = groupOffsets[group];
        // Counts come from the old offsets because the removed groups no longer exist in the data.
        // Example: [0, 2, 6, 9] with group 1 removed gives flatRemoved 2 and removedCount 4. After
        // the copy and shift the offsets are [0, 2, 5].
        int removedCount = groupOffsets[group + count] - flatRemoved;
        int[] prevOffsets = groupOffsets;
        groupOffsets = new int[prevOffsets.length - count];
        System.arraycopy(prevOffsets, 0, groupOffsets, 0, group + 1);
        // When the range reaches the last group, only entries up to its start are kept, and that
        // start becomes the new total.
        if (group + count < prevOffsets.length - 1) {
            System.arraycopy(prevOffsets, group + count + 1, groupOffsets, group + 1, groupOffsets.length - group - 1);
        }

        shiftOffsets(group, -removedCount);

        if (log.isLoggable(BCLog.Level.VERBOSE)) {
            log.verbose(this, "Removing", count, "groups at", group, "with", removedCount, "total children");
            log.verbose("before:", Utils.join(prevOffsets, ", "));
            log.verbose("after: ", Utils.join(groupOffsets, ", "));
        }

        try {
            structureChanging = true;
            notifyItemRangeRemoved(flatRemoved, removedCount);
        }
        finally {
            structureChanging = false;
        }
    }

    /**
     * Notify the adapter that a group has been removed from the data set.
     */
    public final void notifyGroupRemoved(int group) {
        notifyGroupRangeRemoved(group, 1);
    }

    @Override
    public int getItemCount() {
        ensureOffsetsBuilt();
        // The trailing entry holds the total child count.
        return groupOffsets[groupOffsets.length - 1];
    }

    @Override
    public int getItemViewType(int flatPosition) {
        Pair<Integer,Integer> pos = findGroupPosition(flatPosition);
        //noinspection AutoUnboxing
        return getChildViewType(pos.first, pos.second);
    }
}
