/*
 * Binds the unowned_playlist_track_holder layout, a RelativeLayout row holding album art in a
 * container, title, artist and album text, an equalizer LottieAnimationView, a view button and a
 * WishlistButton. inflate creates the tree and delegates to bind, which resolves nine required
 * children in a fixed order. The binding is built only when all nine are present; otherwise an
 * exception names the first missing ID.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.mivevex.android.R;
import com.mivevex.android.view.WishlistButton;

public final class WelleLiaTrackHolderBinding {
  public final RelativeLayout rootView;

  public final TextView album;

  public final ImageView art;

  public final FrameLayout artContainer;

  public final TextView artist;

  public final LottieAnimationView eqAnimation;

  public final LinearLayout textContainer;

  public final TextView title;

  public final ImageView viewButton;

  public final WishlistButton wishlistButton;

  public WelleLiaTrackHolderBinding(RelativeLayout rootView,
      TextView album, ImageView art, FrameLayout artContainer,
      TextView artist, LottieAnimationView eqAnimation,
      LinearLayout textContainer, TextView title, ImageView viewButton,
      WishlistButton wishlistButton) {
    this.rootView = rootView;
    this.album = album;
    this.art = art;
    this.artContainer = artContainer;
    this.artist = artist;
    this.eqAnimation = eqAnimation;
    this.textContainer = textContainer;
    this.title = title;
    this.viewButton = viewButton;
    this.wishlistButton = wishlistButton;
  }

  public RelativeLayout getRoot() {
    return rootView;
  }

  public static WelleLiaTrackHolderBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but attach set to false gives the row layout params from the
    // parent, while the flag below decides attachment. A null parent is acceptable only when
    // attachToParent is false.
    View root = inflater.inflate(R.layout.unowned_playlist_track_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static WelleLiaTrackHolderBinding bind(View rootView) {
    int id;
    // Any null lookup breaks out here with id left at the ID that failed, so the constructor call
    // at the end of the block is skipped.
    missingId: {
      id = R.id.album;
      TextView album = ViewBindings.findChildViewById(rootView, id);
      if (album == null) {
        break missingId;
      }

      id = R.id.art;
      ImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.art_container;
      FrameLayout artContainer = ViewBindings.findChildViewById(rootView, id);
      if (artContainer == null) {
        break missingId;
      }

      id = R.id.artist;
      TextView artist = ViewBindings.findChildViewById(rootView, id);
      if (artist == null) {
        break missingId;
      }

      id = R.id.eq_animation;
      // The lookup's generic return type is inferred from the declared variable, so a view of
      // another class under this ID would fail with ClassCastException rather than return null.
      LottieAnimationView eqAnimation = ViewBindings.findChildViewById(rootView, id);
      if (eqAnimation == null) {
        break missingId;
      }

      id = R.id.text_container;
      LinearLayout textContainer = ViewBindings.findChildViewById(rootView, id);
      if (textContainer == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.view_button;
      ImageView viewButton = ViewBindings.findChildViewById(rootView, id);
      if (viewButton == null) {
        break missingId;
      }

      id = R.id.wishlist_button;
      WishlistButton wishlistButton = ViewBindings.findChildViewById(rootView, id);
      if (wishlistButton == null) {
        break missingId;
      }

      return new WelleLiaTrackHolderBinding((RelativeLayout) rootView, album, art,
          artContainer, artist, eqAnimation, textContainer, title, viewButton, wishlistButton);
    }
    // With album, art and art_container present but artist absent, id still equals R.id.artist
    // here and its resource name becomes part of the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
