package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.mivevex.android.R;
import com.mivevex.android.collection.view.PlayAllSortControls;

import androidx.viewbinding.ViewBindings;

/**
 * Wrapper class for collection.xml layout file: a pull-to-refresh list under an app bar that holds
 * the play-all and sort controls.
 */
public final class CollectionBinding {
    public final CoordinatorLayout root;

    public final AppBarLayout appBar;

    public final PlayAllSortControls playAllSortControls;

    public final RecyclerView recyclerView;

    public final SwipeRefreshLayout swipeRefresh;

    public CollectionBinding(CoordinatorLayout rootView, AppBarLayout appBar,
            PlayAllSortControls playAllSortControls, RecyclerView recyclerView,
            SwipeRefreshLayout swipeRefresh) {
        this.root = rootView;
        this.appBar = appBar;
        this.playAllSortControls = playAllSortControls;
        this.recyclerView = recyclerView;
        this.swipeRefresh = swipeRefresh;
    }

    public CoordinatorLayout getRoot() {
        return root;
    }

    public static CollectionBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.collection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The first child that is missing ends the block; its ID is reported in a NullPointerException.
     */
    public static CollectionBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.app_bar;
            AppBarLayout appBar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.play_all_sort_controls;
            PlayAllSortControls playAllSortControls = (PlayAllSortControls) ViewBindings.findChildViewById(rootView, id);
            if (playAllSortControls == null) {
                break missingId;
            }

            id = R.id.recycler_view;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            id = R.id.swipe_refresh;
            SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
            if (swipeRefresh == null) {
                break missingId;
            }

            return new CollectionBinding((CoordinatorLayout) rootView, appBar, playAllSortControls,
                    recyclerView, swipeRefresh);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
