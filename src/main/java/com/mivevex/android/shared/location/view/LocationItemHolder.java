/*
 * Clickable location row: bind shows the item's name, or a fixed label when the item is null,
 * marks selection through the text's selected state and a checkmark, and a click hands the bound
 * item to the listener.
 */
package com.mivevex.android.shared.location.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.shared.location.LocationItem;
import com.mivevex.android.R;

public class LocationItemHolder extends LocationHolder implements View.OnClickListener {

    public static final int VIEW_TYPE = 101;
    public static final int VIEW_RES = R.layout.shared_location_item_view;

    public LocationItemHolder(@NonNull View itemView, @NonNull LocationSelectedListener listener) {
        super(itemView, listener);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(@Nullable LocationItem locationItem, boolean selected) {
        // The tag carries the item to onClick, so a click reports whatever item was bound last.
        itemView.setTag(locationItem);
        TextView tv = (TextView) itemView.findViewById(R.id.shared_location_name);
        if (locationItem == null) {
            tv.setText(R.string.any_location);
        } else {
            tv.setText(locationItem.toString());
        }
        tv.setSelected(selected);
        // GONE rather than INVISIBLE, so an unselected row leaves no space for the checkmark.
        itemView.findViewById(R.id.shared_checkmark).setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        LocationItem item = (LocationItem) view.getTag();
        mListener.onLocationSelected(item);
    }

}
