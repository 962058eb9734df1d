/*
 * Builds the settings screen from one of two preference layouts chosen by login state, then wires
 * each row to a listener that opens editors, dialogs or activities. Saved purchase preferences
 * arrive asynchronously in onResult: both payment and shipping categories are detached in onCreate
 * and reattached only after a successful fetch for a logged-in user. Card and address edits
 * round-trip through form activities started with request codes 200 and 100 and return in
 * onActivityResult. Removals report through SettingsRepository callbacks that stop row spinners.
 * Connectivity and logout observers added in onCreate are removed in onDestroy.
 */
package com.mivevex.android.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import api.Controllers;

import app.auth.LoginController;

import com.mivevex.android.auth.LoginRequiredMessageFactory;
import app.download.ErrorResponse;
import app.model.FlagHolder;
import app.push.PushController;
import app.settings2.SettingsRepository;
import app.stats.StatsController;
import app.user.AccountApi;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.auth.model.AuthReferrer;
import com.mivevex.android.model.YumResponse;
import com.mivevex.android.purchasing.CreditCardFormActivity;
import com.mivevex.android.purchasing.ShippingAddressFormActivity;
import com.mivevex.android.push.preference.NotificationOptsPreference;
import com.mivevex.android.settings.preference.CreditCardPreference;
import com.mivevex.android.settings.preference.EmailOptsPreference;
import com.mivevex.android.settings.preference.LoginPreference;
import com.mivevex.android.settings.preference.ShippingAddressPreference;
import com.mivevex.android.shared.ui.MultilineSwitchPreference;
import com.mivevex.android.shared.util.Utils;
import com.mivevex.android.support.LegalWebviewActivity2;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.ViewUtils;
import com.mivevex.tellato.collection.data.CollectionEntry;
import com.mivevex.tellato.model.ModelController;
import com.mivevex.tellato.player.cache.AudioCache;
import com.mivevex.tellato.push.data.NotificationOptsResponse;
import com.mivevex.tellato.settings.data.EmailOptsResponse;
import com.mivevex.tellato.settings.data.SavedPurchasePrefsResponse;
import com.mivevex.shared.checkout.data.CreditCard;
import com.mivevex.shared.checkout.data.ShippingAddress;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import java.util.List;
import java.util.Observer;

import util.StringUtils;

import androidx.core.content.ContextCompat;

import connectivity.ConnectivityMonitor;

/**
 * Fragment for the user settings screen.
 */
public class SettingsFragment extends PreferenceFragment implements SettingsRepository.SavedPrefsCallback,
                                                                    SettingsRepository.RemoveAddressCallback,
                                                                    SettingsRepository.StoredCardCallback,
                                                                    AccountApi.AccountDeleteListener {
    public static final BCLog LOG = BCLog.UI_LOG;

    /**
     * Both are set in onCreate; updateDownloadsStorageSummary reads resources, so it relies on
     * onCreate having run first.
     */
    public TellaTo app;
    public Resources resources;

    /**
     * Detached category rows, captured by the hide methods just before removal so the show methods
     * can re-add the same objects; null when the category was not on screen at hide time.
     */
    public Preference shippingAddressCategory;
    public Preference creditCardCategory;
    /**
     * Last address bound to the shipping row, or null; openShippingAddressEditor seeds the form
     * with its ID and signature when it is set.
     */
    public ShippingAddress shippingAddress;

    /**
     * Banner row for the offline state, looked up in onCreate and added or removed by
     * setOfflineVisible.
     */
    public Preference offlinePreference;

    /**
     * Account deletion chain, all built in onCreate: first prompt, then a confirmation with a
     * username field, then a notice shown on mismatch.
     */
    public androidx.appcompat.app.AlertDialog deleteAccountDialog;
    public androidx.appcompat.app.AlertDialog deleteAccountConfirmDialog;
    public androidx.appcompat.app.AlertDialog incorrectUsernameDialog;
    /**
     * Text last typed into the confirmation field, compared with the stored username by exact,
     * case-sensitive equals.
     */
    public String confirmedUsername;

    /**
     * Relies on onCreate having built deleteAccountDialog before any click can arrive.
     */
    public Preference.OnPreferenceClickListener deleteAccountClickListener = preference -> {
        deleteAccountDialog.show();
        return true;
    };
    public Preference.OnPreferenceClickListener editProfileClickListener = preference -> {
        // Offline taps only show an alert. Online, the bio editor opens only when requireLogin
        // returns null, with EditProfileAuthPrompt supplying the login message.
        if (Platform.getNetwork().isConnected()) {
            if (Controllers.getLoginGate().requireLogin(null, new EditProfileAuthPrompt()) == null) {
                TellaTo.getInstance().openBioEditor();
            }
        } else {
            Controllers.getViewUtils().showOfflineAlert(getActivity());
        }
        return true;
    };

    public Preference.OnPreferenceClickListener logoutClickListener = preference -> {
        // Logout runs only from the positive button; both buttons dismiss the dialog.
        new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme)
            .setTitle(R.string.settings_prompt_logout_title)
            .setMessage(R.string.settings_prompt_logout)
            .setPositiveButton(R.string.settings_prompt_logout_positive, (di, which) -> {
                Controllers.getTalreviaFragmentHost().logout();
                di.dismiss();
            })
            .setNegativeButton(R.string.settings_prompt_logout_negative, (di, which) -> di.dismiss())
            .show();
        return true;
    };

    public Preference.OnPreferenceClickListener appHelpClickListener = preference -> {
        Controllers.getSupportController().sendFeedback(getActivity());
        return true;
    };

    public Preference.OnPreferenceClickListener privacyClickListener = preference -> {
        LegalWebviewActivity2.start(preference.getContext(),
                                    R.string.privacy_policy_activity_title,
                                    Controllers.getSupportController().getPrivacyPolicyUrl());
        return true;
    };

    public Preference.OnPreferenceClickListener legalInfoClickListener = preference -> {
        TellaTo.getInstance().openLegal();
        return true;
    };

    /**
     * Returning false rejects the change, so a non-Boolean value leaves the switch as it was; a
     * Boolean is written straight to AudioCache.
     */
    public Preference.OnPreferenceChangeListener downloadsCellChangeListener = (preference, newValue) -> {
        if (!(newValue instanceof Boolean)) {
            return false;
        }
        setDownloadsCellEnabled((Boolean)newValue);
        return true;
    };

    public Preference.OnPreferenceClickListener downloadsClearClickListener = preference -> {
        confirmClearDownloads();
        return true;
    };

    /**
     * Opens entry with no initial code, so Redeem starts disabled until at least 9 characters are
     * typed.
     */
    public Preference.OnPreferenceClickListener redeemCodeClickListener = preference -> {
        showRedeemCodeDialog(preference.getContext(), null);
        return true;
    };

    /**
     * Shared by the card row's add and update actions; the form is told to always store the card
     * and reports back to onActivityResult under request code 200.
     */
    public final View.OnClickListener creditCardClickListener = view -> {
        LOG.debug("Opening the credit card form");

        Intent intent = new Intent(view.getContext(), CreditCardFormActivity.class);
        intent.putExtra("com.mivevex.android.purchasing.showSaveCard", false);
        intent.putExtra("com.mivevex.android.purchasing.alwaysStoreCard", true);
        intent.putExtra("com.mivevex.android.purchasing.cardFromSettings", true);

        startActivityForResult(intent, 200);

        // Enter animation is the full-screen dialog slide; 0 means this screen plays no exit
        // animation.
        getActivity().overridePendingTransition(R.anim.fullscreen_dialog_in, 0);
    };

    /**
     * Confirms before deleting the stored card; positive runs deleteCreditCard, neutral only
     * cancels.
     */
    public final View.OnClickListener deleteCardClickListener = view -> {
        AlertDialog dialog = new AlertDialog.Builder(view.getContext(), R.style.DialogTheme)
                .setMessage(Utils.fromHtml(getString(R.string.settings_delete_card_confirm_title)))
                .setPositiveButton(R.string.settings_delete_card_confirm_ok, (dialogInterface, which) -> {
                    deleteCreditCard();
                    dialogInterface.dismiss();
                })
                .setNeutralButton(R.string.cancel_capital, (dialogInterface, which) -> dialogInterface.dismiss())
                .create();

        // Registered before show so the button colors are applied as soon as the buttons exist.
        dialog.setOnShowListener(new DeleteCardDialogShowListener(this, dialog));
        dialog.show();
    };

    public final View.OnClickListener shippingAddressEditListener = v -> openShippingAddressEditor(v.getContext());
    public final View.OnClickListener shippingAddressRemoveListener = v -> confirmDeleteAddress(v.getContext());
    /**
     * Ignores both arguments and rereads ConnectivityMonitor on every notification.
     */
    public final Observer offlineObserver = (observable, o) -> setOfflineVisible(ConnectivityMonitor.getInstance().isOnline());
    /**
     * Registered with the offline observer. A logout (a FlagHolder) puts a new fragment in this
     * one's place, whose onCreate picks the logged-out preferences.
     */
    public final Observer logoutObserver = (observable, o) -> {
        // Registered on LoginController.loginLog in onCreate for logged-in users. Only FlagHolder
        // notifications trigger a swap, isAdded skips detached fragments, and
        // commitAllowingStateLoss lets the replacement run even after the activity has saved its
        // state.
        if (o instanceof FlagHolder && isAdded()) {
            getFragmentManager().beginTransaction().replace(getId(), new SettingsFragment()).commitAllowingStateLoss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = TellaTo.getInstance();
        resources = app.getResources();
        boolean loggedIn = Login.getInstance().isLoggedIn();
        boolean networkAvailable = Platform.getNetwork().isConnected();

        // The layout is fixed for this fragment's lifetime; a later login change is handled by
        // replacing the whole fragment.
        addPreferencesFromResource(loggedIn ? R.xml.preferences : R.xml.preferences_logged_out);
        // root is used below to drop the emails and subscriptions rows.
        PreferenceScreen root = (PreferenceScreen)findPreference(getResources().getString(R.string.settings_root_id));

        // Lookups below are null-checked, so keys absent from the loaded layout are simply
        // skipped.
        final Preference usernamePreference = findPreference("username");
        if (usernamePreference != null) {
            usernamePreference.setSummary(Controllers.getBioController().getUsername());
        }

        final Preference emailPreference = findPreference("email");
        if (emailPreference != null) {
            emailPreference.setSummary(Controllers.getBioController().getPrimaryEmail());
        }

        Preference editProfilePreference = findPreference("editProfile");
        if (editProfilePreference != null) {
            editProfilePreference.setOnPreferenceClickListener(editProfileClickListener);
        }

        Preference emailPrefs = findPreference("emails");
        // The emails row is removed when the user has no PayPal emails.
        if (Controllers.getBioController().getPaypalEmails().isEmpty()) {
            root.removePreference(emailPrefs);
        }

        Preference subscriptions = findPreference("subscriptions");
        // The subscriptions row stays only when at least one subscription exists.
        if (subscriptions != null && Controllers.getSubscriptionsController().getSubscriptions().isEmpty()) {
            root.removePreference(subscriptions);
        }

        Preference loginPreference = findPreference("loginSignup");
        if (loginPreference instanceof LoginPreference) {
            ((LoginPreference)loginPreference).setLoginCallback(() -> {});
        }

        Preference logoutPreference = findPreference("logout");
        if (logoutPreference != null) {
            logoutPreference.setOnPreferenceClickListener(logoutClickListener);
        }

        Preference appHelpPreference = findPreference("appHelp");
        if (appHelpPreference != null) {
            appHelpPreference.setOnPreferenceClickListener(appHelpClickListener);
        }

        Preference privacyPreference = findPreference("privacy");
        if (privacyPreference != null) {
            privacyPreference.setOnPreferenceClickListener(privacyClickListener);
        }

        Preference legalInfoPreference = findPreference("legalInfo");
        if (legalInfoPreference != null) {
            legalInfoPreference.setOnPreferenceClickListener(legalInfoClickListener);
        }

        // Both purchase categories start hidden and reappear only through onResult. Hiding must
        // happen here, while they are still attached, because hide captures the references that
        // show later re-adds.
        hideCreditCardCategory();
        hideShippingAddressCategory();
        if (loggedIn) {
            // The response arrives in onResult; logged-out users never fetch, so their categories
            // stay hidden.
            getSavedPrefsManager().fetchSavedPrefs(this);
        }

        Preference downloadsCellPreference = findPreference("downloadsCell");
        if (downloadsCellPreference != null) {
            // The switch mirrors the cache's current mobile-download setting, and changes flow
            // back through downloadsCellChangeListener.
            boolean downloadsAllowed = AudioCache.getInstance().allowsMobileDownloads();
            ((MultilineSwitchPreference)downloadsCellPreference).setChecked(downloadsAllowed);
            downloadsCellPreference.setOnPreferenceChangeListener(downloadsCellChangeListener);
        }

        if (findPreference("downloadsStorage") != null) {
            // false means the summary uses the real byte and entry counts from the cache.
            updateDownloadsStorageSummary(false);
        }

        Preference downloadsClearPreference = findPreference("downloadsClear");
        if (downloadsClearPreference != null) {
            downloadsClearPreference.setOnPreferenceClickListener(downloadsClearClickListener);
        }

        updatePushNotificationOpts();

        Preference emailOptPreference = findPreference("emailNotificationOpts");
        if (emailOptPreference instanceof EmailOptsPreference) {
            final EmailOptsPreference emailOptsPreference = (EmailOptsPreference)emailOptPreference;
            // Options are fetched only for a logged-in, email-verified user with network. Every
            // other case shows the empty state and calls checkEmailVerified.
            if (loggedIn && Controllers.getLoginGate().isEmailVerified() && networkAvailable) {
                Controllers.getSettingsStore()
                    .fetchEmailOpts(true)
                    .addSuccessListener(new Promise.MainThreadSuccessListener<List<EmailOptsResponse.EmailOpt>>() {
                        @Override
                        public void onSuccessOnMainThread(List<EmailOptsResponse.EmailOpt> items) {
                            // A null or empty list shows the empty state instead of an empty
                            // option list.
                            if (items != null && items.size() > 0) {
                                emailOptsPreference.setOptions(items);
                            } else {
                                emailOptsPreference.showEmptyState();
                            }
                        }
                    })
                    .addFailureListener(new Promise.MainThreadFailureListener() {
                        @Override
                        public void onFailureOnMainThread(String message, Throwable e) {
                            LOG.errorException(e, message);
                            emailOptsPreference.showEmptyState();
                        }
                    });
            } else {
                emailOptsPreference.showEmptyState();
                Controllers.getLoginGate().checkEmailVerified();
            }
        }

        Preference redeemCodePreference = findPreference("redeemCode");
        if (redeemCodePreference != null) {
            redeemCodePreference.setOnPreferenceClickListener(redeemCodeClickListener);
        }

        offlinePreference = findPreference("offline");
        // Observers are added only when logged in; onDestroy removes both.
        if (loggedIn) {
            Platform.getNetwork().getObservable().addObserver(offlineObserver);
            LoginController.loginLog.addObserver(logoutObserver);
            if (ConnectivityMonitor.getInstance().isOnline()) {
                // The banner starts hidden when already online; offlineObserver adds or removes it
                // afterward.
                getPreferenceScreen().removePreference(offlinePreference);
            }
        }

        final Preference deletePreference = findPreference("delete");
        if (deletePreference != null) {
            deletePreference.setOnPreferenceClickListener(deleteAccountClickListener);
        }

        // The deletion dialogs are built once per fragment and reused on every tap; positive here
        // closes this dialog and opens the username confirmation.
        deleteAccountDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.settings_prompt_delete_account_title)
                .setMessage(R.string.settings_prompt_delete_account)
                .setPositiveButton(R.string.settings_prompt_delete_account_positive, (dialog, which) -> {
                    dialog.dismiss();
                    deleteAccountConfirmDialog.show();
                }).setNegativeButton(R.string.settings_prompt_delete_account_negative, (dialog, which) -> dialog.dismiss()).create();
        // A single field is reused across shows; it is cleared after each positive press so the
        // next attempt starts empty.
        final EditText promptEditText = new EditText(getContext());
        promptEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        deleteAccountConfirmDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.settings_prompt_delete_account_second_title)
                .setMessage(R.string.settings_second_prompt_delete_account)
                .setView(promptEditText)
                .setPositiveButton(R.string.settings_prompt_delete_account_positive, (dialog, which) -> {
                    confirmedUsername = promptEditText.getText().toString();
                    // A different case or an extra space counts as a mismatch and opens
                    // incorrectUsernameDialog; a match starts the delete request with this
                    // fragment as its AccountDeleteListener.
                    if (confirmedUsername.equals(Controllers.getBioController().getUsername())) {
                        dialog.dismiss();
                        AccountApi.getInstance().deleteAccount(SettingsFragment.this);
                    } else {
                        dialog.dismiss();
                        incorrectUsernameDialog.show();
                    }
                    promptEditText.setText("");
                }).setNegativeButton(R.string.settings_prompt_delete_account_negative, (dialog, which) -> dialog.dismiss()).create();
        incorrectUsernameDialog = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setTitle(R.string.settings_delete_account_incorrect_username)
                .setMessage(R.string.settings_delete_account_username_prompt)
                .setPositiveButton(R.string.dialog_string_ok, (dialog, which) -> dialog.dismiss()).create();
    }

    @Override
    public void onDestroy() {
        // Removes both observers added in onCreate so neither calls into this fragment after
        // destruction.
        Platform.getNetwork().getObservable().deleteObserver(offlineObserver);
        LoginController.loginLog.deleteObserver(logoutObserver);
        super.onDestroy();
    }

    /**
     * Called only after the API 33 check in updatePushNotificationOpts, the level at which
     * POST_NOTIFICATIONS became a runtime permission.
     */
    private boolean hasNotificationPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResult(SavedPurchasePrefsResponse prefs, Throwable e) {
        // On error or a null response only the shipping category is hidden again; onCreate already
        // hid both, so the card category stays hidden too.
        if (e != null || prefs == null) {
            String errMsg = e == null ? "empty response" : e.getLocalizedMessage();
            LOG.error("There was an error fetching the user's saved purchase prefs; " + errMsg);
            hideShippingAddressCategory();
            return;
        }

        // Login state is rechecked when the response arrives; a user who is no longer logged in
        // gets both categories hidden.
        if (!Login.getInstance().isLoggedIn()) {
            hideCreditCardCategory();
            hideShippingAddressCategory();
            return;
        }

        // show the credit card category and its stored card
        showCreditCardCategory();
        // The card category is shown even when getStoredCard returns null; showCreditCard binds
        // whatever value it receives.
        showCreditCard(prefs.getStoredCard());

        // show the shipping address category if we have one
        if (prefs.getDefaultShippingAddress() != null) {
            showShippingAddressCategory();
            showShippingAddress(prefs.getDefaultShippingAddress());
        }
    }

    @Override
    public void onDeleteAccountSucceeded() {
        // The success event is recorded before logout, and stats are sent last, after logout.
        Controllers.getViewUtils().onAccountDeleted(getActivity());
        StatsController.getInstance().recordEvent("settings_delete_account_succeeded");
        Controllers.getTalreviaFragmentHost().logout();
        StatsController.getInstance().sendStats(true);
    }

    @Override
    public void onDeleteAccountFailed() {
        // Failure keeps the user logged in and only shows an error dialog.
        StatsController.getInstance().recordEvent("settings_delete_account_failed");
        new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.DialogTheme).setTitle(R.string.settings_delete_account_error)
                .setMessage(R.string.settings_delete_account_error_message)
                .setPositiveButton(R.string.dialog_string_ok, (dialog, which) -> dialog.dismiss()).show();
    }

    // ==============================
    // Subviews
    public final void hideShippingAddressCategory() {
        // Once removed, the category is no longer found by findPreference, so a second hide call
        // sets the field to null and the matching show does nothing.
        shippingAddressCategory = findPreference("shippingAddressCategory");
        if (shippingAddressCategory != null) {
            getPreferenceScreen().removePreference(shippingAddressCategory);
        }
    }

    public final void showShippingAddressCategory() {
        // Re-adds the object captured by the last hide; when nothing was captured, the screen is
        // left unchanged.
        if (shippingAddressCategory != null) {
            getPreferenceScreen().addPreference(shippingAddressCategory);
        }
    }

    public final void hideCreditCardCategory() {
        creditCardCategory = findPreference("creditCardCategory");
        if (creditCardCategory != null) {
            getPreferenceScreen().removePreference(creditCardCategory);
        }
    }

    public final void showCreditCardCategory() {
        if (creditCardCategory != null) {
            getPreferenceScreen().addPreference(creditCardCategory);
        }
    }

    /**
     * Null clears the field and removes the whole shipping category from the root screen; a
     * non-null address is bound into the row together with its edit and remove actions.
     */
    public void showShippingAddress(ShippingAddress address) {
        shippingAddress = address;
        if (address == null) {
            PreferenceScreen screen = (PreferenceScreen)findPreference(getResources().getString(R.string.settings_root_id));
            Preference shippingPreferenceCategory = findPreference("shippingAddressCategory");
            if (screen != null && shippingPreferenceCategory != null) {
                screen.removePreference(shippingPreferenceCategory);
            }
        } else {
            Preference pref = findPreference("shippingAddress");
            Context context = pref.getContext();
            if (context != null && pref instanceof ShippingAddressPreference) {
                ShippingAddressPreference sahPref = (ShippingAddressPreference)pref;
                sahPref.bindAddress(context, address);
                sahPref.setUpdateListener(shippingAddressEditListener);
                sahPref.setDeleteListener(shippingAddressRemoveListener);
            }
        }
    }

    /**
     * Does nothing when the row is missing or not a ShippingAddressPreference, for example after
     * its category was removed.
     */
    public final void setShippingAddressLoading(boolean loading) {
        Preference pref = findPreference("shippingAddress");
        if (pref instanceof ShippingAddressPreference) {
            ShippingAddressPreference sahPref = (ShippingAddressPreference)pref;
            if (loading) {
                sahPref.showProgress();
            } else {
                sahPref.hideProgress();
            }
        }
    }

    /**
     * Also called with null after a card is removed; the add and update actions both open the card
     * form.
     */
    public void showCreditCard(CreditCard card) {
        Preference pref = findPreference("creditCard");
        Context context = pref.getContext();

        if (context == null || !(pref instanceof CreditCardPreference)) {
            return;
        }

        final CreditCardPreference ccPref = (CreditCardPreference)pref;
        ccPref.bindCard(context, card);
        ccPref.setAddListener(creditCardClickListener);
        ccPref.setUpdateListener(creditCardClickListener);
        ccPref.setDeleteListener(deleteCardClickListener);
    }

    public final void setCreditCardLoading(boolean loading) {
        Preference pref = findPreference("creditCard");
        if (pref instanceof CreditCardPreference) {
            CreditCardPreference ccPref = (CreditCardPreference)pref;
            if (loading) {
                ccPref.showProgress();
            } else {
                ccPref.hideProgress();
            }
        }
    }

    // ==============================
    // Data
    public final SettingsRepository getSavedPrefsManager() {
        return SettingsRepository.getInstance();
    }

    // ==============================
    // User Interaction
    public final void confirmDeleteAddress(final Context context) {
        // Follows the same pattern as the card delete dialog: positive runs deleteShippingAddress,
        // neutral cancels, and the show listener recolors the buttons once they exist.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.DialogTheme)
                .setMessage(Utils.fromHtml(getString(R.string.settings_delete_address_confirm_title)))
                .setPositiveButton(R.string.settings_delete_address_confirm_ok, (dialogInterface, which) -> {
                    deleteShippingAddress();
                    dialogInterface.dismiss();
                })
                .setNeutralButton(R.string.cancel_capital, (dialogInterface, which) -> dialogInterface.dismiss())
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.error_red));
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                      .setTextColor(getResources().getColor(R.color.black));
            }
        });
        dialog.show();
    }

    /**
     * Shows the row spinner, then asks the repository; the result comes back through
     * onAddressRemoved or onRemoveAddressError.
     */
    public void deleteShippingAddress() {
        LOG.debug("Removing the user's saved shipping address");
        setShippingAddressLoading(true);
        getSavedPrefsManager().removeDefaultShippingAddress(this);
    }

    @Override
    public void onAddressRemoved(ErrorResponse response) {
        LOG.debug("User's shipping address removed successfully");
        // The spinner is not stopped here because showShippingAddress(null) removes the whole
        // category, row included.
        shippingAddress = null;
        showShippingAddress(null);
    }

    @Override
    public void onRemoveAddressError(Throwable error) {
        LOG.debug("Error removing the user's shipping address");
        // The address row stays as it was; only the spinner is stopped.
        showMessageDialog(null, getString(R.string.settings_error_address_not_deleted));
        setShippingAddressLoading(false);
    }

    public void deleteCreditCard() {
        LOG.debug("Removing the user's stored credit card");
        setCreditCardLoading(true);
        getSavedPrefsManager().removeStoredCard(this);
    }

    /**
     * StoredCardCallback success for removeStoredCard: the spinner stops and the row is rebound
     * with no card.
     */
    @Override
    public void onSuccess(ErrorResponse response) {
        LOG.debug("User's stored card removed successfully");
        setCreditCardLoading(false);
        showCreditCard(null);
    }

    @Override
    public void onError(Throwable error) {
        LOG.debug("Error removing the user's stored credit card");
        showMessageDialog(null, getString(R.string.settings_error_card_not_deleted));
        setCreditCardLoading(false);
    }

    // ==============================
    // Convenience
    public final void openShippingAddressEditor(Context context) {
        LOG.debug("Opening the default shipping address editor");

        Intent intent = new Intent(context, ShippingAddressFormActivity.class);
        // With a current address the form is seeded to edit it; without one, no seed extras are
        // sent.
        if (shippingAddress != null) {
            intent.putExtra("com.mivevex.android.purchasing.seedAddressID", shippingAddress.getAddressID());
            intent.putExtra("com.mivevex.android.purchasing.seedAddressSig", shippingAddress.getSignature());
            intent.putExtra("com.mivevex.android.purchasing.addressFromSettings", true);
        }
        intent.putExtra("com.mivevex.android.purchasing.showSaveAddress", false);
        intent.putExtra("com.mivevex.android.purchasing.alwaysSaveAddress", true);

        // Request code 100 is matched in onActivityResult.
        startActivityForResult(intent, 100);

        getActivity().overridePendingTransition(R.anim.fullscreen_dialog_in, 0);
    }

    /**
     * On confirm, the summary is zeroed and the clear row is disabled before the cache is cleared,
     * so the screen updates without waiting; nothing here enables the row again.
     */
    public final void confirmClearDownloads() {
        Controllers.getViewUtils().showConfirmDialogRes(getActivity(), R.string.settings_prompt_clear_audio,
                                            new ViewUtils.ConfirmListener() {
            @Override
            public void onPositive() {
                updateDownloadsStorageSummary(true);
                Preference downloadsClearPreference = findPreference("downloadsClear");
                if (downloadsClearPreference != null) {
                    downloadsClearPreference.setEnabled(false);
                }

                new AsyncTask<Void,Void,Void>() {
                    @Override
                    public Void doInBackground(Void... params) {
                        // Runs off the main thread; the cache_clear event is recorded in
                        // onPostExecute after clearAllAsync returns.
                        AudioCache.getInstance().clearAllAsync();
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        StatsController.getInstance().recordEvent("cache_clear");
                    }
                }.execute();
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * bytesCleared true forces zero bytes and zero items without querying the cache. Example: 3
     * entries select the plural form for 3, format it with 3, and place it after the formatted
     * byte size in the usage string.
     */
    public final void updateDownloadsStorageSummary(boolean bytesCleared) {
        Preference downloadsStoragePreference = findPreference("downloadsStorage");
        if (downloadsStoragePreference != null) {
            AudioCache audioCache = AudioCache.getInstance();

            double bytesDownloaded = bytesCleared ? 0.0 : audioCache.getCurrentCacheBytes();
            int itemsDownloaded = bytesCleared ? 0 : audioCache.getEntryCount();

            CharSequence downloadedSummary = Utils.formatLinkText(
                    String.format(resources.getString(R.string.settings_downloads_storage_usage),
                    StringUtils.formatBytes(bytesDownloaded),
                    String.format(getResources().getQuantityString(R.plurals.num_items, itemsDownloaded), itemsDownloaded)
            ), null, resources.getColor(R.color.bcTextDarkGray));

            downloadsStoragePreference.setSummary(downloadedSummary);
        }
    }

    public final void setDownloadsCellEnabled(Boolean allow) {
        AudioCache audioCache = AudioCache.getInstance();
        audioCache.setAllowMobileDownloads(allow);
    }

    /**
     * Chooses one of three states for the push row: a permission prompt, loaded options, or an
     * empty summary.
     */
    public void updatePushNotificationOpts() {
        Preference pushPreference = findPreference("pushNotificationOpts");
        boolean isLoggedIn = Login.getInstance().isLoggedIn();
        boolean isNetworkAvailable = Platform.getNetwork().isConnected();
        if (pushPreference instanceof NotificationOptsPreference) {
            final NotificationOptsPreference pushOptsPreference = (NotificationOptsPreference) pushPreference;
            // On Android 13 and later without notification permission, the row gets an enable
            // action instead of options; a click asks the host SettingsActivity for permission and
            // returns false under any other host.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()) {
                Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (getActivity() instanceof SettingsActivity) {
                            ((SettingsActivity)getActivity()).requestNotificationPermission();
                            return true;
                        }
                        return false;
                    }
                };
                pushOptsPreference.addEnablePreference(listener);
            } else if (isLoggedIn && isNetworkAvailable) {
                // Loads only for a logged-in user with network; an empty list or a failure shows
                // the empty summary.
                Controllers.getPushController().loadNotificationOpts(new PushController.OptInListener() {
                    @Override
                    public void onOptInsLoaded(List<NotificationOptsResponse.NotificationOpt> result) {
                        if (result.size() > 0) {
                            pushOptsPreference.populate(result);
                        } else {
                            pushOptsPreference.showEmptySummary();
                        }
                    }

                    @Override
                    public void onOptInsFailed(Throwable t) {
                        LOG.errorException(t, "failed to get push opts");
                        pushOptsPreference.showEmptySummary();
                    }
                }, true);
            } else {
                pushOptsPreference.showEmptySummary();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request codes match those used to start the forms: 100 for the address and 200 for
        // the card. A result code of 1 carries the saved object in the extras and binds it;
        // Activity.RESULT_OK (-1) shows an error dialog; any other code, such as a cancel (0),
        // does nothing.
        if (requestCode == 100) {
            if (resultCode == 1) {
                showShippingAddress((ShippingAddress)data.getSerializableExtra("com.mivevex.android.purchasing.shippingAddress"));

                StatsController.getInstance().recordEvent("settings_save_address");
            } else if (resultCode == Activity.RESULT_OK) {
                showMessageDialog("Error", "Unable to save shipping address. Please try again later.");
            }
        } else if (requestCode == 200) {
            if (resultCode == 1) {
                showCreditCard((CreditCard)data.getSerializableExtra("com.mivevex.android.purchasing.creditCard"));

                StatsController.getInstance().recordEvent("settings_save_cc");
            } else if (resultCode == Activity.RESULT_OK) {
                showMessageDialog("Error", "Unable to save credit card. Please try again later.");
            }
        }
    }

    /**
     * Has only a neutral OK button; the removal error callbacks pass a null title.
     */
    public final void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.util_label_ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Builds the redeem entry dialog. When given an initial code, the whole code is pre-selected
     * so typing replaces it.
     */
    public final void showRedeemCodeDialog(final Context context, final String initialCode) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(R.string.redeem_code_title);
        builder.setMessage(R.string.redeem_code_message);

        final EditText textField = new EditText(context);
        if (initialCode != null) {
            textField.setText(initialCode);
            textField.setSelection(0, initialCode.length());
        }
        builder.setView(textField);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel_capital, (dialog, which) -> dialog.dismiss());
        // Redeem sends the typed text. Success reaches showRedeemSuccessDialog and failure reaches
        // showRedeemCodeInvalidDialog through the two callback classes, and Try again there
        // reopens this dialog with the same code.
        builder.setPositiveButton(R.string.redeem, (dialog, which) -> Controllers.getCollectionController()
                .fetchYumResponse(textField.getText().toString())
                .addSuccessListener(new RedeemSuccessCallback(SettingsFragment.this, context))
                .addFailureListener(new RedeemFailureCallback(SettingsFragment.this, context, textField)));

        final AlertDialog redeemDialog = builder.create();

        // automatically show soft keyboard
        redeemDialog.setOnShowListener(dialog -> {
            textField.requestFocus();
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(textField, InputMethodManager.SHOW_IMPLICIT, null);
        });
        // Hides the keyboard on every kind of dismissal, including cancel and back.
        redeemDialog.setOnDismissListener(dialog -> ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(textField.getWindowToken(), 0));
        // Display the dialog before setting the OK button state
        redeemDialog.show();

        // Automatically enable OK button if code is the right length
        textField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: 8 characters keep Redeem disabled, typing a 9th enables it, and
                // deleting back to 8 disables it again.
                if (s != null && s.length() >= 9) {
                    redeemDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    redeemDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Must run after show because getButton returns null until then. A pre-filled code starts
        // the button enabled even when it is shorter than 9 characters, since the watcher reacts
        // only to edits.
        redeemDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!StringUtils.isEmpty(initialCode));
    }

    public final void showRedeemSuccessDialog(final Context context, YumResponse yumResponse) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        // Looks up the redeemed item in the local collection; with no entry, title and artist both
        // stay null.
        CollectionEntry entry = ModelController.getInstance().getCollectionEntryFor(yumResponse.getTalreviaType(), yumResponse.getTalreviaID());
        String albumTitle = null;
        String artistName = null;
        if (entry != null) {
            albumTitle = entry.getTitle();
            artistName = entry.getArtist();
        }

        builder.setTitle(R.string.success_exclamation);
        final String message;
        // No title uses the generic message, a title without an artist uses the title-only
        // template, and both fill the full template. Example: title present with a null artist
        // gives the no_artist template filled with the title.
        if (albumTitle == null) {
            message = context.getString(R.string.redemption_success_message_template_no_title);
        } else if (artistName == null) {
            message = context.getString(R.string.redemption_success_message_template_no_artist, albumTitle);
        } else {
            message = context.getString(R.string.redemption_success_message_template, albumTitle, artistName);
        }
        builder.setMessage(message);
        builder.setCancelable(true);
        // Type "t" labels the button as view track; every other type shows view album.
        final int positiveButtonResID = yumResponse.getTalreviaType().equals("t") ? R.string
                .code_redeem_success_view_track : R.string.code_redeem_success_view_album;
        builder.setPositiveButton(positiveButtonResID, (dialog, which) -> {
            Intent intent = Controllers.getViewUtils().createTalreviaIntent(context,
                                                                      yumResponse.getTalreviaType(),
                                                                      yumResponse.getTalreviaID(),
                                                                      -1L,
                                                                      false);
            // Opens the talrevia under the collection stack.
            intent.putExtra("RootActivityStackID", R.id.switcher_collection);
            startActivity(intent);
        });
        builder.setNegativeButton(R.string.dismiss_capitalized, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Reached from RedeemFailureCallback with the failed code; Try again dismisses this dialog and
     * reopens entry pre-filled with that code, so the user can correct it instead of retyping.
     */
    public final void showRedeemCodeInvalidDialog(final Context context, final String initialCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        builder.setTitle(R.string.redeem_code_invalid_title);
        builder.setMessage(R.string.redeem_code_invalid_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.try_again_capitalized, (dialog, which) -> {
            dialog.dismiss();
            showRedeemCodeDialog(context, initialCode);
        });
        builder.setNegativeButton(R.string.dismiss_capitalized, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * true removes the banner and false adds it; offlineObserver supplies ConnectivityMonitor's
     * current state.
     */
    public final void setOfflineVisible(boolean isOnline) {
        PreferenceScreen screen = getPreferenceScreen();
        if (isOnline) {
            screen.removePreference(offlinePreference);
        } else {
            screen.addPreference(offlinePreference);
        }
    }

    /**
     * Supplies the login prompt text for the edit-profile gate, with AuthReferrer.NONE as the
     * referrer.
     */
    public static class EditProfileAuthPrompt implements LoginRequiredMessageFactory {
        @Override
        public String buildLoginRequiredMessage() {
            return TellaTo.getInstance().getString(R.string.edit_profile_login_required_message);
        }

        @Override
        public AuthReferrer getReferrer() {
            return AuthReferrer.NONE;
        }
    }
}
