/*
 * Flattens pages of fan-list responses into a grouped list, one group per collection item, where
 * each group expands into child rows whose view types are resource ids. appendResponse keeps
 * mItems, mData, mIndices and mTracks in step. Binding the last row of the last group requests the
 * next page with that item's token and appends the page on success. Supporters managers are built
 * lazily per talrevia and share the adapter's observable. A ShowAllEvent delivered to update
 * rebuilds all rows, and the adapter listens only between onResume and onPause.
 */
package com.mivevex.android.fan.view;

import android.content.Context;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.fan.model.FanBio;
import com.mivevex.android.fan.model.FanCollectionItem;
import com.mivevex.android.fan.model.FanListResponse;
import com.mivevex.android.fan.model.FanTrack;
import com.mivevex.android.nowplaying.NowPlayingNavigationStrategy;
import com.mivevex.android.shared.GroupedRecyclerViewAdapter;
import com.mivevex.android.shared.player.Track;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.talrevia.SupportersManager;
import com.mivevex.tellato.talrevia.data.TalreviaCollector;
import com.mivevex.tellato.talrevia.data.TalreviaCollectors;
import com.mivevex.generated.Controllers;
import com.mivevex.shared.data.Token;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * GroupedRecyclerViewAdapter for displaying a fan's collection or wishlist items.
 */
@MainThread
public class CollectionWishlistAdapter extends GroupedRecyclerViewAdapter<CollectionWishlistViewHolder> implements Observer, NowPlayingNavigationStrategy {
  private final PlayerApplication mApp;

  private final FanBio mBio;
  /**
   * Maps a group index to the index in mData of the page that delivered it. For example, a first
   * page of 3 items and a second of 2 send groups 0-2 to page 0 and groups 3-4 to page 1.
   */
  private final SparseIntArray mIndices;
  private final ArrayList<FanListResponse> mData;
  private final ArrayList<FanCollectionItem> mItems;
  /**
   * Holds tracks from every page under "t" plus the track id, and also under "a" plus the album id
   * when albumId is positive. A later track with the same key replaces the earlier one.
   */
  private final HashMap<String, FanTrack> mTracks;
  private final LoadMoreCallback mCallback;
  /**
   * Non-null while a next-page request is outstanding, which keeps later binds of the last row
   * from starting a second request.
   */
  private Promise<FanListResponse> mLoadPromise;

  private int mCount = 0;

  /**
   * Keyed by talrevia type and id, so a talrevia appearing twice shares one manager. Show-all state
   * survives rebinds.
   */
  private final HashMap<String, SupportersManager> mSupportersManagers = new HashMap<>();
  /**
   * Passed to every SupportersManager created here, so their events reach this adapter while it is
   * registered as an observer.
   */
  private WeakObservable mObservable = new WeakObservable("collection-wishlist-adapter");

  public interface LoadMoreCallback {
    Promise<FanListResponse> loadMoreAfter(Token token);
  }

  public CollectionWishlistAdapter(Context context, FanBio bio, FanListResponse feeds, LoadMoreCallback callback) {
    mApp = (PlayerApplication) context.getApplicationContext();
    mBio = bio;
    mIndices = new SparseIntArray(feeds.getItems().size());
    mData = new ArrayList<>(1);
    mItems = new ArrayList<>();
    mTracks = new HashMap<>();
    mCallback = callback;
    appendResponse(feeds);
  }

  private void appendResponse(FanListResponse data) {
    int prevCount = mCount;
    mData.add(data);
    int i = 0;
    int len = data.getItems().size();
    for (; i < len; i++) {
      // mCount still holds the previous total here, so new groups are numbered after the old ones.
      // It is updated only after the items are added.
      mIndices.put(mCount + i, mData.size() - 1);
    }
    for (i = 0, len = data.getTrackList().size(); i < len; i++) {
      FanTrack track = (FanTrack) data.getTrackList().get(i);
      if (track.albumId > 0) {
        mTracks.put("a" + track.albumId, track);
      }
      mTracks.put("t" + track.trackId, track);
    }
    mItems.addAll(data.getItems());
    mCount = mItems.size();
    // The first page, including the one passed to the constructor, refreshes everything. Later
    // pages announce only the new groups, and an empty page inserts a zero-length range.
    if (prevCount == 0) {
      notifyDataSetChanged();
    } else {
      notifyGroupRangeInserted(prevCount, mCount - prevCount);
    }
  }

  public void onResume() {
    mObservable.addObserver(this);
  }

  public void onPause() {
    mObservable.deleteObserver(this);
  }

  @Override public int getGroupCount() {
    return mCount;
  }

  @Override public int getChildCount(int group) {
    // Rebuilds the row list on each call, which also creates or fetches the group's supporters
    // manager and may reset its justified start index.
    return getIndexViewTypes(group, mItems.get(group)).size();
  }

  @Override public int getChildViewType(int group, int child) {
    return getIndexViewTypes(group, mItems.get(group)).get(child);
  }

  @Override public void onBindChildViewHolder(CollectionWishlistViewHolder holder, final int storyIndex, final int indexInStory) {
    FanCollectionItem item = mItems.get(storyIndex);
    if (item == null) {
      holder.itemView.setVisibility(View.GONE);
    } else {
      holder.itemView.setVisibility(View.VISIBLE);
      // The key is the talrevia type character followed by its id. It matches the "a" or "t" keys
      // from appendResponse only when the type is one of those characters; otherwise track is
      // null.
      FanTrack track = mTracks.get("" + item.getTalreviaType() + item.getTalreviaId());
      holder.bind(mApp, indexInStory, mBio, item, track, getSupportersManager(storyIndex, item));
      // Only the last row of the last group starts paging, and only when no request is pending.
      // Both listeners clear mLoadPromise, so after a failure the next bind of that row tries
      // again.
      if ((storyIndex == mCount - 1) && (indexInStory == getChildCount(storyIndex) - 1) && mLoadPromise == null) {
        mLoadPromise = mCallback.loadMoreAfter(item.getToken())
            .addSuccessListener(new Promise.MainThreadSuccessListener<FanListResponse>() {
          @Override public void onSuccessOnMainThread(FanListResponse data) {
            mLoadPromise = null;
            appendResponse(data);
          }
        }).addFailureListener(new Promise.MainThreadFailureListener() {
          @Override public void onFailureOnMainThread(String message, Throwable err) {
            mLoadPromise = null;
          }
        });
      }

      Controllers.nowPlaying().checkStrategy();
    }
  }

  /**
   * View types are resource ids, so an id not listed here leaves the holder null.
   */
  @Override public CollectionWishlistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    CollectionWishlistViewHolder holder = null;
    LayoutInflater inf = LayoutInflater.from(parent.getContext());
    switch (viewType) {
      case CollectedByHeaderHolder.VIEW_TYPE:
        holder = new CollectedByHeaderHolder(inf.inflate(CollectedByHeaderHolder.LAYOUT, parent, false));
        break;
      case FanReviewHolder.VIEW_TYPE:
        holder = new FanReviewHolder(inf.inflate(FanReviewHolder.LAYOUT, parent, false));
        break;
      case FanReviewExpanderHolder.VIEW_TYPE:
        holder = new FanReviewExpanderHolder(inf.inflate(FanReviewExpanderHolder.LAYOUT, parent, false));
        break;
      case R.id.fan_profile_item_why:
        holder = new PurchaseJustificationHolder(inf.inflate(R.layout.fan_profile_item_why, parent, false));
        break;
      case R.id.feed_story_collected_by_supporters:
        holder = new SupportersHolder(inf.inflate(R.layout.feed_collected_by_supporters_recycler, parent, false));
        break;
      case R.id.feed_story_tags:
        holder = new TagsHolder(inf.inflate(R.layout.feed_tags_view, parent, false));
        break;
      case R.id.feed_story_talrevia_art:
        holder = new TalreviaArtHolder(inf.inflate(R.layout.feed_talrevia_art_view, parent, false));
        break;
      case R.id.feed_story_talrevia_details:
        holder = new TalreviaDetailsHolder(inf.inflate(R.layout.feed_talrevia_details_view, parent, false));
        break;
    }
    return holder;
  }

  @Override public void update(Observable observable, Object data) {
    // Other events are ignored. A full refresh makes getIndexViewTypes re-read every manager's
    // counts.
    if (data instanceof SupportersManager.ShowAllEvent) { notifyDataSetChanged(); }
  }

  /**
   * Rows come in this order: an optional why row, art, details, then a header, one review row per
   * index from the justified start to the end inclusive, an optional expander and an optional
   * unjustified-supporters row, and tags last. The header and everything after it up to tags
   * appear only when there are supporters. For example, with a why text and an end index of 5, the
   * header sits at 3, reviews at 4 and 5, the expander at 6, supporters at 7 and tags at 8.
   */
  private SparseIntArray getIndexViewTypes(int index, FanCollectionItem item) {
    SparseIntArray out = new SparseIntArray(16);
    int i = 0;
    if (!TextUtils.isEmpty(item.getWhy())) {
      out.put(i++, R.id.fan_profile_item_why);
    }
    out.put(i++, R.id.feed_story_talrevia_art);
    out.put(i++, R.id.feed_story_talrevia_details);

    SupportersManager mgr = getSupportersManager(index, item);
    if (mgr != null && mgr.getSupportersCount() > 0) {
      out.put(i++, CollectedByHeaderHolder.VIEW_TYPE);

      int start = i;
      // The start index is the child position of the first review row, which is why
      // FanReviewHolder can pass its child position straight to getJustifiedSupporterAtIndex.
      mgr.setJustifiedSupportersStartIndex(start);
      int end = mgr.getJustifiedSupportersEndIndex();
      for (int j = start; j <= end; j++) {
        out.put(i++, FanReviewHolder.VIEW_TYPE);
      }

      if (mgr.shouldShowExpander()) { out.put(i++, FanReviewExpanderHolder.VIEW_TYPE); }

      if (!mgr.getUnjustifiedSupporters().isEmpty()) {
        out.put(i++, R.id.feed_story_collected_by_supporters);
      }
    }
    out.put(i++, R.id.feed_story_tags);
    return out;
  }

  /**
   * Created lazily from the page that delivered this group. Missing collectors become an empty
   * set. A cached manager is reused for the same talrevia even if it came from an earlier page.
   */
  private SupportersManager getSupportersManager(int index, FanCollectionItem item) {
    SupportersManager mgr;
    String key = "" + item.getTalreviaType() + item.getTalreviaId();
    if (mSupportersManagers.containsKey(key)) {
      mgr = mSupportersManagers.get(key);
    } else {
      char type = item.getTalreviaType();
      long id = item.getTalreviaId();
      // For an index missing from mIndices, SparseIntArray.get returns 0, so the first page is
      // used.
      FanListResponse response = mData.get(mIndices.get(index));
      TalreviaCollectors collectors = response.getCollectedBy().getCollectors(type, id);
      if (collectors == null) { collectors = TalreviaCollectors.empty(); }
      List<TalreviaCollector> reviews = collectors.getReviews();
      List<TalreviaCollector> fans = collectors.getThumbs();
      mgr = new SupportersManager(mObservable, item, reviews, fans, mBio.getId());
      mSupportersManagers.put(key, mgr);
    }
    return mgr;
  }

  /**
   * Scans the groups in order and returns the adapter position of the first child of the first
   * group whose token matches. With no match it falls back to group 0.
   */
  public int getItemPosition(Token itemToken) {
    int groupPos = 0;
    for (int i = 0, len = mItems.size(); i < len; i++) {
      if (mItems.get(i).getToken().equals(itemToken)) {
        groupPos = i;
        break;
      }
    }
    return getPosition(groupPos, 0);
  }

  @Override public int getNowPlayingNavigationStrategy(Track track) {
    // 0 when the track belongs to this list, 1 otherwise.
    int result = 1;
    if (track instanceof FanTrack) {
      for (FanTrack myTrack : mTracks.values()) {
        if (myTrack.equals(track)) {
          result = 0;
          break;
        }
      }
    }
    return result;
  }
}
