/*
 * Adds bitmap state to the base request builder: a bitmap pool, a Downsampler, a DecodeFormat, and
 * stream and file-descriptor bitmap decoders built from the pool and format. Most overrides only
 * call super and return this with the narrower type, so a chain of calls keeps access to fitCenter
 * and centerCrop. fitCenter and centerCrop fetch the ImageLoader's transformations and pass them
 * to the base transformBitmap. applyDefaultCenterCrop and applyDefaultFitCenter route the base
 * class's default hooks to them.
 */
package app.glide;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.FileDescriptorBitmapDecoder;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.bumptech.glide.provider.LoadProvider;
import com.bumptech.glide.request.animation.GlideAnimationFactory;

/**
 * Bitmap request builder whose default center-crop and fit-center options apply the loader's
 * bitmap transformations.
 *
 * @param <ModelType>     The type of model the request loads from.
 * @param <TranscodeType> The type of resource delivered to the target.
 */
public class ImageRequestBuilder<ModelType, TranscodeType> extends BaseRequestBuilder<ModelType, ImageVideoWrapper, Bitmap, TranscodeType> {
  public DecodeFormat resourceDecoder;
  public Downsampler decodeFormat;
  public final BitmapPool bitmapPool;
  public ResourceDecoder<InputStream, Bitmap> streamDecoder;
  public ResourceDecoder<ParcelFileDescriptor, Bitmap> fileDescriptorDecoder;



  /**
   * Both decoders are built from bitmapPool and resourceDecoder, so those two must be assigned
   * before the decoder lines; reordering would hand null to the decoder constructors.
   */
  public ImageRequestBuilder(LoadProvider<ModelType, ImageVideoWrapper, Bitmap, TranscodeType> loadProvider,
                      Class<TranscodeType> transcodeClass, BaseRequestBuilder<ModelType, ?, ?, ?> other) {
    super(loadProvider, transcodeClass, other);
    // decodeFormat starts as Downsampler.AT_LEAST but is not passed to either decoder in this
    // constructor.
    decodeFormat = Downsampler.AT_LEAST;
    bitmapPool = other.imageLoader.getBitmapPool();
    resourceDecoder = other.imageLoader.getResourceDecoder();
    streamDecoder = new StreamBitmapDecoder(bitmapPool, resourceDecoder);
    fileDescriptorDecoder = new FileDescriptorBitmapDecoder(bitmapPool, resourceDecoder);
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> into(GlideAnimationFactory<TranscodeType> animationFactory) {
    super.into(animationFactory);
    return this;
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> clone() {
    // The cast is unchecked at compile time and succeeds only if the base clone returns an
    // instance of this class.
    return (ImageRequestBuilder<ModelType, TranscodeType>) super.clone();
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> setDecoder(ResourceDecoder<ImageVideoWrapper, Bitmap> decoder) {
    super.setDecoder(decoder);
    return this;
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> setLoadListener(DiskCacheStrategy requestListener) {
    super.setLoadListener(requestListener);
    return this;
  }

  /**
   * Applies the loader's fit-center bitmap transformation.
   */
  public ImageRequestBuilder<ModelType, TranscodeType> fitCenter() {
    // Each call fetches the fit-center transformation from the ImageLoader and applies it through
    // applyTransforms.
    return applyTransforms(imageLoader.getFitCenter());
  }

  /**
   * Applies the loader's center-crop bitmap transformation.
   */
  public ImageRequestBuilder<ModelType, TranscodeType> centerCrop() {
    // Each call fetches the center-crop transformation from the ImageLoader and applies it through
    // applyTransforms.
    return applyTransforms(imageLoader.getCenterCrop());
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> override(int width, int height) {
    super.override(width, height);

    return this;
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> placeholder(int resourceId) {
    super.placeholder(resourceId);;
    return this;
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> priority(RequestPriority priority) {
    super.priority(priority);
    return this;
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> transformation(Key transformation) {
    super.transformation(transformation);
    return this;
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> skipMemoryCache(boolean skip) {
    super.skipMemoryCache(skip);
    return this;
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> thumbnail(float sizeMultiplier) {
    // sizeMultiplier is forwarded unchanged; no range is checked here.
    super.thumbnail(sizeMultiplier);
    return this;
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> transformBitmap(Transformation<Bitmap>... transformation) {
    super.transformBitmap(transformation);
    return this;
  }

  /**
   * Calls super.transformBitmap directly, bypassing this class's transformBitmap override; the
   * BitmapTransformation varargs array is accepted where Transformation<Bitmap> values are
   * expected.
   */
  public ImageRequestBuilder<ModelType, TranscodeType> applyTransforms(BitmapTransformation ... transformation) {
    super.transformBitmap(transformation);
    return this;
  }

  @Override
  public void applyDefaultCenterCrop() {
    centerCrop();
  }

  @Override
  public void applyDefaultFitCenter() {
    // Likewise, the default fit-center becomes the ImageLoader's fit-center transformation.
    fitCenter();
  }

}
