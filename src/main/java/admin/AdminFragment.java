/*
 * Builds a developer settings screen. onCreateView inflates the layout and reads current values
 * from the settings store, the API server config, the request signer's impersonation value, the
 * audio cache and shared preferences. It writes those values into the screen and attaches a click
 * listener to each row. Most listeners flip or reset one stored setting, then copy the new value
 * back into its view through setValueText or a checkbox. Server selection runs through chained
 * dialogs: a three-way type chooser leads to a prod webapp list, a staging webapp list followed by
 * a credentials dialog checked against the server, or a dev subdomain prompt. Impersonation lives
 * in a radio group; programmatic changes to it are muted by ignoreRadioChange, and the input and
 * confirm callbacks restore the previous choice, held in selectedRadioId, when the user backs out.
 */
package admin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.playlist.data.Playlist;
import com.mivevex.shared.network.API;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;

import api.Controllers;
import auth.FanRequestSigner;
import app.auth2.FanSignupFragment;
import app.billing.CountryCodeChecker;
import app.collection.DownloadsOnboardingPrefs;
import app.collection.menu.QueueOnboardingDialog;
import app.monkey.MonkeyMode;
import app.playlist.PlaylistController;
import app.playlist.PlaylistGenerator;
import app.playlist.PlaylistSyncController;
import app.playlist2.PublicPlaylistsOnboarding;
import app.collection.state.CollectionSyncController;
import app.sync.SyncController;
import app.ui.common.BaseFragment;
import whatsnew.WhatsNew;
import app.wishlist.WishlistSyncController;

/**
 * Fragment which houses a number of triggers for different experimental/development behaviors and tooling.
 */
public class AdminFragment extends BaseFragment {
    /**
     * Inflated layout, assigned in onCreateView. Every findViewById, setValueText and checkRadio
     * goes through it, so none of them may run before onCreateView has set it.
     */
    private View rootView;
    /**
     * ViewUtils instance from Controllers.getViewUtils(), captured in onCreateView. setValueText
     * and the listener wiring use it.
     */
    private ViewUtils adminHelper;
    /**
     * Application object cast from the hosting activity in onCreateView. It is used to open the
     * "clientprefs" shared preferences.
     */
    private TellaTo app;
    protected final static BCLog logger = BCLog.UI_LOG;
    /**
     * Key in the "clientprefs" preferences for the search score flag. onCreateView reads it and
     * the search score listener toggles it; a missing key reads as false.
     */
    private static final String SHOW_SEARCH_RESULT_SCORE_PREFS_TAG = "show_search_result_score";

    /**
     * Converts the current server type to an index into the three-item list so the dialog opens
     * with the active server already checked.
     */
    private View.OnClickListener serverClickListener = view -> {
        // Stays 0, so Prod is preselected, if the server type matches none of the three cases.
        int selected = 0;
        switch (API.getServerType()) {
        case PROD:
            selected = 0;
            break;
        case STAGING:
            selected = 1;
            break;
        case DEV:
            selected = 2;
            break;
        }
        new AlertDialog.Builder(view.getContext())
            .setTitle(R.string.admin_prompt_server)
            .setSingleChoiceItems(new String[]{"Prod", "Staging", "Dev"}, selected, (dialog, which) -> {
                // Taken from the clicked view because the follow-up choosers build their dialogs
                // with it.
                Context context = view.getContext();
                switch (which) {
                case 1:
                    chooseStagingServer(context);
                    break;
                case 2:
                    chooseDevServer(context);
                    break;
                // The default shares the Prod branch, so any index other than 1 or 2 opens the
                // prod webapp chooser.
                default:
                case 0:
                    chooseWebapp(context);
                    break;
                }
                // Closes the type chooser once the follow-up dialog has been opened; the follow-up
                // is a separate dialog.
                dialog.dismiss();
            })
            .show();
    };

    /**
     * Show a chooser for the staging server, with fields to enter basic auth credentials.
     */
    @SuppressLint("InflateParams")
    private void chooseStagingServer(Context context) {
        // Finds the index of the saved staging webapp in STAGING_WEBAPPS so it can be preselected.
        // The loop condition skips the search when nothing is saved (null), and -1 leaves no item
        // checked, which also happens when the saved value is not in the list.
        String currentWebapp = API.getStagingWebapp();
        int selected = -1;
        for (int i = 0; i < API.STAGING_WEBAPPS.length && currentWebapp != null; i++) {
            if (currentWebapp.equals(API.STAGING_WEBAPPS[i])) {
                selected = i;
                break;
            }
        }

        // The credentials dialog is built here but not shown. The webapp chooser further down
        // shows it after tagging its root container with the chosen webapp.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(R.string.staging_server_auth_title);
        // Inflated with the builder's context and no parent because the dialog supplies the
        // container.
        final View view = LayoutInflater.from(builder.getContext())
                .inflate(R.layout.http_auth_dialog_view, null, false);
        builder.setView(view);
        // Created once so both chooser buttons and the auth failure retry can show this same
        // instance again, keeping whatever was typed.
        AlertDialog authDialog = builder.create();

        // On OK, store the entered credentials for the chosen webapp and verify them.
        authDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_string_ok), (dialog, which) -> {
            // Fields are read when OK is pressed. A missing view or null text gives null, which
            // TextUtils.isEmpty treats like an empty string.
            TextInputEditText usernameView = view.findViewById(R.id.username);
            TextInputEditText passwordView = view.findViewById(R.id.password);
            final String username = usernameView != null && usernameView.getText() != null ?
                usernameView.getText().toString() : null;
            final String password = passwordView != null && passwordView.getText() != null ?
                passwordView.getText().toString() : null;
            // Credentials are stored only when both fields are non-empty; otherwise the dialog
            // just closes and nothing changes.
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                // The chosen webapp reaches this handler as the tag on root_container. A null tag
                // means the default webapp button was used.
                View rootView = authDialog.findViewById(R.id.root_container);
                String staging = (String) rootView.getTag();
                // Credentials are stored for that webapp before the refresh and the server info
                // request, so both of those see the new values.
                API.setHttpCredentials(username, password, staging);
                refreshServerValues();
                // This listener runs only if the server rejects the credentials. It dismisses the
                // failure message and reopens the same auth dialog so the user can retry.
                authenticateHttp((iface, whichButton) -> {
                    iface.dismiss();
                    authDialog.show();
                });
            }
            dialog.dismiss();
        });

        // The webapp chooser is what appears first. Picking an entry or the default button both
        // set the tag and then open the auth dialog.
        new AlertDialog.Builder(context)
            .setTitle(R.string.admin_prompt_webapp)
            .setSingleChoiceItems(API.STAGING_WEBAPPS, selected, (dialog, which) -> {
                // The tag is set before the auth dialog opens so its OK handler can read it.
                view.findViewById(R.id.root_container)
                    .setTag(API.STAGING_WEBAPPS[which]);
                authDialog.show();
                dialog.dismiss();
            })
            .setNegativeButton(R.string.default_webapp, (dialog, which) -> {
                // The default webapp button clears the tag, so credentials are stored with a null
                // webapp.
                view.findViewById(R.id.root_container)
                    .setTag(null);
                authDialog.show();
                dialog.dismiss();
            })
            .show();
    }

    /**
     * Shows the API URL from the settings store plus the webapp for the current server type. Dev
     * has no webapp, so its null value hides that row through setValueText.
     */
    public void refreshServerValues() {
        String webapp = null;
        switch (API.getServerType()) {
        case PROD:
            webapp = API.getProdWebapp();
            break;
        case DEV:
            webapp = null;
            break;
        case STAGING:
            webapp = API.getStagingWebapp();
            break;
        }

        // setValueText hides any row whose value is null or empty instead of showing a blank.
        setValueText(R.id.admin_value_server, Controllers.getSettingsStore().getApiUrl());
        setValueText(R.id.admin_value_webapp, webapp);
    }

    /**
     * Checks the stored server settings by requesting server info from SyncController. The
     * callback sorts the result by its error: none, an IOException, or anything else.
     */
    private void authenticateHttp(DialogInterface.OnClickListener dialogListener) {
        SyncController.getInstance().fetchServerInfo(new SyncController.ServerInfoCallback() {
            @Override
            public void onServerInfoResult(Throwable error) {
                // A null error counts as success and leads to the restart prompt. An IOException
                // is reported as a network problem. Any other error is treated as rejected
                // credentials, and only that branch gets the retry listener.
                if (error == null) {
                    // credentials accepted
                    showRestartPrompt();
                } else if (error instanceof IOException) {
                    // failed because of a network error
                    showMessageDialog("Auth failed", "Check your internet connection");
                } else {
                    // failed because auth user/pass were rejected
                    showMessageDialogWithListener("Auth failed", "Your HTTP auth credentials failed", dialogListener);
                }
            }
        });
    }

    /**
     * Shown at the end of the prod and dev paths, and on the staging path once the credentials are
     * accepted.
     */
    private void showRestartPrompt() {
        showMessageDialog("Please restart", "Server changes require an app restart.");
    }

    private View.OnClickListener clientIdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Shares the API client id as plain text through a share intent, with a fixed subject
            // label.
            Intent intent = Controllers.getViewUtils().createShareIntent(API.getClientId(), "Bandcamp App Client ID");
            getActivity().startActivity(intent);
        }
    };

    private View.OnClickListener resetBandFollowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Resets the band follow controller's first-follow prompt flag; the toast is the only
            // feedback.
            Controllers.getBandFollowController().resetFirstFollowPrompt();
            Toast.makeText(view.getContext(), "First time band follow flag re-set to true.", Toast.LENGTH_LONG).show();
        }
    };


    private View.OnClickListener loggingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggles between exactly two levels. VERBOSE goes to WARN, and any other threshold
            // goes to VERBOSE. The label is updated to match.
            if (BCLog.getThreshold() == BCLog.Level.VERBOSE) {
                BCLog.setThreshold(BCLog.Level.WARN);
                Controllers.getViewUtils().setText(getView(), R.id.admin_value_logging,
                        view.getContext().getString(R.string.admin_label_logging_note_off));
            } else {
                BCLog.setThreshold(BCLog.Level.VERBOSE);
                Controllers.getViewUtils().setText(getView(), R.id.admin_value_logging,
                        view.getContext().getString(R.string.admin_label_logging_note_auto));
            }
        }
    };

    private View.OnClickListener httpDelayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The input dialog is prefilled with the currently stored delay.
            Controllers.getViewUtils().showInputDialogWithText(getActivity(), R.string.admin_prompt_httpdelay,
                    String.valueOf(Controllers.getSettingsStore().getHttpDelay()), new ViewUtils.InputListener() {
                @Override
                public void onSubmit(String text) {
                    try {
                        // Text that is not a long, such as "abc" or "", throws; the catch swallows
                        // it, so neither the setting nor the label changes. A value such as "-5"
                        // does parse and is stored as typed.
                        long delay = Long.parseLong(text);
                        Controllers.getSettingsStore().setHttpDelay(delay);
                        // The label shows the submitted text, so "0" stays visible here, while
                        // onCreateView hides the row whenever the stored delay is 0 or less.
                        setValueText(R.id.admin_value_httpdelay, text);
                    } catch (Exception ex) {
                        // oh well, at least we tried
                    }
                }

                @Override
                public void onCancel() {
                    // nothing to do here
                }
            });
        }
    };

    /**
     * Shows non-empty text and makes the view visible. Null and "" are treated the same way: the
     * view is set to GONE and its old text is left untouched.
     */
    public void setValueText(int viewId, String text) {
        if (text != null && !text.isEmpty()) {
            adminHelper.setText(rootView, viewId, text);
            adminHelper.setVisibility(rootView, viewId, View.VISIBLE);
        } else {
            adminHelper.setVisibility(rootView, viewId, View.GONE);
        }
    }

    /**
     * Id of the radio most recently selected through selectImpersonationRadio. The radio listener
     * passes it on as the id to restore when the user cancels or declines.
     */
    int selectedRadioId;

    // Suppresses the radio listener while the selection is changed programmatically
    boolean ignoreRadioChange = false;

    /**
     * Routes by the newly checked id: custom opens the text prompt, none asks to clear, and any
     * other radio is treated as a preset whose tag is the value.
     */
    private RadioGroup.OnCheckedChangeListener impersonationRadioListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(final RadioGroup group, int checkedId) {
            // Returns early for changes made by checkRadio with ignore set; without this,
            // restoring or syncing a selection would open the dialogs again.
            if (ignoreRadioChange) {
                return;
            }
            if (checkedId == R.id.admin_value_impersonation_radio_custom) {
                showImpersonationPrompt(group.getId(), selectedRadioId);
            } else if (checkedId == R.id.admin_value_impersonation_radio_none) {
                confirmImpersonationClear(group.getId(), selectedRadioId);
            } else {
                confirmImpersonation(group.getId(), selectedRadioId);
            }
        }
    };

    /**
     * Row click lets the user type an impersonation value and confirm it. This path does not call
     * selectImpersonationRadio, so the radio group and selectedRadioId keep their previous state.
     */
    private View.OnClickListener impersonationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Controllers.getViewUtils().showInputDialogWithText(getActivity(), R.string.admin_prompt_impersonation,
                    FanRequestSigner.getInstance().getImpersonation(),
                    new ViewUtils.InputListener() {
                @Override
                public void onSubmit(final String impersonation) {
                    Controllers.getViewUtils().showConfirmDialogRes(getActivity(),
                            R.string.admin_prompt_confirm_impersonation, new ViewUtils.ConfirmListener() {
                        @Override
                        public void onPositive() {
                            // setImpersonation returns an editor-like object whose apply() commits
                            // the value.
                            FanRequestSigner.getInstance().setImpersonation(impersonation).apply();
                            if (Controllers.getTalreviaFragmentHost().isLoggedIn()) {
                                Controllers.getTalreviaFragmentHost().clearSession();
                            }
                        }

                        @Override
                        public void onNegative() {
                            // nothing to do here
                        }
                    });
                }

                @Override
                public void onCancel() {
                    // nothing to do here
                }
            });
        }
    };

    /**
     * The prompt is prefilled with the current value. ImpersonationInputCallback receives the
     * group id and the previous radio id so it can restore that radio on empty or cancelled input,
     * or pass the text on to a confirm step.
     */
    public void showImpersonationPrompt(int groupId, int checkId) {
        Controllers.getViewUtils().showInputDialogWithText(getActivity(), R.string.admin_prompt_impersonation,
                FanRequestSigner.getInstance().getImpersonation(), new ImpersonationInputCallback(this, groupId, checkId));
    }

    /**
     * With no stored value the method returns without a dialog, leaving the none radio checked.
     */
    public void confirmImpersonationClear(int groupId, int checkId) {
        // if there's no impersonation value, we don't have to show the confirm dialog
        if (!TextUtils.isEmpty(FanRequestSigner.getInstance().getImpersonation())) {
            // if there was residual impersonation, confirm that we will clear it
            Controllers.getViewUtils().showConfirmDialogRes(getActivity(), R.string.admin_prompt_confirm_impersonation, new ViewUtils.ConfirmListener() {
                @Override
                public void onPositive() {
                    // null clears the impersonation
                    FanRequestSigner.getInstance().setImpersonation(null).apply();
                    // Re-syncs the radio group with an empty value, which checks none and sets
                    // selectedRadioId to it.
                    selectImpersonationRadio(R.id.admin_value_impersonation_radio, "");
                    if (Controllers.getTalreviaFragmentHost().isLoggedIn()) {
                        Controllers.getTalreviaFragmentHost().clearSession();
                    }
                }

                @Override
                public void onNegative() {
                    // On decline, the radio that was checked before is checked again with the
                    // listener muted, so no new dialog opens.
                    checkRadio(groupId, checkId, true);
                }
            });
        }
    }

    /**
     * Preset radios carry their impersonation value as the view tag. This reads the tag of
     * whichever button the group now has checked.
     */
    public void confirmImpersonation(int groupId, int checkId) {
        final RadioGroup group = rootView.findViewById(groupId);
        final View button = group.findViewById(group.getCheckedRadioButtonId());
        final String tag = (String) button.getTag();

        final String current = FanRequestSigner.getInstance().getImpersonation();
        // If the chosen preset is already the active value, nothing is shown. A null current value
        // always goes on to the confirm dialog.
        if (current != null && current.equals(tag)) {
            return;
        }

        Controllers.getViewUtils().showConfirmDialogRes(getActivity(), R.string.admin_prompt_confirm_impersonation, new ViewUtils.ConfirmListener() {
            @Override
            public void onPositive() {
                FanRequestSigner.getInstance().setImpersonation(tag).apply();
                // Re-selecting through selectImpersonationRadio keeps selectedRadioId equal to the
                // applied preset.
                selectImpersonationRadio(R.id.admin_value_impersonation_radio, tag);
                if (Controllers.getTalreviaFragmentHost().isLoggedIn()) {
                    Controllers.getTalreviaFragmentHost().clearSession();
                }
            }

            @Override
            public void onNegative() {
                checkRadio(groupId, checkId, true);
            }
        });
    }

    /**
     * RadioGroup.check calls the change listener synchronously, so setting ignoreRadioChange
     * around it mutes that callback.
     */
    public void checkRadio(int groupId, int checkId, boolean ignore) {
        final RadioGroup group = rootView.findViewById(groupId);
        if (ignore) {
            ignoreRadioChange = true;
        }
        group.check(checkId);
        // The flag is cleared whether or not ignore was set, so ignore=false behaves like a plain,
        // unmuted check.
        ignoreRadioChange = false;
    }

    private void showMessageDialog(String title, String message) {
        // Default message dialog whose OK button only dismisses it.
        showMessageDialogWithListener(title, message, (dialog, which) -> dialog.dismiss());
    }

    /**
     * authenticateHttp reaches this from an async callback, so the context null check also covers
     * that path.
     */
    private void showMessageDialogWithListener(String title, String message, DialogInterface.OnClickListener listener) {
        // authenticateHttp calls this from an async callback. When getContext() is null at that
        // point, the message is dropped.
        if (getContext() == null) {
            return;
        }
        new AlertDialog.Builder(getContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_string_ok, listener)
            .show();
    }

    private View.OnClickListener resetMaxDepthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Asks for confirmation before resetting the stored maximum navigation depth.
            Controllers.getViewUtils().showConfirmDialogRes(getActivity(), R.string.admin_prompt_reset_max_nav_depth, new ViewUtils.ConfirmListener() {
                        @Override
                        public void onPositive() {
                            Controllers.getSettingsStore().resetNavDepth();
                            // After the reset the label is set to "0" directly rather than read
                            // back from the settings store.
                            setValueText(R.id.admin_value_max_depth, "0");
                        }

                        @Override
                        public void onNegative() {
                            // nothing to do here
                        }
                    });
        }
    };

    /**
     * Each of these three listeners clears one onboarding state and gives no visible feedback.
     */
    private View.OnClickListener resetDownloadsOnboardingClickListener = view -> DownloadsOnboardingPrefs.resetOnboarding();
    private View.OnClickListener resetQueueOnboardingClickListener = view -> QueueOnboardingDialog.resetOnboarding();
    private View.OnClickListener resetPublicPlaylistsOnboardingClickListener = view -> PublicPlaylistsOnboarding.clearShown();

    /**
     * Negates the stored flag, saves it, and mirrors it to the checkbox. Because the stored value
     * is read rather than the checkbox, the box and the store stay in step whether the row or the
     * box itself was clicked.
     */
    private View.OnClickListener cacheIndicatorsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean checked = !Controllers.getSettingsStore().isTrackCacheIndicators();
            Controllers.getSettingsStore().setTrackCacheIndicators(checked);
            View checkbox = rootView.findViewById(R.id.admin_value_cache_indicators);
            // If the view is missing or is not a CheckBox, the setting is still toggled but
            // nothing on screen changes.
            if (checkbox instanceof CheckBox) {
                ((CheckBox) checkbox).setChecked(checked);
            }
        }
    };

    private View.OnClickListener podcastControlsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same toggle-and-mirror pattern as the cache indicators, applied to the podcast
            // player controls setting.
            boolean checked = !Controllers.getSettingsStore().isShowPodcastPlayerControls();
            Controllers.getSettingsStore().setShowPodcastPlayerControls(checked);
            View checkbox = rootView.findViewById(R.id.admin_value_podcast_controls);
            if (checkbox instanceof CheckBox) {
                ((CheckBox) checkbox).setChecked(checked);
            }
        }
    };

    private View.OnClickListener trackVisibilityClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Same toggle-and-mirror pattern, applied to the track visibility setting.
            boolean checked = !Controllers.getSettingsStore().isShowTrackVisibility();
            Controllers.getSettingsStore().setShowTrackVisibility(checked);
            View checkbox = rootView.findViewById(R.id.admin_value_track_visibility);
            if (checkbox instanceof CheckBox) {
                ((CheckBox) checkbox).setChecked(checked);
            }
        }
    };

    private View.OnClickListener searchResultScoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This flag lives directly in the "clientprefs" shared preferences rather than in the
            // settings store, and defaults to false.
            SharedPreferences sharedPrefs = app.getSharedPreferences("clientprefs", Context.MODE_PRIVATE);
            boolean checked = !sharedPrefs.getBoolean(SHOW_SEARCH_RESULT_SCORE_PREFS_TAG, false);
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.putBoolean(SHOW_SEARCH_RESULT_SCORE_PREFS_TAG, checked);
            // apply() writes to disk asynchronously, but the in-memory preferences change at once,
            // so later reads in this process see the new value.
            prefsEditor.apply();
            View checkbox = rootView.findViewById(R.id.admin_value_show_search_result_score);
            if (checkbox instanceof CheckBox) {
                ((CheckBox) checkbox).setChecked(checked);
            }
        }
    };

    private View.OnClickListener cacheStorageTestClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The result depends on AudioCache. If isStorageTestStarted reports true, the checkbox
            // shows isStorageTestActive and an explanation appears when active; otherwise a
            // failure dialog is shown.
            if (AudioCache.getInstance().isStorageTestStarted()) {
                final boolean checked = AudioCache.getInstance().isStorageTestActive();
                View checkbox = rootView.findViewById(R.id.admin_value_cache_storage_test);
                if (checkbox instanceof CheckBox) {
                    ((CheckBox) checkbox).setChecked(checked);
                }
                if (checked) {
                    showMessageDialog("Enabled", "The app now has 400MB remaining free space and " +
                            "will trigger a low space warning once 200MB has been downloaded.");
                }
            } else {
                showMessageDialog("Failed", "Unable to test cache storage, your device is already low on free space.");
            }
        }
    };

    private View.OnClickListener clearArtCacheClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // After confirmation, the imager clears its disk cache asynchronously, and the
            // runnable shows a toast once that finishes.
            Controllers.getViewUtils().showConfirmDialogRes(getActivity(), R.string.admin_prompt_clear_art, new ViewUtils.ConfirmListener() {
                @Override
                public void onPositive() {
                    Controllers.getImager().clearDiskCacheAsync(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Image cache cleared.", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onNegative() {
                    // nothing to do here
                }
            });
        }
    };

    private View.OnClickListener versionInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The status report is built once; the dialog displays it and the email button shares
            // that same text.
            final String status = Utils.getStatusReport(view.getContext());

            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.dialog_scrolling_text);
            dialog.setTitle("Status");

            TextView statusField = dialog.findViewById(R.id.text_blob);
            statusField.setText(status);

            Button emailButton = dialog.findViewById(R.id.action_button);
            emailButton.setText(view.getContext().getResources().getString(R.string.util_label_email));
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String email = Controllers.getBioController().getPrimaryEmail();
                    // A missing or empty email is replaced by a placeholder so the share subject
                    // is always filled.
                    if ((email == null) || email.isEmpty()) {
                        email = "(not logged in)";
                    }
                    Intent intent = Controllers.getViewUtils().createShareIntent(status, "Status report from " + email);
                    getActivity().startActivity(intent);
                }
            });

            dialog.show();
        }
    };

    private View.OnClickListener monkeyModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Turns on MonkeyMode; there is no toggle back to off from this screen.
            MonkeyMode.getInstance().enable();
        }
    };

    private View.OnClickListener resetBannersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Passing null to setDismissedBanners resets the list, and the label is switched to
            // the reset message.
            Controllers.getSettingsStore().setDismissedBanners(null);
            Controllers.getViewUtils().setText(getView(), R.id.admin_value_reset_banners, view.getContext().getString(R.string.admin_value_reset_banners));
        }
    };

    private View.OnClickListener resyncCollectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // After confirmation, resets the collection controller, starts full syncs for
            // collection, wishlist and playlists with null callbacks, then finishes the hosting
            // activity.
            Controllers.getViewUtils().showConfirmDialogRes(getActivity(), R.string.admin_prompt_resync_collection, new ViewUtils.ConfirmListener() {
                @Override
                public void onPositive() {
                    Controllers.getCollectionController().reset();
                    CollectionSyncController.getInstance().startFullSync(null);
                    WishlistSyncController.getInstance().fullSync(null);
                    PlaylistSyncController.getInstance().restartFullSync(null);
                    getActivity().finish();
                }

                @Override
                public void onNegative() {
                    // n/a
                }
            });
        }
    };

    private View.OnClickListener deleteOwnedStatsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Deletes every owned stats record in ModelController; a toast confirms it.
            ModelController.getInstance().deleteAllOwnedStats();
            Toast.makeText(getActivity(), "Owned talrevia stats deleted.", Toast.LENGTH_LONG).show();
        }
    };

    private View.OnClickListener deleteUnownedStatsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same as the owned case, but for unowned stats.
            ModelController.getInstance().deleteAllUnownedStats();
            Toast.makeText(getActivity(), "Unowed talrevia stats deleted.", Toast.LENGTH_LONG).show();
        }
    };

    private View.OnClickListener signupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Swaps the contents of the R.id.fragment container for FanSignupFragment and adds the
            // change to the back stack, so Back returns to this screen.
            getFragmentManager().beginTransaction()
                .replace(R.id.fragment, Fragment.instantiate(getContext(), FanSignupFragment.class.getName()), "signup")
                .addToBackStack("signup")
                .commit();
        }
    };

    /**
     * Static, so it holds no reference to the fragment. A null trackCount lets the generator pick
     * the size through generatePlaylist; a set count, such as 3, calls generatePlaylistOfSize(3).
     */
    private static class GeneratePlaylistClickListener implements View.OnClickListener {
        private final Integer trackCount;

        public GeneratePlaylistClickListener() {
            this.trackCount = null;
        }

        public GeneratePlaylistClickListener(int trackCount) {
            this.trackCount = trackCount;
        }

        @Override
        public void onClick(View view) {
            // Needs to be logged in
            if (!Controllers.getTalreviaFragmentHost().isLoggedIn()) {
                Toast.makeText(view.getContext(), "You must be logged in to generate a playlist.", Toast.LENGTH_LONG).show();
                return;
            }

            final Playlist playlist;
            if (trackCount == null) {
                playlist = new PlaylistGenerator().generatePlaylist();
            } else {
                playlist = new PlaylistGenerator().generatePlaylistOfSize(trackCount);
            }
            // Saving is asynchronous; both outcomes are reported with a toast using the clicked
            // view's context.
            PlaylistController.getInstance().savePlaylist(playlist, new PlaylistController.SaveListener() {
                @Override
                public void onSaved(long playlistId) {
                    Toast.makeText(view.getContext(), "New playlist named \"" + playlist.getTitle() + "\" has been created!", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(Throwable error) {
                    Toast.makeText(view.getContext(), "Could not create playlist! Check app logs.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Checks the impersonation radio button that matches the given impersonation value.
     * @return true if the chosen impersonation setting was a custom entered value
     */
    public boolean selectImpersonationRadio(int groupId, String current) {
        // A null value, or one that is only whitespace, selects the none radio.
        if (current == null || current.trim().isEmpty()) {
            selectedRadioId = R.id.admin_value_impersonation_radio_none;
        } else {

            // is it in our list?
            View view = rootView.findViewWithTag(current);
            if (view != null) {
                selectedRadioId = view.getId();
            } else {
                // not in our list
                selectedRadioId = R.id.admin_value_impersonation_radio_custom;
            }

        }
        // Muted so that syncing the radio group does not open any impersonation dialog.
        checkRadio(groupId, selectedRadioId, true);
        // Returns true only for the custom case; onCreateView uses this to decide whether to show
        // the raw value under the row.
        return selectedRadioId == R.id.admin_value_impersonation_radio_custom;
    }

    /**
     * Show a chooser for the Prod-type server, allowing the webapp URL to be changed.
     */
    private void chooseWebapp(Context context) {
        // Same index search as the staging chooser, over PROD_WEBAPPS: -1 leaves no item checked
        // when nothing is saved or the value is not listed.
        String currentWebapp = API.getProdWebapp();
        int selected = -1;
        for (int i = 0; i < API.PROD_WEBAPPS.length && currentWebapp != null; i++) {
            if (currentWebapp.equals(API.PROD_WEBAPPS[i])) {
                selected = i;
                break;
            }
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.admin_prompt_webapp)
                .setSingleChoiceItems(API.PROD_WEBAPPS, selected, (dialog, which) -> {
                    // Stores the chosen prod webapp. The default button below stores null instead.
                    // Neither choice asks for credentials.
                    API.setProdWebapp(API.PROD_WEBAPPS[which]);
                    dialog.dismiss();
                    // Refreshes the shown server values first, then asks for a restart.
                    refreshServerValues();
                    showRestartPrompt();
                })
                .setNegativeButton(R.string.default_webapp, (dialog, which) -> {
                    API.setProdWebapp(null);
                    dialog.dismiss();
                    refreshServerValues();
                    showRestartPrompt();
                })
                .show();
    }

    private void chooseDevServer(Context context) {
        // The prompt is prefilled with the current dev subdomain.
        Controllers.getViewUtils().showInputDialogWithText(
                context, R.string.dev_server_subdomain_title, API.getDevSubdomain(),
                new ViewUtils.InputListener() {
                    @Override
                    public void onSubmit(String toast) {
                        // The submitted text, named toast here, is stored as given with no checks,
                        // including an empty string.
                        API.setDevSubdomain(toast);
                        refreshServerValues();
                        showRestartPrompt();
                    }

                    @Override
                    public void onCancel() {
                        // nothing to do here
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView, app and adminHelper must be assigned before any helper that reads them, such
        // as setValueText or refreshServerValues, is called further down.
        Activity activity = super.getActivity();
        rootView = inflater.inflate(R.layout.admin_fragment, container, false);
        app = (TellaTo) activity.getApplication();
        adminHelper = Controllers.getViewUtils();

        // Clears the title and installs this layout's toolbar as the base activity's action bar.
        getBaseActivityOrNull().setTitle("");
        getBaseActivityOrNull().setSupportActionBar(rootView.findViewById(R.id.toolbar));

        View loggingItem = rootView.findViewById(R.id.admin_item_logging);

        // The initial label follows the same two-way rule as loggingClickListener: VERBOSE shows
        // the auto note, anything else shows the off note.
        if (BCLog.getThreshold() == BCLog.Level.VERBOSE) {
            Controllers.getViewUtils().setText(rootView, R.id.admin_value_logging,
                    app.getString(R.string.admin_label_logging_note_auto));
        } else {
            Controllers.getViewUtils().setText(rootView, R.id.admin_value_logging,
                    app.getString(R.string.admin_label_logging_note_off));
        }
        adminHelper.setClickListener(rootView, R.id.admin_item_logging, loggingClickListener);

        // Fills the server and webapp rows before their click listener is attached.
        refreshServerValues();
        adminHelper.setClickListener(rootView, R.id.admin_item_server, serverClickListener);

        setValueText(R.id.admin_value_client_id, API.getClientId());
        adminHelper.setClickListener(rootView, R.id.admin_item_client_id, clientIdClickListener);

        setValueText(R.id.admin_value_storefront, CountryCodeChecker.getCountryStatus());

        // A delay of 0 or less passes null, which hides the row.
        setValueText(R.id.admin_value_httpdelay, Controllers.getSettingsStore().getHttpDelay() > 0 ?
                String.valueOf(Controllers.getSettingsStore().getHttpDelay()) : null);
        adminHelper.setClickListener(rootView, R.id.admin_item_httpdelay, httpDelayClickListener);

        setValueText(R.id.admin_value_max_depth, String.valueOf(Controllers.getSettingsStore().getMaxNavDepth()));
        adminHelper.setClickListener(rootView, R.id.admin_item_reset_max_depth, resetMaxDepthClickListener);


        // set up impersonation data
        boolean customSelected = selectImpersonationRadio(R.id.admin_value_impersonation_radio, FanRequestSigner.getInstance().getImpersonation());
        String subText = "";
        // Only a custom value is shown as subtext. Otherwise "" hides the row, because presets are
        // already visible as radios.
        if (customSelected) {
            subText = FanRequestSigner.getInstance().getImpersonation();
        }

        setValueText(R.id.admin_value_impersonation, subText);

        RadioGroup group = rootView.findViewById(R.id.admin_value_impersonation_radio);
        // Attached only now, after the radio group has been synced with the stored value.
        group.setOnCheckedChangeListener(impersonationRadioListener);

        adminHelper.setClickListener(rootView, R.id.admin_item_impersonation, impersonationClickListener);

        // (re)set all of the onboarding states
        adminHelper.setClickListener(rootView, R.id.admin_item_reset_downloads_onboarding, resetDownloadsOnboardingClickListener);
        adminHelper.setClickListener(rootView, R.id.admin_item_reset_queue_onboarding, resetQueueOnboardingClickListener);
        adminHelper.setClickListener(rootView, R.id.admin_item_reset_public_playlists_onboarding, resetPublicPlaylistsOnboardingClickListener);

        // set up cache indicators checkbox
        View indicators = rootView.findViewById(R.id.admin_value_cache_indicators);
        if (indicators instanceof CheckBox) {
            ((CheckBox) indicators).setChecked(Controllers.getSettingsStore().isTrackCacheIndicators());
        }
        // The row and the checkbox share one listener, so clicking either one toggles the setting.
        adminHelper.setClickListener(rootView, R.id.admin_item_cache_indicators, cacheIndicatorsClickListener);
        adminHelper.setClickListener(rootView, R.id.admin_value_cache_indicators, cacheIndicatorsClickListener);

        // set up podcasts controls checkbox
        View podcastControls = rootView.findViewById(R.id.admin_value_podcast_controls);
        if (podcastControls instanceof CheckBox) {
            ((CheckBox) podcastControls).setChecked(Controllers.getSettingsStore().isShowPodcastPlayerControls());
        }
        adminHelper.setClickListener(rootView, R.id.admin_item_podcast_controls, podcastControlsClickListener);
        adminHelper.setClickListener(rootView, R.id.admin_value_podcast_controls, podcastControlsClickListener);

        // set up track visibility checkbox
        View trackVisibility = rootView.findViewById(R.id.admin_value_track_visibility);
        if (trackVisibility instanceof CheckBox) {
            ((CheckBox) trackVisibility).setChecked(Controllers.getSettingsStore().isShowTrackVisibility());
        }
        adminHelper.setClickListener(rootView, R.id.admin_item_track_visibility, trackVisibilityClickListener);
        adminHelper.setClickListener(rootView, R.id.admin_value_track_visibility, trackVisibilityClickListener);

        // set up show scores in search results checkbox
        adminHelper.setClickListener(rootView, R.id.admin_show_search_result_score, searchResultScoreClickListener);
        View showSearchScore = rootView.findViewById(R.id.admin_value_show_search_result_score);
        if (showSearchScore instanceof CheckBox) {
            boolean show = app.getSharedPreferences(
                    "clientprefs", Context.MODE_PRIVATE)
                .getBoolean(SHOW_SEARCH_RESULT_SCORE_PREFS_TAG, false);
            ((CheckBox) showSearchScore).setChecked(show);
        }

        // set up cache storage test checkbox
        View cacheStorageTest = rootView.findViewById(R.id.admin_value_cache_storage_test);
        if (cacheStorageTest instanceof CheckBox) {
            ((CheckBox) cacheStorageTest).setChecked(AudioCache.getInstance().isStorageTestActive());
        }
        adminHelper.setClickListener(rootView, R.id.admin_item_cache_storage_test, cacheStorageTestClickListener);
        adminHelper.setClickListener(rootView, R.id.admin_value_cache_storage_test, cacheStorageTestClickListener);

        // set up the artwork cache clear
        adminHelper.setClickListener(rootView, R.id.admin_item_clear_art_cache, clearArtCacheClickListener);

        adminHelper.setClickListener(rootView, R.id.admin_item_resync_collection, resyncCollectionClickListener);
        adminHelper.setClickListener(rootView, R.id.admin_item_reset_banners, resetBannersClickListener);

        Configuration.DeviceInfo deviceInfo = Platform.getConfiguration().getDeviceInfo();
        // Version text is name and code joined by a dash; for example, versionName "2.1" with
        // versionCode 45 gives "2.1-45".
        adminHelper.setText(rootView, R.id.admin_value_version_info, deviceInfo.versionName + "-" + deviceInfo.versionCode);
        adminHelper.setClickListener(rootView, R.id.admin_item_version_info, versionInfoClickListener);
        adminHelper.setClickListener(rootView, R.id.admin_item_enable_monkey_mode, monkeyModeClickListener);

        adminHelper.setClickListener(rootView, R.id.admin_label_reset_first_time_band_follow, resetBandFollowClickListener);

        // show the dismissed banners, or a placeholder when there are none
        String dismissedBanners = TextUtils.join(", ", Controllers.getSettingsStore().getDismissedBanners());
        String bannersText = dismissedBanners.isEmpty() ? getString(R.string.admin_value_reset_banners_none) : dismissedBanners;
        Controllers.getViewUtils().setText(rootView, R.id.admin_value_reset_banners, bannersText);

        adminHelper.setClickListener(rootView, R.id.admin_item_signup, signupClickListener);

        View.OnClickListener crashClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logger.warn("Crash Me clicked");
                // Logs a warning and then throws an unchecked exception from the click handler,
                // which is not caught here.
                throw new UnsupportedOperationException("LOLWUT");
            }
        };
        rootView.findViewById(R.id.admin_item_crashme).setOnClickListener(crashClickListener);

        // One button lets the generator pick the size; the other four ask for exactly 1, 2, 3 or 4
        // tracks.
        rootView.findViewById(R.id.admin_generate_playlist).setOnClickListener(new GeneratePlaylistClickListener());
        rootView.findViewById(R.id.admin_label_generate_playlist_with_1_track).setOnClickListener(new GeneratePlaylistClickListener(1));
        rootView.findViewById(R.id.admin_label_generate_playlist_with_2_track).setOnClickListener(new GeneratePlaylistClickListener(2));
        rootView.findViewById(R.id.admin_label_generate_playlist_with_3_track).setOnClickListener(new GeneratePlaylistClickListener(3));
        rootView.findViewById(R.id.admin_label_generate_playlist_with_4_track).setOnClickListener(new GeneratePlaylistClickListener(4));

        rootView.findViewById(R.id.admin_label_clear_whats_new).setOnClickListener((clickView) -> {
            // Resets the WhatsNew state; the toast tells the user a restart is needed to see the
            // pop-up.
            WhatsNew.reset();
            Toast.makeText(getContext(), "Restart the app to see the 'whats new' pop-up", Toast.LENGTH_SHORT).show();
        });

        // Returns the same view stored in rootView, which getView() later returns to the
        // listeners.
        return rootView;
    }

}
