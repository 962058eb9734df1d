package ui.layout;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Checks the children of a LinearLayoutManager: whether they are laid out
 * without gaps along the layout axis, and whether any of them is running
 * a changing layout transition.
 */
public final class LayoutSettleChecker {

    public LinearLayoutManager layoutManager;

    public LayoutSettleChecker(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * This is shared by every child whose params carry no margins, which reads them as zero. It
     * must never be modified.
     */
    public static final ViewGroup.MarginLayoutParams zeroMarginParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    static {
        zeroMarginParams.setMargins(0, 0, 0, 0);
    }

    /**
     * True when the children, sorted by leading edge, meet end to end with no gap or overlap and
     * the first starts at or before 0.
     */
    public final boolean hasContiguousChildren() {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            // No children… it should therefore be considered "contiguous".
            return true;
        }

        // Edges are measured left/right when horizontal, top/bottom otherwise.
        boolean isHorizontal = layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL;

        // Leading and trailing edge of each child, margins included.
        int[][] sortedEdges = new int[childCount][2];

        for (int i = 0; i < childCount; i++) {
            // For each child, find its size & location on the axis
            // along which the layout manager does its work

            View child = layoutManager.getChildAt(i);
            // A null child throws instead of making the check return false.
            if (child == null) {
                throw new IllegalStateException("null view contained in the view hierarchy");
            }

            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            ViewGroup.MarginLayoutParams margins;
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                margins = (ViewGroup.MarginLayoutParams) layoutParams;
            } else {
                margins = zeroMarginParams;
            }
            sortedEdges[i][0] = isHorizontal? child.getLeft() - margins.leftMargin : child.getTop() - margins.topMargin;
            sortedEdges[i][1] = isHorizontal? child.getRight() + margins.rightMargin : child.getBottom() + margins.bottomMargin;
        }

        // Sort the elements by their leading edge.
        Arrays.sort(sortedEdges, new Comparator<int[]>() {
            public int compare(int[] o1, int[] o2) {
                // Arrays.sort on objects is stable, so children with equal leading edges keep
                // their order.
                return o1[0] - o2[0];
            }
        });

        // Check for trailing/leading edge gaps
        { // PROPERTY: The first child starts at or before 0 and the last child reaches at least the first child's length.
            int contentStart = sortedEdges[0][0];
            int firstChildLength = sortedEdges[0][1] - contentStart;
            // For example, a first child spanning -30 to 70 has length 100, so the last child must
            // end at 100 or beyond.
            if (contentStart > 0 || sortedEdges[childCount - 1][1] < firstChildLength) {
                return false;
            }
        }

        { // PROPERTY: There should be no gaps between items along the axis of layout.
            for (int i = 1; i < childCount; i++) {
                // Edges must be exactly equal; even a one pixel gap or overlap fails.
                if (sortedEdges[i - 1][1] != sortedEdges[i][0]) {
                    // There is a gap, or an overlap!
                    return false;
                }
            }
        }

        // All goodie
        return true;
    }

    /**
     * Depth-first search over the whole subtree. Views that are not ViewGroups, including null,
     * return false.
     */
    public static boolean hasLayoutTransitionChild(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            LayoutTransition layoutTransition = vg.getLayoutTransition();
            if (layoutTransition != null && layoutTransition.isChangingLayout()) {
                return true;
            }

            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (hasLayoutTransitionChild(vg.getChildAt(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean isAnyChildAnimating() {
        int childCount = layoutManager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            // A null child counts as not animating, because instanceof is false for null.
            if (hasLayoutTransitionChild(child)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLayoutUnsettled() {
        // Unsettled only while something animates and the children are either not contiguous or
        // number at most one.
        return (!hasContiguousChildren() || layoutManager.getChildCount() <= 1) && isAnyChildAnimating();
    }
}
