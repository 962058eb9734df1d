package imageload;

import java.io.File;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

/**
 * Turns a {@link File} into a resource holding that same file.
 */
public class FileLoaderFactory implements ResourceDecoder<File, File> {

    /**
     * Ignores width and height and wraps the same file unchanged.
     */
    @Override
    public Resource<File> decode(File model, int width, int height) {
        return new FileFetcher(model);
    }

    @Override
    public String getId() {
        return "";
    }

}
