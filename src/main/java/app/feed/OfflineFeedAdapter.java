/*
 * Shows a single offline-message row whose reload prompt calls back through a listener held by
 * weak reference, so the adapter does not keep that listener alive. There is one group with one
 * child, and the layout id is also the row's view type. The holder has no story and ignores
 * binding. If inflation runs out of memory, it logs the error, clears the image memory cache, asks
 * for garbage collection and inflates once more.
 */
package app.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import api.Controllers;

import app.feed3.StoryViewHolder;
import app.search4.GroupedAdapter;

import com.mivevex.android.R;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;

/**
 * Adapter that shows a single offline message with a reload prompt.
 */
public class OfflineFeedAdapter extends GroupedAdapter<StoryViewHolder> {

    /**
     * This id is the view type reported for the single row, and onCreateViewHolder inflates it
     * whatever viewType it receives.
     */
    public final int layoutResId = R.layout.offline_message_holder;

    /**
     * get() returns null once the listener has been collected, and the holder then leaves the
     * reload prompt without a click listener.
     */
    public WeakReference<View.OnClickListener> listenerRef;

    /**
     * Each call to onCreateViewHolder overwrites this with the newest holder.
     */
    public OfflineMessageHolder holder;

    public OfflineFeedAdapter(View.OnClickListener listener) {
        super();
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public int getChildCount(int section) {
        // only ever show one cell here
        return 1;
    }

    @Override
    public int getChildViewType(int section, int row) {
        return layoutResId;
    }

    @Override
    public void onBindChildViewHolder(StoryViewHolder holder, int section, int row) {
        // The story and reminder listener are passed as null because OfflineMessageHolder.bind
        // ignores every argument.
        holder.bind(row, section, getItemCount(), null, true, null);
    }

    @Override
    public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());

        try {
            // initialize holder from cached listener reference
            holder = new OfflineMessageHolder(li.inflate(layoutResId, parent, false), listenerRef.get());
        } catch (OutOfMemoryError e) {
            BCLog.BANDCAMP_LOG.warnException(e, "Trying to inflate offline feed adapter view....");

            // try to free up some memory, and try again
            Controllers.getImager().clearMemoryCache();
            System.gc();

            // A second OutOfMemoryError here is not caught and reaches the caller.
            holder = new OfflineMessageHolder(li.inflate(layoutResId, parent, false), listenerRef.get());
        }

        return holder;
    }

    public static class OfflineMessageHolder extends StoryViewHolder {
        public OfflineMessageHolder(View itemView, View.OnClickListener listener) {
            super(itemView);

            TextView reloadPrompt = itemView.findViewById(R.id.offline_message_reload_prompt);
            if (listener != null) {
                reloadPrompt.setOnClickListener(listener);
            }
        }
        @Override
        public Story getStory() {
            // No story backs this row, so callers get null.
            return null;
        }

        @Override
        public void bind(int position, int section, int itemCount, Story story, boolean showTimestamp, View.OnClickListener onReminderClickListener) {
            // no bind necessary
        }
    }
}
