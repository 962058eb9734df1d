package app.glide;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;

import zb.n_2;

/**
 * Bitmap request builder whose default center-crop and fit-center options apply the loader's
 * bitmap transformations.
 *
 * @param <ModelType>     The type of model the request loads from.
 * @param <TranscodeType> The type of resource delivered to the target.
 */
public class ImageRequestBuilder<ModelType, TranscodeType> extends BaseRequestBuilder<ModelType, vb.e_2, Bitmap, TranscodeType> {
  /**
   * The decoders below are built from this field and bitmapPool, so those two must be assigned
   * first.
   */
  public ob.a_2 resourceDecoder;
  public com.bumptech.glide.load.resource.bitmap.a_2 decodeFormat;
  public final rb.b_2 bitmapPool;
  public ob.e_2<InputStream, Bitmap> streamDecoder;
  public ob.e_2<ParcelFileDescriptor, Bitmap> fileDescriptorDecoder;



  /**
   * The pool and resource decoder come from the other builder's image loader. The stream and file
   * descriptor decoders are then built from them.
   */
  public ImageRequestBuilder(hc.f_2<ModelType, vb.e_2, Bitmap, TranscodeType> loadProvider,
                      Class<TranscodeType> transcodeClass, BaseRequestBuilder<ModelType, ?, ?, ?> other) {
    super(loadProvider, transcodeClass, other);
    decodeFormat = com.bumptech.glide.load.resource.bitmap.a_2.c;
    bitmapPool = other.imageLoader.getBitmapPool();
    resourceDecoder = other.imageLoader.getResourceDecoder();
    streamDecoder = new n_2(bitmapPool, resourceDecoder);
    fileDescriptorDecoder = new zb.g_2(bitmapPool, resourceDecoder);
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> into(jc.a_2<TranscodeType> animationFactory) {
    super.into(animationFactory);
    return this;
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> clone() {
    return (ImageRequestBuilder<ModelType, TranscodeType>) super.clone();
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> setDecoder(ob.e_2<vb.e_2, Bitmap> decoder) {
    super.setDecoder(decoder);
    return this;
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> setLoadListener(qb.b_2 requestListener) {
    super.setLoadListener(requestListener);
    return this;
  }

  /**
   * Applies the loader's fit-center bitmap transformation.
   */
  public ImageRequestBuilder<ModelType, TranscodeType> fitCenter() {
    return applyTransforms(imageLoader.getFitCenter());
  }

  /**
   * Applies the loader's center-crop bitmap transformation.
   */
  public ImageRequestBuilder<ModelType, TranscodeType> centerCrop() {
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
  public ImageRequestBuilder<ModelType, TranscodeType> transformation(ob.c_2 transformation) {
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
    super.thumbnail(sizeMultiplier);
    return this;
  }

  @Override
  public ImageRequestBuilder<ModelType, TranscodeType> transformBitmap(ob.g_2<Bitmap>... transformation) {
    super.transformBitmap(transformation);
    return this;
  }

  /**
   * Passes the transformations straight to the parent's transformBitmap.
   */
  public ImageRequestBuilder<ModelType, TranscodeType> applyTransforms(zb.d_2 ... transformation) {
    super.transformBitmap(transformation);
    return this;
  }

  @Override
  public void applyDefaultCenterCrop() {
    centerCrop();
  }

  @Override
  public void applyDefaultFitCenter() {
    fitCenter();
  }

}
