/*
 * Shows the "current location" row of a location list, either as a prompt to find the location or
 * as the found location with a selection checkmark. Without a location, the row shows a spinner
 * when permission is granted, or a permission icon on the label when it is not. The bound item is
 * stored as the row view's tag, and a tap reads it back. With an item, the tap reports selection
 * through the inherited listener; with none, it asks the FindLocationListener to locate. Callers
 * must use bindLocation, because the two-argument bind throws.
 */
package com.mivevex.android.shared.location.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.R;
import com.mivevex.android.shared.location.LocationItem;
import com.mivevex.shared.util.BCLog;
import sharedres.R2;

public class CurrentLocationHolder extends LocationHolder implements View.OnClickListener {
  public interface FindLocationListener {
    public void onFindCurrentLocation();
  }

  public static final int VIEW_TYPE = R2.layout.current_location_holder;

  private final FindLocationListener listener;

  @BindView(R.id.checkmark)
  ImageView mCheckmark;
  @BindView(R.id.label)
  TextView mLabel;
  @BindView(R.id.value)
  TextView mValue;
  @BindView(R.id.spinny)
  ProgressBar mSpinny;

  public CurrentLocationHolder(View v, LocationHolderCallbacks callbacks, FindLocationListener listener) {
    super(v, callbacks);
    this.listener = listener;
    ButterKnife.bind(this, v);
    v.setOnClickListener(this);
  }

  @Override
  public void bind(LocationItem location, boolean selected) {
    // This row also needs the permission flag, so the inherited two-argument form fails at once
    // rather than drawing an incomplete row.
    throw new AssertionError("call 3-arg version instead");
  }

  public void bindLocation(LocationItem location, boolean selected, boolean hasPermission) {
    BCLog.location.log("bind current location holder with location:", location, "selected", selected,
        "hasPermission", hasPermission);

    // onClick decides what a tap means from this tag, so a null location here turns the row into a
    // "find current location" button.
    itemView.setTag(location);
    if (location == null) {
      // With permission, a null location means a lookup is pending, so the spinner shows. Without
      // permission, the spinner hides and the label gets a leading icon instead.
      mSpinny.setVisibility(hasPermission ? View.VISIBLE : View.GONE);
      mLabel.setVisibility(View.VISIBLE);
      Drawable compoundIcon = itemView.getResources().getDrawable(R2.drawable.location_permission_icon);
      // Passing null when permission is granted also clears an icon left from an earlier bind of
      // this reused row.
      mLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(hasPermission ? null : compoundIcon, null, null, null);
      mValue.setVisibility(View.GONE);
      mCheckmark.setVisibility(View.GONE);
    } else {
      mSpinny.setVisibility(View.GONE);
      mLabel.setVisibility(View.GONE);
      mValue.setVisibility(View.VISIBLE);
      mValue.setText(location.toString());
      mCheckmark.setVisibility(selected ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    // The tag is whatever bindLocation last stored, so the tap follows the currently displayed
    // state.
    LocationItem location = (LocationItem) itemView.getTag();
    if (location != null) {
      BCLog.location.log("current location tapped");
      mListener.onLocationSelected(location);
    } else {
      BCLog.location.log("find current tapped");
      listener.onFindCurrentLocation();
    }
  }
}
