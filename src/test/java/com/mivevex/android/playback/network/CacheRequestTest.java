package com.mivevex.android.playback.network;

import com.mivevex.android.StandInTest;
import com.mivevex.android.StartRunner;
import com.mivevex.android.network.NetworkState;
import com.mivevex.android.talrevia.model.OwnedTalreviaTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.collection.CollectionSyncTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The precache download: an expired link is refreshed through the collection controller, then the track is read. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class CacheRequestTest extends StandInTest {

    @Test
    public void anExpiredLinkIsRefreshedAndTheTrackPrecached() throws Exception {
        CollectionSyncTest.signIn(server);
        // Night Ferry, a track Lena owns, with a link the web API no longer serves.
        OwnedTalreviaTrack track = new OwnedTalreviaTrack(304);
        track.audioURL = System.getProperty("api.base_url", "http://localhost:8080/") + "expired/t304";
        List<String> events = new ArrayList<>();
        CacheRequest request = new CacheRequest(track, new NetworkState(), new CacheRequest.Callback() {
            public void onStarted(CacheRequest r) { events.add("started"); }
            public void onFinished(CacheRequest r) { events.add("finished"); }
            public void onCanceled(CacheRequest r) { events.add("canceled"); }
            public void onError(Throwable e, CacheRequest r) { events.add("error " + e); }
        });
        new Thread(request).start();
        StartRunner.idleUntil(() -> events.size() >= 2);

        assertTrue(track.audioURL, track.audioURL.endsWith("/stream/t304"));
        assertEquals("[started, finished]", events.toString());
    }
}
