/*
 * Downloads an HTTP response body to a file and yields that file as the request's result.
 * parseResponse copies the connection's input stream into the target file in 8 KiB chunks, checks
 * for thread interruption before the loop and after each chunk, and deletes the partial file if
 * anything fails. When no file is given, a numbered file in the platform cache directory is used.
 */
package com.mivevex.shared.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest extends HttpRequest<File> {

    public static final int BUFFER_SIZE = 8 * 1024;

    private static final AtomicInteger sTempFileCounter = new AtomicInteger(0);
    /**
     * Numbers come from a process-wide atomic counter, so concurrent callers get distinct names;
     * count 42 yields download-000042, and counts beyond six digits only widen the name.
     */
    public static File nextTemporaryFile() {
        int count = sTempFileCounter.getAndIncrement();
        String filename = String.format(Locale.US, "download-%06d", count);
        File dir = Platform.getConfiguration().getCacheDirectory();
        return new File(dir, filename);
    }

    public DownloadRequest(@NonNull URL url, @Nullable File file) {
        super(url);
        mFile = (file == null) ? nextTemporaryFile() : file;
    }

    public DownloadRequest(@NonNull URL url) {
        this(url, null);
    }

    @Override
    protected File parseResponse(HttpURLConnection connection) throws IOException, InterruptedException, MalformedResponseException {
        if (log.isLoggable(BCLog.Level.VERBOSE))
            log.verbose(this, "downloading to", mFile);

        if (mFile.getParentFile().mkdirs())
            log.debug("created parent directory for", mFile);


        InputStream input = connection.getInputStream();
        OutputStream output;
        // If opening the file fails, the input stream is closed here, because the finally block
        // that closes both streams has not been entered yet.
        try {
            output = new BufferedOutputStream(new FileOutputStream(mFile));
        } catch (IOException error) {
            input.close();
            throw error;
        }
        try {
            if (Thread.interrupted())
                throw new InterruptedException();

            int readCount;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((readCount = input.read(buffer)) != -1) {
                output.write(buffer, 0, readCount);

                // Thread.interrupted clears the flag while testing it, so a cancel surfaces once
                // as InterruptedException and the partial file is deleted below.
                if (Thread.interrupted())
                    throw new InterruptedException();
            }
        } catch (Throwable error) {
            if (!mFile.delete())
                log.error("Failed to delete download file", mFile, "after exception", error);

            throw error;
        } finally {
            input.close();
            output.close();
        }

        return mFile;
    }

    private File mFile;
}
