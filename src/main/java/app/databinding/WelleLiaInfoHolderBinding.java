/*
 * Binds the unowned_playlist_info_holder layout, which groups cover art with an overlay play/pause
 * control, curator details, title, description, duration, a divider, a second play/pause view and
 * a playlist label. inflate creates the tree under an optional parent and delegates to bind, which
 * resolves thirteen required children by ID in a fixed order. The binding object exists only when
 * every one of them is found, so all its fields are non-null for its users. Otherwise bind throws
 * before any binding is created.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.mivevex.android.R;
import com.mivevex.android.widget.RoundedCornerImageView;
import com.mivevex.android.widget.SmartArtView;

public final class WelleLiaInfoHolderBinding {
  public final LinearLayout rootView;

  public final SmartArtView art;

  public final CoordinatorLayout artContainer;

  public final LinearLayout artOverlay;

  public final ImageView artOverlayPlayPause;

  public final LinearLayout curator;

  public final RoundedCornerImageView curatorImage;

  public final TextView curatorName;

  public final TextView description;

  public final View divider;

  public final TextView duration;

  public final ImageView playPause;

  public final TextView playlistLabel;

  public final TextView title;

  /**
   * Stores already-resolved views without any checks, so callers that skip bind must supply views
   * matching the layout themselves.
   */
  public WelleLiaInfoHolderBinding(LinearLayout rootView,
      SmartArtView art, CoordinatorLayout artContainer,
      LinearLayout artOverlay, ImageView artOverlayPlayPause,
      LinearLayout curator, RoundedCornerImageView curatorImage,
      TextView curatorName, TextView description, View divider,
      TextView duration, ImageView playPause, TextView playlistLabel,
      TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.artContainer = artContainer;
    this.artOverlay = artOverlay;
    this.artOverlayPlayPause = artOverlayPlayPause;
    this.curator = curator;
    this.curatorImage = curatorImage;
    this.curatorName = curatorName;
    this.description = description;
    this.divider = divider;
    this.duration = duration;
    this.playPause = playPause;
    this.playlistLabel = playlistLabel;
    this.title = title;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static WelleLiaInfoHolderBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params during inflation but the view is not attached here. When
    // attachToParent is true the parent must be non-null for addView.
    View root = inflater.inflate(R.layout.unowned_playlist_info_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static WelleLiaInfoHolderBinding bind(View rootView) {
    // Tracks the ID being resolved so the error path after the labeled block can report which
    // child was absent.
    int id;
    missingId: {
      id = R.id.art;
      SmartArtView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.art_container;
      CoordinatorLayout artContainer = ViewBindings.findChildViewById(rootView, id);
      if (artContainer == null) {
        break missingId;
      }

      id = R.id.art_overlay;
      LinearLayout artOverlay = ViewBindings.findChildViewById(rootView, id);
      if (artOverlay == null) {
        break missingId;
      }

      id = R.id.art_overlay_play_pause;
      ImageView artOverlayPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (artOverlayPlayPause == null) {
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

      id = R.id.curator_name;
      TextView curatorName = ViewBindings.findChildViewById(rootView, id);
      if (curatorName == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      // divider is bound as a plain View, so a view of any type under this ID satisfies the
      // lookup.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.play_pause;
      ImageView playPause = ViewBindings.findChildViewById(rootView, id);
      if (playPause == null) {
        break missingId;
      }

      id = R.id.playlist_label;
      TextView playlistLabel = ViewBindings.findChildViewById(rootView, id);
      if (playlistLabel == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. The root cast assumes the layout's
      // top-level view is a LinearLayout.
      return new WelleLiaInfoHolderBinding((LinearLayout) rootView, art, artContainer,
          artOverlay, artOverlayPlayPause, curator, curatorImage, curatorName, description, divider,
          duration, playPause, playlistLabel, title);
    }
    // For example, if art through description resolve but divider does not, the break leaves id at
    // R.id.divider and the exception names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
