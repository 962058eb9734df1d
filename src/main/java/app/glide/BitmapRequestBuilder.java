/*
 * Builds requests that decode to a Bitmap, joining a stream loader and a file-descriptor loader
 * into one ImageVideoWrapper model loader. The constructor hands buildProvider's result to the
 * superclass with Bitmap as the transcode class and a null transcoder, so whenever a provider is
 * built its transcoder comes from the ImageLoader of the source builder. The loaders, that
 * ImageLoader and the options applier are kept in public final fields.
 */
package app.glide;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.model.ImageVideoModelLoader;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.provider.DataLoadProvider;
import com.bumptech.glide.provider.FixedLoadProvider;

import java.io.InputStream;

/**
 * A request builder that delivers decoded {@link Bitmap}s.
 */
public class BitmapRequestBuilder<ModelType> extends ImageRequestBuilder<ModelType, Bitmap> {
  public final ModelLoader<ModelType, InputStream> streamLoader;
  public final ModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader;
  public final ImageLoader factory;
  public final ImageRequestManager.OptionsApplier animationFactory;

  public BitmapRequestBuilder(BaseRequestBuilder<ModelType, ?, ?, ?> other, ModelLoader<ModelType, InputStream> streamLoader,
                       ModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader, ImageRequestManager.OptionsApplier animationFactory) {
    // buildProvider is static and runs before this object's fields are set, which is why it reads
    // other.imageLoader instead of this.factory.
    super(buildProvider(other.imageLoader, streamLoader, fileDescriptorLoader, Bitmap.class, null),
        Bitmap.class, other);
    this.streamLoader = streamLoader;
    this.fileDescriptorLoader = fileDescriptorLoader;
    this.factory = other.imageLoader;
    this.animationFactory = animationFactory;
  }

  /**
   * Returns null when both loaders are null, so the superclass then gets a null provider;
   * otherwise one loader may still be null when it is wrapped in the ImageVideoModelLoader.
   */
  public static <A, R> FixedLoadProvider<A, ImageVideoWrapper, Bitmap, R> buildProvider(ImageLoader factory,
                                                                   ModelLoader<A, InputStream> streamLoader,
                                                                   ModelLoader<A, ParcelFileDescriptor> fileDescriptorLoader, Class<R> transcodeClass,
                                                                   ResourceTranscoder<Bitmap, R> transcoder) {
    if (streamLoader == null && fileDescriptorLoader == null) {
      return null;
    }

    // fall back to the loader's transcoder when none is given
    if (transcoder == null) {
      // From this class's constructor transcodeClass is Bitmap.class, so the lookup asks for a
      // Bitmap-to-Bitmap transcoder.
      transcoder = factory.getTranscoder(Bitmap.class, transcodeClass);
    }

    // The DataLoadProvider is keyed by ImageVideoWrapper data and Bitmap resources and becomes the
    // third argument of the FixedLoadProvider.
    DataLoadProvider<ImageVideoWrapper, Bitmap> encoder = factory.getDataLoadProvider(ImageVideoWrapper.class, Bitmap.class);
    ImageVideoModelLoader<A> fetcher =
        new ImageVideoModelLoader<A>(streamLoader, fileDescriptorLoader);
    return new FixedLoadProvider<A, ImageVideoWrapper, Bitmap, R>(fetcher, transcoder, encoder);
  }
}
