/*
 * Runs the login screen: it wires the login, forgot-password and learn-more buttons, loops
 * background music through the player, and records from the launching intent what to do once login
 * succeeds. A login tap checks the fields and the network, then calls the login controller. The
 * promise it returns only re-enables the button and shows errors. The success path arrives through
 * update, which this activity receives as an Observer of the controller only between onResume and
 * onPause; update then runs any queued wishlist add or follow and picks where to go next. Error
 * text goes through setError, which also keeps it in the static lastError so onStart can show it
 * again; back and home clear it.
 */
package com.mivevex.android.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.mivevex.android.Player;
import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.controller.LoginController;
import com.mivevex.android.model.band.BandFull;
import com.mivevex.android.model.discover.DiscoverSpec;
import com.mivevex.android.model.fan.Fan;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.android.view.BCActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Observable;
import java.util.Observer;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends BCActivity implements Observer {

    /**
     * Written only by setError and onBackPressed/home, and read back in onStart, so a message
     * outlives this activity instance.
     */
    static String lastError; // non-serializable remember from stop to start

    /**
     * Set in onCreate; all view helpers, controllers and the player are reached through it, so no
     * other method may run before onCreate.
     */
    PlayerApplication app;

    /**
     * These flags are filled by applyIntent and read only in update when the "loaded" event
     * arrives, to decide the post-login work.
     */
    private boolean mDoFollowAfterLogin;
    private boolean mDoWishlistAfterLogin;
    private boolean mGoToLanding = false;
    private boolean mGoToCollection = false;
    private boolean mGoToTalrevia = false;
    private char mGoToTalreviaType;
    private long mGoToTalreviaId;
    /**
     * Kept so update can read the wishlist and follow extras only after login succeeds, not when
     * the screen opens.
     */
    private Intent mIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        if (BCLog.on()) {
            BCLog.i("LoginActivity created");
        }

        app = (PlayerApplication)getApplication();
        View v = app.views().setupActionBar(this, R.layout.action_bar_text, R.string.login_title);
        app.views().setSecretLongClick(v);

        app.views().setClickListener(this,R.id.login_button_login, loginHandler);
        app.views().setClickListener(this, R.id.login_forgot_password, forgotHandler);
        app.views().setClickListener(this, R.id.login_learn_more, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.views().openUrlIntoSameWindow(LoginActivity.this, app.getString(R.string.login_learn_more_url));
            }
        });

        // The player is handed over through a callback once ready; the music started here is
        // stopped in onPause, or in update after a successful login.
        app.getPlayer(new PlayerApplication.OnPlayerReady() {
            @Override
            public void onReady(Player player) {
                player.loopElevatorMusic();
            }
        });

        // applyIntent is skipped for a null intent, so every post-login flag keeps its default of
        // false.
        Intent intent = this.getIntent();
        if (intent != null) {
            applyIntent(intent);
        }


    }

    /**
     * Each flag is written on both branches, so a second call with another intent fully replaces
     * the earlier choices. Only the talrevia type and id keep old values, and update reads them
     * only when mGoToTalrevia is true.
     */
    private void applyIntent(Intent intent) {
        mIntent = intent;
        if ( intent.getBooleanExtra("add_wishlist_item", false)) {
            mDoWishlistAfterLogin = true;
        } else {
            mDoWishlistAfterLogin = false;
        }
        if ( intent.getBooleanExtra("follow", false)) {
            mDoFollowAfterLogin = true;
        } else {
            mDoFollowAfterLogin = false;
        }
        if ( intent.getBooleanExtra("go_to_landing", false)) {
            mGoToLanding = true;
        } else {
            mGoToLanding = false;
        }
        if ( intent.getBooleanExtra("go_to_collection", false)) {
            mGoToCollection = true;
        } else {
            mGoToCollection = false;
        }
        if ( intent.getBooleanExtra("go_to_talrevia", false)) {
            mGoToTalrevia = true;
            // The talrevia type and id are read only when go_to_talrevia is set. Missing values
            // default to 'a' and 0.
            mGoToTalreviaType = intent.getCharExtra("go_to_talrevia_type", 'a');
            mGoToTalreviaId = intent.getLongExtra("go_to_talrevia_id", 0);
        } else {
            mGoToTalrevia = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Shows the message kept from an earlier instance; setError also hides the progress
        // indicator and stores the text again.
        if (lastError != null) {
            setError(lastError);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are delivered only while resumed; a login result that arrives while paused is not
        // seen by this screen.
        app.login().observable.addObserver(this);
        // Toggled true here and false in onPause, so the state lasts exactly for the resumed
        // period.
        app.login().setPretendLoggingInState(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume so the controller stops notifying an activity that is no longer in
        // front.
        app.login().observable.deleteObserver(this);
        app.login().setPretendLoggingInState(false);
        app.getPlayer(new PlayerApplication.OnPlayerReady() {
            @Override
            public void onReady(Player player) {
                player.stopLoopingElevatorMusic(false);
            }
        });
        app.views().dismissKeyboard(this);
    }

    @Override
    public void onBackPressed() {
        // Leaving by back drops the stored error, so the next login screen opens without stale
        // text.
        lastError = null;
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Home clears the stored error like back, but does not consume the event; super still
        // handles the navigation.
        case android.R.id.home:
            lastError = null;
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    // click handler for login
    View.OnClickListener loginHandler = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String uname = ((TextView)findViewById(R.id.login_email)).getText().toString();
            String pword = ((TextView)findViewById(R.id.login_password)).getText().toString();
            // Checks run in order: empty fields, then network. An empty password with no network
            // shows only the empty-field error and sends no request.
            if (uname.isEmpty()|| pword.isEmpty()) {
                setError(app.getString(R.string.login_error_empty));
            } else if (!app.network().isConnected()) {
                setError(app.getString(R.string.login_error_connection));
            } else {
                if (BCLog.on()) {
                    BCLog.d("LoginActivity login for: " + uname);
                }
                // setError(null) hides the progress indicator, so showProgress(true) has to come
                // after it or the spinner would never appear.
                setError(null);
                showProgress(true);
                // Disabled until the promise settles in either listener, so a second tap cannot
                // start another login while one is pending.
                findViewById(R.id.login_button_login).setEnabled(false);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Navigation after success is not done here; it happens in update when the
                // controller posts its "loaded" event.
                app.login().login(uname, pword)
                      .addSuccessListener(new Promise.MainThreadSuccessListener<Void>() {
                          @Override
                          public void onSuccessOnMainThread(Void dummy) {
                              findViewById(R.id.login_button_login).setEnabled(true);
                          }
                      })
                      .addFailureListener(new Promise.MainThreadFailureListener() {
                          @Override
                          public void onFailureOnMainThread(String err, Throwable e) {
                              findViewById(R.id.login_button_login).setEnabled(true);
                              String m = null;
                              // Known codes map to string resources. For any other code m stays
                              // null, nothing is shown, and since only setError hides progress,
                              // the indicator stays visible.
                              if (err == "unknown") {
                                  m = app.getString(R.string.login_error_unrecognized);
                              } else if (err == "notafan") {
                                  m = app.getString(R.string.login_error_notafan);
                              } else if (err == "connection") {
                                  m = app.getString(R.string.login_error_connection);
                              } else if (err == "other") {
                                  m = app.getString(R.string.login_error_unknown);
                              }
                              if (m != null) {
                                  setError(m);
                              }
                          }
                      });
            }
        }
    };

    // click handler for forgot password
    View.OnClickListener forgotHandler = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The dialog is prefilled with whatever is in the email field, which may be empty.
            String uname = ((TextView)findViewById(R.id.login_email)).getText().toString();
            app.views().popupEditor(v.getContext(),
                  R.string.login_forgot_prompt, R.string.dialog_string_send, uname,
                  new ViewUtils.EditHandler() {
                @Override
                public void onValueEdited(String address) {
                    // A null or empty address sends no request and shows nothing.
                    if (address != null && !address.equals("")) {
                        app.api().forgotPassword(address, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] header, JSONObject results) {
                                // A successful HTTP reply whose body holds an "errors" entry is
                                // treated as the address not being found.
                                Object errs = results.opt("errors");
                                if (errs != null) {
                                    app.views().popupMessage(v.getContext(), R.string.login_forgot_not_found);
                                } else {
                                    app.views().popupMessage(v.getContext(),
                                          app.getString(R.string.login_forgot_success),
                                          app.getString(R.string.login_forgot_success_title));
                                }
                            }
                            // Both failure overloads, with a JSON body or a raw string body, show
                            // the same generic message.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject json) {
                                app.views().popupMessage(v.getContext(), R.string.login_forgot_unknown);
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String data, Throwable e) {
                                app.views().popupMessage(v.getContext(), R.string.login_forgot_unknown);
                            }
                        });
                    }
                }
                @Override
                public void onCancel() {
                }
            });
        }
    };

    // observer callback wakes up on events from the controller
    // deal with success or failure
    @Override
    public void update(Observable o, Object arg) {
        // Any other argument type from the observable is ignored.
        if (arg instanceof LoginController.LoginEvent) {
            LoginController.LoginEvent event = (LoginController.LoginEvent)arg;
            String reason = event.status;
            // "loaded" is the only success status; every other status takes the error branch.
            if (reason == "loaded") {
                app.getPlayer(new PlayerApplication.OnPlayerReady() {
                    @Override
                    public void onReady(Player player) {
                        // Passes true here, where onPause passes false.
                        player.stopLoopingElevatorMusic(true);
                    }
                });
                if (mDoWishlistAfterLogin) {
                    // Missing extras fall back to 'x', -1, -1 and null; the wishlist controller
                    // gets these as they are.
                    app.wishlist().addToWishlist(mIntent.getCharExtra("wishlist_talrevia_type", 'x'),
                        mIntent.getLongExtra("wishlist_talrevia_id", -1), mIntent.getLongExtra("wishlist_band_id", -1),
                        mIntent.getStringExtra("wishlist_from"));
                }
                if (mDoFollowAfterLogin) {
                    String type = mIntent.getStringExtra("follow_type");
                    // follow_type picks one of three caches, and the same follow_id looks up the
                    // cached fan, band or discover spec to follow. Any other type follows nothing.
                    if (type.equals("fans")) {
                        Fan f = app.fans().getCachedFan(mIntent.getLongExtra("follow_id", -1));
                        app.fans().follow(f);
                    } else if (type.equals("bands")) {
                        BandFull band = app.bands().getCachedBand(mIntent.getLongExtra("follow_id", -1));
                        app.bands().follow(band);
                    } else if (type.equals("discover")) {
                        DiscoverSpec ds = app.discover().getCachedSpec(mIntent.getLongExtra("follow_id", -1));
                        app.discover().follow(ds);
                    }
                }
                // Destination priority is collection, then talrevia, then landing. With none of
                // these, the screen closes through onBackPressed, which also clears lastError.
                if (mGoToCollection) {
                    app.views().showCollection(this);
                } else if (mGoToTalrevia) {
                    app.views().showTalrevia(this, mGoToTalreviaType, mGoToTalreviaId, -1, true);
                } else if (mGoToLanding) {
                    app.views().showLanding(this);
                } else {
                    // onBackPressed also sets lastError to null before closing.
                    onBackPressed();
                }
            } else {
                // error state
                String message = null;
                // Maps the same four codes as the promise failure listener; an unmatched status
                // leaves the current error text unchanged.
                if (reason == "unknown") {
                    message = app.getString(R.string.login_error_unrecognized);
                } else if (reason == "notafan") {
                    message = app.getString(R.string.login_error_notafan);
                } else if (reason == "connection") {
                    message = app.getString(R.string.login_error_connection);
                } else if (reason == "other") {
                    message = app.getString(R.string.login_error_unknown);
                }
                if (message != null) {
                    setError(message);
                }
            }
        }
    }

    /**
     * Always hides progress first. Null clears both lastError and the view. Empty text hides the
     * error view through the isEmpty check, while non-empty text makes it visible.
     */
    protected void setError(String message) {
        showProgress(false);
        if (message == null) {
            lastError = null;
            message = "";
        } else {
            lastError = message;
        }
        app.views().setText(this, R.id.login_error_message, message);
        app.views().setVisibility(this, R.id.login_error_message, message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    protected void showProgress(boolean show) {
        // VISIBLE or GONE, so a hidden indicator takes no layout space.
        app.views().setVisibility(this, R.id.login_progress, show ? View.VISIBLE : View.GONE);
    }
}
