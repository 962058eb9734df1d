/*
 * Binds the unowned_playlist_fragment layout, whose CoordinatorLayout root holds a RecyclerView
 * and a toolbar with back, share and title views. inflate builds the tree and delegates to bind,
 * which resolves the five children in a fixed order. bind builds the binding only when all five
 * exist, and otherwise throws with the name of the first absent ID.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.mivevex.android.R;

public final class WelleLiaFragmentBinding {
  public final CoordinatorLayout rootView;

  public final RecyclerView recyclerView;

  public final LinearLayout toolbar;

  public final ImageView toolbarBack;

  public final ImageView toolbarShare;

  public final TextView toolbarTitle;

  public WelleLiaFragmentBinding(CoordinatorLayout rootView,
      RecyclerView recyclerView, LinearLayout toolbar,
      ImageView toolbarBack, ImageView toolbarShare,
      TextView toolbarTitle) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
    this.toolbarBack = toolbarBack;
    this.toolbarShare = toolbarShare;
    this.toolbarTitle = toolbarTitle;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static WelleLiaFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the parent supply layout params. The
    // optional addView below is the only place the view joins the parent.
    View root = inflater.inflate(R.layout.unowned_playlist_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static WelleLiaFragmentBinding bind(View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to that lookup's ID, skipping
    // the constructor and falling through to the error path.
    missingId: {
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_back;
      ImageView toolbarBack = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBack == null) {
        break missingId;
      }

      id = R.id.toolbar_share;
      ImageView toolbarShare = ViewBindings.findChildViewById(rootView, id);
      if (toolbarShare == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the bound view is not a CoordinatorLayout, even
      // when every child was found.
      return new WelleLiaFragmentBinding((CoordinatorLayout) rootView, recyclerView, toolbar,
          toolbarBack, toolbarShare, toolbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
