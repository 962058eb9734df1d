/*
 * Lays the BC Weekly screen out as one flat list of positions. The current show's details come
 * first, then its tracks if enabled, then a header shown only with the track list, then the other
 * shows two per row. updateIndexes recomputes every section's start and end and the item count,
 * and each setter calls it; getItemViewType and the holders read those ranges. Binding the last
 * position requests the next page. The page is appended through addToList, which only extends the
 * show-list range because that section is always last. The current show is filtered out of the
 * list shown.
 */
package com.mivevex.android.bcweekly;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.bcweekly.model.BCWeeklyListShow;
import com.mivevex.android.bcweekly.model.BCWeeklyShow;
import com.mivevex.android.bcweekly.model.BCWeeklyTrack;
import com.mivevex.android.bcweekly.view.MoreShowsHeaderHolder;
import com.mivevex.android.bcweekly.view.MoreShowsHolder;
import com.mivevex.android.bcweekly.view.ShowDetailsHolder;
import com.mivevex.android.bcweekly.view.TrackHolder;
import com.mivevex.android.bcweekly.view.ViewHolder;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Controllers;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the BC Weekly screen: the current show's details, optionally its track list, and a
 * paged list of the other shows, two per row.  More shows are loaded when the last row is bound.
 */
public class BCWeeklyAdapter extends RecyclerView.Adapter<ViewHolder> {

    private final PlayerApplication mApp;

    /**
     * Set while a page request is in flight, so repeated binds of the last row don't start
     * overlapping requests; the completion listener clears it.
     */
    private boolean mLoadingMoreShows;
    /**
     * Set once a page comes back empty, after which no further pages are requested.
     */
    private boolean mAllShowsLoaded;

    /**
     * Unfiltered list of every fetched show; its size is the offset for the next page request.
     */
    private List<BCWeeklyListShow> mList;
    /**
     * mList without the current show; this is what the show rows display.
     */
    private List<BCWeeklyListShow> mFilteredList;
    private BCWeeklyShow mShow;

    /**
     * Each index is -1 when its section is absent, so the range checks in getItemViewType match no
     * position.
     */
    private int mShowDetailsIndex;
    private int mTrackListStartIndex;
    private int mTrackListEndIndex;
    private int mMoreShowsIndex;
    private int mShowListStartIndex;
    private int mShowListEndIndex;

    private int mCount;

    /**
     * Adapter position of the playing track, and -1 until setTrackPlaying runs.
     */
    private int mPlayingTrackPosition = -1;

    private boolean mShowTrackList;

    public BCWeeklyAdapter(Context context) {
        mApp = (PlayerApplication) context.getApplicationContext();
    }

    /**
     * Example with a show of 5 tracks, the track list on and 7 filtered shows: details at 0,
     * tracks at 1..5, header at 6, show rows at 7..10, so the count is 11.
     */
    private void updateIndexes() {
        int count = 0;
        mShowDetailsIndex = -1;
        mTrackListStartIndex = -1;
        mTrackListEndIndex = -1;
        mMoreShowsIndex = -1;
        mShowListStartIndex = -1;
        mShowListEndIndex = -1;

        if (mShow != null) {
            mShowDetailsIndex = count++;
            if (mShowTrackList) {
                mTrackListStartIndex = count++;
                // With zero tracks the end becomes start − 1, and count returns to start, so no
                // track rows appear.
                mTrackListEndIndex = mTrackListStartIndex + mShow.tracks.size() - 1;
                count = mTrackListEndIndex + 1;
            }
        }

        if( mFilteredList != null ) {
            if( mShowTrackList ) {
                mMoreShowsIndex = count ++;
            }
            mShowListStartIndex = count ++;
            // (n + 1) / 2 rounds up, so 7 shows give 4 rows with one show in the last.
            mShowListEndIndex = mShowListStartIndex + ( mFilteredList.size() + 1 ) / 2 - 1;
            count = mShowListEndIndex + 1;
        }

        mCount = count;
        // A full refresh is used because any section can shift position when the show or toggles
        // change.
        notifyDataSetChanged();
    }

    public void setShow(BCWeeklyShow show) {
        mShow = show;
        // The list is filtered again because which show is excluded depends on the current show.
        mFilteredList = filter(mShow, mList);
        updateIndexes();
    }

    public void setShowTrackList( boolean showTrackList ) {
        mShowTrackList = showTrackList;
        updateIndexes();
    }

    public void setList(List<BCWeeklyListShow> list) {
        mList = list;
        mFilteredList = filter(mShow, list);
        updateIndexes();
    }

    /**
     * Requires setList to have run, since mList is appended to. Only the show range grows. With 7
     * shows in 4 rows, adding 3 gives 10 shows in 5 rows, so row 4 is rebound to pick up its
     * second show and row 5 is inserted. An empty page changes no count and inserts nothing.
     */
    public void addToList(List<BCWeeklyListShow> list) {
        mList.addAll(list);
        mFilteredList = filter(mShow, mList);
        int oldCount = mCount;
        mShowListEndIndex = mShowListStartIndex + ( mFilteredList.size() + 1 ) / 2 - 1;
        mCount = mShowListEndIndex + 1;
        notifyItemChanged(oldCount - 1);
        notifyItemRangeInserted(oldCount, mCount - oldCount);
    }

    public void setTrackPlaying(long lastPlayingTrackPosition, long playingTrackPosition) {
        // Track positions are 1-based, so with tracks starting at 1, track 3 sits at adapter
        // position 3. Only the old and new rows are rebound, and only when the position changed.
        if (mPlayingTrackPosition != (int) (mTrackListStartIndex + playingTrackPosition - 1)) {
            mPlayingTrackPosition = (int) (mTrackListStartIndex + playingTrackPosition - 1);
            notifyItemChanged((int) (mTrackListStartIndex + lastPlayingTrackPosition - 1));
            notifyItemChanged((int) (mTrackListStartIndex + playingTrackPosition - 1));
        }
    }

    private static List<BCWeeklyListShow> filter(BCWeeklyShow currentShow, List<BCWeeklyListShow> allShows) {
        if (allShows == null) {
            return null;
        } else if (currentShow != null) {
            List<BCWeeklyListShow> result = new ArrayList<>();
            for (BCWeeklyListShow show : allShows) {
                // Drops the show whose id matches the current show.
                if (show.getId() != currentShow.id) {
                    result.add(show);
                }
            }
            return result;
        }
        // With no current show the list is returned as-is, the same instance as mList.
        return allShows;
    }

    private void maybeLoadMoreShows(Context context) {
        if (!mLoadingMoreShows && (mList != null) && !mList.isEmpty() && !mAllShowsLoaded) {
            mLoadingMoreShows = true;
            // The offset counts every fetched show, including the current one that the display
            // hides.
            Controllers.bcweekly().moreShows(mList.size()).
                    addSuccessListener(new Promise.MainThreadSuccessListener<List<BCWeeklyListShow>>() {
                        @Override
                        public void onSuccessOnMainThread(List<BCWeeklyListShow> data) {
                            // An empty page marks the end, and it is still passed to addToList,
                            // which then notifies no insertions.
                            if (data.isEmpty()) {
                                mAllShowsLoaded = true;
                            }
                            addToList(data);
                        }
                    }).
                    addCompletionListener(new Promise.CompletionListener() {
                        @Override
                        public void onComplete() {
                            mLoadingMoreShows = false;
                        }
                    });
        }
    }

    @Override
    public int getItemViewType( int position ) {
        return position == mShowDetailsIndex ? R.id.bcweekly_show_details_holder :
               position >= mTrackListStartIndex && position <= mTrackListEndIndex  ? R.id.show_track_holder :
               position == mMoreShowsIndex ? R.id.bcweekly_more_shows_header_holder :
               position >= mShowListStartIndex && position <= mShowListEndIndex ? R.id.bcweekly_more_shows_holder :
               super.getItemViewType( position );
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        ViewHolder createdHolder;
        switch (viewType) {
            case R.id.bcweekly_more_shows_header_holder:
                createdHolder = new MoreShowsHeaderHolder(inf.inflate(R.layout.bcweekly_more_shows_header_holder, parent, false));
                break;
            case R.id.bcweekly_more_shows_holder:
                createdHolder = new MoreShowsHolder(inf.inflate(R.layout.bcweekly_more_shows_holder, parent, false));
                break;
            case R.id.bcweekly_show_details_holder:
                createdHolder = new ShowDetailsHolder(inf.inflate(R.layout.bcweekly_details_view, parent, false));
                break;
            case R.id.show_track_holder:
                createdHolder = new TrackHolder(inf.inflate(R.layout.bcweekly_track_view, parent, false));
                break;
            default:
                createdHolder = null;
                break;
        }
        return createdHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reaching the final position is what triggers paging, whichever section that position
        // belongs to.
        if (position == mCount - 1) {
            maybeLoadMoreShows(holder.itemView.getContext());
        }
        // Every holder gets all section bounds so it can work out its own offset within its
        // section.
        holder.update(mShow, mFilteredList, position, mPlayingTrackPosition, mTrackListStartIndex, mTrackListEndIndex, mShowListStartIndex, mShowListEndIndex);
    }

    @Override
    public int getItemCount() {
        return mCount;
    }

    public int getTrackPosition(BCWeeklyTrack track) {
        // Returns 0 when no track list is shown.
        return mTrackListStartIndex > -1 ? (int) (mTrackListStartIndex + track.trackNumber - 1) : 0;
    }

}
