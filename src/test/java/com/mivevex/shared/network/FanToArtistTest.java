package com.mivevex.shared.network;

import android.app.Activity;
import android.view.View;

import com.mivevex.android.R;
import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.TellaTo;
import com.mivevex.android.nowplaying.NowPlayingTest;
import com.mivevex.android.purchasing.MerchCheckoutTest;
import com.mivevex.android.purchasing.NewCardCheckoutTest;
import com.mivevex.android.purchasing.PurchaseFlowActivity;
import com.mivevex.artistapp.data.BandFans;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.ItemStats;
import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.tellato.player.PlaybackTest;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerTrackFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.collection.CollectionSyncTest;
import app.collection.DownloadsTest;
import app.player.LocalPlayer;
import app.stats.StatsUploadTest;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Both apps on one stand-in web API: a fan follows the Paper Lanterns, buys their cassette above its price and to
 * another address, and plays three tracks of an album in the fan app, then the band's artist, through the artist app's
 * library, finds one more follower, her order among the unshipped ones, to that address, sold for what she paid in the
 * band's currency, the euros the fan app priced it in, and her plays, one each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
public class FanToArtistTest extends StandInTest {

    /** The decoder's part, which Media3 can't play here: the local player reports that it plays at the position. */
    static void playAt(LocalPlayer local, float position) {
        local.state = PlayerTrackFactory.PlayerState.PLAYING;
        local.position = position;
        PlayerController.getInstance().notifyStateChanged();
    }

    @Test
    public void fansFollowAndOrderReachTheArtist() throws Exception {
        Date started = new Date();
        StandInData d = server.getData();
        StandInData.Band band = d.bands.get(101L);
        d.track(306, 201, "Lamp Oil", 180);
        // Lena (711), new to the band, follows it on its page.
        d.bandFollows.get(711L).remove(band.id);
        Activity root = CollectionSyncTest.signIn(server);
        TellaTo.getInstance().openBand(band.id);
        CollectionSyncTest.deliver(root);
        View screen = root.getWindow().getDecorView();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains(band.location));
        root.findViewById(R.id.follow_button).performClick();
        StartRunner.idleUntil(() -> d.bandFollows.get(711L).contains(band.id));
        // She buys the cassette, name-your-price from €8, at €10 for a friend, to the friend's address, with her saved card.
        d.orMore.add("p701");
        PurchaseFlowActivity flow = MerchCheckoutTest.checkOutCassette(root, "Buy now €8 or more", "10");
        CollectionSyncTest.click(flow.getWindow().getDecorView(), "12 Quay Road");
        MerchCheckoutTest.enterAddress(flow, Map.of("name", "Ana Reis", "street", "9 Rua Nova", "city", "Braga",
                "zip", "4700-001", "country_code", "PT"));
        NewCardCheckoutTest.awaitCard(flow.getWindow().getDecorView(), "9 Rua Nova");
        CollectionSyncTest.click(flow.getWindow().getDecorView(), "Pay with card");
        StartRunner.idleUntil(() -> flow.currentFragment == flow.receiptFragment);
        List<StandInData.Order> orders = d.artistBands.get(band.id).orders;
        StandInData.Order order = orders.get(orders.size() - 1);

        // She plays three tracks of Harbour Lights (Lamp Oil its third here) from her collection: the first she skips at
        // once, the second she leaves past its partial mark, the third she hears to the end and pauses. The stand-in's
        // streams last a second, so the second is paused as it starts, Next waits out the player's throttle, and the
        // test plays the decoder's part.
        root.findViewById(R.id.switcher_collection).performClick();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Harbour Lights"));
        CollectionSyncTest.click(screen, "Harbour Lights");
        CollectionSyncTest.deliver(root);
        StartRunner.idleUntil(() -> StartRunner.shownTexts(screen).contains("Lamp Oil"));
        PlaybackTest.connectPlayerService();
        DownloadsTest.playFromArt(root);
        PlayerController player = PlayerController.getInstance();
        LocalPlayer local = (LocalPlayer) player.localPlayer;
        NowPlayingTest.stepUntil(() -> player.getCurrentTrack() != null);
        player.nextTrack();
        NowPlayingTest.stepUntil(() -> player.getCurrentTrack().getTrackID() == 302);
        player.pause();
        ShadowLooper.idleMainLooper(local.nextThrottle.intervalMillis + 1, TimeUnit.MILLISECONDS);
        playAt(local, 60);
        player.nextTrack();
        NowPlayingTest.stepUntil(() -> player.getCurrentTrack().getTrackID() == 306);
        for (int mark = 0; mark < 3; mark++) {
            playAt(local, 175);   // one mark a report: partial, thirty seconds, complete
        }
        player.pause();
        player.notifyStateChanged();
        // Her plays go out with the next send, which runs now rather than a minute later (unless it is running already,
        // when it may send and delete her stream end before the test sees it stored): the stand-in gets it, and the app
        // keeps it no more.
        StatsUploadTest.sendUntil(() -> StatsUploadTest.sent(d, "play_stream_end_collection")
                && !StatsUploadTest.stored("play_stream_end_collection"));

        // The artist app: the two apps share Login in this one process, so the fan signs out first.
        Login.getInstance().logout();
        assertNull(ArtistApiTest.signIn("lanterns@example.com", "harbour-lights-201"));
        ArtistAppFansModule.ListResponse fans =
                ArtistApiTest.send(ArtistApi.fans().listSupportersWithCounts(band.id, new BandFans.ListSpec()));
        List<MerchOrder> unshipped =
                ArtistApiTest.send(ArtistApi.merchOrders().merchOrders(band.id, null, null, null, false)).getOrders();
        ItemStats.Sales sales = ArtistApiTest.send(ArtistApi.stats().sales(band.id, new Date(0), new Date())).getItems().get(0);
        ItemStats.Plays plays = ArtistApiTest.send(ArtistApi.stats().plays(band.id, started, new Date(),
                BandStats.StatsType.OWNER_PLAYS)).getTralbums().get(0);
        System.out.println("artist: " + fans.getFollowerCount() + " followers, " + unshipped.size() + " unshipped orders, "
                + sales.getQuantity() + " " + sales.getTitle() + " sold for " + sales.getSubtotal() + ", the newest to "
                + unshipped.get(0).getAddress().getStreet() + "; " + plays.getTitle() + " played " + plays.getPlaySkips()
                + " skipped, " + plays.getPlayPartials() + " partly, " + plays.getPlayComplete() + " to the end");
        // Mara and Lena follow the band; Lena's order, one cassette, is the newest unshipped one, to her friend.
        assertEquals(2, fans.getFollowerCount());
        assertEquals(711, order.fanId);
        assertEquals(1, order.quantity);
        assertFalse(order.shipped);
        assertEquals(order.paymentId, unshipped.get(0).getPaymentID());
        assertEquals(2, unshipped.size());
        assertEquals(List.of("Ana Reis", "9 Rua Nova", "Braga"), List.of(unshipped.get(0).getAddress().getName(),
                unshipped.get(0).getAddress().getStreet(), unshipped.get(0).getAddress().getCity()));
        // The seed's three cassettes at €8 and hers at the €10 she paid.
        assertEquals(4, sales.getQuantity());
        assertEquals(3 * 800 + 1000, sales.getSubtotal().getAmount());
        assertEquals(band.currency, sales.getCurrency().getCurrencyCode());
        // Her three plays since the test began, one each: a skip, a partial and a whole play.
        assertEquals("Harbour Lights", plays.getTitle());
        assertEquals(List.of(1, 1, 1), List.of(plays.getPlaySkips(), plays.getPlayPartials(), plays.getPlayComplete()));
    }
}
