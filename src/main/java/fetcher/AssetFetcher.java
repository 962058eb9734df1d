/*
 * Opens one asset through Glide's DataFetcher contract, leaving subclasses to choose how the asset
 * is opened and closed. loadData calls openData and keeps the result in data so that cleanup can
 * later pass that same object to closeData, and getId reports the asset path.
 */
package fetcher;

import android.content.res.AssetManager;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.IOException;

public abstract class AssetFetcher<T> implements DataFetcher<T> {

    public final String assetPath;
    public final AssetManager assetManager;
    public T data;

    public AssetFetcher(AssetManager assetManager, String assetPath) {
        this.assetManager = assetManager;
        this.assetPath = assetPath;
    }

    @Override
    public T loadData(Priority priority) {
        T result = openData(assetManager, assetPath);

        this.data = result;

        return result;
    }

    @Override
    public void cleanup() {
        if (data != null) {
            try {
                closeData(data);
            } catch (IOException ex) {
                // A failed close is only logged, and only when verbose logging is enabled for that
                // tag, so cleanup never throws.
                if (Log.isLoggable("AssetUriFetcher", Log.VERBOSE)) {
                    Log.v("AssetUriFetcher", "Failed to close data", ex);
                }
            }
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public String getId() {
        return assetPath;
    }

    public abstract T openData(AssetManager assetManager, String path);

    public abstract void closeData(T data) throws IOException;
}
