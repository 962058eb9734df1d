/*
 * Shows the current-location row of a location list. When bound with a null current location, the
 * row shows only the "use current location" label. When bound with a location, it hides that label
 * and shows the location label, the value text and the pin. The bound item is kept in the view's
 * tag, and a click reads it back. With a location, the click reports it to the selection listener;
 * without one, it calls the use-current-location listener.
 */
package app.settings.location;

import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.location.LocationItem;

import java.lang.ref.WeakReference;

public class CurrentLocationViewHolder extends LocationViewHolder implements View.OnClickListener {
    /**
     * Held weakly, so once the listener is collected, clicks on the empty row do nothing.
     */
    public final WeakReference<UseCurrentLocationListener> useCurrentLocationRef;

    public interface UseCurrentLocationListener {
        void onUseCurrentLocation();
    }

    public CurrentLocationViewHolder(View view, LocationViewHolder.LocationSelectionListener locationSelectionListener, UseCurrentLocationListener useCurrentLocationListener) {
        super(view, locationSelectionListener);
        this.useCurrentLocationRef = new WeakReference<>(useCurrentLocationListener);
        view.setOnClickListener(this);
    }

    @Override
    public void bind(LocationItem currentLocation, LocationItem namedLocation) {
        // The tag is set before the null check, so a row rebound with null drops the old location
        // and later clicks take the use-current-location branch. namedLocation is ignored here.
        this.itemView.setTag(currentLocation);
        if (currentLocation == null) {
            this.itemView.findViewById(R.id.use_current_location_label).setVisibility(View.VISIBLE);
            this.itemView.findViewById(R.id.current_location_label).setVisibility(View.GONE);
            this.itemView.findViewById(R.id.current_location_value).setVisibility(View.GONE);
            this.itemView.findViewById(R.id.current_location_pin).setVisibility(View.GONE);
            return;
        }
        this.itemView.findViewById(R.id.use_current_location_label).setVisibility(View.GONE);
        this.itemView.findViewById(R.id.current_location_label).setVisibility(View.VISIBLE);
        this.itemView.findViewById(R.id.current_location_value).setVisibility(View.VISIBLE);
        this.itemView.findViewById(R.id.current_location_pin).setVisibility(View.VISIBLE);
        ((TextView) this.itemView.findViewById(R.id.current_location_value)).setText(currentLocation.toString());
    }

    @Override
    public void onClick(View view) {
        UseCurrentLocationListener useCurrentLocationListener;
        // itemView is the view that registered this click listener, so its tag holds the item from
        // the latest bind.
        LocationItem locationItem = (LocationItem) this.itemView.getTag();
        LocationViewHolder.LocationSelectionListener listener = getListener();
        if (locationItem != null) {
            if (listener != null) {
                listener.onLocationSelected(locationItem);
            }
        } else if ((useCurrentLocationListener = this.useCurrentLocationRef.get()) != null) {
            useCurrentLocationListener.onUseCurrentLocation();
        }
    }
}
