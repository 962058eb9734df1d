/*
 * Implements AudioCache on top of DiskLruCache, where each key holds a single value at index 0
 * with the audio bytes. Builder chooses a directory, a version and a maximum size; by default the
 * size is a quarter of the volume. The constructor raises any size below 5 MB to that floor and
 * opens the underlying cache. Every AudioCache method here is synchronized on the instance. Their
 * I/O errors are logged and turned into false, null or a no-op. In contrast, build and the
 * editor's stream and commit calls rethrow them as RuntimeException.
 */
package com.mivevex.android.shared.audiocache;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.mivevex.shared.util.BCLog;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

public class DiskLruAudioCache implements AudioCache {

    public static class Builder {
        private File mCacheDirectory;
        private long mMaxCacheSizeBytes;
        private int mVersion;
        private Context mContext;

        public Builder(Context context) {
            // The default directory comes from getAppropriateCacheDir.
            this(getAppropriateCacheDir(context));
        }

        public Builder(File cacheDir) {
            mCacheDirectory = cacheDir;
            // DiskLruCache discards its stored entries when it is opened with a version different
            // from the one its journal recorded.
            mVersion = VERSION;
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            try {
                StatFs stats = new StatFs(cacheDir.getPath());
                // The cast to long before multiplying keeps the product from overflowing int. For
                // example, 4096-byte blocks times 1,000,000 blocks is 4,096,000,000 bytes; a
                // quarter of that is 1,024,000,000.
                mMaxCacheSizeBytes = (long)(stats.getBlockSize() * (long)stats.getBlockCount() * .25);
            } catch (Exception e) {
                log.errorException(e, "trouble calculating starting size at ", cacheDir.getPath(), "... falling back to 50 megs");
                // 50 MB is 52,428,800 bytes.
                mMaxCacheSizeBytes = 50 * MB;
            }
        }

        /**
         * Does not recompute the maximum size for the new directory; that size was sized from the
         * directory given to the constructor.
         */
        public Builder setCacheDirectory(@NonNull File cacheDirectory) {
            mCacheDirectory = cacheDirectory;
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdirs();
            }
            return this;
        }

        public File getCacheDirectory() {
            return mCacheDirectory;
        }

        public Builder setVersion(int version) {
            mVersion = version;
            return this;
        }

        public Builder setMaxCacheSize(long maxCacheSizeBytes) {
            mMaxCacheSizeBytes = maxCacheSizeBytes;
            return this;
        }

        public long getMaxCacheSize() {
            return mMaxCacheSizeBytes;
        }

        /**
         * An IOException from opening the cache becomes an unchecked exception here.
         */
        public AudioCache build() {
            try {
                return new DiskLruAudioCache(this);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static class EditorImpl implements AudioCache.Editor {
        private final DiskLruCache.Editor mEditor;

        public EditorImpl(DiskLruCache.Editor editor) {
            mEditor = editor;
        }

        @Override
        public OutputStream getOutputStream() {
            try {
                // Writes value index 0, the only value of an entry.
                return mEditor.newOutputStream(VALUE_INDEX_AUDIO);
            } catch (IOException e) {
                log.errorException(e);
                throw new RuntimeException(e);
            }
        }

        @Override
        public void commit() {
            try {
                mEditor.commit();
            } catch (IOException e) {
                log.errorException(e);
                throw new RuntimeException(e);
            } catch (IllegalStateException ise) {
                log.errorException(ise, "Likely issue while having more tha one editor open for the same key, investigate.. staving off a crash though");
                mEditor.abortUnlessCommitted();
            }
        }

        @Override
        public void abort() {
            mEditor.abortUnlessCommitted();
        }

        @Override
        public void commitAsync() {
            // Returns at once; commit then runs in doInBackground on a background thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    EditorImpl.this.commit();
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Wraps a Snapshot, which holds its value streams open until close, so each entry returned by
     * get must be closed by its user.
     */
    private static class EntryImpl implements AudioCache.Entry {
        private final DiskLruCache.Snapshot mSnapshot;
        public EntryImpl(DiskLruCache.Snapshot snapshot) {
            mSnapshot = snapshot;
        }

        @Override
        public InputStream getInputStream() { return mSnapshot.getInputStream(VALUE_INDEX_AUDIO); }

        @Override
        public long getLength() {
            return mSnapshot.getLength(VALUE_INDEX_AUDIO);
        }

        @Override
        public void close() { mSnapshot.close(); }
    }

    /**
     * One value per key, so VALUE_INDEX_AUDIO (0) is the only valid index.
     */
    private static final int VALUE_COUNT = 1;
    private static final int VALUE_INDEX_AUDIO = 0;
    public static final int VERSION = 1;

    private static final long MB = 1024L * 1024L;
    /**
     * The floor is 5,242,880 bytes.
     */
    private static final long MIN_CACHE_SIZE_BYTES = 5 * MB;

    private static final BCLog log = BCLog.AUDIO_CACHE_LOG;

    private DiskLruCache mCache;
    private final File mCacheDirectory;
    private long mMaxCacheSizeBytes;
    private final int mVersion;

    private DiskLruAudioCache(Builder builder)  throws IOException {
        log.info("Starting DiskLruAudioCache at directory:", builder.mCacheDirectory, "version:", builder.mVersion, "max size:", builder.mMaxCacheSizeBytes);
        mCacheDirectory = builder.mCacheDirectory;
        mVersion = builder.mVersion;
        // For example, a builder size of 1 MB becomes 5 MB here.
        mMaxCacheSizeBytes = Math.max(MIN_CACHE_SIZE_BYTES, builder.mMaxCacheSizeBytes);
        if (!mCacheDirectory.exists()) {
            mCacheDirectory.mkdirs();
        }
        open();
    }

    private synchronized void open() throws IOException {
        // clear calls this again after deleting, so the cache field is reassigned under the same
        // lock.
        mCache = DiskLruCache.open(mCacheDirectory, mVersion, VALUE_COUNT, mMaxCacheSizeBytes);
    }

    @Override
    public synchronized boolean contains(String key) {
        boolean result = false;
        try {
            DiskLruCache.Snapshot snapshot = mCache.get(key);
            result = snapshot != null;
            if (snapshot != null) {
                // Closes the snapshot right away, so a membership check leaves no stream open.
                snapshot.close();
            }
        } catch (IOException e) {
            log.warnException(e);
        }

        return result;
    }

    @Override
    public synchronized Entry get(String key) {
        EntryImpl result = null;
        try {
            DiskLruCache.Snapshot snapshot = mCache.get(key);
            // Null when the key is absent.
            result = snapshot != null ? new EntryImpl(snapshot) : null;
        } catch (IOException e) {
            log.warnException(e);
        }
        return result;
    }

    @Override
    public synchronized Editor edit(String key) {
        EditorImpl result = null;
        try {
            // DiskLruCache returns a null editor while another edit of the same key is in
            // progress, so callers must handle a null result.
            DiskLruCache.Editor editor = mCache.edit(key);
            result = editor != null ? new EditorImpl(editor) : null;
        } catch (IOException e) {
            log.warnException(e);
        }
        return result;
    }


    @Override
    public synchronized void clear() {
        try {
            // delete closes the cache and removes its files. open then recreates an empty cache so
            // later calls keep working. If delete throws, open is skipped.
            mCache.delete();
            open();
        } catch (IOException e) {
            log.errorException(e);
        }
    }

    @Override
    public synchronized void clear(Collection<String> keys) {
        for (String key : keys) {
            try {
                // Each key is removed on its own. A failure is logged and the loop moves on; a key
                // that is not present is not an error.
                mCache.remove(key);
            } catch (IOException e) {
                log.warnException(e, "Could not remove cached data at key:", key);
            }
        }
    }

    @Override
    public synchronized void flush() {
        try {
            mCache.flush();
        } catch (IOException e) {
            log.errorException(e);
        }
    }

    @Override
    public synchronized long getSize() {
        return mCache.size();
    }

    @Override
    public synchronized long getMaxSize() {
        return mMaxCacheSizeBytes;
    }

    @Override
    public synchronized void setMaxSize(long bytes) {
        // Applies the same 5 MB floor. DiskLruCache then evicts entries down to the new limit.
        mMaxCacheSizeBytes = Math.max(MIN_CACHE_SIZE_BYTES, bytes);
        mCache.setMaxSize(mMaxCacheSizeBytes);
    }

    private static boolean isExternalStorageWritable(Context context) {
        // Without the write permission, external storage counts as not writable.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Tries, in order, the external music files directory, the external cache directory and the
     * internal cache directory. Each is used only if it is non-null, exists and is writable.
     * Inside the chosen root it uses a subdirectory named disklruaudiocache.
     */
    public static File getAppropriateCacheDir(Context context) {
        File rootCacheDir;
        if (isExternalStorageWritable(context)) {
            // use external files directory for music first
            rootCacheDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);

            // if not available, use cache directory on external storage
            if (rootCacheDir == null || !rootCacheDir.exists() || !rootCacheDir.canWrite()) {
                log.warn("External files dir for music is nonexistent or not-writable, trying external cache dir.");
                rootCacheDir = context.getExternalCacheDir();
            }

            // if not available, use internal cache dir
            if (rootCacheDir == null || !rootCacheDir.exists() || !rootCacheDir.canWrite()) {
                log.warn("External cache dir is nonexistent or not-writable, falling back to internal cache dir.");
                rootCacheDir = context.getCacheDir();
            }
        } else {
            // external storage not available, use internal cache dir
            rootCacheDir = context.getCacheDir();
        }

        // create/use our own little cache directory
        File cacheDir = new File(rootCacheDir, "disklruaudiocache");
        // mkdirs also fails when the directory exists but cannot be written to. Both cases switch
        // to the same subdirectory name under the internal cache directory.
        if (!cacheDir.exists() || !cacheDir.canWrite()) {
            if (!cacheDir.mkdirs()) {
                cacheDir = new File(context.getCacheDir(), "disklruaudiocache");
                cacheDir.mkdirs();
            }
        }
        return cacheDir;
    }

}
