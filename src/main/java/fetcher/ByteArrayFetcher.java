/*
 * Serves an in-memory byte array to Glide as an InputStream, identified by the id the caller
 * passes in rather than by the bytes.
 */
package fetcher;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayFetcher implements DataFetcher<InputStream> {

    public final byte[] bytes;
    public final String dataId;

    public ByteArrayFetcher(byte[] bytes, String dataId) {
        this.bytes = bytes;
        this.dataId = dataId;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public InputStream loadData(Priority priority) {
        // Each call wraps the same array in a fresh stream, so there is nothing held that cleanup
        // would need to release.
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public void cancel() {

    }

    @Override
    public String getId() {
        return dataId;
    }
}
