package imageload;

import java.io.File;
import java.io.InputStream;

import ob.e_2;
import ob.f_2;

import qb.k_2;

import vb.j_2;

/**
 * Provides the encoder and decoders for loading {@link File}s from {@link InputStream}s.
 */
public class ImageModelProvider implements hc.b_2<InputStream, File> {
    /**
     * One shared decoder whose decode call always throws.
     */
    public static final NullDecoder DEFAULT_DECODER = new NullDecoder();

    public final e_2<File, File> fileLoader = new FileLoaderFactory();
    public final ob.b_2<InputStream> streamEncoder = new j_2();

    @Override
    public ob.b_2<InputStream> a() {
        return streamEncoder;
    }

    @Override
    public f_2<File> c() {
        return yb.b_2.c();
    }

    @Override
    public e_2<InputStream, File> e() {
        return DEFAULT_DECODER;
    }

    @Override
    public e_2<File, File> f() {
        return fileLoader;
    }

    /**
     * Every call throws, whatever stream or size is passed in.
     */
    public static class NullDecoder implements e_2<InputStream, File> {
        @Override
        public k_2<File> a(InputStream source, int width, int height) {
            // Throws an Error rather than an Exception, so catch blocks for Exception do not
            // swallow it.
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
