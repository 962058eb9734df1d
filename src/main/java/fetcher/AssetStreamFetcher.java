/*
 * Opens an asset as an InputStream through AssetManager.open for the AssetFetcher base, and
 * closeData closes that stream.
 */
package fetcher;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetStreamFetcher extends AssetFetcher<InputStream> {
    public AssetStreamFetcher(AssetManager assetManager, String assetPath) {
        super(assetManager, assetPath);
    }

    @Override
    public InputStream openData(AssetManager assetManager, String path) {
        try {
            // AssetManager.open throws IOException, which openData may not declare, so it is
            // rethrown unchecked to whoever called loadData.
            return assetManager.open(path);
        } catch (Throwable tx) {
            throw sneakyThrow(tx);
        }
    }

    @Override
    public void closeData(InputStream data) throws IOException {
        data.close();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
