/*
 * Turns a numeric image id plus a category into a server JPEG URL and loads it into views with
 * Glide. The public static helpers build an Image and pass it to a private loadImage, which
 * returns null when the view's context is a destroyed activity. Otherwise the helper adjusts the
 * returned request and starts it. Loader, built by LoaderFactory, turns an Image and a target
 * pixel size into a URL by picking a size format from that category's list. Two lazily created
 * placeholder drawables live in static fields and are reused by later loads.
 */
package com.mivevex.android.imager.model;

import api.Controllers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.SimpleArrayMap;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.util.Promise;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import com.mivevex.android.network.transform.BannerTransformation;
import util.CollectionUtil;

public class Image {

    /**
     * The category constants are the keys Loader uses to look up its per-category format list.
     * TYPE_FAN_BIO also serves the bio controller's own image, and TYPE_BAND_BIO serves message,
     * blog and video-thumb images as well.
     */
    public static final int TYPE_FAN_BIO = 0;
    public static final int TYPE_BAND_BIO = 1;
    public static final int TYPE_MERCH = 2;
    public static final int TYPE_FAN_BANNER = 3;
    public static final int TYPE_RADIO = 4;
    public static final int TYPE_PLAYLIST = 5;

    /**
     * These are created on first use by their getters and then reused by every later load. They
     * are built from the resources of whichever context asked first.
     */
    private static BitmapDrawable generalPlaceholder;
    private static BitmapDrawable transparentPlaceholder;

    /**
     * Source retention means the annotation only marks int parameters and fields as category
     * values and has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    /**
     * The id goes into the URL, zero-padded to ten digits. The type selects which format list
     * Loader searches.
     */
    private final long mImageId;
    @Type private final int mType;

    public Image(long imageId, @Type int type) {
        mImageId = imageId;
        mType = type;
    }

    /**
     * Lazily paints a 100x100 ARGB bitmap with the placeholder colour and caches the drawable.
     * Later calls return the same instance and ignore their context.
     */
    private static BitmapDrawable getGeneralPlaceholder(Context context) {
        if (generalPlaceholder == null) {
            Bitmap generalPlaceholderBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(generalPlaceholderBitmap);
            canvas.drawColor(context.getResources().getColor(R.color.image_placeholder_color));
            generalPlaceholder = new BitmapDrawable(context.getResources(), generalPlaceholderBitmap);
        }
        return generalPlaceholder;
    }

    private long getImageId() {
        return mImageId;
    }

    /**
     * Works like getGeneralPlaceholder but fills with the transparent colour. Callers use it where
     * a coloured box should not show before the image arrives.
     */
    private static BitmapDrawable getTransparentPlaceholder(Context context) {
        if (transparentPlaceholder == null) {
            Bitmap transparentPlaceholderBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(transparentPlaceholderBitmap);
            canvas.drawColor(context.getResources().getColor(R.color.transparent));
            transparentPlaceholder = new BitmapDrawable(context.getResources(), transparentPlaceholderBitmap);
        }
        return transparentPlaceholder;
    }

    @Type
    private int getType() {
        return mType;
    }

    /**
     * Skips size selection and always uses FORMAT_700_FIT, since no view or target size exists for
     * these URLs.
     */
    public static String getURLForPlaylistImage(long imageId) {
        return getUrlForMediaDescription(imageId, TYPE_PLAYLIST);
    }

    public static String getURLForRadioImage(long imageId) {
        return getUrlForMediaDescription(imageId, TYPE_RADIO);
    }

    private static String getUrlForMediaDescription(long imageId, @Type int type) {
        return Loader.getUrl(new Image(imageId, type), ImageFormat.FORMAT_700_FIT);
    }

    /**
     * Glide refuses to start a load bound to a destroyed Activity, so every loader calls this
     * first. It unwraps ContextWrapper layers recursively until it reaches an Activity or a plain
     * context. When the version check is false, it returns false without inspecting the context at
     * all.
     */
    private static boolean isDestroyedActivity(Context context) {
        if (!CollectionUtil.isAtLeastJellyBeanMr1()) {
            return false;
        }

        if (context instanceof Activity) {
            return ((Activity) context).isDestroyed();
        } else if (context instanceof ContextWrapper) {
            return isDestroyedActivity(((ContextWrapper) context).getBaseContext());
        } else {
            return false;
        }
    }

    public static void loadBandBioImageIntoPreview(ImageView mainBandImage, long imageId) {
        loadBandImageInto(mainBandImage, imageId);
    }

    /**
     * This is the common pattern of most helpers: a null builder means the activity is gone, so
     * nothing is started.
     */
    public static void loadBandImageInto(final ImageView imageView, long imageId) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_BAND_BIO));
        if (requestBuilder != null) {
            requestBuilder.into(imageView);
        }
    }

    public static void loadBandImageIntoBubbleHeader(final ImageView imageView, long imageId) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_BAND_BIO));
        if (requestBuilder != null) {
            requestBuilder.centerCrop().into(imageView);
        }
    }

    public static void loadBandImageIntoSearchResult(final ImageView imageView, long imageId) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_BAND_BIO));
        if (requestBuilder != null) {
            requestBuilder.centerCrop().into(imageView);
        }
    }

    /**
     * Skipping both the memory and disk caches makes each call read the file at path afresh,
     * rather than showing an earlier copy cached under the same path.
     */
    public static void loadBannerImageFromPathInto(final ImageView imageView, String path) {
        if (isDestroyedActivity(imageView.getContext())) {
            return;
        }

        Glide.with(imageView.getContext()).load(path).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
    }

    /**
     * The aqua colour resource overrides the general placeholder set by loadImage.
     * BannerTransformation receives the applyGradient flag and is applied to the loaded image.
     */
    public static void loadBannerImageInto(final ImageView imageView, long imageId, boolean applyGradient) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_FAN_BANNER));
        if (requestBuilder != null) {
            requestBuilder.placeholder(R.color.shared_bc_aqua).transform(new BannerTransformation(imageView.getContext(), applyGradient)).into(imageView);
        }
    }

    public static void loadBioImageInto(final ImageView imageView) {
        // The id comes from the bio controller at call time, so the view shows whatever id that
        // controller reports now.
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(Controllers.getBioController().getId(), TYPE_FAN_BIO));
        if (requestBuilder != null) {
            requestBuilder.into(imageView);
        }
    }

    public static void loadBlogUnitImageInto(final ImageView imageView, long imageId) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_BAND_BIO));
        if (requestBuilder != null) {
            requestBuilder.into(imageView);
        }
    }

    public static void loadCustomPlaylistImageInto(final ImageView imageView, long imageId) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_PLAYLIST));
        if (requestBuilder != null) {
            requestBuilder.into(imageView);
        }
    }

    public static void loadDefaultBannerImageInto(final ImageView imageView) {
        if (isDestroyedActivity(imageView.getContext())) {
            return;
        }

        Glide.with(imageView.getContext()).load(R.drawable.shared_gradient_aqua).into(imageView);
    }

    public static void loadFanImageForCollectionInto(final ImageView imageView, long imageId) {
        // The custom target reports this fixed square size instead of measuring the view. Glide
        // therefore starts without waiting for layout, and Loader picks the format for that size.
        final int size = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.collection_bio_img_size_full);
        GenericRequestBuilder requestBuilder = loadImage(imageView, new Image(imageId, TYPE_FAN_BIO));
        if (requestBuilder != null) {
            requestBuilder.into(new ImageViewTarget<GlideDrawable>(imageView) {
                @Override
                public void setResource(GlideDrawable resource) {
                    getView().setImageDrawable(resource);
                }

                @Override
                public void getSize(SizeReadyCallback cb) {
                    cb.onSizeReady(size, size);
                }
            });
        }
    }

    /**
     * Applies the same fixed-size target to a path load. The caches are left enabled here, unlike
     * loadFanImageFromPathInto.
     */
    public static void loadFanImageForCollectionViaPathInto(final ImageView imageView, String path) {
        if (isDestroyedActivity(imageView.getContext())) {
            return;
        }

        final int size = imageView.getContext().getResources().getDimensionPixelSize(R.dimen.collection_bio_img_size_full);
        Glide.with(imageView.getContext()).load(path).into(new ImageViewTarget<GlideDrawable>(imageView) {
            @Override
            public void setResource(GlideDrawable resource) {
                getView().setImageDrawable(resource);
            }

            @Override
            public void getSize(SizeReadyCallback cb) {
                cb.onSizeReady(size, size);
            }
        });
    }

    public static void loadFanImageFromPathInto(final ImageView imageView, String path) {
        if (isDestroyedActivity(imageView.getContext())) {
            return;
        }

        Glide.with(imageView.getContext()).load(path).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
    }

    /**
     * The promise settles through ImagePromiseRequestListener. If the activity is already
     * destroyed, it fails at once with no exception attached, so callers always get a promise
     * back.
     */
    public static Promise<Drawable> loadFanImageInto(final ImageView imageView, long fanId) {
        Promise<Drawable> promise = new Promise<>();
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(fanId, TYPE_FAN_BIO));
        if (requestBuilder != null) {
            requestBuilder.centerCrop().listener(new ImagePromiseRequestListener(promise)).into(imageView);
        } else {
            promise.fail("Activity canceled.", null);
        }
        return promise;
    }

    /**
     * Adds the general placeholder. The destroyed check is repeated in the three-argument
     * overload, which returns null the same way.
     */
    private static DrawableRequestBuilder<Image> loadImage(ImageView imageView, Image image) {
        if (isDestroyedActivity(imageView.getContext())) {
            return null;
        }

        return loadImage(imageView, image, getGeneralPlaceholder(imageView.getContext()));
    }

    /**
     * Requesting 2000x2000 makes Loader ask bestFormat for a merch format. The largest,
     * FORMAT_700_FIT, is smaller than 2000, so it is returned as is. The original bytes go to
     * disk, memory caching is skipped, and the progress view is hidden on both success and
     * failure.
     */
    public static void loadIntoGalleryView(final ImageView imageView, long imageId, final View progressView) {
        if (isDestroyedActivity(imageView.getContext())) {
            return;
        }

        Glide.with(imageView.getContext()).load(new Image(imageId, TYPE_MERCH))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).skipMemoryCache(true)
                .override(2000, 2000)
                .dontTransform()
                .into(new ImageViewTarget<GlideDrawable>(imageView) {
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void setResource(GlideDrawable resource) {
                        progressView.setVisibility(View.GONE);
                        getView().setImageDrawable(resource);
                    }
                });

    }

    /**
     * Starts from the transparent placeholder instead of the general one, then also sets a
     * placeholder resource from defaultColor. dontAnimate is repeated here.
     */
    public static void loadMainBandImageInto(final ImageView imageView, long imageId, int defaultColor) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_BAND_BIO), getTransparentPlaceholder(imageView.getContext()));
        if (requestBuilder != null) {
            requestBuilder.placeholder(defaultColor).dontAnimate().into(imageView);
        }
    }

    public static void loadMerchIntoMerchographyImage(final ImageView imageView, long imageId) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_MERCH));
        if (requestBuilder != null) {
            requestBuilder.into(imageView);
        }
    }

    public static void loadMerchIntoPurchasingImage(final ImageView imageView, long imageId) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_MERCH));
        if (requestBuilder != null) {
            requestBuilder.into(imageView);
        }
    }

    public static void loadMerchIntoTalreviaImage(final ImageView imageView, long imageId) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_MERCH));
        if (requestBuilder != null) {
            requestBuilder.into(imageView);
        }
    }

    public static void loadMessageImageInto(final ImageView imageView, long imageId) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_BAND_BIO));
        if (requestBuilder != null) {
            requestBuilder.into(imageView);
        }
    }

    public static void loadMessageImageIntoPreview(final ImageView imageView, long imageId) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_BAND_BIO));
        if (requestBuilder != null) {
            requestBuilder.centerCrop().into(imageView);
        }
    }

    /**
     * Fixing the size means Loader picks the radio format from width and height instead of the
     * view's measured size. thumbnail(null) removes the low-resolution preview request that
     * loadImage adds.
     */
    public static void loadRadioImageInto(final ImageView imageView, long imageId, int width, int height) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_RADIO), getTransparentPlaceholder(imageView.getContext()));
        if (requestBuilder != null) {
            requestBuilder.override(width, height).thumbnail(null).into(imageView);
        }
    }

    public static void loadSubscriptionVideoThumbInto(final ImageView imageView, long imageId) {
        loadBandImageInto(imageView, imageId);
    }

    /**
     * SimpleTarget's no-argument constructor asks for the original size, so Loader gets
     * Integer.MIN_VALUE for both sides and bestFormat returns the largest band format,
     * FORMAT_1024_FIT. The callback fires only on success, and it never fires when the activity is
     * destroyed.
     */
    public static void preloadBandImageAndGetAspect(Context context, long imageId, final AspectCallback aspectCallback) {
        if (isDestroyedActivity(context)) {
            return;
        }

        Glide.with(context).load(new Image(imageId, TYPE_BAND_BIO)).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(Imager.getGlideListener()).dontTransform()
                .into(new SimpleTarget<GlideDrawable>() {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        // The aspect is width over height, in floating point. For example, a
                        // 1024x768 drawable gives 1.333.
                        aspectCallback.onAspect((float)resource.getIntrinsicWidth() / resource.getIntrinsicHeight());
                    }
                });
    }

    /**
     * Builds the shared request: the original bytes are cached on disk, the given placeholder
     * shows first, and a tenth-size, centre-cropped, cross-faded copy of the same image loads as a
     * thumbnail. dontAnimate keeps the full image from fading in over that thumbnail.
     */
    private static DrawableRequestBuilder<Image> loadImage(ImageView imageView, Image image, BitmapDrawable placeholder) {
        if (isDestroyedActivity(imageView.getContext())) {
            return null;
        }

        return Glide.with(imageView.getContext()).load(image).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(placeholder)
                .thumbnail(Glide.with(imageView.getContext()).load(image).sizeMultiplier(0.1f).centerCrop().crossFade())
                .dontAnimate();
    }

    /**
     * Target.SIZE_ORIGINAL for the height leaves it unconstrained, so bestFormat's height test
     * always passes. The choice then rests on width alone.
     */
    public static void loadMessageImageInto(ImageView imageView, Long imageId, int width) {
        DrawableRequestBuilder<Image> requestBuilder = loadImage(imageView, new Image(imageId, TYPE_BAND_BIO));
        if (requestBuilder != null) {
            requestBuilder.override(width, Target.SIZE_ORIGINAL).into(imageView);
        }
    }

    public static void loadRadioImageInto(ImageView imageView, long imageId) {
        DrawableRequestBuilder<Image> imgRequestBuilder = loadImage(imageView, new Image(imageId, TYPE_RADIO));
        if (imgRequestBuilder != null) {
            imgRequestBuilder.into(imageView);
        }
    }

    public interface AspectCallback {
        void onAspect(float aspect);
    }

    /**
     * Glide calls the inherited lookup with the target's pixel size, and getUrl below returns the
     * URL to fetch. The model cache passed in lets repeated requests reuse a URL already built.
     */
    public static final class Loader extends BaseGlideUrlLoader<Image> {
        private final SimpleArrayMap<Integer, List<ImageFormat>> mFormats = new SimpleArrayMap<>(5);

        public Loader(ModelLoader<GlideUrl, InputStream> concreteLoader, ModelCache<Image, GlideUrl> modelCache) {
            super(concreteLoader, modelCache);

            // Each list is entered largest first, which is the same order bestFormat sorts into
            // before it scans.
            List<ImageFormat> fanBioFormats = new ArrayList<>();
            fanBioFormats.add(ImageFormat.FORMAT_SCREEN);
            fanBioFormats.add(ImageFormat.FORMAT_700);
            fanBioFormats.add(ImageFormat.FORMAT_350);
            fanBioFormats.add(ImageFormat.FORMAT_210);
            fanBioFormats.add(ImageFormat.FORMAT_100);
            mFormats.put(TYPE_FAN_BIO, fanBioFormats);

            List<ImageFormat> bandFormats = new ArrayList<>();
            bandFormats.add(ImageFormat.FORMAT_1024_FIT);
            bandFormats.add(ImageFormat.FORMAT_700_FIT);
            bandFormats.add(ImageFormat.FORMAT_300_FIT);
            bandFormats.add(ImageFormat.FORMAT_180_FIT);
            mFormats.put(TYPE_BAND_BIO, bandFormats);

            List<ImageFormat> merchFormats = new ArrayList<>();
            merchFormats.add(ImageFormat.FORMAT_700_FIT);
            merchFormats.add(ImageFormat.FORMAT_4X3_400);
            merchFormats.add(ImageFormat.FORMAT_300_FIT);
            merchFormats.add(ImageFormat.FORMAT_4X3_144);
            mFormats.put(TYPE_MERCH, merchFormats);

            List<ImageFormat> bannerFormats = new ArrayList<>();
            bannerFormats.add(ImageFormat.FORMAT_MOBILE_FAN_BANNER_XXXHDPI);
            bannerFormats.add(ImageFormat.FORMAT_MOBILE_FAN_BANNER_XXHDPI);
            bannerFormats.add(ImageFormat.FORMAT_MOBILE_FAN_BANNER_XHDPI);
            bannerFormats.add(ImageFormat.FORMAT_MOBILE_FAN_BANNER_HDPI);
            bannerFormats.add(ImageFormat.FORMAT_MOBILE_FAN_BANNER_MDPI);
            mFormats.put(TYPE_FAN_BANNER, bannerFormats);

            List<ImageFormat> radioFormats = new ArrayList<>();
            radioFormats.add(ImageFormat.FORMAT_SCREEN);
            radioFormats.add(ImageFormat.FORMAT_1024_FIT);
            radioFormats.add(ImageFormat.FORMAT_700_FIT);
            radioFormats.add(ImageFormat.FORMAT_300_FIT);
            mFormats.put(TYPE_RADIO, radioFormats);

            List<ImageFormat> playlistFormats = new ArrayList<>();
            playlistFormats.add(ImageFormat.FORMAT_700_FIT);
            playlistFormats.add(ImageFormat.FORMAT_4X3_400);
            playlistFormats.add(ImageFormat.FORMAT_300_FIT);
            playlistFormats.add(ImageFormat.FORMAT_4X3_144);
            mFormats.put(TYPE_PLAYLIST, playlistFormats);
        }

        /**
         * Example: a band image requested at 400x400. The sorted list is 1024, 700, 300, 180. Both
         * 1024 and 700 fit, but 300 does not. The squared distance of 700 (90000+90000) is not
         * below that of 300 (10000+10000), so FORMAT_300_FIT is chosen, even though it is smaller
         * than requested.
         */
        @Override
        public String getUrl(Image image, int width, int height) {
            return getUrl(image, ImageFormat.bestFormat(mFormats.get(image.getType()), width, height));
        }

        /**
         * Formats the root, the id zero-padded to ten digits and the format's numeric id. For
         * example, id 12345 with FORMAT_700_FIT (id 25) gives "<root>/img/0000012345_25.jpg".
         * Locale.US keeps the digits ASCII whatever the device locale.
         */
        public static String getUrl(Image image, ImageFormat format) {
            return String.format(Locale.US, "%s/img/%010d_%d.jpg", Imager.getSiteRoot(), image.getImageId(),
                    format.getId());
        }
    }

    public static final class LoaderFactory implements ModelLoaderFactory<Image, InputStream> {

        /**
         * A single cache of up to 500 entries belongs to the factory and is handed to every Loader
         * it builds, so built URLs are shared between them.
         */
        private final ModelCache<Image, GlideUrl> mModelCache = new ModelCache<>(500);

        @Override
        public ModelLoader<Image, InputStream> build(Context context, GenericLoaderFactory factory) {
            // The URL is fetched by whatever GlideUrl-to-InputStream loader Glide has registered.
            return new Loader(factory.buildModelLoader(GlideUrl.class, InputStream.class), mModelCache);
        }

        @Override
        public void teardown() { /* no-op */ }
    }

    /**
     * Both callbacks return false, so Glide still performs its default handling and sets the
     * drawable on the target or shows the error. The listener only mirrors the outcome into the
     * promise.
     */
    public static class ImagePromiseRequestListener implements RequestListener<Image, GlideDrawable> {
        private final Promise<Drawable> mPromise;

        public ImagePromiseRequestListener(Promise<Drawable> promise) {
            mPromise = promise;
        }

        @Override
        public boolean onException(Exception e, Image image, Target<GlideDrawable> target, boolean isFirstResource) {
            mPromise.fail("Error loading image with glide.", e);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, Image image, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            mPromise.resolve(resource);
            return false;
        }
    }

    public static class PrecacheRequest extends Imager.PrecacheItem {

        private final Image mImage;
        private final int mWidth;
        private final int mHeight;

        /**
         * The width and height become the size Loader sees, and so they decide which format is
         * downloaded.
         */
        public PrecacheRequest(long imageId, @Type int type, int width, int height) {
            mImage = new Image(imageId, type);
            mWidth = width;
            mHeight = height;
        }

        @Override
        public Future<File> build() {
            // downloadOnly fetches the chosen format into the disk cache through the same Loader,
            // using the application-level instance rather than an activity. That means a later
            // view load of the same URL can be served from disk.
            return Glide.with(TellaTo.getInstance()).load(mImage).downloadOnly(mWidth, mHeight);
        }

        /**
         * The dp sizes are converted to pixels and truncated to int before the pixel constructor
         * runs. For example, 1.5 dp that converts to 2.25 px becomes 2.
         */
        public PrecacheRequest(long imageId, @Type int type, float widthDpi, float heightDpi) {
            this(imageId, type, (int) Controllers.getViewUtils().dpToPx(widthDpi), (int) Controllers.getViewUtils().dpToPx(heightDpi));
        }
    }
}
