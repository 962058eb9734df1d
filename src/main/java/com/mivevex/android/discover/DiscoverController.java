/*
 * Keeps the state behind the discover screens. Static tables of tag labels, parent tags, genre XML
 * resources and location ids are filled from XML resources and literal ids. Searches are cached by
 * spec key and result id, top artwork ids per tag are stored in SharedPreferences, and the custom
 * genre and location lists are held here. The constructor fills the tables and loads saved artwork
 * and customizations. After an ApisReadyEvent, a bootstrap listener replaces artwork and
 * customizations from the server response. Searches go through loadResults and loadMoreResults
 * into parseResults. Changes to the custom lists happen under customLock, are saved through
 * saveCustomizations and are announced to DiscoverListeners.
 */
package com.mivevex.android.discover;

import api.Apis;
import api.Controllers;
import com.mivevex.generated.ApisReadyEvent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;

import app.model.FlagHolder;
import app.data.ContentTypeRegistry;
import com.mivevex.android.root.BootstrapController;

import discover.DiscoverController2;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.discover.model.DiscoverCustomGenre;
import com.mivevex.android.discover.model.DiscoverCustomItem;
import com.mivevex.android.discover.model.DiscoverCustomLocation;
import com.mivevex.android.discover.model.DiscoverResults;
import com.mivevex.android.discover.model.DiscoverSpec;
import com.mivevex.android.discover.model.HomeGenreItem;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.model.Artwork;
import com.mivevex.android.root.RootActivity;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.discover.data.DiscoverCustomizations;
import com.mivevex.tellato.discover.data.GenreColors;
import com.mivevex.tellato.sync.data.BootstrapResponse;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.mivevex.android.discover.event.DiscoverTopArtworkUpdatedEvent;

/**
 * DiscoverController
 * Manages discover specs, results, etc.
 */
public class DiscoverController implements Observer {
    public static final BCLog LOG = BCLog.API_LOG;

    /**
     * Maps a genre norm name to its XML resource id; filled by initGenreResources. isMainGenre
     * tests only for a key, so entries mapped to null still count as main genres.
     */
    public static HashMap<String, Integer> genreResources = new HashMap<>(26);
    /**
     * Every value is true and the keys are exactly the values of locationTagIds. The map is
     * static, so each constructor fills it again; re-putting the same keys leaves it unchanged.
     */
    public static HashMap<Long, Boolean> secondaryLocationIds = new HashMap<>(26);
    /**
     * Read by isMainLocation and getLocationItemsForDisplay. Every value is true, so the presence
     * of a key is what decides.
     */
    public static HashMap<Long, Boolean> mainLocationIds = new HashMap<>(26);
    /**
     * Pairs each key id with a second id. Each second id is also a key of secondaryLocationIds.
     */
    public static HashMap<Long, Long> locationTagIds = new HashMap<>(26);

    // Maps tag types to their id/label maps
    public static Map<String, Map<String, String>> discoverLabels = new HashMap<>(100);
    /**
     * Maps a "t" item value to the parentValue attribute of its file's discover element; filled by
     * parseDiscoverXml and read by getParentTag.
     */
    public static Map<String, String> parentTags = new HashMap<>(100);

    /**
     * Cycled by position in loadCannedGenres to color the canned home genres.
     */
    public static final int[] genreColors = GenreColors.GENRE_COLORS;

    // Fires when the discover controller changes
    public final WeakObservable controllerNotifier = new WeakObservable("discover-controller");

    /**
     * Receives the tag strings that update() builds from region-update messages.
     */
    public final WeakObservable regionsNotifier = new WeakObservable("Regions");

    /**
     * Private preferences file; the only key used here is "top_artwork", which holds the
     * TopArtworkHolder JSON.
     */
    public final SharedPreferences prefs;
    public TellaTo app;

    /**
     * Held while reading, reordering or swapping customGenres and customLocations. notifyListeners
     * and the remote save run outside it.
     */
    public final Object customLock = new Object();

    public int genreOffset = 0;
    public int locationOffset = 0;
    /**
     * Display names recorded by openTag and openSpec; getTagDisplay falls back to the norm name
     * when none is recorded.
     */
    public HashMap<String, String> tagDisplayNames = new HashMap<>(20);

    /**
     * Guards topArtwork in saveTopArtwork, putTopArtwork, hasTopArtwork and getArtworkIds.
     */
    public final Object artworkLock = new Object();

    // list of results cache by id
    public final Map<Long, DiscoverResults> resultsById = new HashMap<>(10);
    // cache of spec to id
    public final Map<String, Long> specIds = new HashMap<>(10);

    // top artwork ids per tag
    public final Map<String, long[]> topArtwork = new ArrayMap<>();

    /**
     * Null until loadCannedGenres first runs. getHomeGenres and getHomeGenre load it lazily, and
     * callers get copies of the list.
     */
    public List<HomeGenreItem> homeGenres = null;
    /**
     * Same items as homeGenres, keyed by id. If two items share an id, the later one wins here.
     */
    public ArrayMap<Long, HomeGenreItem> homeGenreIndex = null;
    /**
     * Replaced as a whole by setCustomGenres, applyCustomizations, applyCustomizationsJson and
     * resetCustomizations, so a list reference fetched earlier may no longer be the live one.
     */
    public List<DiscoverCustomItem> customGenres = new ArrayList<>();
    public List<DiscoverCustomItem> customLocations = new ArrayList<>();

    /**
     * Created in the constructor and registered with the bootstrap controller in update(). It
     * reaches back to this controller only through a WeakReference.
     */
    public final BootstrapListener bootstrapListener;

    /**
     * Used as a set: addListener stores each listener as both key and value, and notifyListeners
     * walks the keys.
     */
    public WeakHashMap<DiscoverListener, DiscoverListener> listeners = new WeakHashMap<>();

    /**
     * True for "all" and for any genreResources key, including podcasts and audiobooks, which have
     * no XML. A null genre throws NullPointerException because it is not a key.
     */
    public static boolean isMainGenre(String genre) {
        return genreResources.containsKey(genre) || genre.equals("all");
    }



    /**
     * Called synchronously by notifyListeners, on the caller's thread, whenever the custom lists
     * change or artwork for a custom genre arrives.
     */
    public interface DiscoverListener {
        void onChanged(DiscoverController controller);
    }

    /**
     * Walks every parser event of one XML resource and stores item labels under the given type.
     * The parentValue of a discover element carries over to every later item in the same file. Any
     * exception is logged and ends parsing of that file, but labels stored before the failure
     * stay.
     */
    public static void parseDiscoverXml(Context context, String type, int resource) {
        String key = null;
        String value = null;
        String label = null;
        String parentValue = null;

        XmlResourceParser xRes = context.getResources().getXml(resource);
        int eventType;
        try {
            do {
                // Advancing before reading skips START_DOCUMENT. Names are checked on every event,
                // so END_TAG events for item match too.
                eventType = xRes.next();
                boolean isDiscover = "discover".equals(xRes.getName());
                boolean isItem = "item".equals(xRes.getName());

                if (isDiscover) {
                    // For a discover element, only parentValue is kept; key and value are
                    // overwritten on each attribute pass.
                    for (int i = 0, n = xRes.getAttributeCount(); i < n; i++) {
                        key = xRes.getAttributeName(i);
                        value = xRes.getAttributeValue(i);
                        if ("parentValue".equals(key)) {
                            // if this is a subgenre, note its parent
                            parentValue = value;
                        }
                    }
                } else if (isItem) {
                    // Reset per item so one item's attributes never leak into the next. On an
                    // END_TAG the attribute count is -1, so both stay null and the item is
                    // skipped.
                    value = null;
                    label = null;

                    for (int i = 0, n = xRes.getAttributeCount(); i < n; i++) {
                        key = xRes.getAttributeName(i);
                        if ("value".equals(key)) {
                            value = xRes.getAttributeValue(i);
                        } else if ("label".equals(key)) {
                            label = xRes.getAttributeValue(i);
                        }
                    }

                    if (value != null && label != null) {
                        // A "0" item in a "gn" file is filed under type "l" instead. For example,
                        // value "0" with label X gives discoverLabels["l"]["0"] = X, and nothing
                        // goes under "gn".
                        if (value.equals("0") && type.equals("gn")) {
                            putLabel("l", value, label);
                        } else {
                            putLabel(type, value, label);
                        }
                        // Unlike putLabel, this overwrites, so a value listed under two parents
                        // keeps the parent from the last file parsed.
                        if (type.equals("t") && parentValue != null) {
                            parentTags.put(value, parentValue);
                        }
                    }
                }
            } while (eventType != XmlResourceParser.END_DOCUMENT);
        } catch (Exception ex) {
            // The parser is closed in finally whether or not parsing failed.
            LOG.warnException(ex, "DiscoverSelector: problem importing XML");
        } finally {
            xRes.close();
        }
    }


    /**
     * Order matters because putLabel keeps the first label it sees for a value. discover_genre is
     * parsed before the per-genre files, so its labels win for shared values. Repeated calls add
     * nothing new for the same reason.
     */
    public static void loadGenreXml(Context context) {
        parseDiscoverXml(context, "t", R.xml.discover_genre);

        // cover genre files
        parseDiscoverXml(context, "t", R.xml.discover_acoustic);
        parseDiscoverXml(context, "t", R.xml.discover_alternative);
        parseDiscoverXml(context, "t", R.xml.discover_ambient);
        parseDiscoverXml(context, "t", R.xml.discover_blues);
        parseDiscoverXml(context, "t", R.xml.discover_classical);
        parseDiscoverXml(context, "t", R.xml.discover_comedy);
        parseDiscoverXml(context, "t", R.xml.discover_country);
        parseDiscoverXml(context, "t", R.xml.discover_devotional);
        parseDiscoverXml(context, "t", R.xml.discover_electronic);
        parseDiscoverXml(context, "t", R.xml.discover_experimental);
        parseDiscoverXml(context, "t", R.xml.discover_folk);
        parseDiscoverXml(context, "t", R.xml.discover_funk);
        parseDiscoverXml(context, "t", R.xml.discover_hiphoprap);
        parseDiscoverXml(context, "t", R.xml.discover_jazz);
        parseDiscoverXml(context, "t", R.xml.discover_latin);
        parseDiscoverXml(context, "t", R.xml.discover_metal);
        parseDiscoverXml(context, "t", R.xml.discover_pop);
        parseDiscoverXml(context, "t", R.xml.discover_punk);
        parseDiscoverXml(context, "t", R.xml.discover_rbsoul);
        parseDiscoverXml(context, "t", R.xml.discover_reggae);
        parseDiscoverXml(context, "t", R.xml.discover_rock);
        parseDiscoverXml(context, "t", R.xml.discover_soundtrack);
        parseDiscoverXml(context, "t", R.xml.discover_spokenword);
        parseDiscoverXml(context, "t", R.xml.discover_world);

        // locations
        parseDiscoverXml(context, "gn", R.xml.discover_location);
    }

    /**
     * Creates the map for a type on first use and never replaces an existing label. For example,
     * putLabel("gn","5","A") followed by putLabel("gn","5","B") leaves "A", so openGeoname cannot
     * rename a geoname already labeled.
     */
    public static void putLabel(String type, String value, String label) {
        Map<String, String> labels = discoverLabels.get(type);
        if (labels == null) {
            labels = new HashMap<>(20);
            discoverLabels.put(type, labels);
        }
        String current = labels.get(value);
        if (current == null) {
            labels.put(value, label);
        }
    }

    /**
     * Wrapper that gives the stored JSON the shape {"artwork": {tag: [ids]}}, which matches the
     * default string in loadTopArtwork.
     */
    public static class TopArtworkHolder {
        public Map<String, long[]> artwork;

        // for gson
        public TopArtworkHolder() {}

        public Map<String, long[]> getArtwork() {
            return artwork;
        }

        public TopArtworkHolder(Map<String, long[]> artwork) {
            this.artwork = artwork;
        }

    }

    /**
     * Bootstrap hook that turns the response's discover art ids into topArtwork and applies the
     * server's customizations.
     */
    public static class BootstrapListener implements BootstrapController.BootstrapListener {
        public final WeakReference<DiscoverController> controllerRef;

        public BootstrapListener(DiscoverController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        /**
         * A null response resolves true at once, and a collected controller resolves false.
         * Otherwise the method stores the artwork and customizations and returns the promise from
         * precacheList.
         */
        @Override
        public Promise<Boolean> onBootstrap(BootstrapResponse response) {
            BCLog log = BCLog.DATA_LOG;
            log.debug("Discover bootstrap listener, received.");
            if (response != null) {
                DiscoverController controller = controllerRef.get();
                if (controller == null) {
                    log.debug("Discover bootstrap listener, finished.");
                    Promise<Boolean> finished = new Promise<>();
                    finished.resolve(false);
                    return finished;
                }
                // Precache requests use the first value of the art-size pair, truncated to int.
                int size = (int) DiscoverFragment.getArtSizes(TellaTo.getInstance()).first.doubleValue();

                // only precache artwork for the first home items
                List<HomeGenreItem> homeItems = Controllers.getDiscoverController().getHomeItems();
                // Names of the first 12 home items; getHomeItems puts custom items ahead of canned
                // genres.
                Set<String> visibleNames = new HashSet<>();
                int count = homeItems.size();
                for (int i = 0; i < count && i < 12; i++) {
                    visibleNames.add(homeItems.get(i).getName());
                }

                Map<String, List<Long>> discoverArtIDs = response.getSearchDiscoverData().getDiscoverArtIDs();
                Map<String, long[]> topArtwork = new ArrayMap<>();
                List<Imager.PrecacheItem> prefetch = new ArrayList<>();
                for (String tag : discoverArtIDs.keySet()) {
                    List<Long> ids = discoverArtIDs.get(tag);
                    int idCount = ids.size();
                    long[] artIds = new long[idCount];
                    for (int i = 0; i < idCount; i++) {
                        // A null id in the response is stored as 0 so the long array keeps the
                        // same length and positions.
                        if (ids.get(i) != null) {
                            artIds[i] = ids.get(i);
                        } else {
                            artIds[i] = 0L;
                        }
                        // Only the first 3 ids of each visible tag are prefetched, the same count
                        // getHomeItems shows. For example, 12 visible tags give at most 36
                        // requests.
                        if (visibleNames.contains(tag) && i < 3) {
                            prefetch.add(new Artwork.PrecacheRequest(artIds[i], size));
                        }
                    }
                    topArtwork.put(tag, artIds);
                }
                // Persists the artwork, replaces the in-memory map and fires
                // DiscoverTopArtworkUpdatedEvent before the customizations are applied.
                controller.saveTopArtwork(topArtwork);
                // Replaces both custom lists with the server's copy and notifies listeners. Null
                // customizations leave the lists untouched.
                controller.applyCustomizations(response.getSearchDiscoverData().getCustomizations(), "genres", "locations");
                return Controllers.getImager().precacheList("discover", prefetch);
            }
            Promise<Boolean> done = new Promise<>();
            done.resolve(true);
            return done;
        }
    }

    /**
     * The static tables and labels are filled before loadTopArtwork, and both happen before the
     * saved custom lists are read.
     */
    public DiscoverController() {
        app = TellaTo.getInstance();
        prefs = app.getSharedPreferences("bandcamp_discover", Context.MODE_PRIVATE);
        initGenreResources();
        initSecondaryLocations();
        initMainLocations();
        initLocationIds();
        loadGenreXml(app);

        // Loads saved artwork before any home item is built, so getArtworkIds can already return
        // ids.
        loadTopArtwork();

        bootstrapListener = new BootstrapListener(this);

        // Registers this controller so update() sees the ApisReadyEvent that triggers bootstrap
        // registration.
        Controllers.addObserver(this);
        DiscoverCustomizations.Genre savedGenres[] = DiscoverController2.getInstance().getCustomGenres();
        // Empty saved arrays leave the initial empty lists in place.
        if (savedGenres.length > 0) {
            this.customGenres = new ArrayList<>(savedGenres.length);
            for (DiscoverCustomizations.Genre gCust : savedGenres) {
                this.customGenres.add(new DiscoverCustomGenre(gCust.getGenreID(), gCust.getNormName(), gCust.getName()));
            }
        }
        DiscoverCustomizations.Location savedLocations[] = DiscoverController2.getInstance().getCustomLocations();
        if (savedLocations.length > 0) {
            this.customLocations = new ArrayList<>(savedLocations.length);
            for (DiscoverCustomizations.Location lCust : savedLocations) {
                this.customLocations.add(new DiscoverCustomLocation(lCust.getGeonameID(), lCust.getNormName(), lCust.getName()));
            }
        }
    }

    /**
     * Builds the home list: custom genres and locations as returned by getCustomItems, each with
     * alternating colors and up to 3 art ids, followed by copies of the canned genres.
     */
    public List<HomeGenreItem> getHomeItems() {
        List<HomeGenreItem> candidates = new ArrayList<>();

        List<DiscoverCustomItem> customized = getCustomItems();

        int list_colors[] = new int[2];
        Resources res = app.getResources();
        list_colors[0] = ResourcesCompat.getColor(res, R.color.discover_custom_even, null);
        list_colors[1] = ResourcesCompat.getColor(res, R.color.discover_custom_odd, null);

        int count = 0;
        for (DiscoverCustomItem item: customized) {
            // count is incremented before the modulo, so the first custom item takes
            // list_colors[1] (odd), the second takes list_colors[0], and so on.
            int color = list_colors[++count % 2];
            HomeGenreItem customHomeItem = new HomeGenreItem(true, item.getID(),
                    item.getNormName(), item.getName(), "discover_add_custom_genre_tap",
                    color, getArtworkIds(item.getNormName(), 3));
            candidates.add(customHomeItem);
        }
        candidates.addAll(getHomeGenres());

        return candidates;
    }

    /**
     * Loads once, then hands out a fresh copy each call, so callers may change the list without
     * touching homeGenres.
     */
    public List<HomeGenreItem> getHomeGenres() {
        if (homeGenres != null) {
            return new ArrayList<>(homeGenres);        }
        loadCannedGenres();
        return new ArrayList<>(homeGenres);
    }

    /**
     * Returns null for an id that no canned genre has.
     */
    public HomeGenreItem getHomeGenre(long id) {
        if (homeGenreIndex != null) {
            return homeGenreIndex.get(id);
        }
        loadCannedGenres();
        return homeGenreIndex.get(id);
    }

    /**
     * Rebuilds both canned collections from discover_genre_ordered. Each item start tag becomes a
     * HomeGenreItem; a missing value, label or event stays null and a missing id stays 0. On a
     * parse error the error is logged and the items read so far are kept.
     */
    public final void loadCannedGenres() {
        homeGenres = new ArrayList<>();
        homeGenreIndex = new ArrayMap<>();

        Exception exception = null;
        XmlResourceParser xpp = app.getResources().getXml(R.xml.discover_genre_ordered);
        try {
            int eventType;
            // Starting from the current event, START_DOCUMENT, means the do-loop advances only at
            // its end.
            eventType = xpp.getEventType();
            int pos = 0;
            do {

                String tagName = xpp.getName();
                // The event-type test comes first, so the null name of non-tag events is never
                // compared.
                if (eventType == XmlPullParser.START_TAG && tagName.equals("item")) {
                    String value = null;
                    String label = null;
                    String event = null;
                    long id = 0;

                    int attrCount = xpp.getAttributeCount();
                    for (int i = 0; i < attrCount; i++) {
                        String name = xpp.getAttributeName(i);
                        if (name.equals("value")) {
                            value = xpp.getAttributeValue(i);
                        } else if (name.equals("label")) {
                            label = xpp.getAttributeValue(i);
                        } else if (name.equals("event")) {
                            event = xpp.getAttributeValue(i);
                        } else if (name.equals("id")) {
                            // An id that cannot be read as an int becomes 0.
                            id = xpp.getAttributeIntValue(i, 0);
                        }
                    }

                    // Also add to the list
                    HomeGenreItem hgi = new HomeGenreItem(false, id, value, label, event, genreColors[pos++ % genreColors.length], getArtworkIds(value, 3));
                    // pos advances only for items, so colors cycle in item order. With N colors,
                    // item N+1 reuses color 0.
                    homeGenres.add(hgi);
                    homeGenreIndex.put(hgi.getID(), hgi);
                }
                eventType = xpp.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);

            xpp.close();
            return;
        } catch (XmlPullParserException e) {
            exception = e;
        } catch (IOException e) {
            exception = e;
        }
        BCLog.DATA_LOG.errorException(exception, "Error parsing canned genres.");
    }

    /**
     * Falls back to the norm name itself when no display name has been recorded.
     */
    public String getTagDisplay(String normName) {
        String display = tagDisplayNames.get(normName);
        if (display == null) {
            return normName;
        }
        return display;
    }

    /**
     * The default JSON yields an empty map. A stored string without an "artwork" key gives null,
     * and the method returns leaving the current map untouched.
     */
    public final void loadTopArtwork() {
        String topArtworkString = this.prefs.getString("top_artwork", "{\"artwork\": {}}");
        TopArtworkHolder holder = BCGson.getCustomGson().fromJson(topArtworkString, TopArtworkHolder.class);
        Map<String,long[]> tops = holder.getArtwork();
        if (tops == null) {
            return;
        }
        synchronized(topArtwork) {
            topArtwork.clear();
            topArtwork.putAll(tops);
        }
    }

    /**
     * Persists the new map first, then replaces the in-memory copy under artworkLock, then fires
     * DiscoverTopArtworkUpdatedEvent on controllerNotifier.
     */
    public void saveTopArtwork(Map<String, long[]> topArtwork) {
        this.prefs.edit().putString("top_artwork", BCGson.getCustomGson().toJson(new TopArtworkHolder(topArtwork))).apply();
        synchronized (artworkLock) {
            this.topArtwork.clear();
            this.topArtwork.putAll(topArtwork);
        }
        this.controllerNotifier.notifyObservers(new DiscoverTopArtworkUpdatedEvent());
    }

    /**
     * True for any stored tag, even if its id array is empty.
     */
    public boolean hasTopArtwork(String tag_norm) {
        synchronized (this.artworkLock) {
            return this.topArtwork.containsKey(tag_norm);
        }
    }

    /**
     * Acts only on ApisReadyEvent. It registers the bootstrap listener, resets customizations
     * whenever a FlagHolder event arrives, and relays region updates.
     */
    @Override
    public void update(Observable observable, Object data) {
        if ((data instanceof ApisReadyEvent)) {
            Controllers.getBootstrapController().addBootstrapListener(this.bootstrapListener);
            TellaTo.appEvents.subscribe(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if ((data instanceof FlagHolder)) {
                        resetController(DiscoverController.this);
                    }
                }
            });
            Controllers.getCollectionController().regionUpdates.subscribe(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if (data == null) {
                        return;
                    }
                    // Anything other than a String makes this cast throw.
                    String str = (String) data;

                    // Keeps characters 0 to 12, drops characters 13 and 14, then appends the
                    // remainder and that remainder's first two characters. For example,
                    // "abcdefghijklm--xyz" becomes "abcdefghijklmxyzxy". Strings shorter than 15
                    // characters, or with a remainder under 2 characters, throw
                    // StringIndexOutOfBoundsException.
                    String prefix = str.substring(0, 13);
                    String region = str.substring(15);
                    String tag_norm = prefix + region + region.substring(0, 2);
                    DiscoverController.this.regionsNotifier.notifyObservers(tag_norm);
                }
            });
        }
    }

    /**
     * A complete result set resolves false without a request. Otherwise the method fetches the
     * next page and merges it into the cached set, resolving true, or resolves false if parsing
     * fails.
     */
    public Promise<Boolean> loadMoreResults(final DiscoverResults previous) {
        if (previous.mComplete) {
            Promise<Boolean> promise = new Promise<>();
            promise.resolve(false);
            return promise;
        }

        // Assumes 8 items per page. With 8 items: (7/8)+2 = page 2. With 16: (15/8)+2 = page 3.
        // With 0 items, integer division gives (-1/8) = 0, so page 2.
        int pageNumber = ((previous.mItems.size() - 1) / 8) + 2;

        Map<String, String> args = previous.mSpec.toArgs(app);
        args.put("p", Integer.toString(pageNumber));
        // Sort defaults to "new" when the spec gives none.
        if (args.get("s") == null) {
            args.put("s", "new");
        }

        return Apis.getDiscoverApi().discover(args).map(new Promise.Transformer<JSONObject, Boolean>() {
                @Override
                public Boolean transform(JSONObject in) {
                    // Parsing without a spec skips all caching and spec-id bookkeeping.
                    DiscoverResults result = parseResults(in, null);

                    if (result != null) {
                        // If previous has expired from the cache, the page is merged into previous
                        // itself. parseResults was called without a spec, so it only parses, and
                        // the new page is merged into the cached set here.
                        DiscoverResults d = resultsById.get(previous.id);
                        if (d == null) {
                            d = previous;
                        }
                        d.addFrom(result);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
    }

    // returns promise that fires when results are loaded
    public Promise<DiscoverResults> loadResults(DiscoverSpec specIn) {
        // A null spec becomes a default DiscoverSpec, so the key lookup and the request always
        // have a spec.
        final DiscoverSpec spec = specIn == null ? new DiscoverSpec() : specIn;

        // check to see if we've done this search before
        Long id = specIds.get(spec.toKey());

        // return cached results if they're available
        if (id != null) {
            // May return null if the entry has expired, which falls through to a network load.
            final DiscoverResults results = getCachedResults(id);

            if (results != null) {
                LOG.warn("DiscoverController load request resolved locally:", spec.toString(), "from id", id);
                // The id is written to the incoming spec, which may be a different object from the
                // cached results' spec.
                spec.setID(results.id);
                Promise<DiscoverResults> res = new Promise<>();
                res.resolve(results);
                return res;
            }
        }

        // go ahead and load results
        Map<String, String> args = spec.toArgs(app);

        LOG.debug("DiscoverController load request:", args.toString());
        // A parse failure surfaces as a NullPointerException thrown from the transformer rather
        // than as a null result.
        return Apis.getDiscoverApi().discover(args).map(
            new Promise.Transformer<JSONObject, DiscoverResults>() {
                @Override
                public DiscoverResults transform(JSONObject in) {
                    DiscoverResults results = parseResults(in, spec);
                    if (results == null) {
                        throw new NullPointerException("Couldn't get discover results. Please try again later.");
                    }
                    return results;
                }
            }
        );
    }

    // put a set of results into the cache
    public DiscoverResults parseResults(JSONObject data, DiscoverSpec spec) {
        // Runs entirely under resultsById's monitor. Without a spec, it only builds
        // DiscoverResults. With a spec, it also records follow state, sets the spec id and caches
        // the results by key and by id.
        synchronized (resultsById) {
            DiscoverResults results;
            try {
                results = new DiscoverResults(data, null);
                if (spec != null) {
                    LOG.debug("discover results:", data);
                    // set id and isFollowed on the spec
                    JSONObject resultArgs = data.optJSONObject("args");
                    boolean isFollowed = resultArgs.optBoolean("following", false);
                    spec.setIsFollowed(isFollowed);
                    spec.setID(results.id);
                    Controllers.getAccountController().setFollowing(spec.getID(), isFollowed);
                    LOG.debug("discover spec id:", results.id);

                    // cache these results by id
                    results.mSpec = spec;
                    // A result id of 0 is mapped by key only while no other key already maps to 0.
                    // For example, a second spec that returns id 0 gets spec id -1, and specIds
                    // keeps no entry for it.
                    if (results.id > 0 || !specIds.containsValue(0L)) {
                        LOG.debug("DiscoverController putting results", spec.toKey(), "with id", results.id);
                        specIds.put(spec.toKey(), results.id);
                    } else {
                        LOG.debug("DiscoverController clearing mSpec id to -1 for", spec.toKey(), "with results id", results.id);
                        spec.setID(-1);
                    }
                    // Caching by id happens in both branches, so a second id-0 result replaces the
                    // first one in resultsById.
                    resultsById.put(results.id, results);
                }
            } catch (JSONException exc) {
                // JSON errors are logged and give null; loadResults and loadMoreResults both check
                // for it.
                Object[] args = new Object[]{ "Discover: failed to parse discover json:", exc };
                LOG.error(args);
                return null;
            }
            return results;
        }
    }

    // given an intent launched from the discover activity,
    // try to pull out a Discover spec (or return null)
    public DiscoverSpec getSpecFromIntent(Intent intent) {
        // Returns null when the intent has no "discover_spec" extra; otherwise the spec is rebuilt
        // from that key.
        String key = null;
        if (intent.hasExtra("discover_spec")) {
            key = intent.getStringExtra("discover_spec");
            return DiscoverSpec.fromKey(key);
        } else {
            return null;
        }
    }

    // launch discover with the given genre
    public void openGenre(Context context, String genre) {
        // Opens RootActivity with ACTION_VIEW, the discover data type and the genre as an extra.
        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "discover");
        intent.putExtra("genre", genre);

        context.startActivity(intent);
    }

    // launch discover with the given location
    public void openGeoname(Context context, long geonameId, String geonameNormName, String geonameName) {
        // save geoname's name as a label
        putLabel("gn", ""+geonameId, geonameName);
        // Stores the geoname's name as a "gn" label before launching; putLabel keeps any label
        // already stored for that id.
        setGenreOffset(0);
        setLocationOffset(0);
        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "discover");
        intent.putExtra("geonameId", geonameId);
        intent.putExtra("geonameNormName", geonameNormName);
        intent.putExtra("geonameName", geonameName);

        context.startActivity(intent);
    }

    // launch with a spec
    public void openSpec(Context context, DiscoverSpec spec) {
        // A null spec is logged and nothing is launched.
        if (spec == null) {
            BCLog.UI_LOG.error("Got a null discover spec for some reason.");
            return;
        }

        // Records the tag's display name (its "t" label, or the tag itself) and resets the genre
        // offset before launching.
        if (spec.mTag != null) {
            // remember the spec tag's display name
            putTagDisplay(spec.mTag, null != labelFor("t", spec.mTag) ? labelFor("t", spec.mTag) : spec.mTag);
            setGenreOffset(0);
        }

        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "discover");
        // The spec travels as its key string, to be rebuilt on the other side.
        intent.putExtra("specKey", spec.toKey());

        context.startActivity(intent);
    }

    // launch discover with the given tag
    public void openTag(Context context, String tag, String tagDisplay) {
        // Records the caller's display name for the tag before launching.
        putTagDisplay(tag, tagDisplay);
        setGenreOffset(0);
        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ContentTypeRegistry.dataTypeKey, "discover");
        intent.putExtra("tagNormName", tag);
        intent.putExtra("tagDisplayName", tagDisplay);

        context.startActivity(intent);
    }

    // get the xml resource id for a genre
    public Integer getGenreResource(String genre) {
        // Null both for unknown genres and for podcasts and audiobooks, which are mapped to null.
        return genreResources.get(genre);
    }

    // get the label for a given tag, or the name itself if there is none
    public static String labelFor(String type, String name) {
        // Looks up the type's label map and falls back to the name itself when the type or the
        // value is unknown.
        Map<String, String> labels = discoverLabels.get(type);
        if (labels != null) {
            String label = labels.get(name);
            if (label != null) {
                return label;
            }
        }
        return name;
    }

    // get up to howMany art ids for a tag
    public long[] getArtworkIds(String tag, int howMany) {
        // An absent tag gives an empty array, and a stored null is returned as null. Otherwise a
        // copy of at most howMany ids is returned. For example, 5 stored ids with howMany 3 give
        // the first 3, and 2 stored ids give both.
        synchronized (artworkLock) {
            if (!this.topArtwork.containsKey(tag)) {
                return new long[0];
            }
            long[] all = this.topArtwork.get(tag);

            if (all == null) {
                return all;
            }
            return Arrays.copyOf(all, Math.min(howMany, all.length));
        }
    }

    public int getGenreOffset() {
        return 0;
    }

    public void setGenreOffset(int offset) {
        this.genreOffset = offset;
    }

    public void putTagDisplay(String tag, String display) {
        this.tagDisplayNames.put(tag, display);
    }

    public int getLocationOffset() {
        return 0;
    }

    public void setLocationOffset(int offset) {
        this.locationOffset = offset;
    }

    /**
     * Static entry point used by the FlagHolder observer in update().
     */
    public static void resetController(DiscoverController discoverController) {
        discoverController.resetCustomizations();
    }

    public static BCLog getLog() {
        return LOG;
    }

    public static void notifyController(DiscoverController discoverController) {
        discoverController.notifyListeners();
    }

    // get the parent tag's normname for hierarchical display
    public static String getParentTag(String normName) {
        // "all" is its own parent. Tags with no recorded parent give null, and a null normName
        // throws NullPointerException.
        if (normName.equals("all")) {
            return normName;
        }
        return parentTags.get(normName);
    }

    /**
     * The (long) casts are needed because a plain int literal cannot box to the Long keys. Every
     * value is true.
     */
    public void initMainLocations() {
        mainLocationIds.put((long)4164138, true);
        mainLocationIds.put((long)3530597, true);
        mainLocationIds.put((long)6077243, true);
        mainLocationIds.put((long)5037649, true);
        mainLocationIds.put((long)4887398, true);
        mainLocationIds.put((long)2643123, true);
        mainLocationIds.put((long)4930956, true);
        mainLocationIds.put((long)2988507, true);
        mainLocationIds.put((long)5378538, true);
        mainLocationIds.put((long)4335045, true);
        mainLocationIds.put((long)5110302, true);
        mainLocationIds.put((long)2964574, true);
        mainLocationIds.put((long)2950159, true);
        mainLocationIds.put((long)2643743, true);
        mainLocationIds.put((long)2147714, true);
        mainLocationIds.put((long)5368361, true);
        mainLocationIds.put((long)6173331, true);
        mainLocationIds.put((long)2759794, true);
        mainLocationIds.put((long)2158177, true);
        mainLocationIds.put((long)4140963, true);
        mainLocationIds.put((long)5128581, true);
        mainLocationIds.put((long)3117735, true);
        mainLocationIds.put((long)6167865, true);
        mainLocationIds.put((long)3333231, true);
        mainLocationIds.put((long)4347778, true);
        mainLocationIds.put((long)4180439, true);
        mainLocationIds.put((long)5419384, true);
        mainLocationIds.put((long)4644585, true);
        mainLocationIds.put((long)5391959, true);
        mainLocationIds.put((long)4560349, true);
        mainLocationIds.put((long)3435907, true);
        mainLocationIds.put((long)4990729, true);
        mainLocationIds.put((long)4671654, true);
        mainLocationIds.put((long)5746545, true);
        mainLocationIds.put((long)5809844, true);
    }

    /**
     * Values above Integer.MAX_VALUE (2147483647), such as 2407282572L, need the L suffix; smaller
     * ones are int literals cast to long.
     */
    public void initLocationIds() {
        locationTagIds.put((long)4164138, (long)951248632);
        locationTagIds.put((long)3530597, (long)755441086);
        locationTagIds.put((long)6077243, 2407282572L);
        locationTagIds.put((long)5037649, (long)1922831614);
        locationTagIds.put((long)4887398, (long)1836649727);
        locationTagIds.put((long)2643123, 4286975222L);
        locationTagIds.put((long)4930956, 3973210365L);
        locationTagIds.put((long)2988507, 3556355257L);
        locationTagIds.put((long)5378538, 2850659308L);
        locationTagIds.put((long)4335045, 3613871854L);
        locationTagIds.put((long)5110302, (long)2047144689);
        locationTagIds.put((long)2964574, 3005267977L);
        locationTagIds.put((long)2950159, 2894315993L);
        locationTagIds.put((long)2643743, (long)1742269426);
        locationTagIds.put((long)2147714, (long)566799547);
        locationTagIds.put((long)5368361, 2704779256L);
        locationTagIds.put((long)6173331, 2325401841L);
        locationTagIds.put((long)2759794, (long)1260932511);
        locationTagIds.put((long)2158177, 2785977043L);
        locationTagIds.put((long)4140963, (long)1496361980);
        locationTagIds.put((long)5128581, (long)1442594046);
        locationTagIds.put((long)3117735, 3102084082L);
        locationTagIds.put((long)6167865, 3493255167L);
        locationTagIds.put((long)3333231, 3109171751L);
        locationTagIds.put((long)4347778, 3015109585L);
        locationTagIds.put((long)4180439, (long)1663064824);
        locationTagIds.put((long)5419384, (long)2040151232);
        locationTagIds.put((long)4644585, (long)1722903802);
        locationTagIds.put((long)5391959, (long)1288111588);
        locationTagIds.put((long)4560349, (long)1099423693);
        locationTagIds.put((long)3435907, (long)467073215);
        locationTagIds.put((long)4990729, 2341912310L);
        locationTagIds.put((long)4671654, (long)1399995135);
        locationTagIds.put((long)5746545, (long)710949116);
        locationTagIds.put((long)3521278, (long)1387000);
    }

    /**
     * The keys here are the same 35 ids that appear as values in locationTagIds, each mapped to
     * true.
     */
    public void initSecondaryLocations() {
        secondaryLocationIds.put((long)1260932511, true);
        secondaryLocationIds.put((long)1663064824, true);
        secondaryLocationIds.put((long)1399995135, true);
        secondaryLocationIds.put(3015109585L, true);
        secondaryLocationIds.put(2894315993L, true);
        secondaryLocationIds.put(3973210365L, true);
        secondaryLocationIds.put((long)2047144689, true);
        secondaryLocationIds.put((long)467073215, true);
        secondaryLocationIds.put((long)1836649727, true);
        secondaryLocationIds.put((long)2040151232, true);
        secondaryLocationIds.put(2341912310L, true);
        secondaryLocationIds.put(3005267977L, true);
        secondaryLocationIds.put(3109171751L, true);
        secondaryLocationIds.put((long)1742269426, true);
        secondaryLocationIds.put(2704779256L, true);
        secondaryLocationIds.put(3102084082L, true);
        secondaryLocationIds.put(4286975222L, true);
        secondaryLocationIds.put(2785977043L, true);
        secondaryLocationIds.put((long)755441086, true);
        secondaryLocationIds.put((long)951248632, true);
        secondaryLocationIds.put((long)1922831614, true);
        secondaryLocationIds.put(2407282572L, true);
        secondaryLocationIds.put((long)1722903802, true);
        secondaryLocationIds.put(3613871854L, true);
        secondaryLocationIds.put((long)1442594046, true);
        secondaryLocationIds.put(2850659308L, true);
        secondaryLocationIds.put(3556355257L, true);
        secondaryLocationIds.put((long)1099423693, true);
        secondaryLocationIds.put((long)710949116, true);
        secondaryLocationIds.put((long)1288111588, true);
        secondaryLocationIds.put((long)1387000, true);
        secondaryLocationIds.put((long)566799547, true);
        secondaryLocationIds.put(3493255167L, true);
        secondaryLocationIds.put(2325401841L, true);
        secondaryLocationIds.put((long)1496361980, true);
    }

    // save the list of customized genres locally and on the server
    public boolean addCustomGenre(DiscoverCustomGenre custom) {
        // Main genres are rejected. An equal existing item is removed and re-added at the front
        // with order 0. Non-negative orders shift up by one and negative ones stay as they are;
        // for example, [0,1,-1] becomes [1,2,-1] before the new item at 0.
        if (isMainGenre(custom.getNormName())) {
            LOG.debug("custom genre", custom.getName(),"is main genre: ignoring");
            return false;
        }

        synchronized (this.customLock) {
            // Matching relies on the item type's equals.
            if (this.customGenres.contains(custom)) {
                this.customGenres.remove(custom);
            }
            custom.setOrder(0);
            for (DiscoverCustomItem i : this.customGenres) {
                if (i.getOrder() >= 0) {
                    i.setOrder(i.getOrder() + 1);
                }
            }
            this.customGenres.add(0, custom);
        }
        // Artwork is fetched only when the tag has none yet. The fetch and the remote save both
        // run outside customLock.
        if (!this.hasTopArtwork(custom.getNormName())) {
            fetchGenreArtwork(custom);
        }
        this.saveCustomizations(true);
        return true;
    }

    /**
     * podcasts and audiobooks map to null, so isMainGenre treats them as main genres although they
     * have no XML resource.
     */
    public void initGenreResources () {
        genreResources.put("acoustic", R.xml.discover_acoustic);
        genreResources.put("alternative", R.xml.discover_alternative);
        genreResources.put("ambient", R.xml.discover_ambient);
        genreResources.put("blues", R.xml.discover_blues);
        genreResources.put("classical", R.xml.discover_classical);
        genreResources.put("comedy", R.xml.discover_comedy);
        genreResources.put("country", R.xml.discover_country);
        genreResources.put("devotional", R.xml.discover_devotional);
        genreResources.put("electronic", R.xml.discover_electronic);
        genreResources.put("experimental", R.xml.discover_experimental);
        genreResources.put("electronic", R.xml.discover_electronic);
        genreResources.put("folk", R.xml.discover_folk);
        genreResources.put("funk", R.xml.discover_funk);
        genreResources.put("hip-hop-rap", R.xml.discover_hiphoprap);
        genreResources.put("jazz", R.xml.discover_jazz);
        genreResources.put("latin", R.xml.discover_latin);
        genreResources.put("metal", R.xml.discover_metal);
        genreResources.put("pop", R.xml.discover_pop);
        genreResources.put("punk", R.xml.discover_punk);
        genreResources.put("r-b-soul", R.xml.discover_rbsoul);
        genreResources.put("reggae", R.xml.discover_reggae);
        genreResources.put("rock", R.xml.discover_rock);
        genreResources.put("soundtrack", R.xml.discover_soundtrack);
        genreResources.put("spoken-word", R.xml.discover_spokenword);
        genreResources.put("world", R.xml.discover_world);

        genreResources.put("podcasts", null);
        genreResources.put("audiobooks", null);
    }

    // save the list of customized locations locally and on the server
    public boolean addCustomLocation(DiscoverCustomLocation custom) {
        // Unlike addCustomGenre, an item already in the list is rejected rather than moved to the
        // front. Order shifting works the same way.
        if (isMainLocationItem(custom)) {
            LOG.debug("custom location", custom.getName(),"is main location: ignoring");
            return false;
        }

        synchronized (this.customLock) {
            if (this.customLocations.contains(custom)) {
                LOG.debug("custom location", custom.getName(),"is already part of the custom locations: ignoring");
                return false;
            }
            custom.setOrder(0);
            for (DiscoverCustomItem i : this.customLocations) {
                if (i.getOrder() >= 0) {
                    i.setOrder(i.getOrder() + 1);
                }
            }
            this.customLocations.add(0, custom);
        }

        this.saveCustomizations(true);
        return true;
    }

    /**
     * Checking containsKey first avoids unboxing a null Boolean for unknown ids.
     */
    public boolean isMainLocation(long id) {
        if (mainLocationIds.containsKey(id)) {
            return mainLocationIds.get(id);
        }
        return false;
    }

    public boolean isMainLocationItem(DiscoverCustomLocation item) {
        return isMainLocation(item.getID());
    }

    /**
     * Deleted items are skipped, so a deleted genre counts as absent and can be added again.
     */
    public boolean hasCustomGenre(String normName) {
        boolean hasCustom = false;
        synchronized (this.customLock) {
            for (DiscoverCustomItem i : this.customGenres) {
                if (i.isDeleted()) { continue; }
                if (i.getNormName().equals(normName)) {
                    hasCustom = true;
                    break;
                }
            }
        }
        return hasCustom;
    }

    /**
     * A genre is addable only if it is neither a main genre nor a non-deleted custom one.
     */
    public boolean isAddableGenre(String normName) {
        return !(DiscoverController.isMainGenre(normName) || this.hasCustomGenre(normName));
    }

    /**
     * Matches by id only and does not skip deleted items, unlike hasCustomGenre.
     */
    public boolean hasCustomLocation(long id) {
        boolean hasCustom = false;
        synchronized (this.customLock) {
            for (DiscoverCustomItem i : this.customLocations) {
                if (i.getID() == id) {
                    hasCustom = true;
                    break;
                }
            }
        }
        return hasCustom;
    }

    public boolean isAddableLocation(long id) {
        return !(this.isMainLocation(id) || this.hasCustomLocation(id));
    }

    /**
     * Returns the cached id with no expiry check; getCachedResults applies the expiry.
     */
    public Long getCachedResultId(DiscoverSpec spec) {
        return this.specIds.get(spec.toKey());
    }

    /**
     * Entries expire after 60 * 120000 = 7,200,000 ms, which is 120 minutes. An expired entry is
     * removed from resultsById, but its specIds entry remains, so loadResults finds the id, gets
     * null here and fetches again.
     */
    public DiscoverResults getCachedResults(long id) {
        DiscoverResults rst = this.resultsById.get(id);
        if (rst == null) {
            LOG.warn("DiscoverController getResults: not found:", id);
        }
        // expire results after 120 minutes
        if (rst != null && rst.mFetchTime < System.currentTimeMillis() - (60 * 120000)) {
            LOG.debug("expiring result set for id", id);
            this.resultsById.remove(id);
            rst = null;
        }
        if (rst == null) { return null; }
        return rst;
    }

    /**
     * Stores one tag's ids and persists the whole map while holding artworkLock, then fires the
     * update event outside the lock.
     */
    public void putTopArtwork(String tag_norm, long[] art_ids) {
        synchronized (this.artworkLock) {
            this.topArtwork.put(tag_norm, art_ids);
            prefs.edit().putString("top_artwork", BCGson.getCustomGson().toJson(new TopArtworkHolder(this.topArtwork))).apply();
        }
        this.controllerNotifier.notifyObservers(new DiscoverTopArtworkUpdatedEvent());
    }

    /**
     * Calls every registered listener in turn on the current thread.
     */
    public final void notifyListeners() {
        for (DiscoverListener listener: this.listeners.keySet()) {
            listener.onChanged(this);
        }
    }

    public void addListener(DiscoverListener discoverListener) {
        this.listeners.put(discoverListener, discoverListener);
    }

    /**
     * Counts only non-deleted items with order >= 0; negative orders are treated as hidden.
     */
    public boolean hasVisibleGenres() {
        boolean hasVisible = false;
        synchronized(this.customLock) {
            int count = 0;
            for (DiscoverCustomItem item : this.customGenres) {
                if (item.isDeleted()) continue;
                if (item.getOrder() >= 0) { ++count; }
            }
            hasVisible = count > 0;
        }
        return hasVisible;
    }

    public boolean hasVisibleLocations() {
        boolean hasVisible = false;
        synchronized(this.customLock) {
            int count = 0;
            for (DiscoverCustomItem item : this.customLocations) {
                if (item.isDeleted()) continue;
                if (item.getOrder() >= 0) { ++count; }
            }
            hasVisible = count > 0;
        }
        return hasVisible;
    }

    /**
     * Adopts the caller's list object as customGenres and saves locally and remotely. The deleted
     * items are collected from that list and returned with the save promise, and listeners are
     * notified. When the remote reply arrives, applyCustomizationsJson replaces the lists again.
     */
    public Pair<? extends List<DiscoverCustomItem>, Promise<Void>> setCustomGenres(List<DiscoverCustomItem> items) {
        List<DiscoverCustomItem> deleted_items = new ArrayList<>();
        synchronized (this.customLock) {
            this.customGenres = items;
        }
        Promise<Void> saved = this.saveCustomizations(true);
        for (DiscoverCustomItem item : items) {
            if (item.isDeleted()) {
                deleted_items.add(item);
            }
        }
        this.notifyListeners();
        return new Pair<>(deleted_items, saved);
    }

    /**
     * Clears both lists and notifies listeners first, then saves locally only, which clears the
     * stored copies through clearGenres and clearLocations.
     */
    public final void resetCustomizations() {
        synchronized (this.customLock) {
            this.customGenres = new ArrayList<>();
            this.customLocations = new ArrayList<>();
        }
        this.notifyListeners();
        this.saveCustomizations(false);
    }

    public Pair<? extends List<DiscoverCustomItem>, Promise<Void>> setCustomLocations(List<DiscoverCustomItem> items) {
        List<DiscoverCustomItem> deleted_items = new ArrayList<>();
        synchronized (this.customLock) {
            this.customLocations = items;
        }
        Promise<Void> saved = this.saveCustomizations(true);
        for (DiscoverCustomItem item : items) {
            if (item.isDeleted()) {
                deleted_items.add(item);
            }
        }
        this.notifyListeners();
        return new Pair<>(deleted_items, saved);
    }

    /**
     * Serializes both lists and mirrors them into the local store under customLock. If
     * serialization fails, a failed promise is returned before the local store is touched. With
     * remote true, the returned promise is the API call's, whose reply is applied through
     * applyCustomizationsJson; otherwise the promise resolves at once.
     */
    public Promise<Void> saveCustomizations(boolean remote) {
        JSONObject customized = new JSONObject();
        Promise<Void> saved;
        synchronized (this.customLock) {
            saved = new Promise<>();
            try {
                customized.put("customized_genres", DiscoverCustomItem.toJSON(this.customGenres));
                customized.put("customized_locations", DiscoverCustomItem.toJSON(this.customLocations));
            } catch (JSONException e) {
                saved.fail("could not serialize customizations", e);
                return saved;
            }
            // Empty lists clear the stored copy instead of saving an empty array.
            if (this.customGenres.size() == 0) {
                DiscoverController2.getInstance().clearGenres(false);
            } else {
                DiscoverCustomizations.Genre genres[] = new DiscoverCustomizations.Genre[this.customGenres.size()];
                for (int i = 0; i < this.customGenres.size(); i++) {
                    DiscoverCustomItem item = this.customGenres.get(i);
                    genres[i] = new DiscoverCustomizations.Genre(item.getID(), item.getName(), item.getNormName());
                }
                DiscoverController2.getInstance().saveGenres(genres, false);
            }
            if (this.customLocations.size() == 0) {
                DiscoverController2.getInstance().clearLocations(false);
            } else {
                DiscoverCustomizations.Location locations[] = new DiscoverCustomizations.Location[this.customLocations.size()];
                for (int i = 0; i < this.customLocations.size(); i++) {
                    DiscoverCustomItem item = this.customLocations.get(i);
                    locations[i] = new DiscoverCustomizations.Location(item.getID(), item.getName(), item.getNormName());
                }
                DiscoverController2.getInstance().saveLocations(locations, false);
            }
        }
        if (remote) {
            // Replaces the locally created promise, so callers wait on the server round trip.
            saved = Apis.getDiscoverApi().saveDiscoverCustomizations(customized).map(new Promise.Transformer<JSONObject, Void>() {
                @Override
                public Void transform(JSONObject input) {
                    DiscoverController.this.applyCustomizationsJson(input);
                    return null;
                }
            });
        } else {
            saved.resolve(null);
        }
        return saved;
    }

    /**
     * Nothing is returned to the caller. When the reply arrives, every returned id is stored as
     * the tag's top artwork, all of them are precached, and listeners are notified.
     */
    public final void fetchGenreArtwork(final DiscoverCustomGenre genre) {
        Apis.getDiscoverApi().getTagArts(genre.getNormName()).map(new Promise.Transformer<JSONObject, Void>() {
            @Override
            public Void transform(JSONObject in) {
                LOG.debug("getTagArts result", in);
                int size = (int) DiscoverFragment.getArtSizes(TellaTo.getInstance()).first.doubleValue();
                ArrayList<Imager.PrecacheItem> prefetch = new ArrayList<>();
                JSONArray artIds = in.optJSONArray("art_ids");
                long[] art_ids = new long[artIds.length()];
                for (int i = 0; i < art_ids.length; i++) {
                    art_ids[i] = artIds.optLong(i);
                    prefetch.add(new Artwork.PrecacheRequest(art_ids[i], size));
                }
                putTopArtwork(genre.getNormName(), art_ids);
                Controllers.getImager().precacheList("discover-custom-genre", prefetch);
                notifyController(DiscoverController.this);
                return null;
            }
        });
    }



    /**
     * A null customizations object changes nothing. A null genre or location list becomes an empty
     * list, and a non-null one is also mirrored into the local store. Listeners are notified after
     * the lock is released.
     */
    public void applyCustomizations(DiscoverCustomizations customizations, String sortPrefGenres, String sortPrefLocations) {
        if (customizations == null) {
            return;
        }
        List<DiscoverCustomizations.Genre> genres = customizations.getGenres();
        List<DiscoverCustomizations.Location> locations = customizations.getLocations();
        synchronized (this.customLock) {
            if (genres != null) {
                this.customGenres = DiscoverCustomGenre.fromDiscoverCustomizations(genres);
                DiscoverController2.getInstance().saveGenres(genres.toArray(new DiscoverCustomizations.Genre[0]), false);
            } else {
                this.customGenres = new ArrayList<>();
            }
            if (locations != null) {
                this.customLocations = DiscoverCustomLocation.fromDiscoverCustomizations(locations);
                DiscoverController2.getInstance().saveLocations(locations.toArray(new DiscoverCustomizations.Location[0]), false);
            } else {
                this.customLocations = new ArrayList<>();
            }
        }
        notifyListeners();
    }


    /**
     * Accepts the arrays at the top level, or wrapped under "discover_customizations" when neither
     * top-level key is present. A missing array becomes an empty list. For example,
     * {"discover_customizations":{"customized_genres":[...]}} sets genres and empties locations.
     * Nothing is written to the local store here.
     */
    public void applyCustomizationsJson(JSONObject data) {
        if (data == null) {
            return;
        }
        JSONArray genres = data.optJSONArray("customized_genres");
        JSONArray locations = data.optJSONArray("customized_locations");
        if (genres == null && locations == null) {
            // data may come wrapped in a {"discover_customizations" : data } key
            JSONObject wrapped_customizations = data.optJSONObject("discover_customizations");
            if (wrapped_customizations != null) {
                genres = wrapped_customizations.optJSONArray("customized_genres");
                locations = wrapped_customizations.optJSONArray("customized_locations");
            }
        }
        synchronized (this.customLock) {
            if (genres != null) {
                this.customGenres = DiscoverCustomGenre.fromJSON(genres);
            } else {
                this.customGenres = new ArrayList<>();
            }
            if (locations != null) {
                this.customLocations = DiscoverCustomLocation.fromJSON(locations);
            } else {
                this.customLocations = new ArrayList<>();
            }
        }

        this.notifyListeners();
    }

    /**
     * Same as getGenreItemsForDisplay with no current genre.
     */
    public List<DiscoverCustomItem> getCustomItems() {
        return getGenreItemsForDisplay(null);
    }

    /**
     * Copies the displayable custom genres under customLock. When currentGenre is given in the
     * form "norm\tdisplay", for example "jazz\tJazz", a new item for it is put first unless a
     * non-deleted custom genre has that norm name. A string without a tab throws
     * ArrayIndexOutOfBoundsException.
     */
    public List<DiscoverCustomItem> getGenreItemsForDisplay(String currentGenre) {
        List<DiscoverCustomItem> candidates = new ArrayList<>();
        synchronized (this.customLock) {
            candidates.addAll(DiscoverCustomItem.getItemsForDisplay(this.customGenres));
        }
        if (currentGenre != null) {
            String[] args = currentGenre.split("\t");
            String genre = args[0];
            String display = args[1];
            if (!this.hasCustomGenre(genre)) {
                candidates.add(0, new DiscoverCustomGenre(genre, display));
            }
        }
        return candidates;
    }

    public List<DiscoverCustomItem> getLocationItems() {
        return getLocationItemsForDisplay(null);
    }

    /**
     * Null or empty input skips the prepend. Input is "id\tname"; for example, "123\tSomewhere"
     * puts a location with id 123 first unless 123 is a main or existing custom location. The name
     * is used as both norm name and name, and a non-numeric id throws NumberFormatException.
     */
    public List<DiscoverCustomItem> getLocationItemsForDisplay(String currentLocation) {
        List<DiscoverCustomItem> candidates = new ArrayList<>();
        synchronized (this.customLock) {
            candidates.addAll(DiscoverCustomItem.getItemsForDisplay(this.customLocations));
        }
        if (!TextUtils.isEmpty(currentLocation)) {
            String[] args = currentLocation.split("\t");
            String geoId = args[0];
            String geoname = args[1];
            if (!mainLocationIds.containsKey(Long.parseLong(geoId, 10)) &&
                    !this.hasCustomLocation(Long.parseLong(geoId, 10))) {
                candidates.add(0, new DiscoverCustomLocation(Long.parseLong(geoId, 10), geoname, geoname));
            }
        }
        return candidates;
    }

    /**
     * The label of a discover value of a type (t, l, gn, f) as putLabel stored it; an unknown type
     * or value gives the value itself.
     */
    public static String getLabel(String type, String value) {
        Map<String, String> labels = discoverLabels.get(type);
        String label = labels != null ? labels.get(value) : null;
        return label != null ? label : value;
    }
}
