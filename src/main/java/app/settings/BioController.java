/*
 * Keeps the signed-in fan's profile in a private SharedPreferences file and syncs it with the
 * profile API. Two bootstrap listeners fill it: one saves the server's fan record, the other
 * caches the precanned banner list. Getters read single keys and fall back to BioDefaults, and
 * buildEditableBio gathers the keys into an editable bio. saveEditableBio writes a bio back
 * locally and also sends it remotely when availability reports the API reachable. As an Observer,
 * the controller takes its availability check from an ApisReadyEvent and deletes its stored files
 * and prefs on a FlagHolder, and it announces changes as events through notifier.
 */
package app.settings;

import api.Apis;
import api.Controllers;
import com.mivevex.generated.ApisReadyEvent;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivevex.android.TellaTo;
import com.mivevex.android.settings.model.EditableBio;
import com.mivevex.android.shared.location.LocationItem;
import com.mivevex.android.settings.model.MakeImageResponse;
import com.mivevex.android.settings.model.PrecannedBanner;
import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.sync.data.BootstrapResponse;
import com.mivevex.tellato.user.data.FanInfo;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.util.WeakObservable;

import app.auth.AvailabilityCheck;

import com.mivevex.android.upload.BitmapUploader;

import app.model.FlagHolder;

import com.mivevex.android.root.BootstrapController;

import app.user.FanSession;

import app.settings.events.BioChangedEvent;
import app.settings.events.PaypalEmailsChangedEvent;

import app.stats.StatsController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import util.StringUtils;

import app.collection.CollectionContainerFragment;

import profile.api.ProfileApi;

import static com.mivevex.shared.util.BCLog.DATA_LOG;

public class BioController implements Observer {
    public final SharedPreferences prefs;
    public final FanInfoBootstrapListener fanInfoListener;
    public final BannersBootstrapListener bannersListener;
    public final ProfileApi bioRepository;
    public final BitmapUploader uploader;
    /**
     * Guards reads and writes of banners; no other field is accessed under this lock.
     */
    public final Object lock = new Object();
    public BioDefaults defaults;
    public PrecannedBanner[] banners;

    public final Observable notifier = new WeakObservable("bio-controller");
    /**
     * Null until update receives an ApisReadyEvent or setAvailability is called; every check
     * treats null as unavailable.
     */
    public AvailabilityCheck availability;
    /**
     * The public name the signup response suggested, for the post-signup bio prompt.
     */
    public String suggestedName;
    public boolean showedPostAuthBioPrompt;

    /**
     * Wires the controller to app-wide singletons: the settings store supplies the defaults, and
     * the prefs are the same "bio_controller" file that migrateLegacyPreferences reads.
     */
    public BioController() {
        this(Controllers.getBootstrapController(),
                Controllers.getSettingsStore(),
                Controllers.getUploadController(),
                Apis.getProfileApi(),
                TellaTo.getInstance().getSharedPreferences("bio_controller", Context.MODE_PRIVATE),
                Controllers.getObservable(),
                TellaTo.appEvents);
    }

    public BioController(
        BootstrapController bootstrap,
        BioDefaults defaults,
        BitmapUploader uploader,
        ProfileApi bioRepository,
        SharedPreferences prefs,
        Observable fanSession,
        Observable appLifecycle) {
        this.bioRepository = bioRepository;
        this.uploader = uploader;
        this.defaults = defaults;

        // Both listeners are registered here, so they receive bootstrap responses from the moment
        // this object exists.
        fanInfoListener = new FanInfoBootstrapListener(this);
        bannersListener = new BannersBootstrapListener(this);
        bootstrap.addBootstrapListener(fanInfoListener);
        bootstrap.addBootstrapListener(bannersListener);

        this.prefs = prefs;

        fanSession.addObserver(this);
        appLifecycle.addObserver(this);
    }

    /**
     * When a positive id is stored and the flag is unset, passes that id and the stored username
     * to FanSession and then sets bootstrap_migrated, so each later call returns early.
     */
    public static void migrateLegacyPreferences() {
        SharedPreferences oldPrefs = TellaTo.getInstance().getSharedPreferences("bio_controller", Context.MODE_PRIVATE);

        if (oldPrefs == null) return;

        long fanId = oldPrefs.getLong("id", 0L);

        if (fanId <= 0L || oldPrefs.getBoolean("bootstrap_migrated", false)) {
            // Nothing stored to migrate, or already migrated
            return;
        }

        FanInfo fanInfo = new FanInfo(
            fanId,
            oldPrefs.getString("username", "")
        );

        FanSession.updateLoggedInFan(fanInfo);

        SharedPreferences.Editor editor = oldPrefs.edit();
        editor.putBoolean("bootstrap_migrated", true);
        editor.apply();
    }

    public long getId() {
        return prefs.getLong("id", defaults.getDefaultId());
    }

    public boolean isPrivate() {
        return prefs.getBoolean("private", defaults.isDefaultPrivate());
    }

    public String getPrimaryEmail() {
        return prefs.getString("primary_email", defaults.getDefaultPrimaryEmail());
    }

    public String getUsername() {
        return prefs.getString("username", defaults.getDefaultUsername());
    }

    public long getImageId() {
        return prefs.getLong("image_id", defaults.getDefaultImageId());
    }

    public long getBannerImageId() {
        return prefs.getLong("banner_image_id", defaults.getDefaultBannerImageId());
    }

    public boolean isBannerCustom() {
        return prefs.getBoolean("banner_is_custom", false);
    }

    /**
     * An empty name, which saveEditableBio stores when the bio has none, falls back to the
     * username.
     */
    public String getDisplayName() {
        if (StringUtils.isEmpty(getName())) {
            return getUsername();
        } else {
            return getName();
        }
    }

    public String getName() {
        return prefs.getString("name", defaults.getDefaultName());
    }

    public String getBio() {
        return prefs.getString("bio", defaults.getDefaultBio());
    }

    public String getLocationName() {
        return prefs.getString("location_name", defaults.getDefaultLocationName());
    }

    public String getWebsite() {
        return prefs.getString("website", defaults.getDefaultWebsite());
    }

    /**
     * The fan's page path on the server ("/" + username), or null when no username is stored.
     */
    public String getBaseUrl() {
        return StringUtils.isEmpty(getUsername()) ? null : "/" + getUsername();
    }

    public String getImagePath() {
        return prefs.getString("image_path", null);
    }

    public String getBannerImagePath() {
        return prefs.getString("banner_image_path", null);
    }

    /**
     * Paths and the stored-only location are exported when availability is null or reports
     * unavailable; online, the bio takes defaults and carries no file paths.
     */
    public EditableBio getEditableBio() {
        return buildEditableBio(availability == null || !availability.isAvailable());
    }

    public EditableBio buildEditableBio(boolean exportPaths) {
        EditableBio bio = new EditableBio();

        // Online, keys missing from prefs take the BioDefaults values; offline they stay null or
        // -1, so the bio holds only what was stored locally.
        boolean online = availability != null && availability.isAvailable();

        bio.setName(prefs.getString("name", (online ? defaults.getDefaultName() : null)));
        bio.setBio(prefs.getString("bio", (online ? defaults.getDefaultBio() : null)));
        bio.setWebsite(prefs.getString("website", (online ? defaults.getDefaultWebsite() : null)));
        bio.setImageId(prefs.getLong("image_id", (online ? defaults.getDefaultImageId() : -1)));
        bio.setBannerId(prefs.getLong("banner_image_id", (online ? defaults.getDefaultBannerImageId() : -1)));

        // saveFanInfo stores -1 for a custom banner and Long.MAX_VALUE otherwise, so a non-custom
        // server banner passes this check and is treated as precanned, while a custom one or a
        // missing key does not.
        if (prefs.getLong("precanned_banner_id", -1L) > -1L) {
            bio.setPrecannedBannerId(
                prefs.getLong("precanned_banner_id", -1L),
                prefs.getLong("banner_image_id", (online ? defaults.getDefaultBannerImageId() : -1))
            );
        }

        if (exportPaths) {
            // In this branch a location is added only when a non-empty name is stored.
            if (!StringUtils.isEmpty(prefs.getString("location_name", null))) {
                bio.setLocation(new LocationItem(
                    prefs.getString("location_name", null),
                    prefs.getString("location_value", null),
                    prefs.getLong("location_id", -1L)
                ));
            }

            // Get paths if exporting
            bio.setImageStoragePath(prefs.getString("image_path", null));
            bio.setBannerImageStoragePath(prefs.getString("banner_image_path", null));

        } else {

            // Location from prefs, falling back to the default location name
            bio.setLocation(new LocationItem(
                prefs.getString("location_name", defaults.getDefaultLocationName()),
                prefs.getString("location_value", defaults.getDefaultLocationName()),
                prefs.getLong("location_id", -1L)));

            // Without export the bio carries no local file paths, so saving it stores null for
            // both.
            bio.setImageStoragePath(null);
            bio.setBannerImageStoragePath(null);
        }

        return bio;
    }

    public Set<String> getPaypalEmails() {
        // Copies the stored set into a new HashSet, because putPaypalEmails mutates the result
        // with removeAll and must not touch the set SharedPreferences returned.
        return new HashSet<>(prefs.getStringSet("paypal_emails", defaults.getDefaultPaypalEmails()));
    }

    public PrecannedBanner[] getBanners() {
        synchronized (lock) {
            if (this.banners != null) {
                return this.banners;
            } else {
                // Before the banners bootstrap has run this gives an empty array, never null.
                return new PrecannedBanner[0];
            }
        }
    }

    /**
     * Save a FanInfo.
     * Will notify observers if emails change.
     */
    public void saveFanInfo(FanInfo info, boolean notify) {
        // All keys go through one editor and one apply, except that putPaypalEmails may apply this
        // editor early and sends its own PaypalEmailsChangedEvent even when notify is false.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("id", info.getID());
        editor.putBoolean("private", info.isPrivate());
        editor.putString("name", info.getName());
        editor.putString("username", info.getUsername());
        editor.putString("primary_email", info.getPrimaryEmail());
        editor.putString("website", info.getWebsiteURL());
        putPaypalEmails(editor, info.getPaypalEmails());

        // A missing image id removes the key, so getImageId then returns the default.
        if (info.getImageID() == null) {
            editor.remove("image_id");
        } else {
            editor.putLong("image_id", info.getImageID());
        }

        if (info.getBannerImageID() == null) {
            editor.remove("banner_image_id");
            editor.remove("precanned_banner_id");
            editor.putBoolean("banner_is_custom", false);
        } else {
            editor.putLong("banner_image_id", info.getBannerImageID());
            editor.putBoolean("banner_is_custom", info.isBannerCustom());
            // -1 marks a custom banner and Long.MAX_VALUE a precanned one, matching the > -1 test
            // in buildEditableBio.
            editor.putLong("precanned_banner_id", info.isBannerCustom() ? -1L : Long.MAX_VALUE);
        }

        if (info.getLocation() == null) {
            editor.remove("location_name");
            editor.remove("location_value");
            editor.remove("location_id");
        } else {
            FanInfo.Location location = info.getLocation();
            // The IDs are copied before sorting, so the FanInfo's own collection is left as it
            // was. The smallest ID by natural ordering supplies the stored value and numeric id,
            // and an empty ID collection makes get(0) throw IndexOutOfBoundsException.
            List<FanInfo.Location.ID> ids = new ArrayList<>(location.getIDs());
            Collections.sort(ids);
            FanInfo.Location.ID id = ids.get(0);

            editor.putString("location_name", location.getText());
            editor.putString("location_value", id.getSourceText());
            editor.putLong("location_id", id.getID());
        }

        editor.putString("bio", info.getBio());

        editor.apply();

        if (notify) {
            notifier.notifyObservers(new BioChangedEvent());
        }
    }


    /**
     * Save an EditableBio locally and, when available, remotely.
     *
     * @return A promise that is resolved with true once the remote save succeeds,
     * or with false when no remote save was made
     */
    public Promise<Boolean> saveEditableBio(EditableBio bio) {
        SharedPreferences.Editor editor = prefs.edit();
        // Null text fields are stored as empty strings, so later reads get "" instead of falling
        // back to defaults.
        editor.putString("name", (bio.getName() == null) ? "" : bio.getName());
        editor.putString("bio", (bio.getBio() == null) ? "" : bio.getBio());
        editor.putString("website", (bio.getWebsite() != null) ? bio.getWebsite() : "");

        editor.putLong("image_id", bio.getImageId());
        editor.putLong("banner_image_id", bio.getBannerId());
        editor.putString("image_path", bio.getImageStoragePath());
        editor.putLong("precanned_banner_id", bio.getPrecannedBannerIdentifier());
        editor.putString("banner_image_path", bio.getBannerImageStoragePath());

        // With no location on the bio, the stored location keys keep their old values.
        if (bio.getLocation() != null) {
            LocationItem location = bio.getLocation();

            editor.putString("location_name", location.getName());
            editor.putString("location_value", location.getValue());
            editor.putLong("location_id", location.getId());
        }

        editor.apply();

        // The local writes above happen in every case; only the remote update depends on
        // availability.
        if (availability != null && availability.isAvailable()) {
            // The update promise carries no value, so it is mapped to true, and BioChangedEvent is
            // sent only after the server accepts the change.
            return bioRepository.updateProfile(bio)
                .map(new Promise.Transformer<Void, Boolean>() {
                    @Override
                    public Boolean transform(Void input) {
                        return true;
                    }
                })
                .addSuccessListener(new Promise.SuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        notifier.notifyObservers(new BioChangedEvent());
                    }
                });
        } else {
            // Offline, the promise resolves with false at once and no BioChangedEvent is sent.
            Promise<Boolean> promise = new Promise<>();
            promise.resolve(false);

            return promise;
        }
    }

    /**
     * After signup: uploads the images cropped into files during signup, makes them part of the
     * bio, then saves it. Resolves as saveEditableBio does once every upload has succeeded.
     */
    public Promise<Boolean> doPostSignupSync() {
        // Includes the stored image paths.
        final EditableBio bio = buildEditableBio(true);
        final List<Promise<MakeImageResponse>> uploads = new ArrayList<>();

        if (!StringUtils.isEmpty(bio.getImageStoragePath())) {
            // Each stored image is uploaded and then turned into a profile or banner image; on
            // success the listener swaps the local path on the shared bio for the server response.
            uploads.add(uploader.uploadBitmap(bio.getImageStoragePath())
                .then(new Promise.Chainer<BitmapUploadResponse, MakeImageResponse>() {
                    @Override
                    public Promise<MakeImageResponse> chain(BitmapUploadResponse uploaded) {
                        return makeProfileImage(uploaded);
                    }
                })
                .addSuccessListener(new Promise.SuccessListener<MakeImageResponse>() {
                    @Override
                    public void onSuccess(MakeImageResponse made) {
                        // The saved bio no longer points at the local file.
                        bio.setImageStoragePath(null);
                        bio.setImageUploadResponse(made);
                    }
                }));
        }

        if (!StringUtils.isEmpty(bio.getBannerImageStoragePath())) {
            uploads.add(uploader.uploadBitmap(bio.getBannerImageStoragePath())
                .then(new Promise.Chainer<BitmapUploadResponse, MakeImageResponse>() {
                    @Override
                    public Promise<MakeImageResponse> chain(BitmapUploadResponse uploaded) {
                        return makeBannerImage(uploaded);
                    }
                })
                .addSuccessListener(new Promise.SuccessListener<MakeImageResponse>() {
                    @Override
                    public void onSuccess(MakeImageResponse made) {
                        bio.setBannerImageStoragePath(null);
                        bio.setBannerUploadResponse(made);
                    }
                }));
        }

        // AllPromise waits on the uploads that were started. saveEditableBio then runs with the
        // bio that the success listeners updated, so null paths are stored for each image that was
        // uploaded.
        return new Promise.AllPromise<>(uploads)
            .then(new Promise.Chainer<List<MakeImageResponse>, Boolean>() {
                @Override
                public Promise<Boolean> chain(List<MakeImageResponse> made) {
                    return saveEditableBio(bio);
                }
            });
    }

    public void setSuggestedName(String name) {
        suggestedName = name;
    }

    public void setShowedPostAuthBioPrompt(boolean showed) {
        showedPostAuthBioPrompt = showed;
    }

    public void setPrivate(boolean priv) {
        prefs.edit()
                .putBoolean("private", priv)
                .apply();
    }

    public void setAvailability(AvailabilityCheck availability) {
        this.availability = availability;
    }

    /**
     * Writes and announces only when the set differs from the stored copy. removedAll is true when
     * any old email is missing from the new set: old {a, b} and new {b, c} leave {a}, so true; old
     * {a} and new {a, b} leave nothing, so false. A null or empty new set keeps every old email,
     * so the flag is true whenever any were stored.
     */
    public final void putPaypalEmails(SharedPreferences.Editor editor, Set<String> newPaypalEmails) {
        Set<String> oldPaypalEmails = getPaypalEmails();

        // If emails don't match, save them and notify observers
        if (!oldPaypalEmails.equals(newPaypalEmails)) {
            // Write to prefs
            editor.putStringSet("paypal_emails", newPaypalEmails);
            // This applies the caller's editor too, saving whatever it already holds.
            editor.apply();

            // Notify observers with current status
            // Whether any previously saved email is no longer present
            if (newPaypalEmails != null && !newPaypalEmails.isEmpty()) {
                oldPaypalEmails.removeAll(newPaypalEmails);
            }
            boolean removedAll = !oldPaypalEmails.isEmpty();

            notifier.notifyObservers(new PaypalEmailsChangedEvent(removedAll));
        }
    }

    public void setBanners(PrecannedBanner[] banners) {
        synchronized (lock) {
            this.banners = banners;
        }
    }

    /**
     * Same as the repository call, plus a bio_image_edited stat on success; makeBannerImage
     * records no stat.
     */
    public Promise<MakeImageResponse> makeProfileImage(BitmapUploadResponse response) {
        return bioRepository.makeProfileImage(response)
            .addSuccessListener(new Promise.SuccessListener<MakeImageResponse>() {
                @Override
                public void onSuccess(MakeImageResponse response) {
                    // Stat
                    StatsController.getInstance().recordEvent("bio_image_edited");

                }
            });
    }

    public Promise<MakeImageResponse> makeBannerImage(BitmapUploadResponse response) {
        return bioRepository.makeCustomBannerImage(response);
    }

    // Observer //

    @Override
    public void update(Observable observable, Object o) {
        // Once the APIs are ready, the availability check comes from the fragment host, which
        // switches bio building and saving to their online branches.
        if (o instanceof ApisReadyEvent) {
            setAvailability(Controllers.getTalreviaFragmentHost());
        }

        // getEditableBio carries the file paths only while availability is null or unavailable, so
        // only then are files deleted here; the prefs are cleared whether or not a Login instance
        // exists.
        if (o instanceof FlagHolder) {
            // Clean up any remaining image files
            if (Login.getInstance() != null) {
                EditableBio editableBio = getEditableBio();

                if (editableBio.getImageStoragePath() != null) {
                    File file = new File(editableBio.getImageStoragePath());
                    file.delete();
                }

                if (editableBio.getBannerImageStoragePath() != null) {
                    File file = new File(editableBio.getBannerImageStoragePath());
                    file.delete();
                }
            }

            prefs.edit()
                    .clear()
                    .apply();
        }
    }

    // Nested //

    public static class BannersBootstrapListener implements BootstrapController.BootstrapListener {
        public final BioController owner;

        public BannersBootstrapListener(BioController owner) {
            this.owner = owner;
        }

        /**
         * A null response resolves false and leaves the cached banners as they were; otherwise
         * each server banner is wrapped in order, the array replaces the old one, and the promise
         * resolves true.
         */
        @Override
        public Promise<Boolean> onBootstrap(BootstrapResponse bootstrap) {
            DATA_LOG.debug("Banners bootstrap listener, received.");
            if (bootstrap == null) {
                DATA_LOG.debug("Banners bootstrap listener, finished.");
                return new Promise<Boolean>().resolve(false);
            }

            List<com.mivevex.tellato.settings.data.PrecannedBanner> hostBanners = bootstrap.getBanners();
            PrecannedBanner[] banners = new PrecannedBanner[hostBanners.size()];

            for (int i = 0; i < hostBanners.size(); i++) {
                banners[i] = new PrecannedBanner(hostBanners.get(i));
            }

            this.owner.setBanners(banners);
            DATA_LOG.debug("Banners bootstrap listener, finished.");
            return new Promise<Boolean>().resolve(true);
        }
    }

    public static class FanInfoBootstrapListener implements BootstrapController.BootstrapListener {
        public final BioController owner;

        public FanInfoBootstrapListener(BioController owner) {
            this.owner = owner;
        }

        /**
         * Saves without notify, so no BioChangedEvent fires during bootstrap; the image precache
         * promise is returned even when the response or its fan record is null.
         */
        @Override
        public Promise<Boolean> onBootstrap(BootstrapResponse response) {
            DATA_LOG.debug("FanInfo bootstrap listener, received.");
            if (response != null) {
                if (response.getFanInfo() != null) {
                    this.owner.saveFanInfo(response.getFanInfo(), false);
                }
            }

            DATA_LOG.debug("FanInfo bootstrap listener, finished.");
            return CollectionContainerFragment.precacheBioImages();
        }
    }
}
