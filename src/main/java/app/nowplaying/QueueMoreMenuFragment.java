package app.nowplaying;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.R;

import app.ui.common.BaseBottomSheetFragment;

/**
 * Bottom sheet menu of the queue: add the queue's owned tracks to a playlist, and clear the queue.
 * The add action shows only when a listener for it is set.
 */
public class QueueMoreMenuFragment extends BaseBottomSheetFragment {

    public final boolean queueModified;
    public final int ownedCount;
    public View.OnClickListener clearQueueListener;
    public View.OnClickListener addToPlaylistListener;

    public QueueMoreMenuFragment(boolean queueModified, int ownedCount) {
        this.queueModified = queueModified;
        this.ownedCount = ownedCount;
    }

    public void setClearQueueListener(View.OnClickListener listener) {
        clearQueueListener = listener;
    }

    public void setAddToPlaylistListener(View.OnClickListener listener) {
        addToPlaylistListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.queue_more_menu, container, false);

        View addButton = root.findViewById(R.id.queue_more_add_to_playlist);
        addButton.setVisibility(addToPlaylistListener == null ? View.GONE : View.VISIBLE);
        addButton.setOnClickListener(v -> {
            addToPlaylistListener.onClick(v);
            dismiss();
        });

        root.findViewById(R.id.queue_more_clear).setOnClickListener(v -> {
            if (clearQueueListener != null) {
                clearQueueListener.onClick(v);
            }
            dismiss();
        });
        return root;
    }
}
