package com.mivevex.android;

import android.app.Activity;

import com.mivevex.android.settings.SettingsActivity;
import com.mivevex.android.settings.SettingsFragment;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.util.BCGson;
import com.mivevex.tellato.collection.data.CollectionItem;
import com.mivevex.tellato.player.PlayerController;
import com.mivevex.tellato.player.PlayerTrackFactory;
import com.mivevex.tellato.player.data.TrackMetadata;
import com.mivevex.tellato.user.data.FanInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import activity.AppBootstrap;
import app.user.FanSession;
import player.queue.TrackQueue;
import standin.api.StandInAccount;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A fan whose sign-in and queue a previous run stored starts the app from its launcher: the feed, the collection tab
 * and Settings are his; the queue is back and does not play.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInStartTest.PreviousRun.class)
public class SignedInStartTest extends StandInTest {

    /** The app as it starts again after a run in which the stand-in's first fan signed in. */
    public static class PreviousRun extends TellaTo {
        @Override
        public void onCreate() {
            // The previous run: the server's password grant, then what Login and FanSession stored of it.
            StandInData.Account fan = server.getData().accounts.values().iterator().next();
            Map<String, String> grant = new HashMap<>();
            grant.put("username", fan.email);
            grant.put("password", fan.password);
            AppBootstrap.initialize(() -> this, "release", "com.mivevex.android", 220489, "previous-run");
            Login.storeRefreshToken((String) StandInAccount.oauthLogin(server.getData(), grant).get("refresh_token"));
            FanInfo stored = new FanInfo(fan.fanId, fan.username);
            stored.setProfileInfo(fan.name, fan.email, 0L, null, 0L, false, null, null);
            FanSession.setLoggedInFan(stored, false, false);
            // It played his album Harbour Lights, which PlayerController kept as its queue.
            String album = "{\"talrevia_type\":\"a\",\"talrevia_id\":201,\"title\":\"Harbour Lights\",\"band_id\":101,\"tracks\":[{\"track_id\":301,"
                    + "\"title\":\"Quay Song\",\"album_id\":201,\"duration\":212,\"audio_url\":\"" + server.getData().baseUrl + "stream/t301\"}]}";
            TrackMetadata.registerTypeAdapters();
            TrackQueue queue = new TrackQueue(PlayerTrackFactory.buildCollectionTracks(BCGson.getCustomGson().fromJson(album, CollectionItem.class), null, null).first, 0);
            queue.initCurrentIfUnset();
            try (Writer out = new FileWriter(PlayerController.getInstance().getCacheFile())) {
                BCGson.getCustomGson().toJson(new PlayerController.PlayerControllerState(queue, null, 1f, PlayerTrackFactory.LoopMode.OFF, false, 1), out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void settingsShowTheStoredFansAccount() {
        Activity root = StartRunner.launch();
        // The feed is the fan's: the fans he follows and his messages.
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView())
                .containsAll(Arrays.asList("Messages", "Mara Quinn bought an album")));
        // His queue is back, and waits for a tap.
        assertEquals("Quay Song", PlayerController.getInstance().getCurrentTrack().getTitle());
        assertFalse(PlayerController.getInstance().isPlaying());
        // The collection tab is his too: his name over his collection.
        root.findViewById(R.id.switcher_collection).performClick();
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView())
                .containsAll(Arrays.asList("Lena Wren", "Night Ferry")));
        Activity settingsActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) settingsActivity.getFragmentManager().findFragmentById(R.id.fragment);
        StartRunner.idleUntil(() -> "lenawren".equals(String.valueOf(settings.findPreference("username").getSummary())));
        assertEquals("lena@example.com", settings.findPreference("email").getSummary().toString());
    }
}
