/*
 * Shows one owned item's detail page as a RecyclerView list whose rows depend on its tracks,
 * connection state, subscriptions and supporter data. setDetails stores the item and starts an
 * async supporters fetch, then updatePositions rebuilds mViewTypes, a map from row position to an
 * R.id view type. The RecyclerView callbacks read that map to choose, create and bind holders. The
 * adapter observes the player queue, the collection and network controllers and its own
 * WeakObservable. onResume and onPause add and remove the player, collection and network
 * observers, and any event that changes the row set rebuilds the map.
 */
package com.mivevex.android.talrevia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.playback.PlayerService;
import com.mivevex.android.playback.PlayerServiceProvider;
import com.mivevex.android.shared.player.Player;
import com.mivevex.android.shared.player.events.QueueCurrentTrackChangedEvent;
import com.mivevex.android.talrevia.model.OwnedTalreviaDeets;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;
import com.mivevex.android.talrevia.view.AboutHolder;
import com.mivevex.android.talrevia.view.BandBioHolder;
import com.mivevex.android.talrevia.view.CollectedByHeaderHolder;
import com.mivevex.android.talrevia.view.CoverHolder;
import com.mivevex.android.talrevia.view.CreditsHolder;
import com.mivevex.android.talrevia.view.DiscoverFollowHolder;
import com.mivevex.android.talrevia.view.FanControlsHolder;
import com.mivevex.android.talrevia.view.FanReviewExpanderHolder;
import com.mivevex.android.talrevia.view.FanReviewHolder;
import com.mivevex.android.talrevia.view.LegalHolder;
import com.mivevex.android.talrevia.view.PlayerHolder;
import com.mivevex.android.talrevia.view.PreorderNoteHolder;
import com.mivevex.android.talrevia.view.SupportersHolder;
import com.mivevex.android.talrevia.view.TagsHolder;
import com.mivevex.android.talrevia.view.TrackHolder;
import com.mivevex.android.talrevia.view.ViewHolder;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.util.WeakObservable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class TalreviaRecyclerAdapter extends RecyclerView.Adapter<ViewHolder> implements Observer {

  @NonNull
  private final WeakObservable mObservable;

  private final PlayerApplication mApp;
  private DiscoverSpec mDiscoverSpec;
  private OwnedTalreviaDeets mDeets;
  /**
   * One flag per track, passed to every holder on bind, and cleared on each map rebuild.
   */
  private boolean[] mLyricStates;
  /**
   * Position of the first track row, used in onBindViewHolder to turn a position into a track
   * index. It is set only when more than one track is listed.
   */
  private int mTrackFirstIndex;
  private int mFanControlsRowIndex;
  /**
   * Keys run from 0 without gaps, so the map's size is the row count. It starts empty, so the list
   * shows nothing until setDetails runs.
   */
  private Map<Integer, Integer> mViewTypes = new HashMap<>();
  @Nullable
  private SupportersManager mSupportersManager = null;
  @Nullable
  private Player mPlayer;

  public TalreviaRecyclerAdapter(@NonNull Context context) {
    super();
    mApp = (PlayerApplication) context.getApplicationContext();
    mObservable = new WeakObservable("talrevia recycler adapter");
    mObservable.addObserver(this);
    // Read before asking for the service: if no player existed yet, onReady may fire after details
    // were already set, and those details are applied again below.
    Player oldP = mApp.playerService() != null ? mApp.playerService().getPlayer() : null;
    mApp.getPlayerService(new PlayerServiceProvider.Callback() {
      @Override
      public void onReady(@NonNull PlayerService service) {
        mPlayer = service.getPlayer();
        service.getQueue().getEventTarget().addObserver(TalreviaRecyclerAdapter.this);
        // Re-applies details that arrived before the service was ready, rebuilding the rows and
        // restarting the supporters fetch.
        if (oldP == null && mDeets != null) {
          setDetails(mDeets, mDiscoverSpec);
        }
      }
    });
  }

  public void onResume() {
    if (mPlayer != null) {
      mPlayer.getEventTarget().addObserver(this);
    }
    Controllers.collection().observable.addObserver(this);
    Controllers.network().observable.addObserver(this);
    // Refreshes the track rows so they catch up with playback changes missed while the observers
    // were removed.
    if (mTrackFirstIndex >= 0 && mDeets != null && mDeets.tracks != null) {
      notifyItemRangeChanged(mTrackFirstIndex, mDeets.tracks.size());
    }
  }

  public void onPause() {
    if (mPlayer != null) {
      mPlayer.getEventTarget().deleteObserver(this);
    }
    Controllers.collection().observable.deleteObserver(this);
    Controllers.network().observable.deleteObserver(this);
  }

  public void setDetails(final OwnedTalreviaDeets details, DiscoverSpec spec) {
    mDeets = details;
    mDiscoverSpec = spec;
    // Sized to the track count because updateIndexViewTypes writes one slot per track.
    mLyricStates = new boolean[details != null ? details.tracks.size() : 0];
    if (details != null) {
      Controllers.collection().getTags(details.bandID, details.talreviaType,
          details.talreviaID);
    }

    // The old manager is dropped at once, so the first rebuild below lists no supporter rows until
    // the new fetch succeeds.
    mSupportersManager = null;

    if (details != null) {
      final Promise<TalreviaCollectors> deetsPromise =
          Controllers.collectedBy().getCollectedByDeetsAsync(details.talreviaType,
              details.talreviaID, null);

      deetsPromise.addSuccessListener(new Promise.MainThreadSuccessListener<TalreviaCollectors>() {
        @Override
        public void onSuccessOnMainThread(@Nullable TalreviaCollectors data) {
          // Built on the main thread from the fetched reviews and thumbs, then the rows are
          // rebuilt to include the supporter section.
          mSupportersManager = new SupportersManager(mObservable, details,
              data.getReviews(), data.getThumbs(), 0L);
          updatePositions();
        }
      });
    }

    // Runs immediately, so the page shows its other rows without waiting for the supporters fetch.
    updatePositions();
  }

  private Map<Integer, Integer> updateIndexViewTypes() {
    Map<Integer, Integer> result = new HashMap<>();
    if (mDeets == null) {
      return result;
    }
    int currentIndex = 0;
    boolean noneArePlayable = true;
    List<OwnedTalreviaTrack> tracks = mDeets.tracks;
    // One pass both clears lyric states and checks whether any track is released. A single
    // released track is enough to show the player row.
    for (int i = 0, len = tracks.size(); i < len; i += 1) {
      OwnedTalreviaTrack trk = tracks.get(i);
      mLyricStates[i] = false;
      if (!trk.unreleased) {
        noneArePlayable = false;
      }
    }
    result.put(currentIndex++, R.id.talrevia_cover_holder);
    // When nothing is playable the player row is left out, and a preorder item gets its note right
    // after the cover instead.
    if (noneArePlayable) {
      if (mDeets.is_preorder) {
        result.put(currentIndex++, R.id.talrevia_preorder_note_holder);
      }
    } else {
      result.put(currentIndex++, R.id.talrevia_player_holder);
    }

    // A single-track item gets no track list rows.
    if (mDeets.tracks.size() > 1) {
      mTrackFirstIndex = currentIndex;
      for (int i = 0, len = mDeets.tracks.size(); i < len; i += 1) {
        result.put(currentIndex++, R.id.limited_talrevia_track_holder);
      }
    }
    // Where the item has playable tracks, the preorder note follows the track list instead of the
    // cover.
    if (!noneArePlayable && mDeets.is_preorder) {
      result.put(currentIndex++, R.id.talrevia_preorder_note_holder);
    }
    if (!TextUtils.isEmpty(mDeets.about)) {
      result.put(currentIndex++, R.id.limited_talrevia_about_holder);
    }
    // Example: three tracks, one released, no preorder, empty about text, no supporters, offline,
    // not followable, band with subscription. That gives cover 0, player 1, tracks 2 to 4
    // (mTrackFirstIndex 2), credits 5, legal 6, so seven rows.
    result.put(currentIndex++, R.id.limited_talrevia_credits_holder);

    if (mSupportersManager != null &&
        mSupportersManager.getSupportersCount() > 0) {
      result.put(currentIndex++, R.id.talrevia_collected_by_header);

      // The start index is given to the manager before the end index is read. The loop then adds
      // one review row for every position up to and including that end.
      mSupportersManager.setJustifiedSupportersStartIndex(currentIndex);
      int justifiedSupportersEndIndex = mSupportersManager.getJustifiedSupportersEndIndex();
      while (currentIndex <= justifiedSupportersEndIndex) {
        result.put(currentIndex++, R.id.talrevia_collected_by_review);
      }

      if (mSupportersManager.shouldShowExpander()) {
        result.put(currentIndex++, R.id.talrevia_collected_by_expander);
      }

      if (!mSupportersManager.getUnjustifiedSupporters().isEmpty()) {
        result.put(currentIndex++, R.id.talrevia_collected_by_supporters);
      }
    }

    // Tag and band bio rows appear only while connected. A network event rebuilds the map so they
    // come and go with the connection.
    if (Controllers.network().isConnected()) {
      result.put(currentIndex++, R.id.limited_talrevia_tags_holder);
      result.put(currentIndex++, R.id.limited_talrevia_band_bio_holder);
    }
    if (mDiscoverSpec != null && mDiscoverSpec.isFollowable()) {
      result.put(currentIndex++, R.id.limited_talrevia_discover_follow_holder);
    }
    // Fan controls are skipped for a band with a subscription. Otherwise they are shown if the
    // item has a page URL and is in the collection, or if it was a gift.
    if (!Controllers.subscriptions().isBandWithSubscription(mDeets.bandID)) {
      boolean showPurchaseOrFollowHolder = (mDeets.pageUrl != null && ! mDeets.notInCollection)
          || (mDeets.giftSender != null);
      if (showPurchaseOrFollowHolder) {
        // The row index is recorded for getFanControlsRowIndex. It is set only when this row is
        // added.
        mFanControlsRowIndex = currentIndex++;
        result.put(mFanControlsRowIndex, R.id.talrevia_fan_controls_holder);
      }
    }
    // Legal is always the last row.
    result.put(currentIndex++, R.id.limited_talrevia_legal_holder);

    return result;
  }

  @MainThread
  private void updatePositions() {
    // The map is swapped in before the notify call, so the counts and types RecyclerView reads
    // match the new layout.
    mViewTypes = updateIndexViewTypes();
    try {
      notifyDataSetChanged();
    } catch (Exception ignored) {
    }
  }

  public int getFanControlsRowIndex() {
    return mFanControlsRowIndex;
  }

  @Override
  public int getItemViewType(int position) {
    // Unboxes the map entry, so the position must fall within 0 to getItemCount() - 1.
    return mViewTypes.get(position);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inf = LayoutInflater.from(parent.getContext());
    ViewHolder holder = null;
    // One case per view type that updateIndexViewTypes can put in the map; any other value leaves
    // holder null.
    switch (viewType) {
      case R.id.talrevia_cover_holder:
        holder = new CoverHolder(inf.inflate(R.layout.talrevia_art_view, parent, false));
        break;
      case R.id.talrevia_player_holder:
        holder = new PlayerHolder(inf.inflate(R.layout.talrevia_player_view, parent, false));
        break;
      case R.id.limited_talrevia_track_holder:
        holder = new TrackHolder(
            inf.inflate(R.layout.talrevia_tracklist_item_view, parent, false));
        break;
      case R.id.limited_talrevia_about_holder:
        holder = new AboutHolder(inf.inflate(R.layout.limited_talrevia_about, parent, false));
        break;
      case R.id.limited_talrevia_tags_holder:
        holder = new TagsHolder(inf.inflate(R.layout.limited_talrevia_tags_view, parent, false));
        break;
      case R.id.limited_talrevia_band_bio_holder:
        holder = new BandBioHolder(inf.inflate(R.layout.talrevia_bio_view, parent, false));
        break;
      case R.id.limited_talrevia_credits_holder:
        holder = new CreditsHolder(inf.inflate(R.layout.limited_talrevia_credits, parent, false));
        break;
      case R.id.limited_talrevia_legal_holder:
        holder = new LegalHolder(inf.inflate(R.layout.legal_holder, parent, false));
        break;
      case R.id.talrevia_fan_controls_holder:
        holder = new FanControlsHolder(inf.inflate(R.layout.talrevia_fan_controls_view, parent,
            false));
        break;
      case R.id.talrevia_preorder_note_holder:
        holder = new PreorderNoteHolder(inf.inflate(R.layout.talrevia_preorder_note, parent, false));
        break;
      case R.id.limited_talrevia_discover_follow_holder:
        holder = new DiscoverFollowHolder(
            inf.inflate(R.layout.limited_talrevia_discover_follow, parent, false));
        break;
      case R.id.talrevia_collected_by_header:
        holder = new CollectedByHeaderHolder(
            inf.inflate(R.layout.talrevia_collected_by_header, parent, false));
        break;
      case R.id.talrevia_collected_by_expander:
        holder = new FanReviewExpanderHolder(
            inf.inflate(R.layout.talrevia_collected_by_expander, parent, false));
        break;
      case R.id.talrevia_collected_by_review:
        holder = new FanReviewHolder(
            inf.inflate(R.layout.talrevia_collected_by_fan_review, parent, false));
        break;
      case R.id.talrevia_collected_by_supporters:
        holder = new SupportersHolder(
            inf.inflate(R.layout.talrevia_collected_by_supporters_recycler, parent, false));
        break;
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // The fifth argument is the position relative to mTrackFirstIndex. For a track row it is the
    // track's index, for example position 3 with a first index of 2 gives track 1.
    holder.setOwnedTalreviaData(mDeets, mDiscoverSpec, mSupportersManager, mLyricStates,
        position - mTrackFirstIndex, position);
  }

  @Override
  public int getItemCount() {
    return mViewTypes.size();
  }

  /**
   * Posts to the main looper so the notify call runs on the UI thread. Only the track rows are
   * refreshed, and only once a player is known.
   */
  private void playerStateEvent(QueueCurrentTrackChangedEvent data) {
    if (mPlayer != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          if (mTrackFirstIndex >= 0 && mDeets != null) {
            // Skips the range notify when there are no tracks.
            if (!mDeets.tracks.isEmpty()) {
              notifyItemRangeChanged(mTrackFirstIndex, mDeets.tracks.size());
            }
          }
        }
      });
    }
  }

  @Override
  public void update(Observable o, Object arg) {
    // A queue track change refreshes only the track rows. Network and ShowAll events rebuild the
    // whole map, and other arguments, such as collection events, are ignored here.
    if (arg instanceof QueueCurrentTrackChangedEvent) {
      playerStateEvent((QueueCurrentTrackChangedEvent)arg);
    } else if (arg instanceof NetworkState.NetworkStateEvent) {
      // This rebuilds the map and rebinds the rows on the main thread, so the tag and bio rows
      // follow the current connection state.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          updatePositions();
        }
      });
    } else if (arg instanceof SupportersManager.ShowAllEvent) {
      // Handled without posting to the main thread, unlike the network case, so the rebuild runs
      // on whichever thread delivered the event.
      updatePositions();
    }
  }
}
