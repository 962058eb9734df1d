/*
 * Opens a content Uri read-only as a ParcelFileDescriptor for the LocalUriFetcher base, and
 * closeData closes it.
 */
package fetcher;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

public class LocalUriFileDescriptorFetcher extends LocalUriFetcher<ParcelFileDescriptor> {
    public LocalUriFileDescriptorFetcher(Context context, Uri uri) {
        super(context, uri);
    }

    @Override
    public void closeData(ParcelFileDescriptor data) throws IOException {
        data.close();
    }

    @Override
    public ParcelFileDescriptor openData(Uri uri, ContentResolver contentResolver) throws FileNotFoundException {
        // The descriptor is taken from the asset descriptor that the resolver returns for mode
        // "r". A missing target surfaces as FileNotFoundException.
        return contentResolver.openAssetFileDescriptor(uri, "r").getParcelFileDescriptor();
    }
}
