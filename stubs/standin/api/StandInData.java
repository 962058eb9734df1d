// The state of the stand-in web API (StandInServer), held in memory, with the small seed it
// starts from: two bands ("The Paper Lanterns", "Okra Static") with an album each (genres pop
// and electronic) and two tracks an album, two merch packages of the first band (a cassette, a
// few left, and a tote bag, sold out), one banner, two editors' stories ("new and notable") on
// the albums, and two radio episodes whose chapters are seed tracks.
// Every answer is built from this state (counts, lists, pages and lookups), so a change to it
// shows in the next answer.
package standin.api;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static standin.api.StandInServer.list;
import static standin.api.StandInServer.obj;

public class StandInData {

    public static class Band {
        public long id;
        public String name;
        public String location;
        public long imageId;
        /** The currency of all its amounts: its albums', tracks' and merch's prices and shipping, its sales. */
        public String currency = "USD";
        /** As the band set them in the artist app (update_band_settings; null: none). */
        public String bio;
        public List<String> sites = new ArrayList<>();
    }

    public static class Album {
        public long id;
        public long bandId;
        public String title;
        public long artId;
        public long releaseDate;
        /** The genre tag discover filters by, e.g. "pop". */
        public String genre;
    }

    public static class Track {
        public long id;
        public long albumId;
        public String title;
        public float duration;
    }

    public static class Banner {
        public String name;
        public String text;
        public String targetUrl;
        public boolean dismissible;
    }

    public static class Episode {
        public long id;
        public String title;
        public String subtitle;
        public String description;
        public String caption;
        public long date;
        public float duration;
        /** The tracks of the episode with their start times in seconds, in order. */
        public List<Long> trackIds = new ArrayList<>();
        public List<Float> timecodes = new ArrayList<>();
    }

    /** A story of the feed: an editor's word on a band's album ("nn", new and notable), dated. */
    public static class Story {
        public long id;
        public String type;
        public long date;
        public long bandId;
        public long albumId;
        public String text;
    }

    /** A merch package of a band (the album page's "p" items), for sale at a price. */
    public static class Merch {
        public long id;
        public long bandId;
        public String title;
        /** Its type, one of MERCH_TYPES by id. */
        public long typeId;
        public float price;
        public long imageId;
        /** Its further pictures, after imageId (the merch page's thumbnails and gallery). */
        public List<Long> moreImageIds = new ArrayList<>();
        /** The days it takes to ship once bought (the page's "Ships within" line). */
        public int fulfillmentDays;
        /** The album it is a package of (0: none); its tracks carry its id as merch_ids. */
        public long albumId;
        /** The items left to sell (0: sold out); a paid order takes its quantity off. */
        public int stock;
        /** The band's words on the merch page (StandInArtistMerch sets it; null: none). */
        public String description;
        /** As the band set it; an item not "public" is left out of its band's page. */
        public String visibility = "public";
        /** At most this many left, the merch page warns how many ("Only 3 left"). */
        public static final int FEW_LEFT = 5;

        /** Its type's name (the fan app's merch pages show it). */
        public String typeName() {
            return MERCH_TYPES.get(typeId).name;
        }
    }

    /**
     * A type of the store's merch (the artist app's MerchType): taxable or not, its code, its
     * shipping type (MerchItem.ShippingType's name; null: it ships) and whether it is listed.
     */
    public static class MerchType {
        public long id;
        public String name;
        public boolean taxable;
        public String code;
        public String shippingType;
        public boolean listed;
    }

    /** The fixed catalogue of merch types, by id; set_merch_item_type takes any of them. */
    public static final Map<Long, MerchType> MERCH_TYPES = new LinkedHashMap<>();

    static {
        merchType(1, "Apparel", true, "apparel", null, true);
        merchType(2, "Bag", true, "bag", null, true);
        merchType(3, "Cassette", true, "cassette", null, true);
        merchType(4, "Compact Disc", true, "cd", null, true);
        merchType(5, "Vinyl LP", true, "vinyl", null, true);
        merchType(6, "Poster", true, "poster", null, true);
        merchType(7, "Ticket", false, "ticket", "NO_SHIPPING", true);
        // no longer offered for new items
        merchType(8, "Minidisc", true, "minidisc", null, false);
    }

    private static void merchType(long id, String name, boolean taxable, String code, String shippingType, boolean listed) {
        MerchType t = new MerchType();
        t.id = id;
        t.name = name;
        t.taxable = taxable;
        t.code = code;
        t.shippingType = shippingType;
        t.listed = listed;
        MERCH_TYPES.put(id, t);
    }

    public final Map<Long, Band> bands = new LinkedHashMap<>();
    public final Map<Long, Album> albums = new LinkedHashMap<>();
    public final Map<Long, Track> tracks = new LinkedHashMap<>();
    public final List<Banner> banners = new ArrayList<>();
    /** Newest first. */
    public final List<Episode> episodes = new ArrayList<>();
    /** Newest first. */
    public final List<Story> stories = new ArrayList<>();
    public final Map<Long, Merch> merch = new LinkedHashMap<>();

    /** A fan's account (StandInAccount): how the fan signs in, and the name the app shows. */
    public static class Account {
        public long userId;
        public long fanId;
        public String username;
        public String email;
        public String password;
        public String name;
        /**
         * Staff: a request that names a fan's username in admin_impersonate_fan is answered as that fan; in the
         * artist app, login_sync's impersonate_user_id and admin_band_sync (StandInArtist).
         */
        public boolean mayImpersonate;
    }

    public final Map<Long, Account> accounts = new LinkedHashMap<>();
    /** The live sessions: refresh token to user id, in the order they began. */
    public final Map<String, Long> sessions = new LinkedHashMap<>();
    public int tokenCount;
    /** The username that the request being answered names in admin_impersonate_fan (StandInServer), or null. */
    public String impersonation;
    /**
     * Per staff session of the artist app, by refresh token: the user whose account login_sync's
     * impersonate_user_id made it act as, and the band admin_band_sync opened for it last.
     */
    public final Map<String, Long> impersonatedUsers = new LinkedHashMap<>();
    public final Map<String, Long> staffBands = new LinkedHashMap<>();

    /** The refresh token of the newest live session (the one signedIn answers for), or null. */
    public String session() {
        String last = null;
        for (String token : sessions.keySet()) {
            last = token;
        }
        return last;
    }

    /**
     * The account of the newest live session, or null; where that account may impersonate, the account of the
     * fan the request names (for a fan without one, an account made from the fan record).
     */
    public Account signedIn() {
        Account last = null;
        for (Long userId : sessions.values()) {
            last = accounts.get(userId);
        }
        if (last != null && last.mayImpersonate) {
            for (Account a : accounts.values()) {
                if (a.username.equalsIgnoreCase(impersonation)) {
                    return a;
                }
            }
            for (Fan f : fans.values()) {
                if (f.username.equalsIgnoreCase(impersonation)) {
                    Account a = new Account();
                    a.userId = 9000 + f.id;
                    a.fanId = f.id;
                    a.username = f.username;
                    a.name = f.name;
                    return a;
                }
            }
        }
        return last;
    }

    /** Another fan (StandInFan): the albums they own, oldest purchase first. */
    public static class Fan {
        public long id;
        public String name;
        public String username;
        public String location;
        public String bio;
        public List<Long> collection = new ArrayList<>();
        /** The ids of the albums and tracks on the fan's wishlist, oldest first. */
        public List<Long> wishlist = new ArrayList<>();
        /** When each owned or wishlisted item was added or last changed (seconds), by id. */
        public Map<Long, Long> modified = new LinkedHashMap<>();
        /** Tokens of owned items taken out of the collection, with when (seconds). */
        public Map<String, Long> deleted = new LinkedHashMap<>();
        /** The ids of owned items hidden from the fan's public collection. */
        public List<Long> hidden = new ArrayList<>();
    }

    /** The fan record of an account (its collection and wishlist), or null. */
    public Fan fanOf(Account a) {
        return a == null ? null : fans.get(a.fanId);
    }

    /** Adds an album or track id to the fan's collection (as a purchase or redeemed code does) and off the wishlist. */
    public void own(Fan f, long itemId) {
        if (!f.collection.contains(itemId)) {
            f.collection.add(itemId);
        }
        f.wishlist.remove(itemId);
        f.modified.put(itemId, now());
    }

    /** A fan's public playlist of seed tracks, in order. */
    public static class Playlist {
        public long id;
        public long fanId;
        public String title;
        public String description;
        public List<Long> trackIds = new ArrayList<>();
    }

    public final Map<Long, Fan> fans = new LinkedHashMap<>();
    public final Map<Long, Playlist> playlists = new LinkedHashMap<>();

    /** The seed named at the top of this file. */
    public static StandInData seed() {
        StandInData d = new StandInData();
        d.band(101, "The Paper Lanterns", "Lisbon, Portugal", 9101).currency = "EUR";
        d.band(102, "Okra Static", "Leeds, UK", 9102);
        d.album(201, 101, "Harbour Lights", 9201, 1767225600L);
        d.album(202, 102, "Low Tide Radio", 9202, 1767830400L);
        d.albums.get(201L).genre = "pop";
        d.albums.get(202L).genre = "electronic";
        d.track(301, 201, "Quay Song", 212);
        d.track(302, 201, "Salt and Neon", 187);
        d.track(303, 202, "Static Bloom", 240);
        d.track(304, 202, "Night Ferry", 199);
        Banner banner = new Banner();
        banner.name = "standin_welcome";
        banner.text = "Welcome to the stand-in server";
        banner.targetUrl = "http://localhost/welcome";
        banner.dismissible = true;
        d.banners.add(banner);
        d.episode(502, "Episode 2: Harbour sounds", "Coastal records", "Songs from the coast, with a new album from Lisbon.",
                "Cover by <b>Ada</b>", 1767916800L, 900, new long[] {301, 303}, new float[] {0, 300});
        d.episode(501, "Episode 1: Static", "Noise and calm", "Two bands, two new records.",
                "Cover by <b>Ben</b>", 1767312000L, 600, new long[] {302, 304}, new float[] {0, 240});
        d.story(601, "nn", 1767830400L, 102, 202, "Tape hiss and tidal drones from Leeds.");
        d.story(602, "nn", 1767225600L, 101, 201, "Bright harbour pop from Lisbon.");
        d.merch(701, 101, "Harbour Lights cassette", 3, 8, 9701).albumId = 201;
        Account account = new Account();
        account.userId = 9711;
        account.fanId = 711;
        account.username = "lenawren";
        account.email = "lena@example.com";
        account.password = "quay-song-212";
        account.name = "Lena Wren";
        d.accounts.put(account.userId, account);
        Fan fan = new Fan();
        fan.id = 701;
        fan.name = "Mara Quinn";
        fan.username = "maraq";
        fan.location = "Porto, Portugal";
        fan.bio = "Harbour pop and tape hiss.";
        fan.collection.add(201L);
        fan.collection.add(202L);
        fan.modified.put(201L, 1766700000L);
        fan.modified.put(202L, 1766800000L);
        d.fans.put(fan.id, fan);
        Playlist playlist = new Playlist();
        playlist.id = 801;
        playlist.fanId = 701;
        playlist.title = "Harbour to Static";
        playlist.description = "From the quay to the night ferry.";
        playlist.trackIds.add(301L);
        playlist.trackIds.add(303L);
        playlist.trackIds.add(304L);
        d.playlists.put(playlist.id, playlist);
        // the collection and wishlist of the signed-in fan (Lena Wren, StandInCollection)
        Fan lena = new Fan();
        lena.id = account.fanId;
        lena.name = account.name;
        lena.username = account.username;
        lena.location = "Bristol, UK";
        lena.bio = "Quay songs and night ferries.";
        lena.collection.add(201L);
        lena.collection.add(304L);
        lena.wishlist.add(202L);
        lena.modified.put(201L, 1767312000L);
        lena.modified.put(304L, 1767916800L);
        lena.modified.put(202L, 1767920000L);
        d.fans.put(lena.id, lena);
        // pages (StandInPages): the currencies and countries of the store
        d.currency("USD", "US dollar", "US dollars", "$", 2, 1, 0.5f, 1f);
        d.currency("EUR", "euro", "euros", "\u20ac", 2, 1.08f, 0.5f, 1f);
        d.currency("GBP", "British pound", "British pounds", "\u00a3", 2, 1.27f, 0.5f, 1f);
        d.currency("JPY", "Japanese yen", "Japanese yen", "\u00a5", 0, 0.0067f, 100, 150);
        d.country("US", "United States", "USD", 0);
        d.country("PT", "Portugal", "EUR", 0.23f);
        d.country("GB", "United Kingdom", "GBP", 0.2f);
        d.country("JP", "Japan", "JPY", 0.1f);
        d.prices.put("a201", 7f);
        d.prices.put("t301", 1f);
        d.prices.put("t302", 1f);
        d.prices.put("a202", 5f);
        d.prices.put("t303", 1f);
        d.prices.put("t304", 1f);
        d.lyrics.put(301L, "Lanterns on the quay,\nthe tide comes in for me.");
        d.reviews.put("701:a201", "The best harbour pop of the year.");
        d.seedOwnedPlaylists();
        seedArtist(d);
        // Admin (StandInServer, StandInArtist): a staff account, which may impersonate a fan or an artist app user.
        Account staff = new Account();
        staff.userId = 9731;
        staff.fanId = 731;
        staff.username = "adastaff";
        staff.email = "staff@example.com";
        staff.password = "paper-boats-305";
        staff.name = "Ada Staff";
        staff.mayImpersonate = true;
        d.accounts.put(staff.userId, staff);
        // Feed and banners (StandInFeed): Lena follows Mara; Theo, whom she doesn't follow yet, is suggested.
        Fan theo = new Fan();
        theo.id = 702;
        theo.name = "Theo Vance";
        theo.username = "theov";
        theo.location = "Leeds, UK";
        theo.bio = "Night ferries and static.";
        theo.collection.add(202L);
        theo.modified.put(202L, 1767100000L);
        d.fans.put(theo.id, theo);
        d.fanFollows.put(account.fanId, new java.util.LinkedHashSet<>(List.of(fan.id)));
        // Account and settings (StandInSettings): download codes, each for an album.
        d.redeemCodes.put("bx3k-9fqa", 202L);
        d.redeemCodes.put("mw7t-2hce", 201L);
        Subscription sub = new Subscription();
        sub.id = 901;
        sub.userId = account.userId;
        sub.bandId = 102;
        sub.renewalDate = 1768435200L;
        d.subscriptions.add(sub);
        AccountSettings settings = d.settingsOf(account.userId);
        settings.emailOpts.put("nf", true);
        settings.emailOpts.put("nr", false);
        settings.pushOpts.put("fr", true);
        settings.pushOpts.put("fm", false);
        settings.card = obj("id", 1001, "brand", "Visa", "brand_slug", "visa", "last4", "4242",
                "exp_month", 4, "exp_year", 2031, "country", "US", "expired", false);
        d.place(2735943, "Porto", "Porto, Portugal", 41.15, -8.61);
        d.place(2267057, "Lisbon", "Lisbon, Portugal", 38.72, -9.14);
        d.place(2644688, "Leeds", "Leeds, UK", 53.80, -1.55);
        settings.shippingAddress = obj("address_id", 1101, "name", "Lena Wren", "street", "12 Quay Road",
                "city", "Porto", "zip", "4000-123", "country", "Portugal", "country_code", "PT");
        d.tags.put("pop", 11L);
        d.tags.put("electronic", 12L);
        d.tags.put("synth-pop", 13L);
        d.tags.put("tape music", 14L);
        d.albumTags.put(201L, List.of("synth-pop"));
        d.albumTags.put(202L, List.of("tape music"));
        // Messages (StandInMessages): The Paper Lanterns' message to Lena and Mara, with a video and Mara's comment.
        Message message = new Message();
        message.id = 1201;
        message.bandId = 101;
        message.text = "The Harbour Lights cassette is back in stock.";
        message.date = 1767960000L;
        message.fanIds.addAll(List.of(account.fanId, fan.id));
        message.videoUrl = "video/" + message.id + ".mp4";
        Comment comment = new Comment();
        comment.id = d.nextCommentId++;
        comment.fanId = fan.id;
        comment.text = "Ordered mine!";
        comment.date = 1767963600L;
        comment.seenBy.add(fan.id);
        message.comments.add(comment);
        d.messages.put(message.id, message);
        // Fan profile and merch (StandInPages): Mara wishlists a third album and follows Theo and
        // the Paper Lanterns; the cassette ships within 5 days and has three pictures.
        d.album(203, 101, "Lantern Tapes", 9203, 1768003200L).genre = "electronic";
        d.track(305, 203, "Paper Boats", 201);
        d.prices.put("a203", 6f);
        fan.wishlist.add(203L);
        fan.modified.put(203L, 1768010000L);
        d.fanFollows.put(fan.id, new java.util.LinkedHashSet<>(List.of(theo.id)));
        d.bandFollows.put(fan.id, new java.util.LinkedHashSet<>(List.of(101L)));
        d.followDates.put(account.fanId + ":" + fan.id, 1767400000L);
        d.followDates.put(fan.id + ":" + theo.id, 1767500000L);
        d.merch.get(701L).fulfillmentDays = 5;
        d.merch.get(701L).moreImageIds = List.of(9702L, 9703L);
        // Stock (StandInAlbum, StandInCheckout): 3 cassettes are left; the band's tote bag is sold out.
        d.merch.get(701L).stock = 3;
        d.merch(702, 101, "Paper Lanterns tote bag", 2, 12, 9704);
        d.merch.get(702L).fulfillmentDays = 7;
        // Free download (StandInCheckout): Static Bloom is name-your-price (no minimum), so a price of 0 downloads it free.
        d.prices.put("t303", 0f);
        d.orMore.add("t303");
        // PayPal email addresses (StandInAuthSettings): Lena has paid with PayPal from one address.
        d.settingsOf(account.userId).paypalEmails.add("lena.wren@example.com");
        // Direct message (StandInMessages): The Paper Lanterns write to Lena alone; she has replied once.
        Message direct = new Message();
        direct.id = 1202;
        direct.bandId = 101;
        direct.messageClass = "d";
        direct.text = "Thanks for coming to the quay show, Lena! Which song should we play next time?";
        direct.date = 1767700000L;
        direct.fanIds.add(account.fanId);
        Comment opening = new Comment();
        opening.id = d.nextCommentId++;
        opening.bandId = 101;
        opening.text = direct.text;
        opening.date = direct.date;
        opening.seenBy.add(account.fanId);
        Comment reply = new Comment();
        reply.id = d.nextCommentId++;
        reply.fanId = account.fanId;
        reply.text = "Salt and Neon, please!";
        reply.date = 1767710000L;
        reply.seenBy.add(account.fanId);
        direct.comments.addAll(List.of(opening, reply));
        d.messages.put(direct.id, direct);
        // Merch checkout (StandInCheckout): Lena's saved address is in the district of Porto.
        settings.shippingAddress.put("state", "Porto");
        // The artist's orders (StandInArtistMerch) were bought to their buyers' seed addresses.
        for (Order o : d.artistBands.get(101L).orders) {
            o.boughtTo = new LinkedHashMap<>(StandInArtistMerch.buyerAddress(d, o.fanId));
        }
        return d;
    }

    public Band band(long id, String name, String location, long imageId) {
        Band b = new Band();
        b.id = id;
        b.name = name;
        b.location = location;
        b.imageId = imageId;
        bands.put(id, b);
        return b;
    }

    public Album album(long id, long bandId, String title, long artId, long releaseDate) {
        Album a = new Album();
        a.id = id;
        a.bandId = bandId;
        a.title = title;
        a.artId = artId;
        a.releaseDate = releaseDate;
        albums.put(id, a);
        return a;
    }

    public Track track(long id, long albumId, String title, float duration) {
        Track t = new Track();
        t.id = id;
        t.albumId = albumId;
        t.title = title;
        t.duration = duration;
        tracks.put(id, t);
        return t;
    }

    public Episode episode(long id, String title, String subtitle, String description, String caption,
            long date, float duration, long[] trackIds, float[] timecodes) {
        Episode e = new Episode();
        e.id = id;
        e.title = title;
        e.subtitle = subtitle;
        e.description = description;
        e.caption = caption;
        e.date = date;
        e.duration = duration;
        for (int i = 0; i < trackIds.length; i++) {
            e.trackIds.add(trackIds[i]);
            e.timecodes.add(timecodes[i]);
        }
        episodes.add(e);
        return e;
    }

    public Story story(long id, String type, long date, long bandId, long albumId, String text) {
        Story s = new Story();
        s.id = id;
        s.type = type;
        s.date = date;
        s.bandId = bandId;
        s.albumId = albumId;
        s.text = text;
        stories.add(s);
        return s;
    }

    public Merch merch(long id, long bandId, String title, long typeId, float price, long imageId) {
        Merch m = new Merch();
        m.id = id;
        m.bandId = bandId;
        m.title = title;
        m.typeId = typeId;
        m.price = price;
        m.imageId = imageId;
        merch.put(id, m);
        return m;
    }

    // answers -------------------------------------------------------------------------------

    /** /api/mobile/26/serverinfo: banners, image roots, upload info and the catalogue's size. */
    public Map<String, Object> serverInfo(String baseUrl) {
        List<Object> bannerList = new ArrayList<>();
        Account fan = signedIn();
        for (Banner b : banners) {
            if (fan != null && bannerDismissals.getOrDefault(fan.userId, java.util.Collections.emptyList()).contains(b.name)) {
                continue;
            }
            bannerList.add(obj("name", b.name, "text", b.text, "target_url", b.targetUrl, "dismissible", b.dismissible));
        }
        return obj(
                "banners", bannerList,
                "image_siteroot", baseUrl.substring(0, baseUrl.length() - 1),
                "image_siteroot_https", baseUrl.substring(0, baseUrl.length() - 1),
                "upload_info", obj("type", "standin", "url", baseUrl.substring(baseUrl.indexOf("//") + 2) + "upload", "params", obj()),
                "bc_stats", obj("album_count", albums.size(), "track_count", tracks.size()),
                "server_flags", obj());
    }

    /** /api/mobile/26/bootstrap_data (logged out): the server info; no fan, no banners of a fan. */
    public Map<String, Object> bootstrap(String baseUrl) {
        return obj("server_info", serverInfo(baseUrl), "feed_content", feed(null, false),
                "search_discover_data", searchDiscover());
    }

    /** /api/bcweekly/4/list: a page of episodes, newest first. */
    public Map<String, Object> radioList(int limit, int offset) {
        List<Object> results = new ArrayList<>();
        for (int i = Math.max(offset, 0); i < episodes.size() && results.size() < limit; i++) {
            Episode e = episodes.get(i);
            results.add(obj("id", e.id, "title", e.title, "subtitle", e.subtitle, "desc", e.description,
                    "date", timestamp(e.date), "published_date", timestamp(e.date),
                    "image_caption", e.caption, "tracks", radioTracks(e)));
        }
        return obj("results", results);
    }

    /** /api/bcweekly/4/get: one episode with its chapters. */
    public Map<String, Object> radioShow(long id) {
        for (Episode e : episodes) {
            if (e.id == id) {
                return obj("show_id", e.id, "title", e.title, "subtitle", e.subtitle, "desc", e.description,
                        "short_description", e.subtitle, "image_caption", e.caption,
                        "date", timestamp(e.date), "published_date", timestamp(e.date),
                        "audio_title", e.title, "audio_track_id", e.id, "audio_duration", e.duration,
                        "audio_stream", obj("mp3-128", baseUrl + "stream/" + e.id),
                        "button_color", "336699", "tracks", radioTracks(e));
            }
        }
        return StandInServer.error("no episode " + id);
    }

    private List<Object> radioTracks(Episode e) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < e.trackIds.size(); i++) {
            Track t = tracks.get(e.trackIds.get(i));
            Album a = albums.get(t.albumId);
            Band b = bands.get(a.bandId);
            list.add(obj("track_id", t.id, "title", t.title, "album_id", a.id, "album_title", a.title,
                    "artist", b.name, "band_id", b.id, "location_text", b.location,
                    "track_art_id", a.artId, "timecode", e.timecodes.get(i), "merch_ids", merchIds(a)));
        }
        return list;
    }

    /** The ids of the merch packages of an album. */
    public List<Long> merchIds(Album a) {
        List<Long> ids = new ArrayList<>();
        for (Merch m : merch.values()) {
            if (m.albumId == a.id) {
                ids.add(m.id);
            }
        }
        return ids;
    }

    /** Stories per page of the feed. */
    public static final int FEED_PAGE = 10;

    /**
     * /api/mobile/26/feed_head_logged_out and feed_older_logged_out: the editors' stories of the
     * "featured" group, newest first (and by story id within a date), with the bands they name. An
     * older page starts below the story of the token given as "featured:TOKEN" in story_groups.
     */
    public Map<String, Object> feed(String storyGroups, boolean older) {
        long before = Long.MAX_VALUE;
        long beforeId = Long.MAX_VALUE;
        if (older) {
            if (storyGroups == null || !storyGroups.startsWith("featured:")) {
                return obj("stories", obj("featured", list()), "feed_timestamp", now());
            }
            String[] token = storyGroups.substring("featured:".length()).split(",")[0].split(":");
            before = Long.parseLong(token[0]);
            beforeId = Long.parseLong(token[4]);
        }
        List<Object> page = new ArrayList<>();
        Map<String, Object> bandInfo = new LinkedHashMap<>();
        Map<String, Object> trackInfo = new LinkedHashMap<>();
        List<Story> newestFirst = new ArrayList<>(stories);
        newestFirst.sort((x, y) -> x.date != y.date ? Long.compare(y.date, x.date) : Long.compare(y.id, x.id));
        for (Story s : newestFirst) {
            if (s.date > before || (s.date == before && s.id >= beforeId) || page.size() == FEED_PAGE) {
                continue;
            }
            Album a = albums.get(s.albumId);
            Band b = bands.get(s.bandId);
            Track t = firstTrack(a);
            page.add(obj("story_id", s.id, "story_type", s.type, "story_date", s.date,
                    "story_token", s.date + ":" + s.type + ":a" + a.id + ":0:" + s.id,
                    "band_id", b.id, "band_name", b.name, "album_id", a.id, "album_title", a.title,
                    "item_id", a.id, "item_type", "a", "item_title", a.title, "item_art_id", a.artId,
                    "item_url", "http://localhost/album/" + a.id,
                    "item_artist", b.name, "artist", b.name, "title", a.title, "desc", s.text,
                    "talrevia_key", "a" + a.id, "talrevia_id", a.id, "talrevia_type", "a",
                    "talrevia_title", a.title, "featured_track_id", t.id));
            trackInfo.put(String.valueOf(t.id), obj("track_id", t.id, "band_id", b.id, "band_name", b.name,
                    "title", t.title, "track_number", 1, "duration", t.duration, "art_id", a.artId,
                    "album_id", a.id, "album_title", a.title, "is_streamable", true,
                    "streaming_url", obj("mp3-128", baseUrl + "stream/t" + t.id)));
            bandInfo.put(String.valueOf(b.id), obj("band_id", b.id, "name", b.name, "location", b.location,
                    "image_id", b.imageId, "url", "http://localhost/band/" + b.id));
        }
        return obj("stories", obj("featured", page), "band_info", bandInfo, "fan_info", obj(), "tracks", trackInfo,
                "feed_timestamp", now());
    }

    private Track firstTrack(Album a) {
        for (Track t : tracks.values()) {
            if (t.albumId == a.id) {
                return t;
            }
        }
        return null;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Dates as the app parses them: "dd MMM yyyy kk:mm:ss zzz" in UTC. */
    static String timestamp(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy kk:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    // bootstrap data and media ------------------------------------------------------------------

    /** The server's own base URL, which the stream URLs name (StandInServer sets it). */
    public String baseUrl = StandInServer.DEFAULT_BASE_URL;
    /** The bodies posted to /upload, in order. */
    public final List<String> uploads = new ArrayList<>();

    /** The bootstrap's search_discover_data: each genre's album art ids. */
    public Map<String, Object> searchDiscover() {
        Map<String, Object> arts = new LinkedHashMap<>();
        for (Album a : albums.values()) {
            if (a.genre != null) {
                ((List<Object>) arts.computeIfAbsent(a.genre, g -> new ArrayList<>())).add(a.artId);
            }
        }
        return obj("discover_arts", arts);
    }

    // pages (StandInPages) ---------------------------------------------------------------------

    /** A currency of the store: its names, symbol, decimal places, USD rate and minimum prices. */
    public static class Currency {
        public String code;
        public String longName;
        public String plural;
        public String symbol;
        public int places;
        public float usdRate;
        public float smallMinPrice;
        public float mediumMinPrice;
    }

    /** A country a fan may buy from, with its currency and its VAT rate on digital items (0: none). */
    public static class Country {
        public String code;
        public String name;
        public String currency;
        public float digitalVatRate;
    }

    public final Map<String, Currency> currencies = new LinkedHashMap<>();
    public final Map<String, Country> countries = new LinkedHashMap<>();
    /** Prices in their band's currency by talrevia key ("a201", "t301"); an item without one is not for sale. */
    public final Map<String, Float> prices = new LinkedHashMap<>();
    /** Lyrics by track id. */
    public final Map<Long, String> lyrics = new LinkedHashMap<>();
    /** A fan's review of an album they own, by "fanId:talreviaKey". */
    public final Map<String, String> reviews = new LinkedHashMap<>();
    /** The bands each fan follows, by fan id: also the bands' followers in the artist app (bandFollowersOf). */
    public final Map<Long, java.util.Set<Long>> bandFollows = new LinkedHashMap<>();
    /** The tags a fan may add to discover, with their ids, and each album's tags beside its genre. */
    public final Map<String, Long> tags = new LinkedHashMap<>();
    public final Map<Long, List<String>> albumTags = new LinkedHashMap<>();
    /** The custom discover genres and locations each fan saved, by fan id, as JSON. */
    public final Map<Long, Object[]> customDiscover = new LinkedHashMap<>();

    /** Whether the album carries the tag, as its genre or one of its tags. */
    public boolean hasTag(Album a, String tag) {
        return tag.equals(a.genre) || albumTags.getOrDefault(a.id, List.of()).contains(tag);
    }

    /** Whether the album comes in the discover format: "digital" every album, else one of its packages' types. */
    public boolean hasFormat(Album a, String format) {
        for (Merch m : merch.values()) {
            if (m.albumId == a.id && m.typeName().equalsIgnoreCase(format)) {
                return true;
            }
        }
        return format.equals("digital");
    }

    /** The spec id of each distinct discover query, by its genre, tag, place and format. */
    public final Map<String, Long> discoverSpecIds = new LinkedHashMap<>();
    /** The discover views (spec ids) each fan follows, by fan id. */
    public final Map<Long, java.util.Set<Long>> discoverFollows = new LinkedHashMap<>();

    /** Whether the album's band is of the place (of `places`): its location begins with the place's name. */
    public boolean isFrom(Album a, long geonameId) {
        for (Place place : places) {
            if (place.id == geonameId) {
                return bands.get(a.bandId).location.startsWith(place.name);
            }
        }
        return false;
    }

    /** The fans each fan follows, by fan id. */
    public final Map<Long, java.util.Set<Long>> fanFollows = new LinkedHashMap<>();

    /** The ids of the fans who follow this one. */
    public List<Long> followersOf(long fanId) {
        return followers(fanFollows, fanId);
    }

    /** The ids of the fans who follow the band (bandFollows), which the artist app counts as its followers. */
    public List<Long> bandFollowersOf(long bandId) {
        return followers(bandFollows, bandId);
    }

    /** The fans whose followed ids, in follows, hold the id. */
    private static List<Long> followers(Map<Long, java.util.Set<Long>> follows, long id) {
        List<Long> followers = new ArrayList<>();
        for (Map.Entry<Long, java.util.Set<Long>> e : follows.entrySet()) {
            if (e.getValue().contains(id)) {
                followers.add(e.getKey());
            }
        }
        return followers;
    }

    /** The album of a talrevia key ("a201", or "t301" for its album), or null. */
    public Album albumOf(String key) {
        long id = Long.parseLong(key.substring(1));
        if (key.startsWith("t")) {
            Track t = tracks.get(id);
            return t == null ? null : albums.get(t.albumId);
        }
        return albums.get(id);
    }

    public Currency currency(String code, String longName, String plural, String symbol, int places,
            float usdRate, float smallMinPrice, float mediumMinPrice) {
        Currency c = new Currency();
        c.code = code;
        c.longName = longName;
        c.plural = plural;
        c.symbol = symbol;
        c.places = places;
        c.usdRate = usdRate;
        c.smallMinPrice = smallMinPrice;
        c.mediumMinPrice = mediumMinPrice;
        currencies.put(code, c);
        return c;
    }

    public Country country(String code, String name, String currency, float digitalVatRate) {
        Country c = new Country();
        c.code = code;
        c.name = name;
        c.currency = currency;
        c.digitalVatRate = digitalVatRate;
        countries.put(code, c);
        return c;
    }

    // playlists of the signed-in fan (StandInPlaylists) -------------------------------------------

    /** A playlist a signed-in fan made: private or public, its cover, dates and its items' notes. */
    public static class OwnedPlaylist extends Playlist {
        public boolean isPrivate;
        public Long imageId;
        public long newDate;
        public long modDate;
        /** The change it was last saved at; its fetch token. */
        public long seq;
        /** Per item, in order beside trackIds: its item id, note and note colour. */
        public List<Long> itemIds = new ArrayList<>();
        public List<String> notes = new ArrayList<>();
        public List<String> colors = new ArrayList<>();
    }

    public long nextPlaylistId = 851;
    public long nextPlaylistItemId = 8501;
    /** The count of playlist changes; deleted playlist ids with the change that deleted them. */
    public long playlistSeq;
    public final Map<Long, Long> deletedPlaylists = new LinkedHashMap<>();

    /** The signed-in fan's profile (Lena Wren), whose public playlists others see. */
    void seedOwnedPlaylists() {
        Fan lena = new Fan();
        lena.id = 711;
        lena.name = "Lena Wren";
        lena.username = "lenawren";
        lena.location = "Lisbon, Portugal";
        lena.bio = "";
        fans.putIfAbsent(lena.id, lena);
    }

    // artist app (StandInArtist) ----------------------------------------------------------------

    /** A band as its artist account runs it in the artist app: pro plan, tags, orders (its followers: bandFollows). */
    public static class ArtistBand {
        public long bandId;
        public long userId;
        /** The pro plan's service (0: the band never had a plan); cancel_pro ends the plan and keeps it. */
        public long proServiceId;
        public boolean pro;
        public String tagsText = "";
        /** Its genre, one of the tags' ids (tags), as update_band_settings set it; null: none. */
        public Long genreId;
        public List<Order> orders = new ArrayList<>();
        /**
         * The notifications resend_push_notification sent again: push type and what it is about
         * (StandInArtist.newestPush), e.g. "bm 9002" (a payment id) or "bd 711 201" (a fan and an album).
         */
        public List<String> resentPushes = new ArrayList<>();
    }

    /** A fan's order of a band's merch, what it paid, where to and whether it has shipped. */
    public static class Order {
        public long paymentId;
        public long fanId;
        public long merchId;
        public int quantity;
        /** The unit price its cart paid for the item, in the band's currency (a seed order: the item's seed price). */
        public float price;
        public long soldAt;
        public boolean shipped;
        /** When it shipped (seconds; a seed order shipped the day it sold). */
        public long shippedAt;
        /** The address it was bought to (the cart's shipping_address; a seed order: its buyer's seed address). */
        public Map<String, Object> boughtTo;
        /** The address the band set in place of boughtTo (JSON; null: boughtTo). */
        public String address;
    }

    public final Map<Long, ArtistBand> artistBands = new LinkedHashMap<>();
    /** The payment id of the next order (a paid cart's merch, StandInCheckout). */
    public long nextPaymentId = 9003;
    /** The artist app's metrics events that stat_record got (Metrics.EventType names), in order. */
    public final List<String> artistStatEvents = new ArrayList<>();

    /** A fan's play of a track (stats_plays): when (seconds) and how far, 0 skipped, 1 partly, 2 to the end. */
    public static class Play {
        public long fanId;
        public long trackId;
        /** The play id that the app's events of this play carry (ref_id); 0 for the seed's. */
        public long refId;
        public long at;
        public int kind;
    }

    public final List<Play> plays = new ArrayList<>();

    /**
     * The Paper Lanterns' artist account, its pro plan, two followers, two cassette orders, and plays of
     * its tracks by Mara and Lena, who own Harbour Lights, and by Theo, who owns neither album.
     */
    static void seedArtist(StandInData d) {
        Account artist = new Account();
        artist.userId = 9721;
        artist.fanId = 721;
        artist.username = "paperlanterns";
        artist.email = "lanterns@example.com";
        artist.password = "harbour-lights-201";
        artist.name = "The Paper Lanterns";
        d.accounts.put(artist.userId, artist);
        ArtistBand band = new ArtistBand();
        band.bandId = 101;
        band.userId = artist.userId;
        band.proServiceId = 55;
        band.pro = true;
        // Its two followers, in the fans' bandFollows: Lena here, Mara with her profile (seed).
        d.bandFollows.computeIfAbsent(711L, id -> new java.util.LinkedHashSet<>()).add(101L);
        band.orders.add(order(9001, 701, 701, 1, d.merch.get(701L).price, 1767916800L, false));
        band.orders.add(order(9002, 711, 701, 2, d.merch.get(701L).price, 1768003200L, true));
        d.artistBands.put(band.bandId, band);
        // Mara, who has no account, keeps her shipping address in the settings of the one signedIn makes her.
        d.settingsOf(9000 + 701).shippingAddress = obj("address_id", 1100, "name", "Mara Quinn", "street", "7 Rua das Flores",
                "city", "Porto", "zip", "4050-262", "country", "Portugal", "country_code", "PT");
        long[][] plays = {{701, 301, 2}, {701, 302, 1}, {711, 301, 2}, {702, 301, 0}, {702, 305, 2}, {711, 305, 1}};
        for (int i = 0; i < plays.length; i++) {
            Play play = new Play();
            play.fanId = plays[i][0];
            play.trackId = plays[i][1];
            play.at = 1767920000L + i * 3600;
            play.kind = (int) plays[i][2];
            d.plays.add(play);
        }
    }

    public static Order order(long paymentId, long fanId, long merchId, int quantity, float price, long soldAt, boolean shipped) {
        Order o = new Order();
        o.paymentId = paymentId;
        o.fanId = fanId;
        o.merchId = merchId;
        o.quantity = quantity;
        o.price = price;
        o.soldAt = soldAt;
        o.shipped = shipped;
        o.shippedAt = shipped ? soldAt : 0;
        return o;
    }

    /** The banner names each account has dismissed, by user id. */
    public final Map<Long, List<String>> bannerDismissals = new LinkedHashMap<>();
    /** The names and emails that sign-in primed, in order. */
    public final List<String> primed = new ArrayList<>();
    /** The suggested fans each fan dismissed (viewed_fan_suggestion), by fan id. */
    public final Map<Long, java.util.Set<Long>> viewedSuggestions = new LinkedHashMap<>();

    // account and settings (StandInSettings) ----------------------------------------------------

    /** Unused download codes (lower case) to the album each redeems; a redeemed code leaves. */
    public final Map<String, Long> redeemCodes = new LinkedHashMap<>();
    /** The emails a password reset was sent to, in order. */
    public final List<String> passwordResets = new ArrayList<>();

    /** A fan's subscription to a band; cancelled, it ends at its renewal date. */
    public static class Subscription {
        public long id;
        public long userId;
        public long bandId;
        public long renewalDate;
        public Long cancellationDate;
    }

    public final List<Subscription> subscriptions = new ArrayList<>();

    /** An account's settings: email and push options by type, its saved card and shipping address. */
    public static class AccountSettings {
        public final Map<String, Boolean> emailOpts = new LinkedHashMap<>();
        public final Map<String, Boolean> pushOpts = new LinkedHashMap<>();
        public Map<String, Object> card;
        public Map<String, Object> shippingAddress;
        /** The profile that update_profile keeps: bio, website and location text, image and custom banner ids. */
        public String bio;
        public String website;
        public String location;
        public Long imageId;
        public Long bannerImageId;
        /** The PayPal email addresses on the account (the bootstrap's paypal_emails, added by add_email). */
        public final List<String> paypalEmails = new ArrayList<>();
    }

    /** A place the location search finds (geoname_search), by name and full name. */
    public static class Place {
        public long id;
        public String name;
        public String fullName;
        public double lat;
        public double lng;
    }

    public final List<Place> places = new ArrayList<>();

    /** User id to the account's settings. */
    public final Map<Long, AccountSettings> accountSettings = new LinkedHashMap<>();

    public Place place(long id, String name, String fullName, double lat, double lng) {
        Place p = new Place();
        p.lat = lat;
        p.lng = lng;
        p.id = id;
        p.name = name;
        p.fullName = fullName;
        places.add(p);
        return p;
    }

    public AccountSettings settingsOf(long userId) {
        return accountSettings.computeIfAbsent(userId, id -> new AccountSettings());
    }

    // push tokens, usage stats, purchases ---------------------------------------------------------

    /** The push token that each fan's bootstrap sent last, by fan id. */
    public final Map<Long, String> pushTokens = new LinkedHashMap<>();
    /** The batches posted to recordstats, each with its fields (events as a JSON array). */
    public final List<Map<String, String>> statBatches = new ArrayList<>();
    /** The batches posted to the tracker's record_oauth, each with its fields (events as a JSON array). */
    public final List<Map<String, String>> trackerBatches = new ArrayList<>();
    /** The free downloads made through buy_for_nothing: "a" or "t" and the item id, in order. */
    public final List<String> freeDownloads = new ArrayList<>();

    // messages and comments (StandInMessages) ----------------------------------------------------

    /** A band's message to the fans it went to, with their comments (oldest first). */
    public static class Message {
        public long id;
        public long bandId;
        /** "b", bulk (to many fans), or "d", direct (to one fan; its thread is its comments, the band's among them). */
        public String messageClass = "b";
        public String text;
        public long date;
        public List<Long> fanIds = new ArrayList<>();
        public List<Comment> comments = new ArrayList<>();
        /** By fan id: when the fan read the message (seconds). */
        public Map<Long, Long> seen = new LinkedHashMap<>();
        /** By fan id: the newest comment id when the fan took the message out of the inbox. */
        public Map<Long, Long> dismissed = new LinkedHashMap<>();
        /** The fans who deleted the message. */
        public java.util.Set<Long> deleted = new java.util.HashSet<>();
        /** Its video's path at the stand-in's base URL (the app plays it full screen), or null: no video. */
        public String videoUrl;
    }

    /** A fan's comment on a message, with the fans who have read it. */
    public static class Comment {
        public long id;
        public long fanId;
        /** The band that wrote it (a direct message's thread), else 0. */
        public long bandId;
        public String text;
        public long date;
        public java.util.Set<Long> seenBy = new java.util.HashSet<>();
    }

    public final Map<Long, Message> messages = new LinkedHashMap<>();
    public long nextCommentId = 1301;
    public long nextMessageId = 1203;

    /** The items (talrevia keys) whose price is a minimum the fan may pay more than ("$5 or more"). */
    public final java.util.Set<String> orMore = new java.util.HashSet<>(List.of("a202"));
    /** Gift card balances by fan id (none seeded). */
    public final Map<Long, Float> giftBalances = new LinkedHashMap<>();
    /** The shipping of a merch package's first item (in its band's currency), by package id; each further item ships at half. */
    public final Map<Long, Float> shippingRates = new LinkedHashMap<>(Map.of(701L, 4f));
    public long nextCardId = 1002;

    /** An order of the checkout (StandInCheckout): its items as the app sent them (JSON), how it is paid. */
    public static class Cart {
        public long id;
        public String signature;
        public long fanId;
        public String method;
        public String country;
        public String items;
        public boolean paid;
    }

    public final Map<Long, Cart> carts = new LinkedHashMap<>();
    /** The addresses that the address form made, by id (the fan's saved one is AccountSettings.shippingAddress). */
    public final Map<Long, Map<String, Object>> addresses = new LinkedHashMap<>();
    public long nextAddressId = 1102;
    public long nextCartId = 4001;
    /** The cards that the card processor's stand-in (StandInPayments) tokenized, by token: number, name, expiry, country. */
    public final Map<String, Map<String, Object>> cardTokens = new LinkedHashMap<>();

    /** The keys ("a202", "t303") of the albums and tracks of the paid carts, packages' downloads among them. */
    public java.util.Set<String> paidItems() {
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (Cart c : carts.values()) {
            for (com.google.gson.JsonElement e : c.paid ? com.google.gson.JsonParser.parseString(c.items).getAsJsonArray() : new com.google.gson.JsonArray()) {
                com.google.gson.JsonObject item = e.getAsJsonObject();
                keys.add(item.has("download_type") ? item.get("download_type").getAsString() + item.get("download_id").getAsLong()
                        : item.get("item_type").getAsString() + item.get("item_id").getAsLong());
            }
        }
        return keys;
    }

    // fan profile ------------------------------------------------------------------------------

    /** When each fan follow began (seconds), by "followerId:followedId". */
    public final Map<String, Long> followDates = new LinkedHashMap<>();
}
