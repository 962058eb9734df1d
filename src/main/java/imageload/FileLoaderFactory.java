package imageload;

import java.io.File;

import ob.e_2;

import qb.k_2;

/**
 * Turns a {@link File} into a resource holding that same file.
 */
public class FileLoaderFactory implements e_2<File, File> {

    /**
     * Ignores width and height and wraps the same file unchanged.
     */
    @Override
    public k_2<File> a(File model, int width, int height) {
        return new FileFetcher(model);
    }

    @Override
    public String getId() {
        return "";
    }

}
