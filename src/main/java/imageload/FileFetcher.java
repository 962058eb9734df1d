package imageload;

import java.io.File;

import com.bumptech.glide.load.resource.SimpleResource;

/**
 * A resource holding a single {@link File}.
 */
public class FileFetcher extends SimpleResource<File> {
    /**
     * The constructor only hands the file to the superclass.
     */
    public FileFetcher(File file) {
        super(file);
    }
}
