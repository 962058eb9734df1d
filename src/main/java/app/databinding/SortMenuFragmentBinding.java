/*
 * Wraps the sort_menu_fragment layout, whose root LinearLayout is also the sort menu, so rootView
 * and sortMenu refer to the same view.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivevex.android.R;

public final class SortMenuFragmentBinding {
  public final LinearLayout rootView;

  public final LinearLayout sortMenu;

  public SortMenuFragmentBinding(LinearLayout rootView, LinearLayout sortMenu) {
    this.rootView = rootView;
    this.sortMenu = sortMenu;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static SortMenuFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout params from it
    // without adding the view. The parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.sort_menu_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static SortMenuFragmentBinding bind(View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view itself is the sort menu.
    LinearLayout sortMenu = (LinearLayout) rootView;

    return new SortMenuFragmentBinding((LinearLayout) rootView, sortMenu);
  }
}
