/*
 * Base for rows in a location list: subclasses fill the row in bind and report picks through a
 * selection listener held by a weak reference.
 */
package app.settings.location;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.location.LocationItem;

import java.lang.ref.WeakReference;

public abstract class LocationViewHolder extends RecyclerView.ViewHolder {
    public final WeakReference<LocationSelectionListener> listenerRef;

    public interface LocationSelectionListener {
        void onLocationSelected(LocationItem locationItem);
    }

    /**
     * Receives both items; each subclass uses only the one it displays.
     */
    public abstract void bind(LocationItem currentLocation, LocationItem namedLocation);

    public LocationViewHolder(View view, LocationSelectionListener locationSelectionListener) {
        super(view);
        this.listenerRef = new WeakReference<>(locationSelectionListener);
    }

    /**
     * Returns null once the listener has been garbage collected, so callers must check the result.
     */
    public LocationSelectionListener getListener() {
        return this.listenerRef.get();
    }
}
