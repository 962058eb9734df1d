/*
 * Keeps copies of downloaded image files in cacheDir, each named by image id plus a format code,
 * and serves them back through the ImageCache.FileCache hooks. tryStore copies a download in,
 * getFile looks for the exact-format file and then the code-16 file, and evict removes both names.
 * The bulk methods list the directory and recover each id from a file name, then delete by id
 * list, keep only owned ids, or report ids lacking a code-16 file. Several operations return early
 * while cacheDir is null, and whether an id is cacheable also depends on ModelController knowing
 * its art.
 */
package app.art;

import com.mivevex.tellato.model.ModelController;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.BCLog;

import app.image.ImageCache;
import app.image.ImageSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Singleton that maintains a cache of downloaded image files.
 */
public class ArtCacher implements ImageCache.FileCache {
    public final BCLog log = BCLog.DATA_LOG;

    /**
     * Assigned from outside; while it is null, tryStore, deleteFiles, filterUncached and
     * collectUnowned return before touching the disk.
     */
    public File cacheDir;

    /**
     * InstanceHolder is loaded on the first call, creating the shared instance then; class
     * initialization runs once even with concurrent callers.
     */
    public static ArtCacher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public boolean tryStore(ImageSpec imageSpec, File downloadFile) {
        if (cacheDir == null) return false;
        // checkFormat true limits storing to format codes 16 and 9; other formats are never
        // copied.
        if (!isCacheable(imageSpec, true)) return false;

        // The target name uses the spec's own format code, so a code-9 download lands in the
        // code-9 file, not the code-16 one.
        final File cacheFile = getFile(imageSpec, false);
        try (
            final InputStream in = new FileInputStream(downloadFile);
            final OutputStream out = new FileOutputStream(cacheFile)) {
            // Streams the download through an 8 KiB buffer until read returns -1.
            final byte[] buffer = new byte[8 * 1024];
            int len;
            while((len = in.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }
        } catch (Throwable thr) {
            log.error("ArtCacher failed to copy download file", downloadFile,
                    "to", cacheFile, "for spec", imageSpec,
                    "after exception", thr);
            // The partial file is removed so a later getFile cannot serve a truncated image.
            if (!cacheFile.delete()) {
                log.error("ArtCacher failed to delete failed-copy download file",
                        cacheFile);
            }
        }
        return false;
    }

    @Override
    public File getFile(ImageSpec imageSpec) {
        // Lookup skips the format check, so any cacheable id may be served from either name.
        if (!isCacheable(imageSpec, false)) return null;

        // The exact-format file wins; failing that, the code-16 file is returned even when another
        // format was asked for, and null means neither exists.
        File ret = getFile(imageSpec, false);
        if (ret.exists()) return ret;

        ret = getFile(imageSpec, true);
        if (ret.exists()) return ret;

        return null;
    }

    @Override
    public void evict(ImageSpec imageSpec) {
        // Removes both names that getFile probes, so a stale code-16 copy cannot answer after
        // eviction.
        File cacheFile = getFile(imageSpec, false);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        cacheFile = getFile(imageSpec, true);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
    }

    /**
     * Deletes all files from the cache directory.
     */
    public void clear() {
        deleteFiles(null);
    }

    /**
     *  Delete all art corresponding to a list of ids, or all files
     *  if the list is null.
     */
    public void deleteFiles(List<Long> ids) {
        if (cacheDir == null) return;

        int deleted = 0;
        try {
            final File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // The id comes from the name by dropping the first character and the first
                    // underscore-digits run, e.g. x123_16 -> 123_16 -> 123. A name that does not
                    // parse throws NumberFormatException, caught below, which ends the scan and
                    // leaves the remaining files in place.
                    if (ids == null
                            || ids.contains(Long.parseLong(file.getName().substring(1).replaceFirst("_\\d+", "")))) {
                        if (file.delete()) {
                            deleted++;
                        } else {
                            log.warn("ArtCacher.clear failed to delete", file);
                        }
                    }
                }
            }
        } catch (RuntimeException rte) {
            log.errorException(rte, "ArtCacher.gc exception");
        }
        log.debug("ArtCacher.clear deleted", deleted, "files");
    }

    public final File getFile(ImageSpec imageSpec, boolean alwaysHighRes) {
        return new File(cacheDir, getFileName(imageSpec, alwaysHighRes));
    }

    public final String getFileName(ImageSpec imageSpec, boolean alwaysHighRes) {
        // Name is the ImageId's string form, an underscore, then 16 when alwaysHighRes is set or
        // the spec's format code otherwise.
        return imageSpec.getImageId() + "_"
                + (alwaysHighRes ? 16 : imageSpec.getFormat().getFormatCode());
    }

    public final boolean isCacheable(ImageSpec imageSpec, boolean checkFormat) {
        final ImageId imageId = imageSpec.getImageId();
        // Ids without hasAPrefix are never cached or looked up.
        if (!imageId.hasAPrefix) return false;

        if (checkFormat) {
            final int formatCode = imageSpec.getFormat().getFormatCode();
            if (formatCode != 16 &&
                formatCode != 9) {
                return false;
            }
        }

        return ModelController.getInstance().isArtKnown(imageId.numericId);
    }

    // Returns the ids whose high-res art is not in the cache.
    public List<Long> filterUncached(List<Long> toCheck) {
        List<Long> ret = new ArrayList<>();
        if (cacheDir == null) return ret;

        try {
            for(Long id : toCheck) {
                // With alwaysHighRes true the SquareFormat does not affect the name; only the id
                // decides which file is probed.
                File highres = getFile(new ImageSpec(new ImageId(true, id), new ImageSpec.SquareFormat(350)), true);
                if (!highres.exists()) {
                    ret.add(id);
                }
            }
        } catch (RuntimeException rte) {
            // An exception ends the loop, so only ids checked up to that point can be in the
            // result.
            log.errorException(rte, "ArtCacher.filter exception");
        }

        log.debug("ArtCacher.filter returning", ret.size(), "ids");
        return ret;
    }

    // Deletes cached art whose id is not in the given set.
    public void collectUnowned(Set<Long> ownedIds) {
        if (cacheDir == null) {
            log.warn("ArtCacher.gc: no directory");
            return;
        }

        int deleted = 0;
        try {
            final File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Same name parsing as deleteFiles; one unparsable name stops the sweep for
                    // all later files.
                    final long id = Long.parseLong(file.getName().substring(1).replaceFirst("_\\d+", ""));
                    if (!ownedIds.contains(id)) {
                        if (file.delete()) {
                            deleted++;
                            log.debug("ArtCacher.gc found and deleted unowned art", id, "in file", file.getName());
                        }
                        else {
                            log.warn("ArtCacher.gc failed to delete unowned art", id, "in file", file);
                        }
                    }
                }
            }
        } catch (RuntimeException rte) {
            log.errorException(rte, "ArtCacher.gc exception");
        }
        // Logs only when something was removed.
        if (deleted > 0) {
            log.debug("ArtCacher.gc deleted", deleted, "files");
        }
    }

    public ArtCacher() {
    }

    public static class InstanceHolder {
        public static final ArtCacher INSTANCE = new ArtCacher();
    }
}
