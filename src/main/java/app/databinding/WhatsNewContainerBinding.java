/*
 * Binds the whats_new_container layout: a ConstraintLayout with a close image, a title, a
 * ViewPager2 and a TabLayout indicator. inflate builds the tree and hands it to bind, which
 * requires all four children and otherwise throws naming the first missing ID.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.mivevex.android.R;
import com.google.android.material.tabs.TabLayout;

public final class WhatsNewContainerBinding {
  public final ConstraintLayout rootView;

  public final ImageView close;

  public final TabLayout indicator;

  public final TextView title;

  public final ViewPager2 viewPager;

  public WhatsNewContainerBinding(ConstraintLayout rootView, ImageView close,
      TabLayout indicator, TextView title, ViewPager2 viewPager) {
    this.rootView = rootView;
    this.close = close;
    this.indicator = indicator;
    this.title = title;
    this.viewPager = viewPager;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static WhatsNewContainerBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Attach is false here, so addView below is the only attachment step. The parent may be null
    // only when attachToParent is false.
    View root = inflater.inflate(R.layout.whats_new_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static WhatsNewContainerBinding bind(View rootView) {
    int id;
    // The ID is assigned before each lookup, which lets the code after this block name the view
    // that failed.
    missingId: {
      id = R.id.close;
      ImageView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.indicator;
      TabLayout indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new WhatsNewContainerBinding((ConstraintLayout) rootView, close, indicator, title,
          viewPager);
    }
    // If close and indicator resolve but title does not, id is R.id.title and getResourceName
    // turns it into the name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
