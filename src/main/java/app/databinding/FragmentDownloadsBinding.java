package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.mivevex.android.R;
import com.mivevex.android.collection.view.PlayAllSortControls;

import androidx.viewbinding.ViewBindings;

/**
 * Wrapper class for fragment_downloads.xml layout file: the downloads list under an app bar that
 * holds the shuffle, search and sort controls.
 */
public final class FragmentDownloadsBinding {
    public final CoordinatorLayout root;

    public final AppBarLayout appBar;

    public final PlayAllSortControls header;

    public final FrameLayout content;

    public final RecyclerView contentList;

    public FragmentDownloadsBinding(CoordinatorLayout rootView, AppBarLayout appBar,
            PlayAllSortControls header, FrameLayout content, RecyclerView contentList) {
        this.root = rootView;
        this.appBar = appBar;
        this.header = header;
        this.content = content;
        this.contentList = contentList;
    }

    public CoordinatorLayout getRoot() {
        return root;
    }

    public static FragmentDownloadsBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_downloads, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The first child that is missing ends the block; its ID is reported in a NullPointerException.
     */
    public static FragmentDownloadsBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.app_bar;
            AppBarLayout appBar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = R.id.header;
            PlayAllSortControls header = (PlayAllSortControls) ViewBindings.findChildViewById(rootView, id);
            if (header == null) {
                break missingId;
            }

            id = R.id.content;
            FrameLayout content = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.content_list;
            RecyclerView contentList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (contentList == null) {
                break missingId;
            }

            return new FragmentDownloadsBinding((CoordinatorLayout) rootView, appBar, header,
                    content, contentList);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
