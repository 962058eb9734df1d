/*
 * Lays out a single RecyclerView list for a radio show. The list has a details row at position 0,
 * then the show's tracks when expanded, then a "more shows" header when expanded, and finally rows
 * that each hold two episodes from other shows. recomputePositions turns showDetails, expanded and
 * filteredEpisodes into position ranges, and getItemViewType, onBindViewHolder and the selection
 * methods all read those ranges. Unused ranges are -1, which no real position can fall in. Binding
 * the last row calls the end listener so the caller can load more, which comes back through
 * appendEpisodes.
 */
package app.radio;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.R;
import com.mivevex.android.purchasing.PurchaseInfoActivity;
import com.mivevex.android.purchasing.model.Purchasable;
import com.mivevex.tellato.radio.data.RadioEpisode;
import com.mivevex.tellato.radio.data.RadioEpisodeDetails;
import com.mivevex.tellato.radio.data.RadioTrackInfo;

import app.radio.viewholder.RadioEpisodeDetailsViewHolder;
import app.radio.viewholder.RadioEpisodeViewHolder;
import app.radio.viewholder.RadioPlaceholderViewHolder;
import app.radio.viewholder.RadioTrackViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadioEpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  // internal
  public final Map<String, Purchasable> purchasables;
  public List<RadioEpisode> episodes;
  /**
   * Episodes left after removing the current show's own episodes; this list, not episodes, decides
   * the episode rows.
   */
  public List<RadioEpisode> filteredEpisodes;
  public RadioEpisodeDetails showDetails;
  /**
   * Listeners are held weakly, so get() may return null once the owner is collected; bindTrack and
   * bindEpisodes receive that null as passed.
   */
  public final WeakReference<View.OnClickListener> trackListener;
  public final WeakReference<View.OnClickListener> moreShowsListener;
  public final WeakReference<Listener> endListener;

  // position numbers
  public int itemCount;
  public int showDetailsPosition;
  public int trackStart;
  public int trackEnd;
  public int moreShowsHeaderPosition;
  public int moreShowsStart;
  public int moreShowsEnd;

  // state
  public boolean expanded;
  /**
   * Index into the show's track list, not an adapter position; adapter position is trackStart plus
   * this value.
   */
  public Integer selectedPosition;

  public RadioEpisodeAdapter(View.OnClickListener trackListener,
                             View.OnClickListener moreShowsListener,
                             Listener endListener) {
    this.trackListener = new WeakReference<View.OnClickListener>(trackListener);
    this.moreShowsListener = new WeakReference<View.OnClickListener>(moreShowsListener);
    this.endListener = new WeakReference<Listener>(endListener);
    purchasables = new HashMap<String, Purchasable>();
  }

  /**
   * The episode list must already be set. A rebuilt filtered list of 3 episodes (2 rows) that
   * grows to 5 becomes 3 rows: the old last row is rebound because it gains a right-hand episode,
   * and the new rows are inserted. Without show details, the first episode's show id is filtered
   * out.
   */
  public void appendEpisodes(List<RadioEpisode> episodes) {
    this.episodes.addAll(episodes);
    filteredEpisodes = filterOutShow(showDetails == null ? this.episodes.get(0).getShowId() : showDetails.getShowId(), this.episodes);
    int oldItemCount = itemCount;
    itemCount = moreShowsStart +(filteredEpisodes.size() + 1 ) / 2;
    moreShowsEnd = itemCount - 1;
    notifyItemChanged(oldItemCount -1 );
    notifyItemRangeInserted(oldItemCount, itemCount -oldItemCount);
  }

  public void clearSelection() {
    if (selectedPosition == null) return;
    int pos = trackStart + selectedPosition;
    selectedPosition = null;
    notifyItemChanged(pos);
  }

  /**
   * Maps a saved value back to a track index when tracks are shown, and to 0 otherwise. Example:
   * trackStart 1 and saved 3 give 3.
   */
  public int toTrackIndex(int savedSelectionPosition) {
    return trackStart > -1 ? trackStart +savedSelectionPosition -1 : 0;
  }

  public boolean hasNoEpisodes() {
    return episodes == null || episodes.isEmpty();
  }

  public interface Listener {
    void onEndReached();
  }

  public static List<RadioEpisode> filterOutShow(Long showId, List<RadioEpisode> input) {
    if (input == null) return null;
    if (showId == null) return input;
    List<RadioEpisode> out = new ArrayList<RadioEpisode>();
    for (RadioEpisode episode : input) {
      if (episode.getShowId() != showId) {
        out.add(episode);
      }
    }
    return out;
  }

  public static String purchaseKey(long showId, RadioTrackInfo track) {
    // The show id and track id are joined with an underscore, so show 12 and track 7 give "12_7".
    return "" +showId + "_" +track.getID();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Binding the last row is the paging trigger. It fires on every bind of that position, and the
    // header row is never bound here.
    if (position == (itemCount -1)) {
      notifyEnd();
    }
    if (position == showDetailsPosition) {
      RadioEpisodeDetailsViewHolder detailsHolder = (RadioEpisodeDetailsViewHolder)holder;
      detailsHolder.bindDetails(showDetails);
    } else if (position >= trackStart && position <= trackEnd) {
      RadioTrackViewHolder trackHolder = (RadioTrackViewHolder)holder;
      int index = position -trackStart;
      RadioTrackInfo track = showDetails.getTracks().get(index);
      Purchasable purchasable = purchasables.get(purchaseKey(showDetails.getShowId(), track));
      // A row is selected when its track index matches selectedPosition; an unset selection
      // selects none.
      boolean selected = selectedPosition != null && index == selectedPosition;
      trackHolder.bindTrack(showDetails.getShowId(), track, purchasable, selected, trackListener.get());
    } else if (position >= moreShowsStart && position <= moreShowsEnd) {
      // each row shows two episodes
      RadioEpisodeViewHolder episodeHolder = (RadioEpisodeViewHolder)holder;
      int index = (position -moreShowsStart) * 2;
      RadioEpisode left = filteredEpisodes.get(index);
      // With an odd number of filtered episodes, the last row has no right-hand episode and gets
      // null.
      RadioEpisode right = index +1 < filteredEpisodes.size() ? filteredEpisodes.get(index +1) : null;
      episodeHolder.bindEpisodes(left, right, moreShowsListener.get());
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    if (viewType == R.id.radio_show_details_holder) {
      return new RadioEpisodeDetailsViewHolder(
          inflater.inflate(R.layout.radio_details_view, parent, false));
    } else if (viewType == R.id.radio_show_track_holder) {
      return new RadioTrackViewHolder(
          inflater.inflate(R.layout.radio_track_view, parent, false));
    } else if (viewType == R.id.radio_more_shows_header_holder) {
      return new RadioPlaceholderViewHolder(
          inflater.inflate(R.layout.radio_more_shows_header_holder, parent, false));
    } else {
      return new RadioEpisodeViewHolder(
          inflater.inflate(R.layout.radio_more_shows_holder, parent, false));
    }
  }

  public final void notifyEnd() {
    Listener listener = endListener.get();
    if (listener != null) listener.onEndReached();
  }

  public void setShowDetails(RadioEpisodeDetails details) {
    // Re-setting the same show keeps the current purchasables and positions; only a new show
    // rebuilds both.
    if (showDetails != null && showDetails.getShowId() == details.getShowId()) return;
    showDetails = details;
    purchasables.clear();
    for (RadioTrackInfo track : showDetails.getTracks()) {
      PurchaseInfoActivity.RadioTrackPurchasable purchasable = new PurchaseInfoActivity.RadioTrackPurchasable(track);
      purchasables.put(purchaseKey(details.getShowId(), track), purchasable);
    }
    filteredEpisodes = filterOutShow(showDetails.getShowId(), episodes);
    recomputePositions();
  }

  public void setSelectedPosition(int position) {
    // Rebinds only the old and new track rows. Example: trackStart 1, moving from track 2 to 0
    // refreshes positions 3 and 1.
    if (selectedPosition != null && selectedPosition == position) return;
    Integer oldPosition = selectedPosition == null ? null : trackStart + selectedPosition;
    selectedPosition = position;
    int newPosition = trackStart +selectedPosition;

    if (oldPosition != null) {
      notifyItemChanged(oldPosition);
    }
    notifyItemChanged(newPosition);
  }

  public void setEpisodes(List<RadioEpisode> episodes) {
    this.episodes = episodes;
    // Without show details, the first episode's show id is filtered out, so the list needs at
    // least one episode in that case.
    filteredEpisodes = filterOutShow(showDetails == null ? episodes.get(0).getShowId() : showDetails.getShowId(), episodes);
    recomputePositions();
  }

  public void setExpanded(boolean expanded) {
    if (this.expanded == expanded) return;
    this.expanded = expanded;
    recomputePositions();
  }

  public int getEpisodeCount() {
    return episodes == null ? 0 : episodes.size();
  }

  /**
   * Example with expanded true, 4 tracks and 5 filtered episodes: details 0, tracks 1–4, header 5,
   * episode rows 6–8, itemCount 9. Collapsed, the same data gives details 0, episode rows 1–3,
   * itemCount 4.
   */
  public final void recomputePositions() {
    int pos = 0;
    showDetailsPosition = 0;
    trackStart = -1;
    trackEnd = -1;
    moreShowsHeaderPosition = -1;
    moreShowsStart = -1;
    moreShowsEnd = -1;
    pos++;

    if (showDetails != null && expanded) {
      trackStart = pos;
      pos += showDetails.getTracks().size();
      trackEnd = pos -1;
    }

    if (filteredEpisodes != null) {
      if (expanded) {
        moreShowsHeaderPosition = pos;
        pos++;
      }
      moreShowsStart = pos;
      pos += (filteredEpisodes.size() +1) / 2;
      moreShowsEnd = pos -1;
    }

    itemCount = pos;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return itemCount;
  }

  @Override
  public int getItemViewType(int position) {
    // Checks run in the same order as onBindViewHolder, and -1 bounds never match, so collapsed
    // lists skip the track and header types.
    if (position == showDetailsPosition) {
      return R.id.radio_show_details_holder;
    } else if (position >= trackStart && position <= trackEnd) {
      return R.id.radio_show_track_holder;
    } else if (position == moreShowsHeaderPosition) {
      return R.id.radio_more_shows_header_holder;
    } else if (position >= moreShowsStart && position <= moreShowsEnd) {
      return R.id.radio_more_shows_holder;
    }
    return super.getItemViewType(position);
  }
}
