/*
 * Loads album artwork, identified by a numeric id, through Glide into views, bitmaps and the
 * download cache. Most view loaders go through the private load helper. It returns null when the
 * view belongs to a destroyed Activity, and otherwise a request with a one-tenth-size cross-faded
 * thumbnail. Each loader then adds its own placeholder or custom target. Glide reaches the network
 * through LoaderFactory, whose Loader turns an Artwork plus the requested pixel size into an image
 * URL, with the image format chosen by ImageFormat.bestFormat.
 */
package com.mivevex.android.network.model;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.network.Imager;
import com.mivevex.android.util.Promise;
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
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.util.Util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Future;

public class Artwork {
    private final long mArtId;

    public Artwork(long artId) {
        mArtId = artId;
    }

    private long getArtId() {
        return mArtId;
    }

    // Off the main thread this always reports false.
    private static boolean isDestroyedActivity(Context context) {
        // Returning false here lets the load proceed when called from a background thread, so the
        // destroyed check only guards main-thread callers.
        if (!Util.isOnMainThread()) {
            return false;
        }

        if (context instanceof Activity) {
            return ((Activity) context).isDestroyed();
        } else if (context instanceof ContextWrapper) {
            // Wrappers can be nested, so this recurses until it reaches an Activity or a context
            // that is neither kind.
            return isDestroyedActivity(((ContextWrapper) context).getBaseContext());
        }
        return false;
    }

    @Nullable
    private static DrawableRequestBuilder<Artwork> load(ImageView target, long artId) {
        // Skip loading into a view whose context belongs to a destroyed Activity,
        // unwrapping ContextWrappers to find it.
        if (isDestroyedActivity(target.getContext())) return null;

        // SOURCE disk caching keeps the downloaded original, so other sizes can be cut from the
        // same file. The thumbnail is a second request for the same art at 0.1 of the target size,
        // cross-faded in. The main request uses dontAnimate, so the full image replaces it without
        // a transition.
        return Glide
                .with(target.getContext())
                .load(new Artwork(artId))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .thumbnail( Glide.with(target.getContext())
                        .load(new Artwork(artId))
                        .sizeMultiplier(0.1f)
                        .centerCrop()
                        .crossFade())
                .dontAnimate();
    }

    public static void loadIntoFeedStory(ImageView target, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(target, artId);
        if (builder != null) {
            // Only this loader uses a plain white placeholder and center-crops the full image. The
            // other placeholder loaders use the image_border drawable.
            builder.placeholder(R.color.white)
                    .centerCrop()
                    .into(target);
        }
    }

    public static void loadIntoDiscographyRow(ImageView target, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(target, artId);
        if (builder != null) {
            builder.placeholder(R.drawable.image_border)
                    .into(target);
        }
    }

    public static void loadIntoCollectionGrid(ImageView target, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(target, artId);
        if (builder != null) {
            builder.placeholder(R.drawable.image_border)
                    .into(target);
        }
    }

    public static void loadIntoDiscoverGenreRowItem(ImageView target, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(target, artId);
        if (builder != null) {
            builder.placeholder(R.drawable.image_border)
                    .into(target);
        }
    }

    public static void loadIntoPurchasingImage(ImageView target, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(target, artId);
        if (builder != null) {
            builder.placeholder(R.drawable.image_border)
                    .into(target);
        }
    }

    public static void loadIntoImageView(ImageView target, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(target, artId);
        if (builder != null) {
            builder.placeholder(R.drawable.image_border)
                    .into(target);
        }
    }

    public static void loadIntoDiscover(ImageView image, long artId) {
        DrawableRequestBuilder<Artwork> builder = load(image, artId);
        if (builder != null) {
            // No placeholder is set, so the view keeps whatever it showed until art arrives.
            builder.into(image);
        }
    }

    public static void loadIntoNowPlayingSwitcherWithAnimation(ImageView target, long artId, final Animation animation) {
        DrawableRequestBuilder<Artwork> builder = load(target, artId);
        if (builder != null) {
            // The custom target shows the view and runs the caller's animation only once the image
            // is ready. On failure the view's visibility and animation are left untouched.
            builder.into(new ImageViewTarget<GlideDrawable>(target) {
                @Override
                protected void setResource(GlideDrawable resource) {
                    getView().setImageDrawable(resource);

                    getView().setVisibility(View.VISIBLE);
                    getView().startAnimation(animation);
                }
            });
        }
    }

    public static void loadIntoNowPlayingSwitcherWithAnimation(ImageView target, long artId, final Animation animation, final ImageView bgTarget, @DrawableRes final int bgResourceLoading) {
        DrawableRequestBuilder<Artwork> builder = load(target, artId);
        if (builder != null) {
            // Same as the overload above, but it also updates a second, background view at the
            // moment the art is set.
            builder.into(new ImageViewTarget<GlideDrawable>(target) {
                @Override
                protected void setResource(GlideDrawable resource) {
                    // The background view is swapped to the given icon and its background
                    // cleared only when art arrives.
                    bgTarget.setImageResource(bgResourceLoading);
                    Drawable noBg = null;
                    bgTarget.setBackground(noBg);
                    getView().setImageDrawable(resource);
                    getView().setVisibility(View.VISIBLE);
                    getView().startAnimation(animation);
                }
            });
        }
    }

    public static String getUrlForMediaDescription(long artId) {
        // Always requests the 700 format, whatever size the media description is shown at.
        return Loader.getUrl(new Artwork(artId), ImageFormat.FORMAT_700);
    }

    public static Promise<Bitmap> load(long artId) {
        final Promise<Bitmap> result = new Promise<>();
        // Uses the application context, so the request is not tied to any view or Activity
        // lifecycle and skips the destroyed check. The 700 by 700 target fixes the size the bitmap
        // is requested at.
        Glide.with(PlayerApplication.getInstance())
                .load(new Artwork(artId))
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(700, 700) {
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        // The promise is rejected with the label "Failure" and Glide's exception.
                        // Otherwise it resolves with the bitmap, so each request settles through
                        // one of these two paths.
                        result.reject("Failure", e);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        result.resolve(resource);
                    }
                });
        return result;
    }

    public static void loadIntoGalleryView(ImageView target, long artId, final View progress) {
        // Bypasses the shared load helper, so there is no destroyed-Activity check and no
        // thumbnail. The memory cache is skipped and the image is fetched at up to 2000 by 2000
        // without transformation. The progress view is hidden only when the image is set.
        Glide
                .with(target.getContext())
                .load(new Artwork(artId))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .skipMemoryCache(true)
                .override(2000, 2000)
                .dontTransform()
                .into(new ImageViewTarget<GlideDrawable>(target) {

                    @Override
                    protected void setResource(GlideDrawable resource) {
                        progress.setVisibility(View.GONE);
                        getView().setImageDrawable(resource);
                    }
                });
    }

    /**
     * Warms Glide's disk cache for one artwork at a square size. build starts the download with
     * the application context and returns a Future for the cached file.
     */
    public static class PrecacheRequest extends Imager.PrecacheRequest {
        private final Artwork mArtwork;
        private final int mSizePx;

        public PrecacheRequest(long artId, int sizePx) {
            mArtwork = new Artwork(artId);
            mSizePx = sizePx;
        }

        @Override
        public Future<File> build() {
            return Glide
                    .with(PlayerApplication.getInstance())
                    .load(mArtwork)
                    .downloadOnly(mSizePx, mSizePx);
        }
    }

    /**
     * One ModelCache of up to 500 entries is shared by every Loader this factory builds, so URL
     * lookups computed by one loader are reused by the others.
     */
    public static final class LoaderFactory implements ModelLoaderFactory<Artwork, InputStream> {
        private final ModelCache<Artwork, GlideUrl> mModelCache = new ModelCache<>(500);

        @Override
        public ModelLoader<Artwork, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new Loader(factories.buildModelLoader(GlideUrl.class, InputStream.class), mModelCache);
        }

        @Override
        public void teardown() {}
    }

    private static final class Loader extends BaseGlideUrlLoader<Artwork> {
        /**
         * The insertion order below is the candidate list passed to bestFormat for every request.
         */
        private final ArrayList<ImageFormat> mFormats = new ArrayList<>(6);

        Loader(ModelLoader<GlideUrl, InputStream> concreteLoader,
               ModelCache<Artwork, GlideUrl> modelCache) {
            super(concreteLoader, modelCache);
            mFormats.add(ImageFormat.FORMAT_SCREEN);
            mFormats.add(ImageFormat.FORMAT_700);
            mFormats.add(ImageFormat.FORMAT_350);
            mFormats.add(ImageFormat.FORMAT_210);
            mFormats.add(ImageFormat.FORMAT_100);
        }

        @Override
        protected String getUrl(Artwork model, int width, int height) {
            // Glide supplies the target view's size, which selects one of the five formats. That
            // choice decides which image file is fetched.
            return getUrl(model, ImageFormat.bestFormat(mFormats, width, height));
        }

        public static String getUrl(Artwork model, ImageFormat format) {
            // Locale.US keeps the digits ASCII under any default locale. The id is zero-padded to
            // ten digits; for example, art id 42 gives "a0000000042_" followed by the format id
            // and ".jpg" after the base URL and "/img/".
            return String.format(Locale.US, "%s/img/a%010d_%d.jpg", Imager.getBaseUrl(), model.getArtId(), format.getId());
        }
    }
}
