package com.mivevex.android;

import android.app.Activity;

import com.mivevex.android.settings.SettingsActivity;
import com.mivevex.android.settings.SettingsFragment;
import com.mivevex.shared.network.Login;
import com.mivevex.tellato.user.data.FanInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import activity.AppBootstrap;
import app.user.FanSession;
import standin.api.StandInAccount;
import standin.api.StandInData;

import static org.junit.Assert.assertEquals;

/** A fan whose sign-in a previous run stored starts the app from its launcher: the feed, the collection tab and Settings are his. */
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
            super.onCreate();
        }
    }

    @Test
    public void settingsShowTheStoredFansAccount() {
        Activity root = StartRunner.launch();
        // The feed is the fan's: the fans he follows and his messages.
        StartRunner.idleUntil(() -> StartRunner.shownTexts(root.getWindow().getDecorView())
                .containsAll(Arrays.asList("Messages", "Mara Quinn bought an album")));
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
