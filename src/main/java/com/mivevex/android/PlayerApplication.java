/*
 * Application subclass that sets up the app process: it builds the injection component and
 * initialises shared modules, logging, crash reporting, playback, networking, cast and the audio
 * cache in a fixed order. It also tracks the foreground activity for the Play Services check and
 * binds two services on demand. The player service is bound the first time a caller asks for it,
 * and every caller waiting during the bind is answered once the connection arrives. When
 * ComponentFactory.shouldSkip is true, onCreate stops early, and the memory callbacks stop early
 * too.
 */
package com.mivevex.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.mivevex.android.playback.AudioCacheService;
import com.mivevex.android.playback.PlayerService;
import com.mivevex.android.playback.PlayerServiceProvider;
import com.mivevex.android.playback.TellaToPlayerService;
import com.mivevex.android.shared.SharedModule;
import com.mivevex.android.shared.SharedServices;
import com.mivevex.android.shared.player.PlaybackController;
import com.mivevex.android.shared.player.Player;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.LogContext;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayerApplication extends app.BaseApplication implements PlayerServiceProvider {
    private static final BCLog log = BCLog.MAIN;
    public static final LogContext applicationLog = new LogContext("application");

    public String cacheDirName = "BandcampCache";
    private injection.AppComponent component;
    protected Activity currentActivity;
    /**
     * Set only in onCreate after the skip check, so it stays null in a process where setup is
     * skipped.
     */
    private static PlayerApplication instance;
    private boolean playServicesDialogShown = false;
    private PlayerService playerService;
    private AudioCacheService audioCacheService;
    /**
     * Callers waiting for the player service; the list is non-empty only while a bind is in
     * flight.
     */
    private final List<PlayerServiceProvider.Callback> playerServiceCallbacks = new ArrayList<>();

    public static PlayerApplication getInstance() {
        return instance;
    }

    /**
     * Needs onCreate to have run past the skip check; before that getInstance returns null and
     * this dereference throws NullPointerException.
     */
    public static injection.AppComponent getComponent() {
        return getInstance().component;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (injection.ComponentFactory.shouldSkip(this)) {
            return;
        }

        // Assigned before SharedModule.init because the provider below reads the application back
        // through getInstance.
        instance = this;
        this.component = injection.ComponentFactory.create(this);

        String version = "release";
        String appId = "com.mivevex.android";
        int appPlatformId = 216343;
        SharedModule.init(new SharedModule.ApplicationProvider() {
            @Override
            public Application getApplication() {
                return PlayerApplication.getInstance();
            }
        }, version, appId, appPlatformId, cacheDirName);

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Collection is switched on explicitly only outside the development environment; in
        // development Crashlytics keeps its default setting.
        boolean isDev = Platform.get().getEnvironment() == Configuration.Environment.DEVELOPMENT;
        if (!isDev) {
            crashlytics.setCrashlyticsCollectionEnabled(true);
        }

        BCLog.setEnabled(true);

        AppInitializer.init(this);

        // With readAgain false, the XML defaults are written only if they have not been applied
        // before, so existing user values are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        SharedServices.init(this);

        LogContext appLog = applicationLog;
        services.TalreviaApi.init(appLog);

        // One Player instance is shared: PlaybackController drives it and the PlaybackHandler
        // works on its session.
        Player player = TellaToPlayerService.createPlayer(this);
        PlaybackController.init(this, TellaToPlayerService.class, player, new com.mivevex.android.playback.PlaybackHandler(player.getSession()));
        services.AppServices.init(appLog);
        // Only main-thread stacks are reported, and a detected ANR is only logged, not rethrown.
        new com.github.anrwatchdog.ANRWatchDog().setReportMainThreadOnly().setANRListener(new com.github.anrwatchdog.ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(com.github.anrwatchdog.ANRError anrEvent) {
                log.i(anrEvent, "ANR Detected!");
            }
        }).start();


        analytics.Analytics.get();

        requests.RequestManager.get().configure(true, new com.mivevex.android.network.NetworkDelegate());

        com.mivevex.android.cast.CastSupport.init();

        // The cache root is an "AudioCache" subdirectory of the platform cache dir, and it is set
        // before the cache service is bound.
        File processCacheDir = new File(Platform.get().getCacheDir(), "AudioCache");
        AudioCache.get().setRootPath(processCacheDir.getAbsolutePath());
        bindAudioCacheService();

        // Runs last, so all the setup above used the configuration that was in place before any
        // player configuration replaced it.
        if (TellaToPlayerService.usesPlayerConfiguration(this)) {
            Platform.get().setConfiguration(new Configuration.PlayerConfiguration());
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        log.d("onLowMemory()");

        if (injection.ComponentFactory.shouldSkip(this)) {
            return;
        }

        services.AppServices.getMemoryHandler().onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        log.d("onTrimMemory( level =", level, ")");

        if (injection.ComponentFactory.shouldSkip(this)) {
            return;
        }

        services.AppServices.getMemoryHandler().onTrimMemory(level);
    }

    /**
     * Every activity change re-runs the Play Services check against the new activity.
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        ensurePlayServices(activity);
    }

    public void clearActivity(Activity activity) {
        // Clears only when the given activity is still current, so a late teardown of an older
        // activity does not wipe a newer one set in between.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Binds the player service on the first call; every callback gets the service once it is
     * connected, at once when it already is.
     */
    @Override
    public void getPlayerService(PlayerServiceProvider.Callback callback) {
        if (playerService != null) {
            callback.onReady(playerService);
            return;
        }
        // Only the first queued callback triggers bindService; any later one waits in the list for
        // the same connection.
        playerServiceCallbacks.add(callback);
        if (playerServiceCallbacks.size() > 1) {
            return;
        }
        bindService(new Intent(this, PlayerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be the shared player Binder and its service a playback
                // PlayerService, or these casts throw ClassCastException.
                playerService = (PlayerService) ((com.mivevex.android.shared.player.PlayerService.Binder) binder).getPlayerService();
                for (PlayerServiceProvider.Callback waiting : playerServiceCallbacks) {
                    waiting.onReady(playerService);
                }
                // Cleared after notifying, so each waiting callback gets exactly one onReady;
                // after a disconnect the next request queues and binds again.
                playerServiceCallbacks.clear();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                playerService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * The bound audio cache service, or null until its connection is made.
     */
    public AudioCacheService audioCacheService() {
        return audioCacheService;
    }

    /**
     * Bound once from onCreate; audioCacheService() returns null until the connection arrives and
     * again after a disconnect.
     */
    private void bindAudioCacheService() {
        bindService(new Intent(this, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((AudioCacheService.Binder) binder).getAudioCacheService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                audioCacheService = null;
            }
        }, BIND_AUTO_CREATE);
    }

    /**
     * A repairable failure shows the Play Services error dialog over the given activity; an
     * unavailable service is only logged. Neither exception propagates to the caller.
     */
    private void ensurePlayServices(Activity activity) {
        try {
            playservices.PlayServicesChecker.check(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Show the repair dialog only once per process
            if (!playServicesDialogShown) {
                // Request code 0 and an empty cancel listener, so cancelling only dismisses the
                // dialog; the flag below is never reset.
                GooglePlayServicesUtil.showErrorDialogFragment(
                        e.getConnectionStatusCode(),
                        activity,
                        null,
                        0,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        }
                );
                playServicesDialogShown = true;
            }
        } catch (GooglePlayServicesNotAvailableException e) {
            BCLog.MAIN.i(e, "SecurityException", "Google Play Services not available.");
        }
    }


}
