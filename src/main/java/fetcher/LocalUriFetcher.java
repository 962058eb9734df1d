/*
 * Opens the data behind a content Uri through the app's ContentResolver for Glide, with subclasses
 * choosing the data type and how it is opened and closed. loadData gets the resolver, delegates to
 * openData and stores the result in data. cleanup then hands that same object to closeData. The
 * Uri's string form serves as the fetcher's id.
 */
package fetcher;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class LocalUriFetcher<T> implements DataFetcher<T> {

    public final Uri uri;
    public final Context context;
    public T data;

    public LocalUriFetcher(Context context, Uri uri) {
        // Only the application context is kept, so the fetcher does not hold on to an Activity
        // passed in.
        this.context = context.getApplicationContext();
        this.uri = uri;
    }

    @Override
    public final T loadData(Priority priority) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();

        final T result = openData(uri, contentResolver);

        this.data = result;

        return result;
    }

    @Override
    public void cleanup() {
        if (data != null) {
            try {
                closeData(data);
            } catch (IOException ex) {
                if (Log.isLoggable("LocalUriFetcher", Log.VERBOSE)) {
                    Log.v("LocalUriFetcher", "failed to close data", ex);
                }
            }
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public String getId() {
        return uri.toString();
    }

    public abstract void closeData(T data) throws IOException;

    public abstract T openData(Uri uri, ContentResolver contentResolver) throws FileNotFoundException;
}
