package app.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.emtronics.dragsortrecycler.DragSortRecycler;

import app.ui.common.BaseFragment;

/**
 * Base screen for editing a list; subclasses supply the adapter and the result Intent.
 */
public abstract class EditItemsFragment extends BaseFragment
{
    public interface FinishListener
    {
        void onFinished(EditItemsFragment fragment);
    }

    public TellaTo app;
    public DragSortRecycler dragSortController;
    public FinishListener finishListener;
    public View rootView;
    public RecyclerView recyclerView;
    public Button deleteButton;
    public CustomItemAdapter adapter;

    public abstract CustomItemAdapter createAdapter();
    public abstract Intent buildResultIntent();

    public TellaTo getApp()
    {
        return app;
    }

    public void setFinishListener(FinishListener listener)
    {
        this.finishListener = listener;
    }

    public final void notifyFinished()
    {
        if (finishListener != null) {
            finishListener.onFinished(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        app = (TellaTo) getActivity().getApplicationContext();
        setRetainInstance(true);

        Context context = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        inflater = inflater.cloneInContext(context);

        rootView = inflater.inflate(R.layout.discover_edit_items_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.items);
        deleteButton = rootView.findViewById(R.id.delete_items);

        // Called on every onCreateView; subclasses return a cached adapter so edits survive view
        // recreation.
        adapter = createAdapter();

        // drag-sort
        dragSortController = new DragSortRecycler();
        dragSortController.setViewHandleId(R.id.drag_handle);
        dragSortController.setFloatingAlpha(1f);
        // The adapter takes both drag and move events: it highlights rows and reorders its list.
        dragSortController.setOnDragStateChangedListener(adapter);
        dragSortController.setOnItemMovedListener(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Without an item animator, notifyItemMoved from drags takes effect at once.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(dragSortController);
        recyclerView.addOnItemTouchListener(dragSortController);
        recyclerView.addOnScrollListener(dragSortController.getScrollListener());
        recyclerView.setAdapter(adapter);

        // Must be set before any drag starts, since the adapter's drag callbacks resolve holders
        // through this view.
        adapter.setRecyclerView(recyclerView);
        adapter.setListener(new CustomItemAdapter.AdapterListener() {
            @Override
            public void onSelectionChanged(CustomItemAdapter adapter, int itemCount)
            {
                // Delete is enabled only while at least one item is selected.
                deleteButton.setEnabled(itemCount > 0);
            }

            @Override
            public void onItemsDeleted(CustomItemAdapter adapter)
            {
                // Deleting every remaining item ends the screen.
                notifyFinished();
            }
        });

        // Starts disabled because nothing is selected yet.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                adapter.deleteSelected();
            }
        });

        return rootView;
    }

}
