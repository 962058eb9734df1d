/*
 * Runs one-off startup housekeeping. It restores the login session, runs the bio settings
 * migration, queues deletion of obsolete cache directories, and then moves legacy sync values from
 * old SharedPreferences files into the platform preferences. This class hands only the directory
 * cleanup to AsyncTask; the other steps are called in order on the calling thread.
 */
package app.resources;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import app.auth.LoginController;
import app.settings.BioController;

import com.mivevex.android.TellaTo;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.AsyncTask;
import com.mivevex.shared.util.BCLog;

import java.io.File;

import platform.Preferences;

/**
 * Runs various (fire-and-forget) startup tasks.
 */
public class StartupTasks {

  /**
   * Log output goes to the audio cache log channel, and only successful deletions are logged.
   */
  private static final BCLog LOG = BCLog.AUDIO_CACHE_LOG;

  /** Kicks off all various tasks happening at startup time. */
  public static void runStartupTasks(final Context context) {
    LoginController.restoreSession();

    BioController.migrateLegacyPreferences();
    // Returns as soon as the cleanup is queued, so the preference migration below does not wait
    // for any deletion.
    deleteObsoleteCacheDirs(context);
    migrateLegacyPreferences();
  }

  /**
   * Each legacy key is copied into Platform preferences and then removed from the old file, so a
   * later run finds nothing left to move.
   */
  private static void migrateLegacyPreferences() {
    Context context = TellaTo.getInstance();
    Preferences prefs = Platform.getPreferences();

    SharedPreferences collectionPrefs = context.getSharedPreferences("collection_sync_controller", Context.MODE_PRIVATE);
    if (collectionPrefs != null) {
      SharedPreferences.Editor editor = collectionPrefs.edit();
      if (collectionPrefs.contains("collection_last_sync_date")) {
        long lastSyncDate = collectionPrefs.getLong("collection_last_sync_date", -1);
        // A stored -1 cannot be told apart from the default, so it stays in the old file and is
        // not migrated.
        if (lastSyncDate != -1) {
          // The stored number is divided by 1000 with integer truncation, e.g. 12345 becomes 12.
          prefs.putLong("com.mivevex.CollectionSync.last_sync_date", lastSyncDate / 1000);
          // The old key is removed only after the new key has been written.
          editor.remove("collection_last_sync_date").apply();
        }
      }
      if (collectionPrefs.contains("collection_token")) {
        String token = collectionPrefs.getString("collection_token", null);
        // A null token stays in the old file.
        if (token != null) {
          prefs.putString("ModelController.latest_collection_token", token);
          editor.remove("collection_token").apply();
        }
      }
      editor.apply();
    }

    // Uses the same pattern for the wishlist file, which has only a sync date to move.
    SharedPreferences wishlistPrefs = context.getSharedPreferences("wishlist_sync_controller", Context.MODE_PRIVATE);
    if (wishlistPrefs != null) {
      SharedPreferences.Editor editor = wishlistPrefs.edit();
      if (wishlistPrefs.contains("wishlist_last_sync_date")) {
        long lastSyncDate = wishlistPrefs.getLong("wishlist_last_sync_date", -1);
        if (lastSyncDate != -1) {
          prefs.putLong("com.mivevex.WishlistSync.last_sync_date", lastSyncDate / 1000);
          editor.remove("wishlist_last_sync_date").apply();
        }
      }
      editor.apply();
    }
  }

  /** Removes obsolete cache dirs. */
  private static void deleteObsoleteCacheDirs(final Context context) {
    AsyncTask.execute(new Runnable() {
      @Override
      public void run() {
        // Names in files are looked for in the internal cache dir and, with permission, on
        // external storage. Names in internal are app-private directories obtained through getDir.
        String[] files = {"ImageCache.thumbs", "ImageCache.longterm", "ImageCache.ephemeral", "disklruaudiocache"};
        String[] internal = {"TalreviaArtCache", "AudioCache"};
        for (String dir : internal) {
          // getDir creates the directory when it is absent, so exists() is true here and a missing
          // directory is created only to be deleted.
          File file = context.getDir(dir, Context.MODE_PRIVATE);
          if (file.exists() && deleteRecursively(file)) {
            LOG.info("Deleted obsolete directory:", dir);
          }
        }
        for (String file : files) {
          File cacheDir = getInternalCacheFile(context, file);
          if (cacheDir.exists() && deleteRecursively(cacheDir)) {
            LOG.info("Deleted obsolete cache directory:", file);
          }
        }
        // External storage is touched only when write permission is granted and media is mounted.
        if (hasStoragePermission(context)) {
          for (String dir : files) {
            File file = getExternalFile(context, dir);
            if (file.exists() && deleteRecursively(file)) {
              LOG.info("Deleted obsolete external cache directory:", dir);
            }
          }
        }
      }
    });
  }

  /**
   * Deletes depth-first, children before their parent. It returns false at the first failure and
   * leaves the remaining entries in place.
   */
  private static boolean deleteRecursively(File file) {
    if (file.isFile()) {
      return file.delete();
    }
    // listFiles returns null for a non-directory or on an I/O error. In that case only the direct
    // delete is tried, which returns false for a missing path.
    File[] files = file.listFiles();
    if (files != null) {
      for (File child : files) {
        if (!deleteRecursively(child)) {
          return false;
        }
      }
    }
    return file.delete();
  }

  private static File getInternalCacheFile(Context context, String fileName) {
    String cachePath = context.getCacheDir().getPath();
    return new File(cachePath + File.separator + fileName);
  }

  private static File getExternalFile(Context context, String fileName) {
    // Prefers the music folder under external files. It falls back to the external cache dir when
    // that folder is null, missing or not writable.
    File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    if (dir == null || !dir.exists() || !dir.canWrite()) {
      dir = context.getExternalCacheDir();
    }
    String path = dir.getPath();
    return new File(path + File.separator + fileName);
  }

  private static boolean hasStoragePermission(Context context) {
    // Both the permission check and the mount check must pass.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      return false;
    }
    return true;
  }
}
