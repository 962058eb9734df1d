package com.mivevex.android;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.api.StandInData;
import standin.api.StandInServer;
import app.auth.LoginController;
import app.network.GsonRequests;
import app.network.JsonRequests;
import app.user.FanSession;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.AsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, which plays the device: the application the manifest names,
 * then the manifest's launcher activity, then every activity that one starts, in turn. The host's
 * part is the user's: it grants the runtime permissions an activity asks for. It prints which
 * activity and which tab show, and saves the screen as target/start-screen.png.
 *
 *     mvn -B -q test -Dtest=StartRunner
 *
 * The app's web API is the server that -Dapi.base_url=URL names: the application reads it as it is
 * created, before the runner runs, so it has to be given to the test JVM. The runner starts the
 * stand-in web API (stubs/standin/api) at that address before the app, and waits for the start to
 * show its content (until its requests are answered and their results shown); where the address is
 * taken, it goes on with the server that holds it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
public class StartRunner {

    /** The four tabs of the root activity, by their switcher button ids. */
    public static final int[] TABS = {
            R.id.switcher_feed, R.id.switcher_collection, R.id.switcher_browse, R.id.switcher_radio
    };

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        try {
            server = StandInServer.start();
            System.out.println("stand-in web API: " + server.getBaseUrl());
        } catch (IOException e) {
            System.out.println("stand-in web API not started: " + e);
        }
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void start() throws IOException {
        Activity shown = launch();
        idleUntilQuiet();
        System.out.println("text: " + shownTexts(shown.getWindow().getDecorView()));
        System.out.println("shown: " + shown.getClass().getName());
        System.out.println("tab: " + selectedTab(shown));
        if (shown instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) shown).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    System.out.println("fragment: " + fragment.getClass().getName());
                }
            }
        }
        File png = new File(System.getProperty("basedir", "."), "target/start-screen.png");
        screenshot(shown, png);
        System.out.println("screenshot: " + png.getPath());
    }

    /**
     * Starts the launcher activity and follows the activities it starts until one starts no other;
     * returns that one.
     */
    public static Activity launch() {
        System.out.println("api: " + System.getProperty("api.base_url", "(the app's own server setting)"));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        createProviders(app);
        Activity activity = null;
        for (int hops = 0; intent != null && hops < 10; hops++) {
            System.out.println("start: " + intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            grantRequestedPermissions(activity);
            shadowOf(Looper.getMainLooper()).idle();
            intent = nextStarted(app);
        }
        return activity;
    }

    /**
     * Starts the program, then signs in as the stand-in's first fan through the sign-in
     * controller, as the sign-in screen does; returns that fan's account.
     */
    public static StandInData.Account launchSignedIn(StandInServer server) {
        launch();
        StandInData.Account fan = server.getData().accounts.values().iterator().next();
        new LoginController().loginWithUsername(fan.email, fan.password, null);
        idleUntil(() -> FanSession.getLoggedInFan() != null);
        return fan;
    }

    /**
     * How long a wait goes on before its test fails. Each wait ends as soon as the app gets there;
     * this only ends one that never would, however slow the machine.
     */
    public static final long WAIT_LIMIT_MILLIS = 3 * 60 * 1000;

    /**
     * Runs the main looper until the condition holds, while the app's threads talk to the web
     * API; fails if it never does.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_LIMIT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until the app's work is done: no task due on the main looper, and none
     * running or waiting in the pools where the app's tasks, requests and promises run.
     */
    public static void idleUntilQuiet() {
        List<ExecutorService> pools = Arrays.asList(AsyncTask.THREAD_POOL_EXECUTOR, JsonRequests.executor,
                GsonRequests.executor, Promise.DefaultDispatcher.executor);
        idleUntil(() -> pools.stream().map(ThreadPoolExecutor.class::cast)
                .allMatch(pool -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty())
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Scrolls each feed list on screen down a little, or back to its top from its end. */
    public static boolean scrollOn(View view) {
        if (view instanceof RecyclerView && view.getId() == R.id.recycler_view && view.isShown()) {
            if (view.canScrollVertically(1)) {
                view.scrollBy(0, 200);
            } else {
                ((RecyclerView) view).scrollToPosition(0);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollOn(((ViewGroup) view).getChildAt(i));
            }
        }
        return true;
    }

    /** The manifest's content providers, which a device creates as the app starts (Robolectric doesn't). */
    private static void createProviders(Application app) {
        try {
            for (ProviderInfo info : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app started, past the permission requests that the host answers. */
    private static Intent nextStarted(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    /** The user allows what the activity asks for, and the activity gets the result. */
    private static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        System.out.println("grant: " + String.join(", ", request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the views that show, in the order of the view tree. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The resource name of the selected tab button, or "none". */
    public static String selectedTab(Activity activity) {
        for (int id : TABS) {
            View tab = activity.findViewById(id);
            if (tab != null && tab.isSelected()) {
                return activity.getResources().getResourceEntryName(id);
            }
        }
        return "none";
    }

    /** Draws the activity's window into a PNG. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
