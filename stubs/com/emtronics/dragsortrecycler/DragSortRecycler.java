// Stand-in for the DragSortRecycler library (com.emtronics.dragsortrecycler), which no registry here serves:
// drag a row of a RecyclerView by its handle view and drop it at another row, with the members the app calls.
package com.emtronics.dragsortrecycler;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    public interface OnDragStateChangedListener {
        void onDragStart(View view);

        void onDragStop(View view);
    }

    private int viewHandleId = -1;
    private float floatingAlpha = 0.5f;
    private OnItemMovedListener moveListener;
    private OnDragStateChangedListener dragStateChangedListener;

    private View draggedView;
    private int draggedPosition = RecyclerView.NO_POSITION;
    private float startY;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            startY -= dy;
        }
    };

    public void setViewHandleId(int id) {
        viewHandleId = id;
    }

    public void setFloatingAlpha(float alpha) {
        floatingAlpha = alpha;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        moveListener = listener;
    }

    public void setOnDragStateChangedListener(OnDragStateChangedListener listener) {
        dragStateChangedListener = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return draggedView != null;
        }
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child == null || !onHandle(child, (int) e.getX(), (int) e.getY())) {
            return false;
        }
        draggedView = child;
        draggedPosition = rv.getChildAdapterPosition(child);
        startY = e.getY();
        child.setAlpha(floatingAlpha);
        if (dragStateChangedListener != null) {
            dragStateChangedListener.onDragStart(child);
        }
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (draggedView == null) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                draggedView.setTranslationY(e.getY() - startY);
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                View target = rv.findChildViewUnder(e.getX(), e.getY());
                int to = target == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(target);
                View dropped = draggedView;
                int from = draggedPosition;
                dropped.setTranslationY(0);
                dropped.setAlpha(1f);
                draggedView = null;
                draggedPosition = RecyclerView.NO_POSITION;
                if (dragStateChangedListener != null) {
                    dragStateChangedListener.onDragStop(dropped);
                }
                if (e.getActionMasked() == MotionEvent.ACTION_UP && moveListener != null
                        && from != RecyclerView.NO_POSITION && to != RecyclerView.NO_POSITION && from != to) {
                    moveListener.onItemMoved(from, to);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private boolean onHandle(View child, int x, int y) {
        View handle = viewHandleId == -1 ? child : child.findViewById(viewHandleId);
        if (handle == null) {
            return false;
        }
        Rect bounds = new Rect();
        handle.getGlobalVisibleRect(bounds);
        Rect parent = new Rect();
        ((View) child.getParent()).getGlobalVisibleRect(parent);
        bounds.offset(-parent.left, -parent.top);
        return bounds.contains(x, y);
    }
}
