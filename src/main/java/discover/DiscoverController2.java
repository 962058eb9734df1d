/*
 * Keeps the discover screen's client state. Custom genres and locations are saved in platform
 * preferences, tag-to-art-id lists are held in memory, and a lowercase name lookup is kept for
 * tags. Data arrives from loadDiscoverArts, the mini-arts preference and applyDiscoverSync, and
 * each change is announced on notifier with a DiscoverEvent subclass so observers can reread the
 * state. The controller also observes the fan session: logging out, logging in with no fan known,
 * or switching fans clears the customizations and result caches. The constructor reads the
 * logged-in fan, subscribes to the session, fills the name cache and loads mini arts, all once
 * when INSTANCE is created.
 */
package discover;

import com.mivevex.tellato.discover.data.DiscoverArtsResponse;
import com.mivevex.tellato.discover.data.DiscoverCustomizations;
import com.mivevex.tellato.discover.data.DiscoverResults;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.search.data.TopSearchTag;
import com.mivevex.tellato.sync.data.SearchDiscoverData;
import com.mivevex.tellato.user.data.FanInfo;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import app.user.FanSession;
import platform.NetworkMonitor;
import util.AsyncRequestTask;
import tellato.purchasing.MobileApi;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class DiscoverController2 implements Observer {

  /**
   * Preference key for the custom genre array stored as Gson JSON; clearGenres empties it by
   * writing null.
   */
  public static String GENRES_PREF_KEY = "com.mivevex.Discover.custom_genres";
  public static String LOCATIONS_PREF_KEY = "com.mivevex.Discover.custom_locations";
  /**
   * Preference key for a JSON object that maps each tag to a list of art ids; within this class
   * only loadMiniArts reads it.
   */
  public static String MINI_ARTS_PREF_KEY = "com.mivevex.Discover.mini_arts";

  public static final BCLog LOG = BCLog.BANDCAMP_LOG;

  public static DiscoverController2 INSTANCE = new DiscoverController2();

  //keeping track of arts cache, in-memory only
  public Map<String, DiscoverResults> resultsCache = new HashMap<>(25);
  /**
   * Cleared together with resultsCache by clearAll.
   */
  public Set<Long> loadingArtIds = new HashSet<>(10);

  /**
   * Maps a tag to its art id list. loadDiscoverArts, loadMiniArts and applyDiscoverSync each
   * replace entries per tag, and clearAll leaves this map untouched.
   */
  public Map<String, List<Long>> artIdsByTag = new HashMap<>(12);

  //simple cache for previously used genre/location names
  public Map<String, String> tagNames = new HashMap<>(100);

  /**
   * Base type for everything posted on notifier, so observers can tell the events apart by
   * subclass. These are inner classes, so each instance holds a reference to this controller.
   */
  public class DiscoverEvent {
  }

  public class ArtsChangedEvent extends DiscoverEvent {
  }

  /**
   * Within this class it is always posted with null genres, so observers must call getCustomGenres
   * to get the new list.
   */
  public class GenresChangedEvent extends DiscoverEvent {
    public DiscoverCustomizations.Genre[] genres;

    public GenresChangedEvent(DiscoverCustomizations.Genre[] genres) {
      super();
      this.genres = genres;
    }
  }

  /**
   * Like GenresChangedEvent, this class posts it with null, so observers must call
   * getCustomLocations.
   */
  public class LocationsChangedEvent extends DiscoverEvent {
    public DiscoverCustomizations.Location[] locations;

    public LocationsChangedEvent(DiscoverCustomizations.Location[] locations) {
      super();
      this.locations = locations;
    }
  }

  public final WeakObservable notifier = new WeakObservable("DiscoverController");

  /**
   * Id of the fan whose data is cached. A value of 0 means no fan, and update then clears
   * everything on the next FanInfo event.
   */
  public long fanId = 0;

  public final DiscoverApi discoverApi;
  public final MobileApi mobileApi;
  public ModelController modelController;
  public NetworkMonitor networkMonitor;
  public WeakObservable fanInfoObservable;

  public static DiscoverController2 getInstance() {
    return INSTANCE;
  }

  public DiscoverController2() {
    discoverApi = DiscoverApi.getInstance();
    mobileApi = MobileApi.getInstance();
    modelController = ModelController.getInstance();
    networkMonitor = Platform.getNetwork();
    fanInfoObservable = FanSession.getUserObservable();

    com.mivevex.tellato.user.data.FanInfo fanInfo = FanSession.getLoggedInFan();
    if (fanInfo != null) {
      this.fanId = fanInfo.getID();
    }

    // From here on, update runs on every change to the fan session.
    fanInfoObservable.addObserver(this);

    // Fills tagNames from the saved prefs and the default tags, then merges cached art ids from
    // prefs into artIdsByTag.
    populateTagNameCache();
    loadMiniArts();
  }

  // name caching
  public void cacheLocationName(long geonameID, String name) {
    // The key is the geoname id in decimal, so 42 becomes "42"; the name is stored lowercased, so
    // "New York" becomes "new york".
    tagNames.put(Long.toString(geonameID), name.toLowerCase());
  }

  public void cacheGenreName (String normName, String name) {
    // The key is the normalized name as given and only the value is lowercased, so "Jazz" under
    // key "jazz" is stored as "jazz".
    tagNames.put(normName, name.toLowerCase());
  }

  //clear prefs cache
  public void clearGenres(boolean notify) {
    // A null pref value reads back as an empty genre array, because getCustomGenres treats null as
    // no data.
    Platform.getPreferences().putString(DiscoverController2.GENRES_PREF_KEY, null);
    if (notify) {
      notifier.notifyObservers(new GenresChangedEvent(null));
    }
  }

  public void clearLocations(boolean notify) {
    Platform.getPreferences().putString(DiscoverController2.LOCATIONS_PREF_KEY, null);
    if (notify) {
      notifier.notifyObservers(new LocationsChangedEvent(null));
    }
  }

  /**
   * Both clears notify observers; artIdsByTag and tagNames are kept.
   */
  public void clearAll() {
    clearGenres(true);
    clearLocations(true);
    resultsCache.clear();
    loadingArtIds.clear();
  }

  /**
   * Missing, empty or unparsable prefs all give an empty array; parse failures are logged along
   * with the raw string.
   */
  public DiscoverCustomizations.Genre[] getCustomGenres () {
    // read out of prefs
    String prefString = Platform.getPreferences().getString(DiscoverController2.GENRES_PREF_KEY);
    DiscoverCustomizations.Genre[] reply;
    if (prefString != null && !prefString.isEmpty()) {
      try {
        reply = BCGson.getCustomGson().fromJson(prefString, DiscoverCustomizations.Genre[].class);
      } catch (JsonSyntaxException ex) {
        LOG.errorException(ex, "problem parsing custom genres JSON:", prefString);
        reply = new DiscoverCustomizations.Genre[0];
      }
    } else {
      reply = new DiscoverCustomizations.Genre[0];
    }
    return reply;
  }

  /**
   * Follows the same rules as getCustomGenres, but uses the locations key.
   */
  public DiscoverCustomizations.Location[] getCustomLocations () {
    // read out of prefs
    String prefString = Platform.getPreferences().getString(DiscoverController2.LOCATIONS_PREF_KEY);
    DiscoverCustomizations.Location[] reply;
    if (prefString != null && !prefString.isEmpty()) {
      try {
        reply = BCGson.getCustomGson().fromJson(prefString, DiscoverCustomizations.Location[].class);
      } catch (JsonSyntaxException ex) {
        LOG.errorException(ex, "problem parsing custom locations JSON:", prefString);
        reply = new DiscoverCustomizations.Location[0];
      }
    } else {
      reply = new DiscoverCustomizations.Location[0];
    }
    return reply;
  }

  /**
   * Parses the prefs on every call, because no parsed copy is kept.
   */
  public boolean hasCustomGenres() {
    return getCustomGenres().length > 0;
  }

  //retrieving discover arts
  public void loadDiscoverArts(final String tag) {
    // Null or empty tags are ignored, which also covers genres without a norm name passed in from
    // applyDiscoverSync.
    if (tag == null || tag.length() == 0) {
      return;
    }
    new AsyncRequestTask<DiscoverArtsResponse>() {

      @Override
      public DiscoverArtsResponse doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        return discoverApi.discoverArtsByTag(tag).call();
      }

      @Override
      public void onPostExecute(DiscoverArtsResponse response) {
        // A null response leaves the old list for the tag in place and posts no event.
        if (response != null) {
          List<Long> tagArts = response.getArtIDs();
          // Replaces any earlier list for this tag instead of merging the ids.
          artIdsByTag.put(tag, tagArts);
          notifier.notifyObservers(new ArtsChangedEvent());
        }
      }

    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  //loads mini arts saved in prefs
  public void loadMiniArts () {
    //read out of prefs
    String prefString = Platform.getPreferences().getString(DiscoverController2.MINI_ARTS_PREF_KEY);
    if (prefString != null && !prefString.isEmpty()) {
      //convert JSON to Map<String, List<Long>>
      try {
        Map<String, List<Long>> elementCache = BCGson.getCustomGson().fromJson(prefString,
            new TypeToken<Map<String, List<Long>>>() {}.getType());
        // putAll overwrites existing tags with the saved lists; a malformed string is logged and
        // leaves the map unchanged.
        artIdsByTag.putAll(elementCache);
        notifier.notifyObservers(new ArtsChangedEvent());
      } catch (JsonSyntaxException ex) {
        LOG.errorException(ex, "problem parsing mini arts JSON:", prefString);
      }
    }
  }


  // filtering

  //true if the given genre list differs from current, otherwise updates local cache
  public final boolean updateGenres (DiscoverCustomizations.Genre[] genres) {
    DiscoverCustomizations.Genre[] current = getCustomGenres();
    // The comparison is by position on norm name, so [rock, jazz] against [jazz, rock] counts as
    // changed. A changed list returns before any caching, leaving the saving to the caller.
    if (genres.length != current.length) {
      return true;
    }
    for (int i = 0; i < current.length; i++) {
      if (! Objects.equals(current[i].getNormName(), genres[i].getNormName())) {
        return true;
      }
    }
    // Reached only for an identical list; entries missing a name or a norm name are neither
    // normalized nor cached.
    for (DiscoverCustomizations.Genre g : genres) {
      if (g.getNormName() != null && g.getName() != null) {
        //cleanup
        g.normalizeText();
        //update lookup cache
        cacheGenreName(g.getNormName(), g.getName());
      }
    }
    return false;
  }

  //true if the given location list differs from current, otherwise updates local cache
  public final boolean updateLocations (DiscoverCustomizations.Location[] locations) {
    // Lists are compared by position on geoname id. Like genres, locations without a norm name
    // are skipped when normalizing and caching.
    DiscoverCustomizations.Location[] current = getCustomLocations();
    if (locations.length != current.length) {
      return true;
    }
    for (int i = 0; i < current.length; i++) {
      // Geoname ids are compared as plain values at each position, so a reordered list also counts
      // as changed.
      if (current[i].getGeonameID() != locations[i].getGeonameID()) {
        return true;
      }
    }
    // Unlike genres, the cached value is the normalized norm name, not a display name.
    for (DiscoverCustomizations.Location l : locations) {
      if (l.getNormName() != null) {
        l.normalizeText();
        //update lookup cache
        cacheLocationName(l.getGeonameID(), l.getNormName());
      }
    }
    return false;
  }

  //utility
  public final void populateTagNameCache() {
    // Null entries are skipped without logging, while entries missing a needed name are logged and
    // skipped.
    DiscoverCustomizations.Genre[] genres = getCustomGenres();
    for (DiscoverCustomizations.Genre g : genres) {
      if (g != null) {
        if (g.getNormName() != null && g.getName() != null) {
          cacheGenreName(g.getNormName(), g.getName());
        } else {
          //possibility for a broken saved custom genre
          LOG.warn("populateTagNameCache got null data", g.getNormName(), g.getName());
        }
      }
    }
    DiscoverCustomizations.Location[] locations = getCustomLocations();
    for (DiscoverCustomizations.Location l : locations) {
      if (l != null) {
        if (l.getNormName() == null) {
          //possibility for a broken saved custom location
          LOG.warn("populateTagNameCache got null data", l.getGeonameID(), l.getNormName());
        }else {
          cacheLocationName(l.getGeonameID(), l.getNormName());
        }
      }
    }
    //also add the initial default top search list
    for (TopSearchTag t : TopSearchTag.values()) {
      // The top search tags are added last, so they overwrite any custom name cached under the
      // same normalized name.
      cacheGenreName(t.getNormalizedName(), t.getSearchText());
    }
  }

  public void saveGenres (DiscoverCustomizations.Genre[] genres, boolean notify) {
    // The whole array replaces the stored value; the event carries null, so observers must reread
    // the prefs.
    String prefString = BCGson.getCustomGson().toJson(genres, DiscoverCustomizations.Genre[].class);
    Platform.getPreferences().putString(DiscoverController2.GENRES_PREF_KEY, prefString);
    if (notify) {
      notifier.notifyObservers(new GenresChangedEvent(null));
    }
  }

  public void saveLocations (DiscoverCustomizations.Location[] locations, boolean notify) {
    String prefString = BCGson.getCustomGson().toJson(locations, DiscoverCustomizations.Location[].class);
    Platform.getPreferences().putString(DiscoverController2.LOCATIONS_PREF_KEY, prefString);
    if (notify) {
      notifier.notifyObservers(new LocationsChangedEvent(null));
    }
  }

  public void applyDiscoverSync (SearchDiscoverData discoverSync) {
    // Lists from the sync overwrite the in-memory lists per tag, and tags absent from the sync
    // keep their old lists.
    Map<String, List<Long>> artIds = discoverSync.getDiscoverArtIDs();
    if (artIds != null) {
      artIdsByTag.putAll(artIds);
      notifier.notifyObservers(new ArtsChangedEvent());
      // A logged-out user with saved genres gets a separate fetch for each genre, started only
      // when the sync brought art ids.
      if (! Login.getInstance().isLoggedIn()  && hasCustomGenres()) {
        //if using a cached genre / location list without logging in, add missing loads
        for (DiscoverCustomizations.Genre g : getCustomGenres()) {
          loadDiscoverArts(g.getNormName());
        }
      }
    }
    DiscoverCustomizations customizations = discoverSync.getCustomizations();
    if (customizations != null) {
      boolean shouldUpdatePlatformStore = false;
      // updateGenres returns false for an unchanged list after refreshing the names, so the save
      // and the GenresChangedEvent happen only on a real change.
      if (updateGenres(customizations.getGenresArray())) {
        shouldUpdatePlatformStore = true;

        //sets local cache and posts changed notification (unless set to false)
        saveGenres(customizations.getGenresArray(), true);
      }
      DiscoverCustomizations.Location[] locs = customizations.getLocationsArray();
      if (updateLocations(locs)) {
        shouldUpdatePlatformStore = true;
        //sets local cache and posts changed notification (unless set to false)
        saveLocations(locs, true);
      }

      // The name cache is rebuilt only for a logged-in user, and only when the genres or locations
      // changed.
      if (Login.getInstance().isLoggedIn() && shouldUpdatePlatformStore){
        populateTagNameCache();
      }
    }
  }

  @Override
  public void update(Observable observable, Object obj) {
    // Events from any other observable are ignored.
    if (observable == fanInfoObservable) {
      // A null fan means logout, so the caches are cleared and fanId is reset to 0.
      if (obj == null) {
        this.clearAll();
        fanId = 0;

      } else if (obj instanceof FanInfo) {
        // Clears when no fan was known or when the id changed, while a repeat event for the same
        // fan keeps the caches. For example, with fanId 0, fan 7 arriving clears and stores 7, a
        // second event for fan 7 clears nothing, and fan 9 clears again and stores 9.
        if (fanId == 0) {
          clearAll();
        } else if (fanId != ((FanInfo) obj).getID()) {
          clearAll();
        }
        this.fanId = ((FanInfo) obj).getID();
      }
    }
  }

}
