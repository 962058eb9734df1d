/*
 * Builds drawable requests whose data is an ImageVideoWrapper, decoded to a GifBitmapWrapper and
 * transcoded to GlideDrawable, and can turn itself into a Bitmap request or a File request. The
 * loaders and options applier captured at construction are passed on to those derived builders,
 * and each derived builder is returned through the applier's apply call instead of directly.
 * downloadOnly goes through asFile, so downloads use only the stream loader.
 */
package app.glide;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.load.model.ImageVideoModelLoader;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestTracker;
import com.bumptech.glide.provider.DataLoadProvider;
import com.bumptech.glide.provider.FixedLoadProvider;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.InputStream;

/**
 * A request builder for {@link GlideDrawable}s that can switch to a bitmap request or a file download.
 *
 * @param <ModelType> The type of model to load from.
 */
public class DrawableLoadBuilder<ModelType> extends DrawableRequestBuilder<ModelType> {

  public final ModelLoader<ModelType, InputStream> streamLoader;
  public final ModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader;
  public final ImageRequestManager.OptionsApplier animationFactory;

  public DrawableLoadBuilder(Class<ModelType> modelClass, ModelLoader<ModelType, InputStream> streamLoader,
                      ModelLoader<ModelType, ParcelFileDescriptor> fileDescriptorLoader, Context context, ImageLoader factory,
                      RequestTracker requestTracker, Lifecycle lifecycle, ImageRequestManager.OptionsApplier animationFactory) {
    // Resources decode as GifBitmapWrapper and are delivered as GlideDrawable, with the loader's transcoder
    // between them.
    super(context, modelClass,
        buildProvider(factory, streamLoader, fileDescriptorLoader, GifBitmapWrapper.class, GlideDrawable.class, null),
        factory, requestTracker, lifecycle);
    // The loaders and applier are kept after super returns because asBitmap and asFile build their
    // new builders from them.
    this.streamLoader = streamLoader;
    this.fileDescriptorLoader = fileDescriptorLoader;
    this.animationFactory = animationFactory;
  }

  /**
   * Works like a generic provider factory over the resource class Z: returns null when both
   * loaders are null, otherwise wraps them in one ImageVideoModelLoader and pairs it with a
   * transcoder and the ImageLoader's DataLoadProvider.
   */
  public static <A, Z, R> FixedLoadProvider<A, ImageVideoWrapper, Z, R> buildProvider(ImageLoader factory,
                                                                 ModelLoader<A, InputStream> streamLoader,
                                                                 ModelLoader<A, ParcelFileDescriptor> fileDescriptorLoader, Class<Z> resourceClass,
                                                                 Class<R> transcodedClass,
                                                                 ResourceTranscoder<Z, R> transcoder) {
    if (streamLoader == null && fileDescriptorLoader == null) {
      return null;
    }

    // fall back to the loader's transcoder when none is given
    if (transcoder == null) {
      // With the constructor's arguments this looks up a GifBitmapWrapper-to-GlideDrawable
      // transcoder; a transcoder passed in by the caller is used unchanged.
      transcoder = factory.getTranscoder(resourceClass, transcodedClass);
    }

    // The data class is fixed to ImageVideoWrapper, so only the resource class varies between
    // callers.
    DataLoadProvider<ImageVideoWrapper, Z> encoder = factory.getDataLoadProvider(ImageVideoWrapper.class, resourceClass);
    ImageVideoModelLoader<A> fetcher =
        new ImageVideoModelLoader<A>(streamLoader, fileDescriptorLoader);
    return new FixedLoadProvider<A, ImageVideoWrapper, Z, R>(fetcher, transcoder, encoder);
  }

  /**
   * Switches this request to one that delivers {@link android.graphics.Bitmap}s.
   */
  public BitmapRequestBuilder<ModelType> asBitmap() {
    // Passing this as the source builder lets BitmapRequestBuilder read this builder's
    // imageLoader; the same two loaders are reused, so the Bitmap request loads from the same
    // sources.
    return animationFactory.apply(new BitmapRequestBuilder<ModelType>(this, streamLoader, fileDescriptorLoader, animationFactory));
  }

  /**
   * width and height go through unchanged; this method adds no checks of its own.
   */
  public FutureTarget<File> downloadOnly(int width, int height) {
    return asFile().downloadOnly(width, height);
  }

  /**
   * Only the stream loader is passed on, with InputStream as the data class and File as both
   * resource and transcode class, so the file-descriptor loader plays no part in File requests.
   */
  public final TranscodeRequestBuilder<ModelType, InputStream, File> asFile() {
    return animationFactory.apply(
        new TranscodeRequestBuilder<ModelType, InputStream, File>(File.class, this, streamLoader,
            InputStream.class, File.class, animationFactory));
  }
}
