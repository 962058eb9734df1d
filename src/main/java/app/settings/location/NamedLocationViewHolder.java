/*
 * Shows one named location and reports it to the selection listener when the row is tapped.
 */
package app.settings.location;

import android.view.View;
import android.widget.TextView;

import com.mivevex.android.R;
import com.mivevex.android.shared.location.LocationItem;

public class NamedLocationViewHolder extends LocationViewHolder implements View.OnClickListener {
    public NamedLocationViewHolder(View view, LocationViewHolder.LocationSelectionListener locationSelectionListener) {
        super(view, locationSelectionListener);
        view.setOnClickListener(this);
    }

    @Override
    public void bind(LocationItem currentLocation, LocationItem namedLocation) {
        // A null item still replaces the tag, so clicks stop reporting the previous location, but
        // the old name text stays on screen.
        this.itemView.setTag(namedLocation);
        if (namedLocation != null) {
            ((TextView) this.itemView.findViewById(R.id.location_name)).setText(namedLocation.toString());
        }
    }

    @Override
    public void onClick(View view) {
        // The view here is the itemView, the only view given this listener.
        LocationItem locationItem = (LocationItem) view.getTag();
        if (locationItem != null) {
            LocationViewHolder.LocationSelectionListener listener = getListener();
            if (listener != null) {
                listener.onLocationSelected(locationItem);
            }
        }
    }
}
