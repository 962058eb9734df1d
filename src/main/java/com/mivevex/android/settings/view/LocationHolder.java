/*
 * Row for one location: bind tags the item view with that location and shows its toString as the
 * name, and a click sends the tagged location to the selection listener.
 */
package com.mivevex.android.settings.view;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.location.LocationItem;

public class LocationHolder extends BioLocationHolder implements View.OnClickListener
{

    @LayoutRes
    public static final int VIEW_TYPE = R.layout.bio_location_holder;

    public LocationHolder(View itemView, LocationSelectedListener listener)
    {
        super(itemView, listener);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(@Nullable LocationItem currentLocation, @Nullable LocationItem location)
    {
        itemView.setTag(location);
        // A null location clears the tag, so later clicks do nothing, and it leaves the name text
        // as it was.
        if(location != null) {
            TextView nameTV = (TextView) itemView.findViewById(R.id.location_name);
            nameTV.setText(location.toString());
        }
    }

    @Override
    public void onClick(View view) {
        // Only itemView registers this listener, so view is itemView here.
        LocationItem location = (LocationItem)view.getTag();
        if (location != null) {
            LocationSelectedListener listener = getListener();
            if (listener != null) {
                listener.onLocationSelected(location);
            }
        }
    }
}
