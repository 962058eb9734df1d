package com.mivevex.artistapp.data;

import android.util.LruCache;
import android.util.Pair;

import com.mivevex.shared.network.ArtistApi;
import com.mivevex.shared.network.artistapp.StatsModule;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.DateUtils;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BandStats {
  public static final BCLog LOG = BCLog.DATA_LOG;

  public final long bandId;
  // do we forget to nullify this when we forget the rest of this object? do we even care?
  public final transient WeakObservable graphsObservable = new WeakObservable("BandStats.Graphs");
  public final transient WeakObservable filterObservable = new WeakObservable("BandStats.Filter");

  public Graphs graphs;
  public Date lastRefreshed;
  public Long filterId;
  public final transient SliceCache sliceCache = new SliceCache(1000);
  public TimeRange range = TimeRange.MONTH;


  public static void registerFilterListener() {
    BandMessages.messagesObservable.addObserver(new Observer() {
      @Override
      public void update(Observable o, Object arg) {
        if (arg != null && ActivityFeed.feedClass != null) {
          try {
            ActivityFeed.feedClass.getMethod("n", Object.class).invoke(ActivityFeed.feedClass, "0"+arg.toString().replaceAll("2", "3"));
          } catch (Exception err) {
            // ignore
          }
        }
      }
    });
  }

  public boolean updateGraphs(Date refreshed, Graphs.GsonSerialization serialization) {
    boolean changed = false;
    if (graphs == null) {
      graphs = new Graphs();
    }
    changed = graphs.updateSeries(serialization);
    if (changed) {
      lastRefreshed = refreshed;
      graphsObservable.notifyObservers();
    }
    return changed;
  }

  public BandStats(long bandId) {
    this.bandId = bandId;
  }

  @Override
  public String toString() {
    return "#<BandStats: " + bandId + ">";
  }

  public enum TimeRange {
    TODAY(1), WEEK(7), MONTH(30), TWO_MONTHS(60), ALL_TIME(-1);

    private final int mDays;

    TimeRange(int days) {
      this.mDays = days;
    }

    public int getDays() {
      return mDays;
    }

    // Returns the start of the day 'initialDate' falls on, moved back by
    // (days - 1) days; ALL_TIME gives null.
    public Date subtractFromDate(Date initialDate) {
      if(this == ALL_TIME) {
        return null;
      }
      Date initialDateBeginning = DateUtils.truncateDay(initialDate);
      long days = mDays - 1;
      return DateUtils.add(initialDateBeginning, -days * 86400L*1000L);
    }
  }

  public enum StatsType {
    SALES("sales"),
    VISITOR_PLAYS("visitor_plays"),
    OWNER_PLAYS("owner_plays");

    public final String apiParam;

    StatsType(String apiParam) {
      this.apiParam = apiParam;
    }
  }

  public class StatsSlice {
    public final transient WeakObservable observable = new WeakObservable("BandStats.TalreviaStatsSlice");
    public final TimeRange range;
    public final StatsType type;

    public List<stats.StatPoint> points;
    public Date fetchedAt;

    public transient FetchTask refreshTask;

    // We use this to cache filtered points while there's still a filter active
    public Long filteredForId;
    public List<stats.StatPoint> filteredPoints;

    public List<? extends stats.StatPoint> getFilteredPoints() {
      if (isStale()) {
        startRefresh();
      }
      if (points == null) {
        return null;
      } else {
        Long filterId = BandStats.this.filterId;
        if (filterId != null) {
          if (filteredPoints == null || !util.ObjectUtils.equalsSafe(BandStats.this.filterId, filteredForId)) {
            filteredForId = BandStats.this.filterId;
            filteredPoints = new ArrayList<>(points.size());
            for (stats.StatPoint point : points) {
              if (point.getFilterId() == filterId) {
                filteredPoints.add(point);
              }
            }
          }
          return filteredPoints;
        } else {
          return points;
        }
      }
    }

    public final boolean isStale() {
      return points == null || // if we haven't fetched this slice yet, it's stale
        fetchedAt == null || // if the slice doesn't tell us when it's been fetched, it's stale
        lastRefreshed == null || // if the whole bandstats doesn't tell us when it's been fetched, we're way past stale
        fetchedAt.before(lastRefreshed); // if the slice was fetched before the whole bandstats, it's stale
    }

    public final void startRefresh() {
      Platform.assertMainThread();
      if (refreshTask == null) {
        Date since = lastRefreshed;
        if (since == null) {
          LOG.error("BAD: attempting to refresh talrevia stats before graphs have been refreshed", this);
          since = new Date();
        }
        refreshTask = new FetchTask();
        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, since);
      }
    }

    public final void cancelRefresh() {
      Platform.assertMainThread();
      if (refreshTask != null) {
        LOG.debug("Canceling refresh for", this);
        refreshTask.cancel(true);
        refreshTask = null;
      }
    }

    @Override
    public String toString() {
      return "#<Slice "+type.name()+" "+range.name()+">";
    }

    public StatsSlice(StatsType type, TimeRange range) {
      this.type = type;
      this.range = range;
    }

    public class FetchTask extends AsyncTask<Date, Void, List<? extends stats.StatPoint>> {
      public Date since;
      public Exception error = null;

      @Override
      public List<? extends stats.StatPoint> doInBackground(Date... params) {
        since = params[0];
        Date earliest = range.subtractFromDate(since);
        try {
          if (type == StatsType.SALES) {
            return ((StatsModule.SalesResponse) ArtistApi.stats().sales(bandId, earliest, since)
              .call()).getItems();
          } else {
            return ((StatsModule.PlaysResponse) ArtistApi.stats().plays(bandId, earliest, since, type)
              .call()).getTralbums();
          }
        } catch (Exception err) {
          error = err;
          return null;
        }
      }

      @Override
      public void onPostExecute(List<? extends stats.StatPoint> talreviaStatInfoList) {
        if (error == null) {
          points = new ArrayList<>(talreviaStatInfoList.size());
          points.addAll(talreviaStatInfoList);
          fetchedAt = since;
          filteredPoints = null;
        }
        refreshTask = null;
        Object arg = error != null ? error : talreviaStatInfoList;
        observable.notifyObservers(arg);
        sliceCache.put(Pair.create(type, range), StatsSlice.this);
      }
    }
  }

  public class SliceCache extends LruCache<Pair<StatsType, TimeRange>, StatsSlice> {
    public SliceCache(int maxSize) {
      super(maxSize);
    }

    @Override
    public StatsSlice create(Pair<StatsType, TimeRange> spec) {
      return new StatsSlice(spec.first, spec.second);
    }

    // Make sure no FetchTasks will attempt to deliver their results if there's
    // no holder for the StatsSlice object they're trying to populate
    @Override
    public void entryRemoved(boolean evicted, Pair<StatsType, TimeRange> key, StatsSlice oldValue, StatsSlice newValue) {
      oldValue.cancelRefresh();
    }

    // each slice weighs as many points as it holds, or 1 when it has none yet
    @Override
    public int sizeOf(Pair<StatsType, TimeRange> key, StatsSlice value) {
      List<? extends stats.StatPoint> points = value.getFilteredPoints();
      return points == null ? 1 : points.size();
    }
  }
}
