/*
 * Callback interface that receives a Cursor through onCursorReady once the cursor is ready.
 */
package com.mivevex.android.model;

import android.database.Cursor;

public interface CursorCallback {
    void onCursorReady(Cursor cursor);
}
