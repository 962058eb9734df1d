package fetcher;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;

/**
 * Opens an asset as a file descriptor with its offset and length in the packed file, which
 * closeData releases.
 */
public class AssetFileDescriptorFetcher extends AssetFetcher<AssetFileDescriptor> {
    public AssetFileDescriptorFetcher(AssetManager assetManager, String assetPath) {
        super(assetManager, assetPath);
    }

    @Override
    public AssetFileDescriptor openData(AssetManager assetManager, String path) {
        try {
            return assetManager.openFd(path);
        } catch (Throwable tx) {
            // The IOException from openFd is rethrown unchanged even though openData declares no
            // checked exception.
            throw sneakyThrow(tx);
        }
    }

    @Override
    public void closeData(AssetFileDescriptor data) throws IOException {
        data.close();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original Throwable escapes as-is. The return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
