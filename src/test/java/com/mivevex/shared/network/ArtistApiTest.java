package com.mivevex.shared.network;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.artistapp.data.BandFans;
import com.mivevex.artistapp.data.FanFilter;
import com.mivevex.artistapp.data.ItemStats;
import com.mivevex.shared.network.artistapp.MerchOrdersModule;
import com.mivevex.shared.network.artistapp.SettingsModule;
import com.mivevex.shared.network.artistapp.SyncModule;
import com.mivevex.shared.network.exception.GsonErrorResponseException;

import app.download.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The artist app's library (ArtistApi and its modules) as its app calls it, against the stand-in
 * web API: the artist signs in (Login, then the artist login_sync), then one request of each area.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistApiTest extends StandInTest {

    @Test
    public void artistSignsInAndCallsEachArea() throws Exception {
        assertNull(signIn("lanterns@example.com", "harbour-lights-201"));
        SyncModule.PushParams push = new SyncModule.PushParams(false, Collections.emptySet(), null);
        long bandId = send(ArtistApi.sync().loginSync(0, new Date(), push, true)).band.getID();
        System.out.println("login_sync: band " + bandId);

        SyncModule.SyncResponse sync = send(ArtistApi.sync().bandSync(bandId, new Date(), push));
        System.out.println("band_sync: " + sync.merch.getItems().size() + " merch item, "
                + sync.unshippedOrders.getOrderCounts().getUnshipped() + " unshipped order, pro service "
                + sync.band.getProInfo().getServiceId());
        ItemStats.Sales sales = send(ArtistApi.stats().sales(bandId, new Date(0), new Date())).getItems().get(0);
        System.out.println("stats_sales: " + sales.getTitle() + ", " + sales.getFilterId());
        System.out.println("merch_deets: " + send(ArtistApi.merchItems().merchDeets(bandId, 701)).getDeets().getCurrency());
        MerchOrdersModule.MerchOrdersResponse shipped =
                send(ArtistApi.merchOrders().merchOrders(bandId, null, null, null, true));
        System.out.println("merch_orders: " + shipped.getOrders().size() + " shipped");
        ArtistAppFansModule.ListResponse fans =
                send(ArtistApi.fans().listSupportersWithCounts(bandId, new BandFans.ListSpec()));
        System.out.println("fans: " + fans.getSupporterCount() + " supporters, " + fans.getFollowerCount() + " followers");
        int recipients = send(ArtistApi.messages().fanFilterCount(bandId, new FanFilter.Spec())).getRecipientCount();
        System.out.println("fan_filter_count: " + recipients);
        send(ArtistApi.pro().cancel(bandId));
        System.out.println("cancel_pro: pro plan ended");
        SettingsModule.UpdateSettingsParams settings = new SettingsModule.UpdateSettingsParams(bandId);
        settings.setLocationText("Porto, Portugal");
        settings.setTagsText("harbour pop");
        System.out.println("update_band_settings: tags " + send(ArtistApi.settings().updateSettings(settings)).getResults());

        assertEquals(1, sync.unshippedOrders.getOrderCounts().getUnshipped());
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
    }

    @Test
    public void aFanAccountIsNoArtist() throws Exception {
        assertNull(signIn("lena@example.com", "quay-song-212"));
        SyncModule.PushParams push = new SyncModule.PushParams(false, Collections.emptySet(), null);
        try {
            send(ArtistApi.sync().loginSync(0, new Date(), push, true));
            fail("a fan account passed the artist login");
        } catch (GsonErrorResponseException e) {
            assertEquals("not an artist account", e.getErrorMessage());
        }
    }

    /** Sends a request off the main thread, as the app's tasks do, and answers its response. */
    private static <T> T send(HttpRequest<T> request) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(request::call).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Signs in through Login, as the sign-in screen does; answers the error, or null. */
    private static Throwable signIn(String user, String password) {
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
