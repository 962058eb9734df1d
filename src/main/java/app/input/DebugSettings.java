/*
 * Builds the list of developer settings a debug screen can show and change. The core entries come
 * first: clearing the image cache, an HTTP delay and a fingertip-touch preference. Entries that
 * clear the sync cache and ask the server to resend a push notification follow. Outside the
 * production environment, two actions call the helloDm and helloPoW endpoints. Each entry
 * subclasses one of the nested Setting types, which give typed getValue/setValue or perform plus
 * getValueText for display. Most changes, and both action results, are announced through the
 * shared changes observable.
 */
package app.input;

import app.download.HttpRequest;
import app.image.ImageCache;
import app.services.NetworkServices;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.data.HelloResponse;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.WeakObservable;
import util.AsyncRequestTask;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// DebugSettings is the list of available debug settings.
public class DebugSettings {

    /**
     * Observers receive the changed Setting itself, or the hello response or throwable from an
     * action. getChanges returns this same instance.
     */
    public final static WeakObservable changes = new WeakObservable("SecretSettings");

    public static List<Setting> getSettings() {
        // This copies into an ArrayList because Arrays.asList gives a fixed-size list, and add on
        // it would throw UnsupportedOperationException.
        List<Setting> settings = new ArrayList<Setting>(getCoreSettings());
        settings.add(new BooleanSetting("Clear Sync Cache", "Nuke the SyncController cache and then terminate the app so that the next launch simulates an app upgrade where the sync cache has become incompatible.") {
            @Override
            public Boolean getValue() {
                // There is no stored state, so the value is null and getValueText shows "-".
                // Setting true is a one-shot trigger.
                return null;
            }

            @Override
            public void setValue(Boolean enabled) {
                // Only an explicit true acts. Null and false are ignored.
                if (enabled != null && enabled) {
                    SyncController sync = SyncController.getInstance();
                    // Sync is paused and its last-success marker cleared before the band cache is
                    // emptied.
                    sync.pauseSync();
                    sync.clearLastSuccessfulSync();
                    Band band = User.getLoggedInSelectedBand();
                    // With no band selected, only the sync state is cleared.
                    if (band != null) {
                        band.getCache().clear();
                    }
                    try {
                        // It waits one second before exiting. An interrupt is only logged, and the
                        // exit still happens.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        BCLog.BANDCAMP_LOG.warnException(ex);
                    }
                    // This ends the process, so the next launch starts without the cleared cache
                    // contents.
                    System.exit(0);
                }
            }
        });
        settings.add(new TextSetting("Resend Notification", "Have the server resend the last push notification for the current band. Specify a notification type (bd, bm, bi, bf, bc) to resend the last notification of that type, or leave blank to resend the most recent notification of any type.") {
            @Override
            public String getValue() {
                // A null value means nothing is displayed as current. getValueText returns it
                // unchanged.
                return null;
            }

            @Override
            public void setValue(String value) {
                final Band band = User.getLoggedInSelectedBand();
                // Without a selected band there is nothing to resend, so input is dropped.
                if (band == null) {
                    return;
                }
                // The typed text is held in a final local so the anonymous background task can
                // capture it.
                final String rawType = value;
                AsyncRequestTask<Void> task = new AsyncRequestTask<Void>() {
                    @Override
                    public Void doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                        // The raw text is converted to a push type on the background thread, just
                        // before the request.
                        PushNotifications.PushType type = PushNotifications.PushType.fromRawType(rawType);
                        // call() runs the request synchronously inside doInBackground, so it never
                        // blocks the caller of setValue.
                        NetworkServices.getSyncModule().resendPushNotification(band.getID(), type).call();
                        return null;
                    }
                };
                // The result is not reported. No observer is notified for this setting.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Hello endpoint checks, not offered in production builds
        //
        if (Platform.getConfiguration().getEnvironment() != Configuration.Environment2.PRODUCTION) {
            settings.add(new ActionSetting("Taunt the DM", "") {
                @Override
                public void perform() {
                    final AsyncRequestTask<Void> task = new AsyncRequestTask<Void>() {
                        // The response is written in doInBackground and read in onPostExecute.
                        public HelloResponse r;

                        @Override
                        public Void doInBackground() throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
                            r = API.getInstance().auth.helloDm().call();
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void nobody_cares) {
                            // Observers get mThrowable when it is non-null, otherwise the response
                            // r.
                            changes.notifyObservers(mThrowable != null ? mThrowable : r);
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
        if (Platform.getConfiguration().getEnvironment() != Configuration.Environment2.PRODUCTION) {
            settings.add(new ActionSetting("Prove your work", "") {
                @Override
                public void perform() {
                    final AsyncRequestTask<Void> task = new AsyncRequestTask<Void>() {
                        public HelloResponse r;

                        @Override
                        public Void doInBackground() throws MalformedResponseException,
                                NotLoggedInException,
                                ResponseCodeException,
                                InterruptedIOException, ProtocolException {
                            // This calls the helloPoW endpoint, and its outcome is reported the
                            // same way as the helloDm action.
                            r = API.getInstance().auth.helloPoW().call();
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void nobody_cares) {
                            changes.notifyObservers(mThrowable != null ? mThrowable : r);
                        }
                    };
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
        return settings;
    }

    public static WeakObservable getChanges() {
        return changes;
    }

    /**
     * The result is fixed-size. getSettings copies it before appending entries.
     */
    public static List<Setting> getCoreSettings() {
        return Arrays.asList(
        new BooleanSetting("Clear Image Cache", "Nuke the image cache.") {
            @Override
            public Boolean getValue() {
                return null;
            }

            @Override
            public void setValue(Boolean value) {
                // As with the sync entry, only true triggers clearing, and observers are told
                // afterwards.
                if (value != null && value) {
                    ImageCache.getInstance().clearCacheAsync();
                    changes.notifyObservers(this);
                }
            }
        },
        new NumberSetting("HTTP Delay", "Delays all HTTP requests by this number of seconds." +
            " Quick way to simulate a slow network (also see Network Link Conditioner on iOS and Emulator options on Android).") {
            @Override
            public Double getValue() {
                // The delay is kept in milliseconds and shown in seconds. For example, 1500 gives
                // 1.5.
                return (double) HttpRequest.getDebugDelay() * 0.001;
            }

            @Override
            public void setValue(Double value) {
                // Seconds become milliseconds and are truncated by the int cast: 2.5 becomes 2500
                // and 0.0004 becomes 0. Null turns the delay off.
                HttpRequest.setDebugDelay(value == null? 0 : (int) (value * 1000d));
                changes.notifyObservers(this);
            }
        },
        new BooleanSetting("Show Touches", "Show fingertip touches, currently on iOS only. Not available in public release builds.") {
            @Override
            public Boolean getValue() {
                // This reads a stored preference that defaults to false when never set.
                return Platform.getPreferences().getBoolean("com.mivevex.show_fingertip", false);
            }

            @Override
            public void setValue(Boolean enabled) {
                // Null is stored as false, so the preference always holds a definite value.
                Platform.getPreferences().putBoolean("com.mivevex.show_fingertip", enabled == null? false: enabled);
                changes.notifyObservers(this);
            }
        }
        );
    }

    /**
     * Common base that holds an immutable name and description. Each subclass decides how its
     * current value is rendered as text.
     */
    public static abstract class Setting {
        public final String name;
        public final String description;

        public Setting(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public String getName() {
            return name;
        }

        public abstract String getValueText();
    }

    public static abstract class NumberSetting extends Setting {
        public NumberSetting(String name, String description) {
            super(name, description);
        }

        public abstract Double getValue();
        public abstract void setValue(Double value);

        @Override
        public String getValueText() {
            Double v = getValue();
            // Double.toString formats the value, so 1.5 shows as "1.5" and 2.0 as "2.0".
            return v == null? "-" : v.toString();
        }
    }

    public static abstract class BooleanSetting extends Setting {
        public BooleanSetting(String name, String description) {
            super(name, description);
        }

        public abstract Boolean getValue();
        public abstract void setValue(Boolean value);

        @Override
        public String getValueText() {
            Boolean b = getValue();
            // A null value is shown as -.
            //
            return b == null? "-" : b.toString();
        }
    }

    public static abstract class TextSetting extends Setting {
        public TextSetting(String name, String description) {
            super(name, description);
        }

        public abstract String getValue();
        public abstract void setValue(String value);

        @Override
        public String getValueText() {
            // The value is passed through as is, so a null value yields null rather than "-".
            return getValue();
        }
    }

    public static abstract class ActionSetting extends Setting {
        public ActionSetting(String name, String description) {
            super(name, description);
        }

        /**
         * Runs the action. These entries have no value, so getValueText returns an empty string.
         */
        public abstract void perform();

        @Override
        public String getValueText() {
            return "";
        }
    }
}
