package com.mivevex.shared.ui;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import app.download.HttpRequest;
import app.image.ImageCache;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides data for a generic debugging settings screen. Call the static getters to get
 * a list of items which can be used to populate a view which will enable some debugging and
 * uninhibited control of the application.
 */
@MainThread
public class SecretSettings {

    /**
     * The subclass for the app to override and implement.
     */
    public static abstract class Item {
        public final String title;
        public final String hint;

        // Returns a non-empty string which will be displayed as the primary line of text for the settings row.
        @NonNull
        public String getTitle() { return title; }

        // Returns a string describing the settings item.
        @Nullable
        public String getHint() { return hint; }

        /**
         * Private, so items can only be created inside SecretSettings, as the anonymous subclasses
         * below are.
         */
        private Item(@NonNull String title, @Nullable String hint) {
            this.title = title;
            this.hint = hint;
        }

        /*
         * Returns a String representation of the item's value.
         */
        @Nullable
        public abstract String getValueText();
    }

    public static abstract class BoolItem extends Item {
        private BoolItem(@NonNull String title, @Nullable String hint) { super(title, hint); }

        @Override
        @Nullable
        public String getValueText() {
            Boolean value = getValue();
            // Action items always return null, so their value shows as "-".
            return value == null ? "-" : value.toString();
        }

        @Nullable
        public abstract Boolean getValue();

        @ObjectiveCName("setValue:")
        public abstract void setValue(@Nullable Boolean value);
    }

    public static abstract class StringItem extends Item {
        private StringItem(@NonNull String title, @Nullable String hint) { super(title, hint); }

        @Nullable
        @Override
        public String getValueText() { return getValue(); }

        @Nullable
        public abstract String getValue();

        @ObjectiveCName("setValue:")
        public abstract void setValue(@Nullable String value);
    }

    public static abstract class FloatItem extends Item {
        private FloatItem(@NonNull String title, @Nullable String hint) { super(title, hint); }

        @Override
        @Nullable
        public String getValueText() {
            Double value = getValue();
            return value == null ? "-" : value.toString();
        }

        @Nullable
        public abstract Double getValue();

        @ObjectiveCName("setValue:")
        public abstract void setValue(@Nullable Double value);
    }

    public static final String SHOW_FINGERTIP_PREF_KEY = "com.mivevex.show_fingertip";

    /**
     * The items which may be available in several apps. The returned list has a fixed size; create a
     * new collection from it to add further items.
     */
    public static List<Item> getSharedItems() {
        return Arrays.asList(
                new BoolItem("Clear Image Cache", "Nuke the image cache.") {
                    @Nullable
                    @Override
                    public Boolean getValue() { return null; }

                    @Override
                    public void setValue(@Nullable Boolean value) {
                        if ((value != null) && value) {
                            ImageCache.getInstance().clearCacheAsync();
                        }
                    }
                },
                new FloatItem("HTTP Delay",
                        "Delays all HTTP requests by this number of seconds. Quick way to simulate a slow network "
                                + "(also see Network Link Conditioner on iOS and Emulator options on Android).") {
                    @Nullable
                    @Override
                    public Double getValue() {
                        // Stored in milliseconds and shown in seconds: 1500 ms shows as 1.5.
                        return 0.001 * HttpRequest.getDebugDelay();
                    }

                    @Override
                    public void setValue(@Nullable Double value) {
                        // The cast truncates toward zero, so 0.0015 s becomes 1 ms. Values beyond
                        // the int range clamp to Integer.MAX_VALUE or MIN_VALUE, NaN becomes 0,
                        // and null clears the delay.
                        HttpRequest.setDebugDelay(value == null ? 0 : (int)(1000 * value));
                    }
                }, new BoolItem("Show Touches", "Show fingertip touches, currently on iOS only."
                                + " Not available in public release builds.") {
                    @Nullable
                    @Override
                    public Boolean getValue() {
                        return Platform.getUserData().getPrefBool(SHOW_FINGERTIP_PREF_KEY, false);
                    }

                    @Override
                    public void setValue(@Nullable Boolean value) {
                        // A null value is stored as false.
                        Platform.getUserData().setPref(SHOW_FINGERTIP_PREF_KEY, value != null && value);
                    }
                }
        );
    }

    /**
     * The items relevant to Artist App that can be shown in the secret settings. This call
     * returns a new collection so it should be safe to alter.
     */
    @NonNull
    public static List<Item> getArtistAppItems() {
        // Copied into an ArrayList because the shared list has a fixed size and cannot take add().
        List<Item> items = new ArrayList<>(getSharedItems());
        items.add(new BoolItem("Clear Sync Cache", "Nuke the SyncController cache and then terminate the app "
                + "so that the next launch simulates an app upgrade where the sync cache has become incompatible.") {
            @Nullable
            @Override
            public Boolean getValue() { return null; }

            @Override
            public void setValue(@Nullable Boolean value) {
                if ((value != null) && value) {
                    SyncController sync = SyncController.getInstance();
                    sync.pauseSync();
                    sync.clearLastSuccessfulSync();
                    Band band = User.getLoggedInSelectedBand();
                    // With no selected band, only the sync state is cleared.
                    if (band != null) {
                        band.getFans().clearCounts();
                    }
                    // Pause briefly before terminating the app.
                    try {
                        // Items are used on the main thread, so this blocks the UI for that
                        // second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        BCLog.BANDCAMP_LOG.warnException(e);
                    }
                    // Ends the whole process; an interrupted sleep is only logged and the exit
                    // still happens.
                    System.exit(0);
                }
            }
        });
        return items;
    }
}
