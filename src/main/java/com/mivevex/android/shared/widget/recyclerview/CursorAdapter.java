package com.mivevex.android.shared.widget.recyclerview;

import android.database.Cursor;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A RecyclerView Adapter where functionality is delegated to a cursor.
 */

public abstract class CursorAdapter<T extends CursorAdapter.ViewHolder> extends RecyclerView.Adapter<T> {

    /**
     * The lock keeps each moveToPosition together with the read that follows it, because getItemId
     * and onBindViewHolder share one cursor position.
     */
    private final Object mCursorPositionLock = new Object();
    private final String mIdColName;

    private Cursor mCursor;
    private int mIdColPosition;

    /**
     * @param idColumnName Name of the column used for stable ids, or null for no stable ids
     */
    public CursorAdapter(@Nullable String idColumnName) {
        mIdColName = idColumnName;
        // Stable ids are on only when an id column name is given. RecyclerView refuses this change
        // once observers are registered, so it is made in the constructor.
        setHasStableIds(mIdColName != null);
    }

    public void setCursor(Cursor c) {
        // The adapter owns its cursor and closes the previous one when it is replaced.
        if (mCursor != null) {
            mCursor.close();
        }

        mCursor = c;
        if (mIdColName != null && c != null) {
            // getColumnIndex returns -1 for an unknown column, which makes getItemId return NO_ID.
            mIdColPosition = c.getColumnIndex(mIdColName);
        } else {
            mIdColPosition = -1;
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        long hash;
        if (mIdColName == null || mIdColPosition == -1) {
            hash = RecyclerView.NO_ID;
        } else {
            synchronized (mCursorPositionLock) {
                mCursor.moveToPosition(position);
                // The id is the String hashCode of the column value, read as a string whatever the
                // column's type.
                hash = mCursor.getString(mIdColPosition).hashCode();
            }
        }

        return hash;
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        if (mCursor != null) {
            synchronized (mCursorPositionLock) {
                mCursor.moveToPosition(position);

                holder.onBind(position, mCursor);
            }
        }
    }

    @Override
    public int getItemCount() {
        // With no cursor the list is empty, so nothing is bound.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public void closeCursor() {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;
        notifyDataSetChanged();
    }

    /**
     * A ViewHolder that fills its views from the adapter's cursor.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Insert cursor data into the View.
         *
         * @param position The adapter's position.
         * @param cursor The cursor, moved to the correct position already.
         */
        protected abstract void onBind(int position, Cursor cursor);
    }

    @Override
    public abstract T onCreateViewHolder(ViewGroup parent, int viewType);
}
