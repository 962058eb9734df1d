/*
 * Binds the unowned_playlist_curator_holder layout: inflate creates the view tree and hands it to
 * bind, which looks up six required children by ID and stores them with the root in final fields.
 * A binding is built only when all six views are found, so callers can use every field without
 * null checks. A missing view makes the whole bind throw instead.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.mivevex.android.R;
import com.mivevex.android.widget.RoundedCornerImageView;

public final class WelleLiaCuratorHolderBinding {
  public final LinearLayout rootView;

  public final TextView bio;

  public final LinearLayout curator;

  public final RoundedCornerImageView curatorImage;

  public final TextView details;

  public final Button followButton;

  public final TextView name;

  public WelleLiaCuratorHolderBinding(LinearLayout rootView,
      TextView bio, LinearLayout curator,
      RoundedCornerImageView curatorImage, TextView details,
      Button followButton, TextView name) {
    this.rootView = rootView;
    this.bio = bio;
    this.curator = curator;
    this.curatorImage = curatorImage;
    this.details = details;
    this.followButton = followButton;
    this.name = name;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static WelleLiaCuratorHolderBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params. Attaching is done
    // separately below and needs a non-null parent when requested.
    View root = inflater.inflate(R.layout.unowned_playlist_curator_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static WelleLiaCuratorHolderBinding bind(View rootView) {
    // id holds the ID currently being looked up, so after a break it names the view that was
    // missing.
    int id;
    missingId: {
      id = R.id.bio;
      TextView bio = ViewBindings.findChildViewById(rootView, id);
      if (bio == null) {
        break missingId;
      }

      id = R.id.curator;
      LinearLayout curator = ViewBindings.findChildViewById(rootView, id);
      if (curator == null) {
        break missingId;
      }

      id = R.id.curator_image;
      RoundedCornerImageView curatorImage = ViewBindings.findChildViewById(rootView, id);
      if (curatorImage == null) {
        break missingId;
      }

      id = R.id.details;
      TextView details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.follow_button;
      Button followButton = ViewBindings.findChildViewById(rootView, id);
      if (followButton == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      return new WelleLiaCuratorHolderBinding((LinearLayout) rootView, bio, curator,
          curatorImage, details, followButton, name);
    }
    // Reached only through a break. For example, if bio and curator resolve but curator_image does
    // not, id is still R.id.curator_image and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
