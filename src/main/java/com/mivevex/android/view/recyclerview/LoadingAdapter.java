/*
 * Supplies a RecyclerView with exactly one row, an indeterminate progress spinner, so a list can
 * show a loading state through its normal adapter path. Each created holder wraps a newly built
 * ProgressBar sized in dp through Controllers.getViewUtils(). Binding does nothing because the row
 * carries no data.
 */
package com.mivevex.android.view.recyclerview;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import api.Controllers;

public class LoadingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static class ProgressHolder extends RecyclerView.ViewHolder {
        public ProgressHolder(View itemView) { super(itemView); }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProgressBar progress = new ProgressBar(parent.getContext());
        progress.setIndeterminate(true);
        // A 70 dp height with 20 dp padding above and below leaves a 30 dp band for the spinner
        // itself.
        int height = (int)Controllers.getViewUtils().dpToPx(70);
        int padding = (int)Controllers.getViewUtils().dpToPx(20);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height);
        progress.setLayoutParams(params);
        progress.setPadding(0, padding, 0, padding);
        return new ProgressHolder(progress);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
