package imageload;

import java.io.File;

/**
 * A resource holding a single {@link File}.
 */
public class FileFetcher extends yb.c_2<File> {
    /**
     * The constructor only hands the file to the superclass.
     */
    public FileFetcher(File file) {
        super(file);
    }
}
