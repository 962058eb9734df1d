/*
 * Row that either offers to look up the current location or shows it once it is known. bind stores
 * the current location as the item view's tag and switches between the prompt and the label, value
 * and pin views. onClick reads that tag back: a known location goes to the selection listener, and
 * otherwise the weakly held callback is asked to find one.
 */
package com.mivevex.android.settings.view;

import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.location.LocationItem;

import java.lang.ref.WeakReference;

public class CurrentLocationHolder extends BioLocationHolder implements View.OnClickListener {

    /**
     * The layout resource ID doubles as this row's view type value.
     */
    @LayoutRes
    public static final int VIEW_TYPE = R.layout.bio_location_holder_current;

    public interface CurrentLocationCallback {
        void findCurrentLocation();
    }

    private final WeakReference<CurrentLocationCallback> mCallback;

    public CurrentLocationHolder(View itemView, LocationSelectedListener listener, CurrentLocationCallback callback) {
        super(itemView, listener);
        mCallback = new WeakReference<>(callback);
        itemView.setOnClickListener(this);
    }

    @Override
    public void bind(@Nullable LocationItem currentLocation, @Nullable LocationItem location) {
        // The tag is what onClick later reads; the location argument is ignored in this row.
        itemView.setTag(currentLocation);
        if (currentLocation == null) {
            itemView.findViewById(R.id.use_current_location_label).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.current_location_label).setVisibility(View.GONE);
            itemView.findViewById(R.id.current_location_value).setVisibility(View.GONE);
            itemView.findViewById(R.id.current_location_pin).setVisibility(View.GONE);
        } else {
            itemView.findViewById(R.id.use_current_location_label).setVisibility(View.GONE);
            itemView.findViewById(R.id.current_location_label).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.current_location_value).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.current_location_pin).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.current_location_value)).setText(currentLocation.toString());
        }
    }

    @Override
    public void onClick(View view) {
        // Null here means bind saw no current location, so the click asks for a lookup instead of
        // reporting a selection.
        LocationItem location = (LocationItem)itemView.getTag();
        LocationSelectedListener listener = getListener();
        if (location != null) {
            if (listener != null) {
                listener.onLocationSelected(location);
            }
        } else {
            // If the callback has been collected, the click does nothing.
            CurrentLocationCallback callback = mCallback.get();
            if (callback != null) {
                callback.findCurrentLocation();
            }
        }
    }
}
