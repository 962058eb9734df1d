/*
 * Keeps the fan's profile (name, bio, website, image and banner ids, location, payment emails,
 * privacy) in a private SharedPreferences file. Any key that is absent falls back to the
 * OldWorldIdentityInfoProvider. Profile data arrives from two bootstrap listeners, from
 * saveEditableBio edits and from doPostSignupSync, which uploads locally cropped images and then
 * saves the bio. The class reacts to two events: ControllersReadyEvent attaches the login provider
 * and reloads cached banner options from a cache file, and LoggedOutEvent deletes stored image
 * files and wipes the prefs. Changes are announced on the public observable as BioUpdatedEvent or
 * PaymentEmailsChangedEvent.
 */
package com.mivevex.android.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.auth.LoggedInProvider;
import com.mivevex.android.auth.LoginController;
import com.mivevex.android.auth.event.LoggedOutEvent;
import com.mivevex.android.auth.widget.PostAuthBioDialog;
import com.mivevex.android.collection.CollectionContainer;
import com.mivevex.android.root.BootstrapController;
import com.mivevex.android.root.BootstrapControllerInterface;
import com.mivevex.android.settings.event.BioUpdatedEvent;
import com.mivevex.android.settings.event.PaymentEmailsChangedEvent;
import com.mivevex.android.settings.model.EditableBio;
import com.mivevex.android.settings.model.LocationItem;
import com.mivevex.android.settings.model.MakeImageResponse;
import com.mivevex.android.settings.model.PrecannedBanner;
import com.mivevex.android.settings.model.SuggestedProfileResponse;
import com.mivevex.android.settings.network.BioApi;
import com.mivevex.android.stats.StatsController;
import com.mivevex.android.upload.BitmapUploader;
import com.mivevex.android.upload.model.BitmapUploadResponse;
import com.mivevex.android.util.Promise;
import com.mivevex.tellato.FanApiConfig;
import com.mivevex.tellato.bootstrap.data.FanInfo;
import com.mivevex.generated.Apis;
import com.mivevex.generated.Controllers;
import com.mivevex.generated.ControllersReadyEvent;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.TextUtils;
import com.mivevex.shared.util.WeakObservable;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as an Observer on both observables passed to the constructor; update filters by event
 * type, so both sources share one handler.
 */
public class BioController implements Observer {
  private final BioApi mApi;
  private final BitmapUploader mUploader;
  private final SharedPreferences mPrefs;
  private final BannersBootstrapListener mBannerBootstrapListener;
  private final FanInfoBootstrapListener mFanInfoBootstrapListener;
  private final StatsController mStats;
  /**
   * Kept only in memory and starts false for each instance, so the post-signup prompt is
   * suppressed only for the life of this controller.
   */
  private final AtomicBoolean mShowedPostAuthBioPrompt;
  /**
   * Guards mPrecannedBanners, which is written from the cache-loading AsyncTask and the banners
   * bootstrap listener and read by getPrecannedBannerOptions.
   */
  private final Object mPrecannedBannerLock = new Object();
  private LoggedInProvider mLoggedInProvider;
  private OldWorldIdentityInfoProvider mOldWorldIdentity;
  /**
   * Not persisted; set by setSuggestedName or fetchSuggestedProfileData and read by the
   * post-signup prompt checks.
   */
  private String mSuggestedFanName;
  private PrecannedBanner[] mPrecannedBanners;
  /**
   * The last drawables handed out are held so their callbacks can be detached before the next load
   * replaces them.
   */
  private BitmapDrawable mImage;
  private BitmapDrawable mBanner;

  public final Observable observable = new WeakObservable("bio-controller");

  /**
   * Name of the file in the app cache directory; BannersBootstrapListener writes it and
   * loadCachedPrecannedBannerOptions reads it back.
   */
  private static final String PRECANNED_BANNER_CACHE_FILE = "mBanners.json";

  public void update(final Observable observable, final Object data) {
    if (data instanceof ControllersReadyEvent) {
      setLoggedInProvider(Controllers.login());
      // Cached banners are read only after controllers are ready, so options are available before
      // the next banners bootstrap arrives.
      loadCachedPrecannedBannerOptions();
    }
    if (data instanceof LoggedOutEvent) {
      if (Login.getInstance() != null) {
        // The no-arg getEditableBio reads stored image paths only when the provider reports logged
        // out; if it still reports logged in here, both paths come back null and no file is
        // deleted.
        EditableBio bio = getEditableBio();
        if (bio.getImageStoragePath() != null) {
          new File(bio.getImageStoragePath()).delete();
        }
        if (bio.getBannerImageStoragePath() != null) {
          new File(bio.getBannerImageStoragePath()).delete();
        }
      }
      // Runs after the deletes because the file paths are read from these prefs; clearing makes
      // every getter fall back to old-world values.
      mPrefs.edit().clear().apply();
    }
  }
  /**
   * Interface to detail the persisted keys that we use.
   */
  interface Prefs {
    /**
     * Keys in the bio_controller prefs file; saveEditableBio, storeFanInfo and the single-value
     * setters all write through these names.
     */
    String ID = "id";
    String NAME = "name";
    String USERNAME = "username";
    String PRIMARY_EMAIL = "primary_email";

    String PRIVATE = "private";
    String WEBSITE = "website";
    String IMAGE_ID = "image_id";
    String IMAGE_PATH = "image_path";
    String BANNER_IMAGE_ID = "banner_image_id";
    String BANNER_IS_CUSTOM = "banner_is_custom";
    String BANNER_IMAGE_PATH = "banner_image_path";
    /**
     * A value of -1 or an absent key means no stock banner; storeFanInfo writes Long.MAX_VALUE as
     * the marker for a non-custom banner.
     */
    String PRECANNED_BANNER_ID = "precanned_banner_id";
    String LOCATION_NAME = "location_name";
    String LOCATION_VALUE = "location_value";
    String LOCATION_ID = "location_id";
    String PAYPAL_EMAILS = "paypal_emails";
    String BIO = "bio";
  }

  /**
   * Constructor taking all dependencies explicitly.
   */
  /* package */ BioController(@NonNull BootstrapControllerInterface bootstrap, @NonNull OldWorldIdentityInfoProvider owp, @NonNull BitmapUploader uploader,
      @NonNull StatsController stats, @NonNull BioApi api, @NonNull SharedPreferences prefs,
      @NonNull Observable controllerObservable, @NonNull Observable eventObserverPoster) {
    mApi = api;
    mStats = stats;
    mUploader = uploader;
    mOldWorldIdentity = owp;
    mShowedPostAuthBioPrompt = new AtomicBoolean(false);
    mFanInfoBootstrapListener = new FanInfoBootstrapListener(this);
    mBannerBootstrapListener = new BannersBootstrapListener(this);
    // Each listener keeps a strong reference back to this controller and forwards its bootstrap
    // section to it.
    bootstrap.registerListener(mFanInfoBootstrapListener);
    bootstrap.registerListener(mBannerBootstrapListener);

    mPrefs = prefs;
    // One observable delivers ControllersReadyEvent and the other delivers LoggedOutEvent; update
    // distinguishes them with instanceof.
    controllerObservable.addObserver(this);
    eventObserverPoster.addObserver(this);
  }

  /**
   * Wires the app singletons together and uses a MODE_PRIVATE prefs file named "bio_controller".
   */
  public BioController() {
    this(Controllers.bootstrap(),
        Controllers.settings(),
        Controllers.uploads(),
        Controllers.stats(),
        Apis.bio(),
        PlayerApplication.getInstance().getSharedPreferences("bio_controller", Context.MODE_PRIVATE),
        Controllers.getObservable(),
        PlayerApplication.observable);
  }

  void setLoggedInProvider(LoggedInProvider loggedInProvider) {
    mLoggedInProvider = loggedInProvider;
  }


  public EditableBio getEditableBio() {
    // Cached data is used whenever no provider is attached yet or the user is logged out.
    boolean cacheDataOnly = mLoggedInProvider == null || !mLoggedInProvider.isLoggedIn();
    return getEditableBio(cacheDataOnly);
  }

  /**
   * Builds a fresh snapshot on every call. For example, when logged in with no NAME key, the name
   * comes from the old-world identity; when logged out it is null. Image ids default to -1.
   */
  public EditableBio getEditableBio(boolean useCachedData) {
    EditableBio eb = new EditableBio();
    final boolean isLoggedIn = mLoggedInProvider != null && mLoggedInProvider.isLoggedIn();
    // When logged in, fall back to old world values if we don't have anything in prefs.
    eb.setName(mPrefs.getString(Prefs.NAME, isLoggedIn ? mOldWorldIdentity.getIdentityName() : null));
    eb.setBio(mPrefs.getString(Prefs.BIO, isLoggedIn ? mOldWorldIdentity.getIdentityBio() : null));
    eb.setWebsite(mPrefs.getString(Prefs.WEBSITE, isLoggedIn ? mOldWorldIdentity.getIdentityLink() : null));
    eb.setImageId(mPrefs.getLong(Prefs.IMAGE_ID, isLoggedIn ? mOldWorldIdentity.getIdentityImageID() : -1));
    eb.setBannerId(mPrefs.getLong(Prefs.BANNER_IMAGE_ID, isLoggedIn ? mOldWorldIdentity.getIdentityBannerImageID() : -1));
    // With a stock banner from storeFanInfo, this passes the check with id Long.MAX_VALUE, paired
    // with the stored banner image id.
    if (mPrefs.getLong(Prefs.PRECANNED_BANNER_ID, -1) > -1) {
      eb.setPrecannedBannerId(mPrefs.getLong(Prefs.PRECANNED_BANNER_ID, -1),
          mPrefs.getLong(Prefs.BANNER_IMAGE_ID, isLoggedIn ? mOldWorldIdentity.getIdentityBannerImageID() : -1));
    }

    // Live mode falls back to the old-world location string for both name and value, with id -1,
    // and always nulls the image paths.
    if (!useCachedData) {  // Fall back to old-world location data
      eb.setLocation(new LocationItem(mPrefs.getString(Prefs.LOCATION_NAME, mOldWorldIdentity.getIdentityLocation()),
          mPrefs.getString(Prefs.LOCATION_VALUE, mOldWorldIdentity.getIdentityLocation()),
          mPrefs.getLong(Prefs.LOCATION_ID, -1)));
      eb.setImageStoragePath(null);
      eb.setBannerImageStoragePath(null);
    } else {
      // Only set a location if we have a location name
      if (!TextUtils.isEmpty(mPrefs.getString(Prefs.LOCATION_NAME, null))) {
        eb.setLocation(new LocationItem(mPrefs.getString(Prefs.LOCATION_NAME, null),
            mPrefs.getString(Prefs.LOCATION_VALUE, null),
            mPrefs.getLong(Prefs.LOCATION_ID, -1)));
      }

      // Stored image paths are only valid if we're using cached data, so only bother here if we're
      // using those.
      eb.setImageStoragePath(mPrefs.getString(Prefs.IMAGE_PATH, null));
      eb.setBannerImageStoragePath(mPrefs.getString(Prefs.BANNER_IMAGE_PATH, null));
    }

    return eb;
  }

  /**
   * Updates the bio from the given bio data
   * @param bio the data that should be updated
   * @return a promise indicating whether the write was issued to the local cache or pushed up to the server.
   */
  public Promise<Boolean> saveEditableBio(EditableBio bio) {
    // Writes locally before checking login, so edits made while logged out survive for
    // doPostSignupSync to upload later.
    SharedPreferences.Editor edit = mPrefs.edit();
    edit.putString(Prefs.NAME, bio.getName());
    edit.putString(Prefs.BIO, bio.getBio());
    edit.putString(Prefs.WEBSITE, bio.getWebsite());

    edit.putLong(Prefs.IMAGE_ID, bio.getImageId());
    edit.putLong(Prefs.BANNER_IMAGE_ID, bio.getBannerId());
    // putString with null removes the key, which is how a cleared storage path is erased after
    // doPostSignupSync uploads the image.
    edit.putString(Prefs.IMAGE_PATH, bio.getImageStoragePath());
    edit.putLong(Prefs.PRECANNED_BANNER_ID, bio.getPrecannedBannerIdentifier());
    edit.putString(Prefs.BANNER_IMAGE_PATH, bio.getBannerImageStoragePath());
    // A null location leaves the previously stored location keys untouched rather than removing
    // them.
    if (bio.getLocation() != null) {
      LocationItem location = bio.getLocation();
      edit.putString(Prefs.LOCATION_NAME, location.getName());
      edit.putString(Prefs.LOCATION_VALUE, location.getValue());
      edit.putLong(Prefs.LOCATION_ID, location.getId());
    }
    edit.apply();

    // If the user isn't logged in
    if (mLoggedInProvider == null || !mLoggedInProvider.isLoggedIn()) {
      Promise<Boolean> promise = new Promise<>();
      promise.resolve(false); // No output, we did not hit the network.
      return promise;
    }

    // The promise resolves true, and BioUpdatedEvent is posted only once the server update
    // completes.
    return mApi.updateBio(bio)
        .transform(new Promise.ResultTransformer<Void, Boolean>() {
          @Override
          public Boolean transform(Void data) {
            return true;
          }
        })
        .done(new Promise.DoneListener<Boolean>() {
          @Override
          public void onPromiseDone(Boolean data) {
            observable.notifyObservers(new BioUpdatedEvent());
          }
        });
  }

  /**
   * Takes the given fanInfo class and save it to the prefs.
   * @param fanInfo the object to copy into storage.
   */
  public void storeFanInfo(@NonNull FanInfo fanInfo, boolean notify) {
    // Overwrites the cached profile with server data, removing keys whose server values are null
    // so that getters fall back to old-world values.
    SharedPreferences.Editor edit = mPrefs.edit();
    edit.putLong(Prefs.ID, fanInfo.getId());
    edit.putBoolean(Prefs.PRIVATE, fanInfo.isPrivate());
    edit.putString(Prefs.NAME, fanInfo.getName());
    edit.putString(Prefs.USERNAME, fanInfo.getUsername());
    edit.putString(Prefs.PRIMARY_EMAIL, fanInfo.getPrimaryEmail());
    edit.putString(Prefs.WEBSITE, fanInfo.getWebsiteUrl());
    // setPaypalEmails applies this same editor itself when the set differs, so the keys put so far
    // are committed before PaymentEmailsChangedEvent fires; the final apply commits the rest.
    setPaypalEmails(edit, fanInfo.getPaypalEmails());

    if (fanInfo.getImageId() == null) {
      edit.remove(Prefs.IMAGE_ID);
    } else {
      edit.putLong(Prefs.IMAGE_ID, fanInfo.getImageId());
    }
    // No server banner clears both banner keys and marks the banner as not custom.
    if (fanInfo.getBannerImageId() == null) {
      edit.remove(Prefs.BANNER_IMAGE_ID);
      edit.remove(Prefs.PRECANNED_BANNER_ID);
      edit.putBoolean(Prefs.BANNER_IS_CUSTOM, false);
    } else {
      edit.putLong(Prefs.BANNER_IMAGE_ID, fanInfo.getBannerImageId());
      edit.putBoolean(Prefs.BANNER_IS_CUSTOM, fanInfo.isBannerCustom());
      // Custom banners store -1 (no stock banner); stock banners store Long.MAX_VALUE so that
      // getEditableBio's > -1 check recognises them.
      edit.putLong(Prefs.PRECANNED_BANNER_ID, fanInfo.isBannerCustom() ? -1 : Long.MAX_VALUE);
    }
    if (fanInfo.getLocation() == null) {
      edit.remove(Prefs.LOCATION_NAME);
      edit.remove(Prefs.LOCATION_VALUE);
      edit.remove(Prefs.LOCATION_ID);
    } else {
      FanInfo.Location location = fanInfo.getLocation();
      // Use the first location id in sort order.
      List<FanInfo.Location.Id> ids = new ArrayList<>(location.getIds());
      Collections.sort(ids);
      FanInfo.Location.Id currentId = ids.get(0);

      edit.putString(Prefs.LOCATION_NAME, location.getText());
      edit.putString(Prefs.LOCATION_VALUE, currentId.getSourceText());
      edit.putLong(Prefs.LOCATION_ID, currentId.getId());
    }
    edit.putString(Prefs.BIO, fanInfo.getBio());
    edit.apply();

    // Bootstrap calls pass false, so only explicit callers announce the refresh.
    if (notify) {
      observable.notifyObservers(new BioUpdatedEvent());
    }
  }

  /**
   * Given an uploaded bitmap representing a banner image, turn it into a banner image.
   * @param uploadResponse a response representing a cropped banner image
   * @return a response indicating an image id that's globally accessible
   */
  public Promise<MakeImageResponse> makeBannerImage(BitmapUploadResponse uploadResponse) {
    // Unlike makeImage, this records no stats event.
    return mApi.makeBannerImage(uploadResponse);
  }

  public Promise<MakeImageResponse> makeImage(BitmapUploadResponse uploadResponse) {
     // Records "bio_image_edited" only after the server has made the profile image.
     return mApi.makeProfileImage(uploadResponse).done(new Promise.DoneListener<MakeImageResponse>() {
       @Override
       public void onPromiseDone(MakeImageResponse data) {
         mStats.recordEvent("bio_image_edited");
       }
     });
  }

  /**
   * Each plain getter reads its pref and falls back to the old-world identity when the key is
   * absent, including after a logout wipe.
   */
  public long getId() {
    return mPrefs.getLong(Prefs.ID, mOldWorldIdentity.getIdentityID());
  }

  public boolean isPrivate() {
    return mPrefs.getBoolean(Prefs.PRIVATE, mOldWorldIdentity.isPrivateFan());
  }

  public void setIsPrivate(boolean privacySetting) {
    mPrefs.edit().putBoolean(Prefs.PRIVATE, privacySetting).apply();
  }

  public String getName() {
    return mPrefs.getString(Prefs.NAME, mOldWorldIdentity.getIdentityName());
  }

  public String getDisplayName() {
    // An empty or null name yields the username; for example, a name of "" and username "fan1"
    // give "fan1".
    return TextUtils.isEmpty(getName()) ? getUsername() : getName();
  }

  public String getUsername() {
    return mPrefs.getString(Prefs.USERNAME, mOldWorldIdentity.getIdentityUsername());
  }

  public String getPrimaryEmail() {
    return mPrefs.getString(Prefs.PRIMARY_EMAIL, mOldWorldIdentity.getPrimaryEmail());
  }

  /**
   * Compares against the current set, which itself may be the old-world fallback; writing and the
   * PaymentEmailsChangedEvent happen only when the sets differ.
   */
  private void setPaypalEmails(@NonNull SharedPreferences.Editor edit, Set<String> emails) {
    Set<String> oldEmails = getPaypalEmails();
    if (!oldEmails.equals(emails)) {
      edit.putStringSet(Prefs.PAYPAL_EMAILS, emails);
      edit.apply();
      observable.notifyObservers(new PaymentEmailsChangedEvent());
    }
  }

  public Set<String> getPaypalEmails() {
    // Wrapped in a new HashSet because SharedPreferences requires that the set it returns not be
    // modified by callers.
    return new HashSet<>(mPrefs.getStringSet(Prefs.PAYPAL_EMAILS, mOldWorldIdentity.getIdentityEmails()));
  }

  public long getImageId() {
    return mPrefs.getLong(Prefs.IMAGE_ID, mOldWorldIdentity.getIdentityImageID());
  }

  public void storeImageId(long imageId) {
    mPrefs.edit().putLong(Prefs.IMAGE_ID, imageId).apply();
  }

  @Nullable
  public String getLoggedOutImagePath() {
    return mPrefs.getString(Prefs.IMAGE_PATH, null);
  }

  public long getBannerImageId() {
    return mPrefs.getLong(Prefs.BANNER_IMAGE_ID, mOldWorldIdentity.getIdentityBannerImageID());
  }

  public boolean isBannerCustom() {
    return mPrefs.getBoolean(Prefs.BANNER_IS_CUSTOM, false);
  }

  public void storeBannerImageId(long imageId, boolean isCustom) {
    // The id and the custom flag are written together in one apply so they stay consistent.
    mPrefs.edit().putLong(Prefs.BANNER_IMAGE_ID, imageId).putBoolean(Prefs.BANNER_IS_CUSTOM, isCustom).apply();
  }

  @Nullable
  public String getLoggedOutBannerImagePath() {
    return mPrefs.getString(Prefs.BANNER_IMAGE_PATH, null);
  }

  public String getWebsite() {
    return mPrefs.getString(Prefs.WEBSITE, mOldWorldIdentity.getIdentityLink());
  }

  public String getLocationName() {
    return mPrefs.getString(Prefs.LOCATION_NAME, mOldWorldIdentity.getIdentityLocation());
  }

  public String getBioText() {
    return mPrefs.getString(Prefs.BIO, mOldWorldIdentity.getIdentityBio());
  }

  @Nullable
  public String getSuggestedName() {
    return mSuggestedFanName;
  }

  public void setSuggestedName(String name) {
    mSuggestedFanName = name;
  }

  /**
   * Decodes with inSampleSize 3, so a 900x900 file is read at roughly a third of each dimension,
   * then scales to the requested size. A failed decode yields a drawable with a null bitmap.
   */
  public BitmapDrawable loadBioImageFromPath(String imagePath, int width, int height) {
    if (mImage != null) {
      // Detaching the callback stops the replaced drawable from holding a reference to the view it
      // was drawn in.
      mImage.setCallback(null); //break the reference
    }
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inSampleSize = 3;
    Bitmap bm = BitmapFactory.decodeFile(imagePath, o);
    if (bm != null) {
      bm = Bitmap.createScaledBitmap(bm, width, height, true);
    }
    mImage = new BitmapDrawable(PlayerApplication.getInstance().getResources(), bm);
    return mImage;
  }

  public BitmapDrawable loadBannerImageFromPath(String imagePath) {
    if (mBanner != null) {
      mBanner.setCallback(null); // break the reference
    }
    // Banners are decoded at full resolution, with no sampling or scaling.
    mBanner = new BitmapDrawable(PlayerApplication.getInstance().getResources(), BitmapFactory.decodeFile(imagePath));
    return mBanner;
  }

  /**
   * Perform the sequence of network operations that new signups must go through in order to finish signup.
   * This sequence includes:
   * <ol>
   *   <li>Upload any images that were cropped into files during signup. Wait for these API calls to complete</li>
   *   <li>Use the responses from the API calls to make these images part of the bio, then save it.</li>
   * </ol>
   * @return a promise indicating that the above calls have succeeded
   */
  public Promise<Boolean> doPostSignupSync() {
    // Passing true makes getEditableBio include the stored image paths and cached location.
    final EditableBio bio = getEditableBio(true); // Includes the stored image paths.
    final boolean needsProfileImage = !TextUtils.isEmpty(bio.getImageStoragePath());
    final boolean needsBannerImage = !TextUtils.isEmpty(bio.getBannerImageStoragePath());
    // Holds one chain per image that needs uploading, so it holds zero, one or two entries.
    final List<Promise<MakeImageResponse>> outerPromise = new ArrayList<>();

    if (needsProfileImage) {
      outerPromise.add(
          mUploader.uploadBitmap(bio.getImageStoragePath())
          .then(new Promise.ThenPromiseListener<BitmapUploadResponse, MakeImageResponse>() {
            @Override
            public Promise<MakeImageResponse> then(BitmapUploadResponse uploaded) {
              return makeImage(uploaded);
            }
          })
          .then(new Promise.ThenPromiseListener<MakeImageResponse, MakeImageResponse>() {
            @Override
            public Promise<MakeImageResponse> then(MakeImageResponse made) {
              // Clearing the path makes the final save remove IMAGE_PATH, so a later sync does not
              // upload the same file again.
              bio.setImageStoragePath(null);
              bio.setImageUploadResponse(made);
              return new Promise<MakeImageResponse>().resolve(made);
            }
          })
      );
    }

    if (needsBannerImage) {
      outerPromise.add(
          mUploader.uploadBitmap(bio.getBannerImageStoragePath())
          .then(new Promise.ThenPromiseListener<BitmapUploadResponse, MakeImageResponse>() {
            @Override
            public Promise<MakeImageResponse> then(BitmapUploadResponse bitmapUploadResponse) {
              return makeBannerImage(bitmapUploadResponse);
            }
          })
          .then(new Promise.ThenPromiseListener<MakeImageResponse, MakeImageResponse>() {
            @Override
            public Promise<MakeImageResponse> then(MakeImageResponse bannerIdResponse) {
              // Same as the profile branch: the banner path is cleared and the make-image response
              // is attached to the bio before saving.
              bio.setBannerImageStoragePath(null);
              bio.setBannerUploadResponse(bannerIdResponse);
              return new Promise<MakeImageResponse>().resolve(bannerIdResponse);
            }
          })
      );
    }

    // Waits for all upload chains and then saves the bio that their callbacks mutated; the result
    // is saveEditableBio's true (pushed) or false (local only).
    return new Promise.PromiseList<>(outerPromise)
        .then(new Promise.ThenPromiseListener<List<MakeImageResponse>, Boolean>() {
          @Override
          public Promise<Boolean> then(List<MakeImageResponse> uploadMakes) {
            return saveEditableBio(bio);
          }
        });
  }

  @NonNull
  public PrecannedBanner[] getPrecannedBannerOptions() {
    // Never returns null: without loaded options the caller gets an empty array. Otherwise it gets
    // the shared array itself, not a copy.
    synchronized (mPrecannedBannerLock) {
      PrecannedBanner[] tmp;
      if (mPrecannedBanners == null) {
        tmp = new PrecannedBanner[0];
      } else {
        tmp = mPrecannedBanners;
      }
      return tmp;
    }
  }

  protected void setPrecannedBannerOptions(PrecannedBanner[] cannedImages) {
    synchronized (mPrecannedBannerLock) {
      mPrecannedBanners = cannedImages;
    }
  }

  private void loadCachedPrecannedBannerOptions() {
    // File I/O runs on an AsyncTask background thread, and the result is published through the
    // synchronized setter.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        File cacheFile = new File(PlayerApplication.getInstance().getCacheDir(), PRECANNED_BANNER_CACHE_FILE);
        if (cacheFile.exists()) {
          BufferedReader in = null;
          try {
            in = new BufferedReader(new FileReader(cacheFile));
            StringBuilder json = new StringBuilder();
            // readLine drops line breaks, which is harmless because the listener writes the array
            // as a single JSONArray.toString line.
            while (in.ready()) {
              json.append(in.readLine());
            }
            // An empty file leaves the current options unchanged.
            if (json.length() > 0) {
              JSONArray banners = new JSONArray(json.toString());
              setPrecannedBannerOptions(PrecannedBanner.parse(banners));
            }
          } catch (IOException ioe) {
            BCLog.dataLog.e(ioe, "Could not read from precanned banner cache file.");
          } catch (JSONException je) {
            BCLog.dataLog.e(je, "Could not read from precanned banner cache file.");
          } finally {
            try {
              if (in != null) {
                in.close();
              }
            } catch (IOException closeIOE) {
              BCLog.dataLog.i(closeIOE, "Could not close BufferedReader");
            }
          }
        }
        return null;
      }
    }.execute();
  }

  /**
   * Used to determine if we should show the post-signup bio prompt. We should show if:
   * <ol>
   *   <li>This user has no name set</li>
   *   <li>This user has not seen the bio prompt</li>
   *   <li>This user is logged in</li>
   *   <li>We know their name</li>
   * </ol>
   *
   * @return true if we should show the prompt, false otherwise
   */
  private boolean shouldShowPostSignupBioPrompt() {
    // All four checks must hold: no stored or old-world name, prompt not yet shown, logged in, and
    // a non-empty suggested name.
    return TextUtils.isEmpty(getName()) && !mShowedPostAuthBioPrompt.get() &&
        LoginController.loggedIn() && !TextUtils.isEmpty(getSuggestedName());
  }

  public void setShowedPostAuthBioPrompt(boolean countNow) {
    mShowedPostAuthBioPrompt.set(countNow);
  }

  public void maybeShowPostSignupBioPrompt(Context context, PostAuthBioDialog.Callback callback) {
    if (shouldShowPostSignupBioPrompt()) {
      PostAuthBioDialog.show(context, getSuggestedName(), callback);
      // Marked after showing, so later calls on this instance skip the dialog.
      setShowedPostAuthBioPrompt(true);
    }
  }

  public Promise<Void> fetchSuggestedProfileData() {
    // Goes through Apis.bio() rather than the injected mApi, and stores only the full name from
    // the response.
    return Apis.bio().getSuggestedProfileData().transform(new Promise.ResultTransformer<SuggestedProfileResponse, Void>() {
      @Override
      public Void transform(SuggestedProfileResponse data) {
        mSuggestedFanName = data.getFullname();
        return null;
      }
    });
  }

  /**
   * Handles the "fan_info" bootstrap section by storing it without notifying observers and then
   * tagging crash reports with the stored identity.
   */
  private static class FanInfoBootstrapListener extends BootstrapController.Listener {
    private final BioController mParent;
    FanInfoBootstrapListener(BioController parent) {
      super("fan_info");
      mParent = parent;
    }

    @Override
    public Promise<Boolean> onBootstrapDataReceived(JSONObject data) {
      BCLog.dataLog.d("FanInfo bootstrap listener, received.");
      FanInfo fi = FanInfo.fromJSON(data);
      mParent.storeFanInfo(fi, false);
      // Fabric integration
      Crashlytics.setUserIdentifier(Long.toString(mParent.getId()));
      Crashlytics.setUserEmail(mParent.getPrimaryEmail());
      Crashlytics.setUserName(mParent.getUsername());
      // An admin might be impersonating someone else. This will make it easier to see who
      // crashes are affecting and facilitate debugging.
      Crashlytics.setString("admin_impersonating", FanApiConfig.get().getImpersonateFan());
      BCLog.dataLog.d("FanInfo bootstrap listener, finished.");
      // The bootstrap step completes with the image-precaching promise rather than resolving
      // immediately.
      return CollectionContainer.precacheImages();
    }
  }

  /**
   * Handles the "banners" section: it writes the raw array to the cache file and parses it into
   * the in-memory options.
   */
  private static class BannersBootstrapListener extends BootstrapController.Listener {
    private final BioController mParent;
    BannersBootstrapListener(BioController parent) {
      super("banners");
      mParent = parent;
    }

    @Override
    public Promise<Boolean> onBootstrapDataReceived(JSONArray data) {
      BCLog.dataLog.d("Banners bootstrap listener, received.");
      // A missing section resolves false and leaves both the cache file and the in-memory options
      // untouched.
      if (data == null) {
        BCLog.dataLog.d("Banners bootstrap listener, finished.");
        return new Promise<Boolean>().resolve(false);
      }

      FileWriter out = null;
      try {
        // append is false, so each bootstrap replaces the whole cache file with the latest array.
        out = new FileWriter(new File(PlayerApplication.getInstance().getCacheDir(), PRECANNED_BANNER_CACHE_FILE), false);
        out.write(data.toString());
        out.flush();
      } catch (IOException ioe) {
        BCLog.dataLog.e(ioe, "Could not write banner cache.");
      } finally {
        try {
          if (out != null) {
            out.close();
          }
        } catch (IOException closingIOE) {
          BCLog.dataLog.i(closingIOE, "Could not close banner cache writer");
        }
      }

      // The in-memory options are updated even when the cache write failed, since parsing uses the
      // received array directly.
      mParent.setPrecannedBannerOptions(PrecannedBanner.parse(data));
      BCLog.dataLog.d("Banners bootstrap listener, finished.");
      return new Promise<Boolean>().resolve(true);
    }
  }
}
