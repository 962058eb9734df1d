/*
 * Settings header that shows the signed-in fan's image and name, or hides the image, name and
 * badge when logged out. Building its view registers it as an observer of the bootstrap
 * controller, and a later BootstrapCompleteEvent reloads the image for a logged-in user. It
 * unregisters when it is prepared for removal. bioImage holds the image view from the latest
 * created view and is shared by the view setup and the observer callback.
 */
package com.mivevex.android.settings.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.imager.model.Image;
import com.mivevex.android.root.BootstrapCompleteEvent;

import java.util.Observable;
import java.util.Observer;

import api.Controllers;
import app.auth.LoginController;

public class FanIDPreference
    extends Preference implements Observer
{

  private ImageView bioImage;


  public FanIDPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }


  @Override
  public View onCreateView(ViewGroup parent)
  {
    View badge = super.onCreateView(parent);

    // In the layout editor preview, controllers are not touched and the view is returned as
    // inflated.
    if (!badge.isInEditMode())
    {
      // java.util.Observable adds an observer only once, so rebuilding the view does not register
      // it twice.
      Controllers.getBootstrapController().observable.addObserver(this);

      View imageView = badge.findViewById(R.id.settings_fan_image);

      if (imageView instanceof ImageView)
      {
        bioImage = (ImageView) imageView;
      }

      if (LoginController.isLoggedIn()) {
        updateImageAndButtonLoggedIn();

        View nameView = badge.findViewById(R.id.settings_fan_name);
        if (nameView instanceof TextView) {
          ((TextView) nameView).setText(Controllers.getBioController().getDisplayName());
        }
      } else {
        // Logged out, we want to completely hide the entire header
        if (bioImage != null) {
          bioImage.setVisibility(View.GONE);
        }

        View nameView = badge.findViewById(R.id.settings_fan_name);
        if (nameView != null) {
          nameView.setVisibility(View.GONE);
        }

        View badgeView = badge.findViewById(R.id.settings_fan_badge);
        if (badgeView != null) {
          badgeView.setVisibility(View.GONE);
        }
      }
    }

    return badge;
  }

  private void updateImageAndButtonLoggedIn()
  {
    long fanImageID = Controllers.getBioController().getImageId();

    if (bioImage != null) {
      // A positive id loads the image; with no id, the image is hidden only once the collection
      // has loaded, so before that the view is left unchanged.
      if (fanImageID > 0) {
        Image.loadFanImageInto(bioImage, fanImageID);
      } else if (Controllers.getCollectionController().collectionLoaded) {
        // We have synced the collection and there isn't a fan ID... hide the picture
        bioImage.setVisibility(View.GONE);
      }
    }
  }


  @Override
  protected void onPrepareForRemoval()
  {
    super.onPrepareForRemoval();

    Controllers.getBootstrapController().observable.deleteObserver(this);
  }


  @Override
  public void update(Observable observable, Object data)
  {
    // Other notifications from the observable are ignored.
    if (data instanceof BootstrapCompleteEvent)
    {
      if (LoginController.isLoggedIn()) {
        updateImageAndButtonLoggedIn();
      }
    }
  }

}
