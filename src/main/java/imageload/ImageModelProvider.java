/*
 * Supplies a Glide data load provider that writes incoming streams to the source cache and reads
 * cached files back as File resources without decoding them. Decoding straight from a stream is
 * refused because the source decoder always throws, so loads must come from the disk cache.
 * Results are not re-encoded, since the result encoder is Glide's null encoder.
 */
package imageload;

import java.io.File;
import java.io.InputStream;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.model.StreamEncoder;
import com.bumptech.glide.load.resource.NullResourceEncoder;
import com.bumptech.glide.provider.DataLoadProvider;

/**
 * Provides the encoder and decoders for loading {@link File}s from {@link InputStream}s.
 */
public class ImageModelProvider implements DataLoadProvider<InputStream, File> {
    public static final NullDecoder DEFAULT_DECODER = new NullDecoder();

    public final ResourceDecoder<File, File> fileLoader = new FileLoaderFactory();
    public final Encoder<InputStream> streamEncoder = new StreamEncoder();

    @Override
    public Encoder<InputStream> getSourceEncoder() {
        return streamEncoder;
    }

    @Override
    public ResourceEncoder<File> getEncoder() {
        return NullResourceEncoder.get();
    }

    @Override
    public ResourceDecoder<InputStream, File> getSourceDecoder() {
        return DEFAULT_DECODER;
    }

    @Override
    public ResourceDecoder<File, File> getCacheDecoder() {
        // Cached files are wrapped as they are, with width and height ignored.
        return fileLoader;
    }

    public static class NullDecoder implements ResourceDecoder<InputStream, File> {
        @Override
        public Resource<File> decode(InputStream source, int width, int height) {
            // Throwing forces callers to pick a source disk cache strategy or supply their own
            // decoder, as the message says.
            throw new Error("You cannot decode a File from an InputStream by default, try either"
                    + " #diskCacheStratey(DiskCacheStrategy.SOURCE) to avoid this call or"
                    + " #decoder(ResourceDecoder) to replace this Decoder");
        }

        @Override
        public String getId() {
            return "";
        }
    }
}
