/*
 * Binds the whats_new_public_playlists_beta layout: a RelativeLayout with a LinearLayout title,
 * two text views, and cancel and go buttons. inflate creates the tree and passes it to bind, which
 * resolves the five children in order and returns a binding only when all five exist.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.mivevex.android.R;

public final class WhatsNewPublicPlaylistsBetaBinding {
  public final RelativeLayout rootView;

  public final Button cancelButton;

  public final Button goButton;

  public final TextView text1;

  public final TextView text2;

  public final LinearLayout title;

  public WhatsNewPublicPlaylistsBetaBinding(RelativeLayout rootView,
      Button cancelButton, Button goButton, TextView text1,
      TextView text2, LinearLayout title) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.goButton = goButton;
    this.text1 = text1;
    this.text2 = text2;
    this.title = title;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static WhatsNewPublicPlaylistsBetaBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only. Attaching happens below and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.whats_new_public_playlists_beta, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static WhatsNewPublicPlaylistsBetaBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.go_button;
      Button goButton = ViewBindings.findChildViewById(rootView, id);
      if (goButton == null) {
        break missingId;
      }

      id = R.id.text1;
      TextView text1 = ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      id = R.id.text2;
      TextView text2 = ViewBindings.findChildViewById(rootView, id);
      if (text2 == null) {
        break missingId;
      }

      id = R.id.title;
      // Here the title ID refers to a LinearLayout, so the lookup is typed to match. A TextView
      // under this ID would fail the assignment with ClassCastException.
      LinearLayout title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new WhatsNewPublicPlaylistsBetaBinding((RelativeLayout) rootView, cancelButton,
          goButton, text1, text2, title);
    }
    // For instance, a layout lacking go_button breaks out after cancel_button resolves, so id is
    // R.id.go_button and the exception reports that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
