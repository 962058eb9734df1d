package com.mivevex.shared.network;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.artistapp.data.Admin;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandFans;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.FanFilter;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.artistapp.data.ItemStats;
import com.mivevex.artistapp.data.MerchItem;
import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.network.artistapp.MerchOrdersModule;
import com.mivevex.shared.network.artistapp.SettingsModule;
import com.mivevex.shared.network.artistapp.SyncModule;
import com.mivevex.shared.network.exception.GsonErrorResponseException;

import app.download.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.api.StandInData;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The artist app's library (ArtistApi and its modules) as its app calls it, against the stand-in
 * web API: the artist signs in (Login, then SyncController's login sync), one request of each area
 * (plays stats, the graphs of one artist whose tape the label sells, the sync's order readdressed
 * and marked shipped by its item's id, the orders searched, a merch item's title set, a message
 * posted and listed, an empty band name refused as NameEmpty and a site that is no web address as
 * SiteBadFormat_1, both storing nothing), a switch to another of the account's bands
 * (SyncController.switchBand), a failed sync restored from the last successful one, a staff account
 * that signs in as the artist and syncs a band it opens, whose supporters list counts its subscriber,
 * then a fan account refused as WrongAccountType.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistApiTest extends StandInTest {

    @Test
    public void artistSignsInAndCallsEachArea() throws Exception {
        assertNull(signIn("lanterns@example.com", "harbour-lights-201"));
        SyncModule.PushParams push = new SyncModule.PushParams(false, Collections.emptySet(), null);
        Executors.newSingleThreadExecutor().submit(() -> {
            SyncController.getInstance().doLoginSync();
            return null;
        }).get();
        StartRunner.idleUntil(() -> User.getLoggedInSelectedBand() != null);
        assertNotNull(User.getLoggedInUser());
        Band band = User.getLoggedInSelectedBand();
        long bandId = band.getID();
        System.out.println("login_sync: band " + bandId + ", " + band.getMerchItems().getItems().size()
                + " merch item, " + band.getMerchOrders().getTotalUnshippedOrders() + " unshipped order, pro service "
                + band.getProInfo().getServiceId());
        ItemStats.Sales sales = send(ArtistApi.stats().sales(bandId, new Date(0), new Date())).getItems().get(0);
        System.out.println("stats_sales: " + sales.getTitle() + ", " + sales.getFilterId());
        ItemStats.Plays plays = send(ArtistApi.stats().plays(bandId, new Date(0), new Date(),
                BandStats.StatsType.OWNER_PLAYS)).getTralbums().get(0);
        System.out.println("stats_plays: " + plays.getTitle() + ", " + plays.getPlayTotal() + " owner plays by "
                + plays.getListeners() + ", most " + plays.getMostPlayedTrack().getTitle());
        assertEquals(3, plays.getPlayTotal());
        assertEquals("Quay Song", plays.getMostPlayedTrack().getTitle());
        assertNotNull(send(ArtistApi.fans().fanDeets(bandId, 701)).getSupporterDeets());
        System.out.println("merch_deets: " + send(ArtistApi.merchItems().merchDeets(bandId, 701)).getDeets().getCurrency());
        MerchOrdersModule.MerchOrdersResponse shipped =
                send(ArtistApi.merchOrders().merchOrders(bandId, null, null, null, true));
        System.out.println("merch_orders: " + shipped.getOrders().size() + " shipped");
        // The unshipped order as the sync left it in the band's orders: readdressed, its item shipped by the
        // item's id, then its buyer's address restored.
        MerchOrder order = band.getMerchOrders().getUnshippedOrders().getOrders().get(0);
        long paymentId = order.getPaymentID();
        send(ArtistApi.merchOrders().updateOrderAddress(bandId, paymentId,
                new MerchOrder.Address("Mara Quinn", "Rua do Almada 40", "2nd floor", "Porto", "Porto", "4050-032", "PT")));
        send(ArtistApi.merchOrders().markAsShipped(bandId, paymentId,
                new long[] {order.getUnshippedItems()[0].getSaleItemID()}, new Date(), null));
        List<MerchOrder> nowShipped = send(ArtistApi.merchOrders().merchOrders(bandId, null, null, null, true)).getOrders();
        MerchOrder.Address address = nowShipped.get(1).getAddress();
        send(ArtistApi.merchOrders().revertOrderAddress(bandId, paymentId));
        MerchOrder.Address reverted =
                send(ArtistApi.merchOrders().merchOrders(bandId, null, null, null, true)).getOrders().get(1).getAddress();
        System.out.println("update_order_address: " + address.getStreet() + ", " + address.getCity()
                + "; revert_order_address: " + reverted.getStreet() + " (the sync's " + order.getAddress().getStreet() + ")");
        assertEquals(List.of("Mara Quinn", "Rua do Almada 40", "2nd floor", "Porto", "Porto", "4050-032", "PT"),
                List.of(address.getName(), address.getStreet(), address.getStreet2(), address.getCity(),
                        address.getState(), address.getZip(), address.getCountryCode()));
        assertEquals(order.getAddress().getStreet(), reverted.getStreet());
        MerchItem.Deets deets = send(ArtistApi.merchItems().merchDeets(bandId, 701)).getDeets();
        send(ArtistApi.merchItems().setMerchTitle(deets, "Harbour Lights cassette, second run"));
        String title = server.getData().merch.get(701L).title;
        System.out.println("mark_as_shipped: " + nowShipped.size() + " shipped; set_merch_item_title: " + title);
        assertEquals(2, nowShipped.size());
        assertEquals(paymentId, nowShipped.get(1).getPaymentID());
        assertEquals(1, nowShipped.get(1).getShippedItems().length);
        assertEquals("Harbour Lights cassette, second run", title);
        // A search of the orders by the buyer's name finds only hers.
        List<MerchOrder> found = send(ArtistApi.merchOrders().merchOrders(bandId, null, null, "lena", true)).getOrders();
        System.out.println("merch_orders \"lena\": payment " + found.get(0).getPaymentID() + " of " + found.size());
        assertEquals(1, found.size());
        assertEquals(9002, found.get(0).getPaymentID());
        ArtistAppFansModule.ListResponse fans =
                send(ArtistApi.fans().listSupportersWithCounts(bandId, new BandFans.ListSpec()));
        System.out.println("fans: " + fans.getSupporterCount() + " supporters, " + fans.getFollowerCount() + " followers");
        int recipients = send(ArtistApi.messages().fanFilterCount(bandId, new FanFilter.Spec())).getRecipientCount();
        System.out.println("fan_filter_count: " + recipients);
        send(ArtistApi.messages().postMessage(bandId, "New tapes on Friday.", null, null, new FanFilter.Spec()));
        assertNotNull(send(ArtistApi.messages().listMessages(bandId, null)).messages);
        StandInData.Message posted = server.getData().messages.get(server.getData().nextMessageId - 1);
        System.out.println("post_message, list_messages: \"" + posted.text + "\" to fans " + posted.fanIds);
        assertEquals(recipients, posted.fanIds.size());
        assertTrue(posted.fanIds.contains(711L));
        send(ArtistApi.pro().cancel(bandId));
        System.out.println("cancel_pro: pro plan ended");
        SettingsModule.UpdateSettingsParams settings = new SettingsModule.UpdateSettingsParams(bandId);
        settings.setLocationText("Porto, Portugal");
        settings.setTagsText("harbour pop");
        settings.setSites(new String[] {"https://lanterns.example.com"});
        System.out.println("update_band_settings: tags " + send(ArtistApi.settings().updateSettings(settings)).getResults());
        SettingsModule.UpdateSettingsParams noName = new SettingsModule.UpdateSettingsParams(bandId);
        noName.setName(" ");
        try {
            send(ArtistApi.settings().updateSettings(noName));
            fail("an empty band name was stored");
        } catch (GsonErrorResponseException e) {
            assertEquals(SettingsModule.SettingsExceptionType.NameEmpty, ArtistApi.settings().mapGsonError(e).getType());
        }
        SettingsModule.UpdateSettingsParams badSite = new SettingsModule.UpdateSettingsParams(bandId);
        badSite.setSites(new String[] {"lanterns.example.com/tapes", "driftwood choir at fjordline"});
        try {
            send(ArtistApi.settings().updateSettings(badSite));
            fail("a site that is no web address was stored");
        } catch (GsonErrorResponseException e) {
            assertEquals(SettingsModule.SettingsExceptionType.SiteBadFormat_1, ArtistApi.settings().mapGsonError(e).getType());
        }
        assertEquals(List.of("https://lanterns.example.com"), server.getData().bands.get(bandId).sites);

        assertEquals(1, band.getMerchOrders().getTotalUnshippedOrders());
        assertEquals(3, sales.getQuantity());
        assertEquals(1, shipped.getOrders().size());
        assertEquals(2, fans.getSupporterCount());
        assertEquals(2, recipients);
        assertEquals("Porto, Portugal", server.getData().bands.get(bandId).location);
        try {
            send(ArtistApi.pro().cancel(bandId));
            fail("a second cancel found a pro plan");
        } catch (GsonErrorResponseException e) {
            assertNull(send(ArtistApi.sync().bandSync(bandId, new Date(), push)).band.getProInfo());
        }

        StandInData d = server.getData();
        d.band(103, "Lantern Echoes", "Porto, Portugal", 9103);
        // The label sells a tape of Lantern Echoes too: the graphs of that artist count its order alone.
        d.merch(703, 103, "Lantern Echoes tape", 3, 8, 9703);
        d.artistBands.get(bandId).orders.add(StandInData.order(d.nextPaymentId++, 711, 703, 1, 8, 1768003200L, false));
        Graphs graphs = new Graphs();
        graphs.updateSeries(send(ArtistApi.stats().filteredGraphs(bandId, 103, new Date(1768003200000L))).getGraphs());
        System.out.println("stats_graphs of band 103: " + graphs.firstSeries.data.total + " order");
        assertEquals(1, graphs.firstSeries.data.total);
        StandInData.ArtistBand side = new StandInData.ArtistBand();
        side.bandId = 103;
        side.userId = d.artistBands.get(bandId).userId;
        d.artistBands.put(side.bandId, side);
        assertNull(switchBand(103));
        band = User.getLoggedInSelectedBand();
        System.out.println("switchBand: band " + band.getID() + ", " + band.getMerchItems().getItems().size()
                + " merch item, " + band.getMerchOrders().getTotalUnshippedOrders() + " unshipped order");
        assertEquals(103, band.getID());
        assertEquals("not your band", ((GsonErrorResponseException) switchBand(102)).getErrorMessage());
        assertEquals(103, User.getLoggedInSelectedBand().getID());
        assertEquals(2, send(ArtistApi.sync().listBands()).bands.size());
        syncLeavesSearchedOrdersUnfilled(band);
        // A failed sync, then the last successful one restored from its file.
        d.artistBands.remove(103L);
        SyncController.getInstance().syncNow();
        StartRunner.idleUntil(() -> SyncController.getInstance().getLastSyncResult().getError() != null);
        SyncController.getInstance().loadLastSuccessfulSync();
        assertNull(SyncController.getInstance().getLastSyncResult().getError());
        SyncController.getInstance().pauseSync();
        staffSyncsTheBandItOpens();

        // A fan account is no artist; in the same test, since the app's singletons outlive a test.
        Login.getInstance().logout();
        assertNull(signIn("lena@example.com", "quay-song-212"));
        try {
            Executors.newSingleThreadExecutor().submit(() -> {
                SyncController.getInstance().doLoginSync();
                return null;
            }).get();
            fail("a fan account passed the artist login");
        } catch (ExecutionException e) {
            assertEquals(Login.LoginErrorType.WrongAccountType, ((Login.LoginException) e.getCause()).getErrorType());
        }
    }

    /**
     * A sync that arrives while the band's orders are searched leaves the searched list to the search
     * (in the flow above, since the app's singletons outlive a test).
     */
    private void syncLeavesSearchedOrdersUnfilled(Band band) {
        band.getMerchOrders().setSearchTerms("lena");
        SyncController.SyncResult before = SyncController.getInstance().getLastSyncResult();
        SyncController.getInstance().syncNow();
        StartRunner.idleUntil(() -> SyncController.getInstance().getLastSyncResult() != before);
        assertNull(band.getMerchOrders().getUnshippedOrders().getOrders());
        band.getMerchOrders().setSearchTerms(null);
    }

    /**
     * A staff account signs in as the artist (Admin's impersonated user), opens another artist's band by its
     * subdomain (SyncController.adminImpersonateBand) and syncs it; then it stops impersonating.
     */
    private void staffSyncsTheBandItOpens() throws Exception {
        StandInData d = server.getData();
        StandInData.ArtistBand okra = new StandInData.ArtistBand();
        okra.bandId = 102;
        okra.userId = 9722;
        d.artistBands.put(okra.bandId, okra);
        Login.getInstance().logout();
        Admin.getInstance().setImpersonatedUserID(d.artistBands.get(101L).userId);
        assertNull(signIn("staff@example.com", "paper-boats-305"));
        Executors.newSingleThreadExecutor().submit(() -> {
            SyncController.getInstance().doLoginSync();
            return null;
        }).get();
        StartRunner.idleUntil(() -> User.getLoggedInSelectedBand() != null);
        assertEquals(101, User.getLoggedInSelectedBand().getID());
        AtomicReference<Object> opened = new AtomicReference<>();
        SyncController.getInstance().adminImpersonateBand("band102", error -> opened.set(error == null ? Boolean.TRUE : error));
        StartRunner.idleUntil(() -> opened.get() != null);
        SyncController.SyncResult openSync = SyncController.getInstance().getLastSyncResult();
        SyncController.getInstance().syncNow();
        StartRunner.idleUntil(() -> SyncController.getInstance().getLastSyncResult() != openSync);
        System.out.println("staff login_sync as the artist, admin_band_sync, band_sync: band "
                + User.getLoggedInSelectedBand().getID() + ", error " + SyncController.getInstance().getLastSyncResult().getError());
        assertEquals(Boolean.TRUE, opened.get());
        assertNull(SyncController.getInstance().getLastSyncResult().getError());
        assertEquals(102, User.getLoggedInSelectedBand().getID());
        // The seed's live subscription to band 102, which its supporters list counts.
        assertEquals(1, send(ArtistApi.fans().listSupportersWithCounts(102, new BandFans.ListSpec())).getSubscriberCount());
        SyncController.getInstance().pauseSync();
        Admin.getInstance().setImpersonatedUserID(0);
    }

    /** Sends a request off the main thread, as the app's tasks do, and answers its response. */
    static <T> T send(HttpRequest<T> request) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(request::call).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Switches band through SyncController; answers the error, or null. */
    private static Throwable switchBand(long bandId) {
        AtomicReference<Object> result = new AtomicReference<>();
        SyncController.getInstance().switchBand(bandId, error -> result.set(error == null ? Boolean.TRUE : error));
        StartRunner.idleUntil(() -> result.get() != null);
        return result.get() instanceof Throwable ? (Throwable) result.get() : null;
    }

    /** Signs in through Login, as the sign-in screen does; answers the error, or null. */
    static Throwable signIn(String user, String password) {
        AtomicReference<Object> result = new AtomicReference<>();
        Login.getInstance().loginWithUsername(user, password, null, new Login.LoginCallback() {
            @Override
            public void onSuccess() {
                result.set(Boolean.TRUE);
            }

            @Override
            public void onError(Throwable throwable) {
                result.set(throwable);
            }
        });
        StartRunner.idleUntil(() -> result.get() != null);
        return result.get() instanceof Throwable ? (Throwable) result.get() : null;
    }
}
