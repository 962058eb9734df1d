/*
 * Shows a one-item placeholder list for a story group that has no stories, with a layout chosen
 * for either the feed tab or the message inbox tab. The adapter reports one group with one child
 * whose view type is the layout resource, builds an EmptyStateViewHolder from that layout, and
 * keeps the newest holder so setDoneVisible can fade its done area in or out. When bound, the
 * holder fills a horizontal list of suggested fans, first fetching them through the home feed
 * controller if none are loaded yet. The done button asks that controller to load the group again.
 */
package app.feed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.Controllers;
import app.feed3.StoryViewHolder;
import app.search4.GroupedAdapter;
import app.text.LocalizedStrings;
import com.mivevex.android.home.widget.SharedViewPool;
import com.mivevex.android.R;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.home.data.StoryGroup;
import com.mivevex.tellato.home.data.story.Story;
import com.mivevex.shared.util.BCLog;

public class EmptyStateAdapter extends GroupedAdapter<StoryViewHolder> {

    public final int layoutRes;
    public final StoryGroup group;

    /**
     * Returns null for a group that matches neither set of tab names, so callers must check the
     * result before attaching it. The feed names are tested first, so a group that matches both
     * gets the fan activity layout.
     */
    public static EmptyStateAdapter createForGroup(StoryGroup group) {
        if (StoryTab.matchesAny(group, StoryTab.FEED_NAMES)) {
            return new EmptyStateAdapter(R.layout.feed_empty_state_fan_activity, group);
        } else if (StoryTab.matchesAny(group, StoryTab.MESSAGES_NAMES)) {
            return new EmptyStateAdapter(R.layout.feed_empty_state_message_inbox, group);
        }

        return null;
    }

    public EmptyStateAdapter(int layoutRes, StoryGroup group) {
        this.layoutRes = layoutRes;
        this.group = group;
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public int getChildCount(int groupPosition) {
        return 1;
    }

    @Override
    public void onBindChildViewHolder(StoryViewHolder holder, int groupPosition, int childPosition) {
        // Passes no story and no click listener; the empty-state holder's bind ignores all of its
        // arguments.
        holder.bind(childPosition, groupPosition, getItemCount(), null, true, null);
    }

    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        // onCreateViewHolder ignores the viewType it receives and always inflates layoutRes, so
        // every child uses the same layout.
        return layoutRes;
    }

    @Override
    public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        try {
            // Each new holder replaces the earlier one in viewHolder, so setDoneVisible reaches
            // only the most recently created holder.
            viewHolder = new EmptyStateViewHolder(inflater.inflate(layoutRes, parent, false), group);
        } catch (OutOfMemoryError e) {
            // On running out of memory, clears the imager's memory cache, asks for a garbage
            // collection, and inflates once more; a second OutOfMemoryError is not caught and
            // propagates to the caller.
            BCLog.BANDCAMP_LOG.warnException(e, "Trying to inflate empty state adapter view....");
            Controllers.getImager().clearMemoryCache();
            System.gc();
            viewHolder = new EmptyStateViewHolder(inflater.inflate(layoutRes, parent, false), group);
        }

        return viewHolder;
    }

    public EmptyStateViewHolder viewHolder;

    public static class EmptyStateViewHolder extends StoryViewHolder {
        public ViewPropertyAnimator doneAnimator;

        public EmptyStateViewHolder(View itemView, StoryGroup group) {
            super(itemView);

            Context context = itemView.getContext();
            itemView.getResources();

            // Every lookup is null-checked, so a layout that lacks one of these ids is skipped
            // rather than dereferenced.
            TextView textView = (TextView)itemView.findViewById(R.id.intro_artists);
            if (textView != null) {
                textView.setText(LocalizedStrings.getText(context, R.string.feed_empty_state_new_releases));
            }
            textView = (TextView)itemView.findViewById(R.id.intro_genres);
            if (textView != null) {
                textView.setText(LocalizedStrings.getText(context, R.string.feed_empty_state_discover));
            }

            textView = (TextView)itemView.findViewById(R.id.intro_suggestions);
            if (textView != null) {
                textView.setText(LocalizedStrings.getText(context, R.string.feed_empty_state_fan_activity));
            }

            Button button = (Button)itemView.findViewById(R.id.done);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Captures the group given to the constructor, so a click always reloads
                        // that same group.
                        Controllers.getHomeFeedController().loadGroup(group);
                    }
                });
            }
        }

        @Override
        public Story getStory() {
            // No story backs the placeholder.
            return null;
        }

        @Override
        public void bind(int childPosition, int groupPosition, int adapterItemCount, Story story, boolean isFeed, View.OnClickListener suggestionClick) {
            RecyclerView recycler = (RecyclerView) itemView.findViewById(R.id.suggestions);
            Context context = itemView.getContext();

            if (recycler != null) {
                // When no suggestions are loaded, bind returns early and the list is set up only
                // after the fetch succeeds, on the main thread; otherwise the loaded suggestions
                // are used at once.
                if (Controllers.getHomeFeedController().getCurrentSuggestedFans().getSuggestions().isEmpty()) {
                    // Load the suggestions first, then set up the list.
                    Controllers.getHomeFeedController().fetchSuggestedFans().addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
                        @Override
                        public void onSuccessOnMainThread(Void obj) {
                            // The view can lose its context before the fetch completes; in that
                            // case setup stops.
                            if (itemView.getContext() == null) {
                                return;
                            }

                            RecyclerView recycler = (RecyclerView) itemView.findViewById(R.id.suggestions);
                            // Reads the suggestions again from the controller after the fetch and
                            // passes 15 as maxFans.
                            SuggestedFanAdapter adapter = new SuggestedFanAdapter(Controllers.getHomeFeedController().getCurrentSuggestedFans().getSuggestions(), 15);

                            // Uses the pool from SharedViewPool and lays the fans out in one
                            // horizontal row, with nested scrolling off so the row does not join
                            // the parent's scrolling.
                            recycler.setRecycledViewPool(SharedViewPool.getInstance());
                            recycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false));
                            recycler.setNestedScrollingEnabled(false);
                            recycler.setAdapter(adapter);
                        }
                    });

                    return;
                }

                SuggestedFanAdapter adapter = new SuggestedFanAdapter(Controllers.getHomeFeedController().getCurrentSuggestedFans().getSuggestions(), 15);

                recycler.setRecycledViewPool(SharedViewPool.getInstance());
                recycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                recycler.setNestedScrollingEnabled(false);
                recycler.setAdapter(adapter);
            }
        }

        public void animateDone(boolean show) {
            View done = itemView.findViewById(R.id.done_container);
            if (done != null) {
                // A hidden done area is first made visible at alpha 0, so showing it fades in from
                // transparent. Hiding only fades alpha to 0 and leaves the view VISIBLE.
                if (done.getVisibility() != View.VISIBLE) {
                    done.setVisibility(View.VISIBLE);
                    done.setAlpha(0);
                }

                if (doneAnimator != null) {
                    // Cancelling the running fade stops two animators from fighting over alpha;
                    // the new fade starts from whatever alpha was reached.
                    doneAnimator.cancel();
                }

                doneAnimator = done.animate().alpha(show ? 1 : 0);
                doneAnimator.start();
            }
        }
    }

    public void setDoneVisible(boolean visible) {
        // Does nothing until the first holder has been created.
        if (viewHolder != null) {
            viewHolder.animateDone(visible);
        }
    }
}
