/*
 * Adapter with one indeterminate progress row, built in code rather than inflated from a layout.
 * fullScreen chooses between a parent-filling frame with a centered spinner and a full-width bar
 * of fixed height. There is no data, so binding does nothing.
 */
package ui.status;

import api.Controllers;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

public class ProgressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read only in onCreateViewHolder, so a later change affects only holders created afterwards.
     */
    public boolean fullScreen = false;

    public ProgressAdapter() {
    }

    public ProgressAdapter(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProgressBar progressBar = new ProgressBar(parent.getContext());
        progressBar.setIndeterminate(true);

        View root;
        if (fullScreen) {
            FrameLayout frameLayout = new FrameLayout(parent.getContext());
            // RecyclerView.LayoutParams is used because the frame is the row's root view in the
            // list.
            frameLayout.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(layoutParams);

            frameLayout.addView(progressBar);

            root = frameLayout;
        } else {
            // A 70 dp height with 20 dp top and bottom padding, converted by dpToPx and truncated
            // to int.
            int h = (int) Controllers.getViewUtils().dpToPx(70.0f);
            int padding = (int) Controllers.getViewUtils().dpToPx(20.0f);
            progressBar.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, h));
            progressBar.setPadding(0, padding, 0, padding);

            root = progressBar;
        }

        return new ProgressViewHolder(root);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }
}
