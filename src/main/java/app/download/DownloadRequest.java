package app.download;

import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.util.WeakObservable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Streams the response body into a file and returns that file. Observers of
 * getProgressObservable() get a {@link ProgressEvent} after each chunk written.
 */
public class DownloadRequest extends HttpRequest<File> {

    /**
     * 8 KiB per read.
     */
    public static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Bytes written so far, and the length the server announced (-1 when unknown).
     */
    public static class ProgressEvent {
        private final long done;
        private final long total;

        public ProgressEvent(long done, long total) {
            this.done = done;
            this.total = total;
        }

        public long getDone() {
            return done;
        }

        public long getTotal() {
            return total;
        }
    }

    private final File file;
    private final WeakObservable progressObservable = new WeakObservable("DownloadProgress");

    public DownloadRequest(URL url, File file) {
        super(url);
        this.file = file;
    }

    public WeakObservable getProgressObservable() {
        return progressObservable;
    }

    @Override
    public File parseResponse(HttpURLConnection conn) throws MalformedResponseException, IOException, InterruptedException {
        // A false mkdirs() also means the directory is already there.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }

        long total = conn.getContentLengthLong();
        long done = 0;
        InputStream input = conn.getInputStream();
        OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
        try {
            // Interruption (cancel()) is checked before the first read and after each chunk.
            if (Thread.interrupted())
                throw new InterruptedException();

            int readCount;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((readCount = input.read(buffer)) != -1) {
                output.write(buffer, 0, readCount);
                done += readCount;
                progressObservable.notifyObservers(new ProgressEvent(done, total));

                if (Thread.interrupted())
                    throw new InterruptedException();
            }
        } catch (IOException | InterruptedException | RuntimeException error) {
            if (!file.delete())
                LOG.warn(this, "failed to delete download file", file, "after exception", error);
            throw error;
        } finally {
            input.close();
            output.close();
        }
        return file;
    }
}
