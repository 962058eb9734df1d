package imageload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

/**
 * A {@link ResourceDecoder} for converting a given {@link File} into an {@link InputStream}
 * and then using a provided additional {@link ResourceDecoder} to decode the {@link InputStream}
 * into a resource.
 *
 * @param <Data> The type of the resource that will be decoded.
 */
public class StreamFileLoader<Data> implements ResourceDecoder<File, Data> {
    /**
     * Shared opener used by the one-argument constructor. It opens the file with FileInputStream.
     */
    public static final FileOpener DEFAULT_OPENER = new FileOpener();
    public final FileOpener opener;

    public ResourceDecoder<InputStream, Data> streamDecoder;

    public StreamFileLoader(ResourceDecoder<InputStream, Data> streamDecoder) {
        this(streamDecoder, DEFAULT_OPENER);
    }

    public StreamFileLoader(ResourceDecoder<InputStream, Data> streamDecoder, FileOpener opener) {
        this.streamDecoder = streamDecoder;
        this.opener = opener;
    }

    @Override
    public Resource<Data> decode(File model, int width, int height) throws IOException {
        // The stream is closed as soon as the decoder returns or throws, so the decoder must
        // finish reading inside its own call. A failure on close is ignored, so it cannot replace
        // the decode result or its exception.
        InputStream inputStream = null;
        try {
            inputStream = opener.openStream(model);
            return streamDecoder.decode(inputStream, width, height);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignored.
                }
            }
        }
    }

    @Override
    public String getId() {
        return "";
    }

    /**
     * A separate opener lets another way of opening the file be passed in.
     */
    public static class FileOpener {
        public InputStream openStream(File file) throws FileNotFoundException {
            return new FileInputStream(file);
        }
    }
}
