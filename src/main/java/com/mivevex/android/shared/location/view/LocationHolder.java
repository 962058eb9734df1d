/*
 * Base view holder for rows of the location list: it keeps the selection listener for subclasses
 * to call and requires each subclass to bind an item, which may be null, together with whether
 * that row is selected.
 */
package com.mivevex.android.shared.location.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.mivevex.android.shared.location.LocationItem;

public abstract class LocationHolder extends RecyclerView.ViewHolder {

    protected final LocationSelectedListener mListener;

    public LocationHolder(@NonNull View itemView, @NonNull LocationSelectedListener listener) {
        super(itemView);
        mListener = listener;
    }

    public abstract void bind(@Nullable LocationItem locationItem, boolean selected);

    public interface LocationSelectedListener {
        void onLocationSelected(@NonNull LocationItem item);
    }

}
