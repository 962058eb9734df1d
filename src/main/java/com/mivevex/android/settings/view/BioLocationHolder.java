/*
 * Base view holder for location list rows: it keeps the location-selected listener and leaves each
 * subclass to fill its row in bind, which receives both the current location and the row's own
 * location.
 */
package com.mivevex.android.settings.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.mivevex.android.shared.location.LocationItem;

import java.lang.ref.WeakReference;

public abstract class BioLocationHolder extends RecyclerView.ViewHolder {

    public interface LocationSelectedListener {
        void onLocationSelected(@NonNull LocationItem location);
    }

    /**
     * Weak, so getListener returns null once the listener has been collected, and callers must
     * check for that.
     */
    private final WeakReference<LocationSelectedListener> mListener;

    public BioLocationHolder(View itemView, LocationSelectedListener listener) {
        super(itemView);
        mListener = new WeakReference<>(listener);
    }

    @Nullable
    public LocationSelectedListener getListener() {
        return mListener.get();
    }

    public abstract void bind(@Nullable LocationItem currentLocation, @Nullable LocationItem location);

}
