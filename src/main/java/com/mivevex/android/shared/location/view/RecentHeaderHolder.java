/*
 * Header row for the recent locations section; it sets no click handling and its bind ignores both
 * the item and the selection, so the row shows whatever its layout defines.
 */
package com.mivevex.android.shared.location.view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.mivevex.android.shared.location.LocationItem;
import com.mivevex.android.R;

public class RecentHeaderHolder extends LocationHolder {

    public static final int VIEW_TYPE = 202;
    public static final int VIEW_RES = R.layout.shared_location_recent_header;

    public RecentHeaderHolder(@NonNull View itemView, @NonNull LocationSelectedListener listener) {
        // The listener is stored by the base class but not used here.
        super(itemView, listener);
    }

    @Override
    public void bind(@Nullable LocationItem locationItem, boolean selected) {
        // do nothing here, header does not need to bind with anything
    }


}
