/*
 * Builds an editable vertical list from a subclass-supplied adapter. A single DragSortRecycler is
 * attached as item decoration, touch listener and scroll listener, and it reports moves and drag
 * start and stop to the adapter. Checking rows marks items for removal, and the adapter's
 * callbacks enable the delete button only while at least one item is marked. Pressing delete calls
 * removeItems. When no undeleted item remains, the host Listener's onDone is called. Subclasses
 * provide the adapter and the result intent the host returns.
 */
package com.mivevex.android.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.view.BCFragment;
import com.emtronics.dragsortrecycler.DragSortRecycler;

/**
 * We present the user with a checkbox to toggle the Custom item on and off. We also support dragging items to reorder them.
 */
public abstract class EditCustomFragment extends BCFragment {
    /**
     * Called when the adapter reports that every item has been deleted.
     */
    public interface Listener {
        void onDone(EditCustomFragment fragment);
    }

    // Reference to the PlayerApplication.
    private PlayerApplication mApp;
    private View mRootView;
    private RecyclerView mRecycler;
    private Button mDeleteButton;
    private EditCustomAdapter mAdapter;
    private DragSortRecycler mDragSortRecycler;
    private Listener mListener;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getApp() returns null until this runs, and the shown subclasses pass getApp() to their
        // adapter's constructor at the getAdapter() call below.
        mApp = (PlayerApplication) getActivity().getApplicationContext();

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        // The inflater is cloned with AppTheme, so the layout always uses that theme whatever the
        // activity's theme is.
        Context wrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        inflater = inflater.cloneInContext(wrapper);

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.discover_edit_items_fragment,
                container, false);

        mRecycler = (RecyclerView) mRootView.findViewById(R.id.items);
        mDeleteButton = (Button) mRootView.findViewById(R.id.delete_items);
        // The shown subclasses cache their adapter, so when a retained fragment rebuilds its view
        // it reuses the same adapter and any unsaved edits.
        mAdapter = getAdapter();

        mDragSortRecycler = new DragSortRecycler();
        // Drags begin from the view with id drag_handle inside each row.
        mDragSortRecycler.setViewHandleId(R.id.drag_handle);
        mDragSortRecycler.setFloatingAlpha(1f);
        mDragSortRecycler.setOnItemMovedListener(mAdapter);
        mDragSortRecycler.setOnDragStateChangedListener(mAdapter);

        RecyclerView.LayoutManager layout = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        // set up the RecyclerView
        mRecycler.setLayoutManager(layout);
        mRecycler.setItemAnimator(null);

        // Add DragSortRecycler item decoration and listener
        mRecycler.addItemDecoration(mDragSortRecycler);
        // The same DragSortRecycler is registered in all three roles so they share one drag state.
        mRecycler.addOnItemTouchListener(mDragSortRecycler);
        mRecycler.addOnScrollListener(mDragSortRecycler.getScrollListener());

        mRecycler.setAdapter(mAdapter);
        // The adapter maps dragged views to holders through this RecyclerView in onDragStart and
        // onDragStop, so it must be set before any drag begins.
        mAdapter.setRecyclerView(mRecycler);

        mAdapter.setItemsToBeRemovedChangeListener(new EditCustomAdapter.ItemsToBeRemovedChangeListener() {
            @Override
            public void onItemsToBeRemovedChanged(EditCustomAdapter adapter, int numItemsToBeRemoved) {
                // If two rows are checked and then one is unchecked, the count is 1 and the button
                // stays enabled.
                mDeleteButton.setEnabled(numItemsToBeRemoved > 0);
            }

            @Override
            public void onAllItemsRemoved(EditCustomAdapter editCustomAdapter) {
                // removeItems calls this only after every item is marked deleted.
                triggerDone();
            }
        });

        // Starts disabled because nothing is marked yet, and the adapter only reports changes.
        mDeleteButton.setEnabled(false);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.removeItems();
            }
        });

        return mRootView;
    }

    private void triggerDone() {
        // Nothing happens if the host has not set a listener.
        if (mListener != null)
            mListener.onDone(this);
    }

    public abstract EditCustomAdapter getAdapter();

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public abstract Intent getResult();

    public PlayerApplication getApp() {
        return mApp;
    }
}
