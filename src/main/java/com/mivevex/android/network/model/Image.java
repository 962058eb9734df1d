/*
 * Turns an image id plus a category into a Glide load. The static helpers wrap the id in an Image
 * model and set up a request for an ImageView or a custom target. Glide then hands the model to
 * the nested Loader, built by LoaderFactory. The Loader turns it into a URL on the image host and
 * picks a size variant from the category's format list through ImageFormat.bestFormat and the size
 * Glide asks for. Each static helper first checks isDestroyedActivity and does nothing when the
 * view's activity is gone. PrecacheRequest fills the disk cache ahead of display, and
 * ImagePromiseRequestListener turns one load's outcome into a Promise.
 */
package com.mivevex.android.network.model;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import androidx.collection.SimpleArrayMap;
import android.view.View;
import android.widget.ImageView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.network.Imager;
import com.mivevex.android.network.transform.BannerTransformation;
import com.mivevex.android.util.Promise;
import com.mivevex.generated.Controllers;
import com.bumptech.glide.DrawableRequestBuilder;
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
import com.bumptech.glide.util.Util;

import java.io.File;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

public class Image {
    /**
     * Receives the loaded band image's width divided by its height; it is called only when the
     * load succeeds, never when the activity is destroyed or the load fails.
     */
    public interface AspectCallback {
        void onAspect(float aspect);
    }

    /**
     * Each category value is also the key of its size-variant list in Loader's map, so a new
     * category needs a matching list there or getUrl has no formats to choose from.
     */
    public static final int TYPE_FAN_BIO = 0;
    public static final int TYPE_BAND_BIO = 1;
    static final int TYPE_MERCH = 2;
    public static final int TYPE_FAN_BANNER = 3;
    public static final int TYPE_BCWEEKLY = 4;

    /**
     * Marks ints meant to hold one of the category constants; it is source-only and lists no
     * values, so nothing checks the range.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
    }

    /**
     * Follows ContextWrapper base contexts until it reaches an Activity and reports whether it is
     * destroyed; off the main thread, or when the chain ends without an Activity, it answers false
     * and the load goes ahead.
     */
    private static boolean isDestroyedActivity(Context ctx) {
        if (Util.isOnMainThread()) {
            // Checked before ContextWrapper because Activity is itself a ContextWrapper; in the
            // other order the Activity would be skipped and unwrapped past.
            if (ctx instanceof Activity) {
                return ((Activity)ctx).isDestroyed();
            }
            if (ctx instanceof ContextWrapper) {
                return isDestroyedActivity(((ContextWrapper)ctx).getBaseContext());
            }
        }
        return false;
    }

    /**
     * Shared base request, or null when the activity is destroyed, so every caller must null-check
     * before into(). It keeps the fetched source on disk and shows the border placeholder. It also
     * starts a second load of the same model at a tenth of the target size as a centre-cropped
     * thumbnail; for a 500-pixel view that asks the loader for 50 pixels, so a smaller format can
     * arrive first. Callers may chain further options, which override these.
     */
    @Nullable private static DrawableRequestBuilder<Image> loadImage(ImageView target, Image img) {
        return isDestroyedActivity(target.getContext()) ? null : Glide.with(target.getContext()).load(img)
                                                                     .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                                     .placeholder(R.drawable.image_border)
                                                                     .thumbnail(Glide.with(target.getContext()).load(img)
                                                                           .sizeMultiplier(0.1f)
                                                                           .centerCrop()
                                                                           .crossFade())
                                                                     .dontAnimate();
    }

    public static void loadBioImageInto(ImageView target) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(Controllers.bio().getImageId(),
                                                                            Image.TYPE_FAN_BIO));
        if (request != null) {
            request.into(target);
        }
    }

    /**
     * The promise resolves with the drawable or rejects with Glide's exception; a destroyed
     * activity rejects it at once with no cause.
     */
    public static Promise<Drawable> loadFanImageInto(ImageView target, long id) {
        final Promise<Drawable> promise = new Promise<>();
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(id, Image.TYPE_FAN_BIO));
        if (request != null) {
            request.centerCrop().listener(new Image.ImagePromiseRequestListener(promise)).into(target);
        } else {
            promise.reject("Activity canceled.", null);
        }
        return promise;
    }

    public static void loadSubscriptionVideoThumbInto(ImageView target, long id) {
        loadBandImageInto(target, id);
    }

    public static void loadBandBioImageIntoPreview(ImageView target, long id) {
        loadBandImageInto(target, id);
    }

    /**
     * Fixing the size to w by h makes the format choice depend on these numbers rather than the
     * view's measured size, and passing null drops the thumbnail that loadImage added.
     */
    public static void loadBCWeeklyImageInto(ImageView target, long id, int w, int h) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(id, Image.TYPE_BCWEEKLY));
        if (request != null) {
            request.override(w, h)
                   .thumbnail((DrawableRequestBuilder<Image>) null)
                   .into(target);
        }
    }

    public static void loadBCWeeklyImageInto(ImageView target, long id) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(id, Image.TYPE_BCWEEKLY));
        if (request != null) {
            request.into(target);
        }
    }

    public static void loadBannerImageInto(ImageView target, long id, boolean tall) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(id, Image.TYPE_FAN_BANNER));
        if (request != null) {
            // BannerTransformation runs on the banner-format variant; tall is only passed through
            // to it.
            request.transform(new BannerTransformation(target.getContext(), tall)).into(target);
        }
    }

    public static void loadBandImageIntoBubbleHeader(ImageView target, long id) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(id, Image.TYPE_BAND_BIO));
        if (request != null) {
            request.centerCrop().into(target);
        }
    }

    public static void loadBandImageInto(ImageView target, long id) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(id, Image.TYPE_BAND_BIO));
        if (request != null) {
            request.into(target);
        }
    }

    public static void loadBandImageIntoSearchResult(ImageView target, long id) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(id, Image.TYPE_BAND_BIO));
        if (request != null) {
            request.centerCrop().into(target);
        }
    }

    public static void loadMainBandImageInto(ImageView target, long id, int placeholder) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(id, Image.TYPE_BAND_BIO));
        if (request != null) {
            // Replaces loadImage's border placeholder with the caller's resource.
            request.placeholder(placeholder).dontAnimate().into(target);
        }
    }

    /**
     * Loads the band image untransformed into a SimpleTarget built without a size, which asks
     * Glide for the original size, so the loader's bestFormat returns the largest band format. The
     * decoded image is not shown anywhere; only its aspect is reported.
     */
    public static void preloadBandImageAndGetAspect(Context ctx, long id, final AspectCallback cb) {
        if(isDestroyedActivity(ctx)) {
            return;
        }
        Glide.with(ctx).load(new Image(id, Image.TYPE_BAND_BIO))
             .diskCacheStrategy(DiskCacheStrategy.SOURCE)
             .listener(Imager.getRequestListener())
             .dontTransform()
             .into(new SimpleTarget<GlideDrawable>() {
                 @Override public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                     // Integer sizes are cast to float so the ratio keeps its fraction; a 1024 by
                     // 768 result reports about 1.333.
                     cb.onAspect((float) resource.getIntrinsicWidth() / (float) resource.getIntrinsicHeight());
                 }
             });
    }

    public static void loadMerchIntoPurchasingImage(ImageView target, long merchPackageId) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(merchPackageId, Image.TYPE_MERCH));
        if (request != null) {
            request.into(target);
        }
    }

    public static void loadMessageImageIntoPreview(ImageView target, long imageId) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(imageId, Image.TYPE_BAND_BIO));
        if (request != null) {
            request.centerCrop().into(target);
        }
    }

    public static void loadMessageImageInto(ImageView target, long imageId) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(imageId, Image.TYPE_BAND_BIO));
        if (request != null) {
            request.into(target);
        }
    }

    /**
     * imageId is unboxed when the Image is built, so it must not be null; width is fixed while
     * height is left at Glide's original-size marker.
     */
    public static void loadMessageImageInto(ImageView target, Long imageId, int desiredWidth) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(imageId, Image.TYPE_BAND_BIO));
        if (request != null) {
            request.override(desiredWidth, Target.SIZE_ORIGINAL).into(target);
        }
    }

    public static void loadMerchIntoMerchographyImage(ImageView target, long merchPackageId) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(merchPackageId, Image.TYPE_MERCH));
        if (request != null) {
            request.into(target);
        }
    }

    public static void loadMerchIntoTalreviaImage(ImageView target, long merchPackageId) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(merchPackageId, Image.TYPE_MERCH));
        if (request != null) {
            request.into(target);
        }
    }

    public static void loadBlogUnitImageInto(ImageView target, long id) {
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(id, Image.TYPE_BAND_BIO));
        if (request != null) {
            request.into(target);
        }
    }

    /**
     * A raw path or URL string goes to Glide's own string loaders, not Image.Loader. Skipping both
     * the memory and disk caches makes every call read the source again, so new content at the
     * same path shows up.
     */
    public static void loadBannerImageFromPathInto(ImageView target, String url) {
        if (isDestroyedActivity(target.getContext())) {
            return;
        }
        Glide.with(target.getContext()).load(url)
             .skipMemoryCache(true)
             .diskCacheStrategy(DiskCacheStrategy.NONE).into(target);
    }

    public static void loadDefaultBannerImageInto(ImageView target) {
        if (isDestroyedActivity(target.getContext())) {
            return;
        }
        Glide.with(target.getContext()).load(R.drawable.shared_gradient_aqua).into(target);
    }

    public static void loadFanImageFromPathInto(ImageView target, String url) {
        if (isDestroyedActivity(target.getContext())) {
            return;
        }
        Glide.with(target.getContext()).load(url)
             .skipMemoryCache(true)
             .diskCacheStrategy(DiskCacheStrategy.NONE).into(target);
    }

    /**
     * The target reports a fixed square size from collection_bio_img_size instead of measuring the
     * view, so the request starts without waiting for layout and the loader picks the format for
     * that size.
     */
    public static void loadFanImageForCollectionInto(final ImageView target, long id) {
        final int size = target.getContext().getResources().getDimensionPixelSize(R.dimen.collection_bio_img_size);
        DrawableRequestBuilder<Image> request = loadImage(target, new Image(id, Image.TYPE_FAN_BIO));
        if (request != null) {
            request.into(new ImageViewTarget<GlideDrawable>(target) {
                @Override
                public void getSize(SizeReadyCallback cb) {
                    cb.onSizeReady(size, size);
                }

                // Sets the drawable directly, with no transition.
                @Override protected void setResource(GlideDrawable resource) {
                    ((ImageView)getView()).setImageDrawable(resource);
                }
            });
        }
    }

    /**
     * Same fixed square target as loadFanImageForCollectionInto, but the string goes through
     * Glide's default loaders with normal caching.
     */
    public static void loadFanImageForCollectionViaPathInto(final ImageView target, String url) {
        if (isDestroyedActivity(target.getContext())) {
            return;
        }
        final int size = target.getContext().getResources().getDimensionPixelSize(R.dimen.collection_bio_img_size);
        Glide.with(target.getContext()).load(url).into(new ImageViewTarget<GlideDrawable>(target) {
            @Override
            public void getSize(SizeReadyCallback cb) {
                cb.onSizeReady(size, size);
            }

            @Override protected void setResource(GlideDrawable resource) {
                ((ImageView)getView()).setImageDrawable(resource);
            }
        });
    }

    /**
     * Loads the merch image untransformed, asks for 2000 by 2000, and keeps the result out of the
     * memory cache. Every merch variant is smaller than that request, so bestFormat returns the
     * largest, FORMAT_700_FIT.
     */
    public static void loadIntoGalleryView(final ImageView target, final long id, final View loadingIndicator) {
        if (isDestroyedActivity(target.getContext())) {
            return;
        }
        Glide.with(target.getContext()).load(new Image(id, Image.TYPE_MERCH))
             .diskCacheStrategy(DiskCacheStrategy.SOURCE)
             .skipMemoryCache(true)
             .override(2000, 2000)
             .dontTransform()
             .into(new ImageViewTarget<GlideDrawable>(target) {
                 @Override protected void setResource(GlideDrawable resource) {
                     // The loading indicator is hidden only when a resource arrives; if the load
                     // fails it stays visible.
                     loadingIndicator.setVisibility(View.GONE);
                     ((ImageView)this.getView()).setImageDrawable(resource);
                 }
             });
    }

    /**
     * Id written into the URL and category that selects the format list; both are fixed at
     * construction.
     */
    private final long mImageId;
    private final int mType;

    public Image(long id, @Type int type) {
        mImageId = id;
        mType = type;
    }

    private long getImageId() {
        return mImageId;
    }

    private @Type int getType() {
        return mType;
    }

    /**
     * Downloads the chosen variant into Glide's disk cache through the application context, so it
     * is not tied to any activity and skips the destroyed check; the Future yields the cached
     * file. Width and height choose the format just as a view size would.
     */
    public static class PrecacheRequest extends Imager.PrecacheRequest {
        private final Image mImage;
        private final int mWidth;
        private final int mHeight;

        public PrecacheRequest(long id, @Type int type, int width, int height) {
            mImage = new Image(id, type);
            mWidth = width;
            mHeight = height;
        }

        /**
         * Converts dp to pixels and truncates toward zero, so 99.7 pixels becomes 99.
         */
        public PrecacheRequest(long id, @Type int type, float widthDip, float heightDip) {
            this(id, type, (int)Controllers.views().dipToPixels(widthDip), (int)Controllers.views().dipToPixels(heightDip));
        }

        @Override
        public Future<File> build() {
            return Glide.with(PlayerApplication.getInstance()).load(mImage).downloadOnly(mWidth, mHeight);
        }
    }

    /**
     * Each Loader it builds wraps Glide's GlideUrl-to-stream loader and shares this factory's
     * model cache, which holds up to 500 URLs keyed by Image and requested size so repeated
     * lookups can skip getUrl.
     */
    public static final class LoaderFactory implements ModelLoaderFactory<Image, InputStream> {
        @Override
        public ModelLoader<Image, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new Image.Loader(factories.buildModelLoader(GlideUrl.class, InputStream.class), mModelCache);
        }

        @Override
        public void teardown() {
        }

        private final ModelCache<Image, GlideUrl> mModelCache = new ModelCache<>(500);
    }

    private static class ImagePromiseRequestListener implements RequestListener<Image, GlideDrawable> {
        private final Promise<Drawable> mPromise;

        ImagePromiseRequestListener(Promise<Drawable> promise) {
            mPromise = promise;
        }

        @Override
        public boolean onException(Exception exp, Image img, Target<GlideDrawable> target, boolean isFirstResource) {
            mPromise.reject("Error loading image with glide.", exp);
            // Returning false lets Glide go on to show the error on the target as usual.
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, Image img, Target<GlideDrawable> target, boolean fromMemoryCache, boolean isFirstResource) {
            mPromise.resolve(resource);
            // Returning false lets Glide still set the drawable on the target; the promise only
            // observes the result.
            return false;
        }
    }

    /**
     * Maps an Image and the requested pixel size to a host URL. bestFormat sorts these shared
     * lists in place on every call, so their order here does not matter.
     */
    private final static class Loader extends BaseGlideUrlLoader<Image> {
        /**
         * @param concreteLoader     The loader that will be used to load the urls once this class has translated such models.
         * @param modelCache         The model cache to use to cache the mapped urls.
         */
        Loader(ModelLoader<GlideUrl, InputStream> concreteLoader, ModelCache<Image, GlideUrl> modelCache) {
            super(concreteLoader, modelCache);

            ArrayList<ImageFormat> fanFormats = new ArrayList<>();
            fanFormats.add(ImageFormat.FORMAT_SCREEN);
            fanFormats.add(ImageFormat.FORMAT_700);
            fanFormats.add(ImageFormat.FORMAT_350);
            fanFormats.add(ImageFormat.FORMAT_210);
            fanFormats.add(ImageFormat.FORMAT_100);
            // Keys 0 to 4 repeat the category constants' values, because getUrl looks lists up by
            // the model's type.
            mFormats.put(0, fanFormats);

            ArrayList<ImageFormat> bandFormats = new ArrayList<>();
            bandFormats.add(ImageFormat.FORMAT_1024_FIT);
            bandFormats.add(ImageFormat.FORMAT_700_FIT);
            bandFormats.add(ImageFormat.FORMAT_300_FIT);
            bandFormats.add(ImageFormat.FORMAT_180_FIT);
            mFormats.put(1, bandFormats);

            ArrayList<ImageFormat> merchFormats = new ArrayList<>();
            merchFormats.add(ImageFormat.FORMAT_700_FIT);
            merchFormats.add(ImageFormat.FORMAT_4X3_400);
            merchFormats.add(ImageFormat.FORMAT_300_FIT);
            merchFormats.add(ImageFormat.FORMAT_4X3_144);
            mFormats.put(2, merchFormats);

            ArrayList<ImageFormat> mobileBannerFormats = new ArrayList<>();
            mobileBannerFormats.add(ImageFormat.FORMAT_MOBILE_FAN_BANNER_XXXHDPI);
            mobileBannerFormats.add(ImageFormat.FORMAT_MOBILE_FAN_BANNER_XXHDPI);
            mobileBannerFormats.add(ImageFormat.FORMAT_MOBILE_FAN_BANNER_XHDPI);
            mobileBannerFormats.add(ImageFormat.FORMAT_MOBILE_FAN_BANNER_HDPI);
            mobileBannerFormats.add(ImageFormat.FORMAT_MOBILE_FAN_BANNER_MDPI);
            mFormats.put(3, mobileBannerFormats);

            ArrayList<ImageFormat> bcWeeklyFormats = new ArrayList<>();
            bcWeeklyFormats.add(ImageFormat.FORMAT_SCREEN);
            bcWeeklyFormats.add(ImageFormat.FORMAT_1024_FIT);
            bcWeeklyFormats.add(ImageFormat.FORMAT_700_FIT);
            bcWeeklyFormats.add(ImageFormat.FORMAT_300_FIT);
            mFormats.put(4, bcWeeklyFormats);
        }

        @Override
        protected String getUrl(Image model, int w, int h) {
            // Builds base/img/ followed by the id padded to ten digits, an underscore and the
            // format id, then .jpg; id 12345 with FORMAT_SCREEN gives /img/0000012345_10.jpg.
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%s/img/%010d_%d.jpg",
                                 Imager.getBaseUrl(),
                                 model.getImageId(),
                                 ImageFormat.bestFormat(mFormats.get(model.getType()), w, h).getId());
        }

        /**
         * Capacity 5 matches the five categories filled in the constructor.
         */
        private final SimpleArrayMap<Integer, List<ImageFormat>> mFormats = new SimpleArrayMap<>(5);
    }
}
