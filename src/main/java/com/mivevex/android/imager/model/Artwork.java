/*
 * Makes an art id usable as a Glide model and gives screens ready-made ways to load it. Most
 * loadInto helpers start from the private load(ImageView, long), which returns null for a
 * destroyed activity and otherwise builds a request that caches the downloaded source and carries
 * a one-tenth thumbnail. Each helper then adds its own placeholder, error image or custom target.
 * Loader turns an Artwork and a requested size into a URL, choosing one of six ImageFormats and
 * using Imager's site root, while LoaderFactory, registered by Imager.ImagerGlideModule, builds
 * Loaders that share one model cache. A promise-based bitmap load, a share task and a precache
 * request for Imager's precacher use the same model.
 */
package com.mivevex.android.imager.model;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.AsyncTask;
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
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Future;

/**
 * Artwork identified by its art id, with helpers to load it into views.
 */
@SuppressWarnings("unused")
public class Artwork {
    /**
     * The only state; the URL writes it as ten zero-padded digits, so art id 123 becomes
     * "a0000000123".
     */
    private final long mArtId;

    public Artwork(long artId) {
        mArtId = artId;
    }

    /**
     * When the view's activity is destroyed no request is made, and the listener is never called.
     */
    public static void deferredLoadIntoPlaylistSlice(final ImageView imageView, final long artId, final DeferredLoadIntoPlaylistSliceListener listener) {
        DrawableRequestBuilder<Artwork> glideRequest = load(imageView, artId);
        if (glideRequest != null) {
            glideRequest
                .placeholder(R.color.playlist_empty_slice)
                .error(R.color.playlist_empty_slice)
                .listener(new RequestListener<Artwork, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Artwork model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // let Glide handle error views
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Artwork model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // hand the loaded drawable to the listener
                        listener.onImageReady(imageView, resource);
                        // the listener handles the drawable, so Glide does not set it
                        return true;
                    }
                })
                .into(imageView);
        }
    }

    /**
     * Private, but reachable from the nested Loader, which formats it into URLs.
     */
    private long getArtId() {
        return mArtId;
    }

    /**
     * Always uses the 700 format, whatever size a media description later shows it at, and builds
     * the URL without going through Glide.
     */
    public static String getUrlForMediaDescription(long artId) {
        return Loader.getUrl(new Artwork(artId), ImageFormat.FORMAT_700);
    }

    private static boolean isDestroyedActivity(Context context) {
        // walks the context chain to find out whether its activity has been destroyed
        if (!Util.isOnMainThread()) {
            // When Util.isOnMainThread() is false the check is skipped and the context counts as live.
            return false;
        }
        // Recurses through base contexts until it finds an Activity or a context that is not a
        // wrapper; a ContextThemeWrapper around a destroyed activity returns true.
        if (context instanceof Activity) {
            return ((Activity)context).isDestroyed();
        } else if (context instanceof ContextWrapper) {
            return isDestroyedActivity(((ContextWrapper)context).getBaseContext());
        }
        return false;
    }

    /**
     * Glide throws when a load starts for a destroyed activity, so callers get null and must skip
     * the load.
     */
    private static DrawableRequestBuilder<Artwork> load(ImageView imageView, long artId) {
        if (isDestroyedActivity(imageView.getContext())) {
            return null;
        }
        // SOURCE caches the downloaded original, so the full request and its thumbnail at other
        // sizes decode from one download.
        return Glide.with(imageView.getContext()).load(new Artwork(artId)).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .thumbnail(Glide.with(imageView.getContext()).load(new Artwork(artId))
                    .sizeMultiplier(0.1f)
                    .centerCrop()
                    .crossFade()
                    .override(imageView.getMaxWidth(), imageView.getMaxHeight()))
                .dontAnimate();
    }

    /**
     * Border drawable while loading and the light placeholder on error; the discography, discover,
     * image view and purchasing helpers below build exactly the same request.
     */
    public static void loadIntoCollectionGrid(final ImageView imageView, long artId) {
        DrawableRequestBuilder<Artwork> glideRequest = load(imageView, artId);
        if (glideRequest != null) {
            glideRequest
                .placeholder(R.drawable.image_border)
                .error(R.drawable.placeholder_talrevia_light)
                .into(imageView);
        }
    }

    public static void loadIntoDiscographyRow(ImageView imageView, long artId) {
        DrawableRequestBuilder<Artwork> glideRequest = load(imageView, artId);
        if (glideRequest != null) {
            glideRequest
                .placeholder(R.drawable.image_border)
                .error(R.drawable.placeholder_talrevia_light)
                .into(imageView);
        }
    }

    public static void loadIntoDiscover(ImageView imageView, long artId) {
        DrawableRequestBuilder<Artwork> glideRequest = load(imageView, artId);
        if (glideRequest != null) {
            glideRequest
                .placeholder(R.drawable.image_border)
                .error(R.drawable.placeholder_talrevia_light)
                .into(imageView);
        }
    }

    /**
     * Differs from the collection grid only in the dark error placeholder.
     */
    public static void loadIntoDiscoverGenreRowItem(ImageView imageView, long artId) {
        DrawableRequestBuilder<Artwork> glideRequest = load(imageView, artId);
        if (glideRequest != null) {
            glideRequest
                .placeholder(R.drawable.image_border)
                .error(R.drawable.placeholder_talrevia_dark)
                .into(imageView);
        }
    }

    /**
     * Plain white while loading instead of the border.
     */
    public static void loadIntoFeedStory(ImageView imageView, long artId) {
        DrawableRequestBuilder<Artwork> glideRequest = load(imageView, artId);
        if (glideRequest != null) {
            glideRequest
                .placeholder(R.color.white)
                .error(R.drawable.placeholder_talrevia_light)
                .into(imageView);
        }
    }

    public static void loadIntoGalleryView(ImageView imageView, long artId, final View progressView) {
        // Bypasses load(), so there is no destroyed-activity check and no thumbnail. The memory
        // cache is skipped, the image is capped at 2000x2000, and no crop or transformation is
        // applied.
        Glide.with(imageView.getContext()).load(new Artwork(artId)).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .skipMemoryCache(true)
                .override(2000, 2000)
                .dontTransform()
                .into(new ImageViewTarget<GlideDrawable>(imageView) {
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        // The progress view is hidden on failure as well as on success, so it
                        // never stays up.
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void setResource(GlideDrawable resource) {
                        progressView.setVisibility(View.GONE);
                        // Sets the drawable directly, with no animation.
                        getView().setImageDrawable(resource);
                    }
                });
    }

    public static void loadIntoImageView(ImageView imageView, long artId) {
        DrawableRequestBuilder<Artwork> glideRequest = load(imageView, artId);
        if (glideRequest != null) {
            glideRequest
                .placeholder(R.drawable.image_border)
                .error(R.drawable.placeholder_talrevia_light)
                .into(imageView);
        }
    }

    public static void loadIntoNowPlayingSwitcherWithAnimation(final ImageView imageView, long artId, final Animation animation) {
        // Returns before measuring when the activity is destroyed; here sz is computed only for a
        // live request.
        DrawableRequestBuilder<Artwork> glideRequest = load(imageView, artId);
        if (glideRequest != null) {
            // Three times the nav button art size; a 48px dimension gives a 144x144 thumbnail,
            // which replaces the one-tenth thumbnail from load().
            int sz = imageView.getResources().getDimensionPixelSize(R.dimen.now_playing_nav_button_art_size) * 3;
            glideRequest
                .thumbnail(Glide.with(imageView.getContext()).load(new Artwork(artId)).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .override(sz, sz)
                )
                .error(R.drawable.placeholder_talrevia_light)
                .into(new ImageViewTarget<GlideDrawable>(imageView) {
                    // Both the success and error paths make the view visible and start the
                    // animation, so the switcher animates even when the art fails.
                    private void showIt(Drawable drawable) {
                        getView().setImageDrawable(drawable);
                        getView().setVisibility(View.VISIBLE);
                        getView().startAnimation(animation);
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        showIt(errorDrawable);
                    }

                    @Override
                    public void setResource(GlideDrawable resource) {
                        showIt(resource);
                    }
                });
        }
    }

    /**
     * Thumbnail at 0.3 of targetSize; a 600px target gives about a 180px first image, replacing
     * load()'s thumbnail.
     */
    public static void loadIntoOwnedTalreviaView(final ImageView imageView, long artId, final int targetSize) {
        DrawableRequestBuilder<Artwork> glideRequest = load(imageView, artId);
        if (glideRequest != null) {
            glideRequest
                .placeholder(R.drawable.image_border)
                .thumbnail(Glide.with(imageView.getContext()).load(new Artwork(artId)).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .sizeMultiplier(0.3f)
                    .override(targetSize, targetSize))
                .error(R.drawable.placeholder_talrevia_light)
                .into(imageView);
        }
    }

    public static void loadIntoPlaylistSlice(ImageView imageView, long artId) {
        DrawableRequestBuilder<Artwork> glideRequest = load(imageView, artId);
        if (glideRequest != null) {
            // The same color serves as placeholder and error, so an empty slice looks the same
            // while loading and after a failure.
            glideRequest
                .placeholder(R.color.playlist_empty_slice)
                .error(R.color.playlist_empty_slice)
                .into(imageView);
        }
    }

    public static void loadIntoPurchasingImage(ImageView imageView, long artId) {
        DrawableRequestBuilder<Artwork> glideRequest = load(imageView, artId);
        if (glideRequest != null) {
            glideRequest
                .placeholder(R.drawable.image_border)
                .error(R.drawable.placeholder_talrevia_light)
                .into(imageView);
        }
    }

    public static void loadIntoNowPlayingSwitcherWithAnimation(final ImageView imageView, long artId, final Animation animation, final ImageView background, final int backgroundResourceId) {
        DrawableRequestBuilder<Artwork> glideRequest = load(imageView, artId);
        // Computed before the null check, but only used when the request exists.
        int sz = imageView.getResources().getDimensionPixelSize(R.dimen.now_playing_nav_button_art_size) * 3;
        if (glideRequest != null) {
            glideRequest
                .thumbnail(Glide.with(imageView.getContext()).load(new Artwork(artId)).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .override(sz, sz)
                )
                .error(R.drawable.placeholder_talrevia_light)
                .into(new ImageViewTarget<GlideDrawable>(imageView) {
                    private void showIt(Drawable drawable) {
                        // The background is swapped at display time, in the same step as the art,
                        // for both success and error.
                        background.setImageResource(backgroundResourceId);
                        background.setBackground(null);
                        getView().setImageDrawable(drawable);
                        getView().setVisibility(View.VISIBLE);
                        getView().startAnimation(animation);
                    }
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        showIt(errorDrawable);
                    }

                    @Override
                    public void setResource(GlideDrawable resource) {
                        showIt(resource);
                    }
                });
        }
    }

    /**
     * @return A promise which resolves with a bitmap of the requested width and rejects on error
     */
    public static Promise<Bitmap> load(final long artId, final int width, final int height) {
        // A load through Glide that is not tied to a view, so no activity lifecycle applies.
        final Promise<Bitmap> result = new Promise<>();
        Glide.with(TellaTo.getInstance()).load(new Artwork(artId)).asBitmap().into(new SimpleTarget<Bitmap>(width, height) {

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                result.fail("Failure", e);
            }

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // Only a bitmap exactly width wide resolves the promise; one of another width,
                // such as from a thumbnail request, is passed over, and height is not checked.
                if (resource.getWidth() == width) {
                    result.resolve(resource);
                }
            }
        });
        return result;
    }

    public static Promise<Bitmap> load(final long artId) {
        // Square 700x700, the same size the share task and getUrlForMediaDescription use.
        return load(artId, 700, 700);
    }

    public static class ShareTask extends AsyncTask<Artwork, Void, File> {
        private final Context context;

        public ShareTask(Context context) {
            this.context = context;
        }

        @Override
        public File doInBackground(Artwork... params) {
            try {
                // Blocks this background thread until the 700x700 file is in Glide's disk cache;
                // any failure is logged and yields null.
                Future<File> target = Glide.with(context).load(params[0]).downloadOnly(700, 700);
                return target.get();
            } catch (Exception e) {
                Log.w("SHARE", "Sharing " + params[0] + " failed", e);
                return null;
            }
        }

        @Override
        public void onPostExecute(File imageFile) {
            // A null file means the download failed, so nothing is shared.
            if (imageFile == null) {
                return;
            }
            // wrap the file in content:// format using FileProvider
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);
            share(contentUri);
        }

        private void share(Uri contentUri) {
            Intent share = new Intent(Intent.ACTION_SEND);
            // JPEG matches the ".jpg" URLs the Loader builds.
            share.setType("image/jpeg");
            // temp permission for receiving app to read this file
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            context.startActivity(Intent.createChooser(share, context.getString(R.string.share_image)));
        }
    }

    /**
     * Called from deferredLoadIntoPlaylistSlice's listener, which then tells Glide the resource
     * was handled, so the implementation must set the drawable itself.
     */
    public interface DeferredLoadIntoPlaylistSliceListener {
        void onImageReady(ImageView imageView, GlideDrawable resource);
    }
    /**
     * One square artwork for Imager.precacheList; build() starts a download-only request whose
     * future Precacher waits on.
     */
    public static class PrecacheRequest extends Imager.PrecacheItem {
        private final Artwork mArtwork;
        private final int mSizePx;

        public PrecacheRequest(long artId, int sz) {
            mArtwork = new Artwork(artId);
            mSizePx = sz;
        }

        @Override
        public Future<File> build() {
            return Glide.with(TellaTo.getInstance()).load(mArtwork).downloadOnly(mSizePx, mSizePx);
        }
    }


    public static final class Loader extends BaseGlideUrlLoader<Artwork> {
        /**
         * Six candidate formats, passed to ImageFormat.bestFormat for each request.
         */
        private final ArrayList<ImageFormat> mFormats = new ArrayList<>(6);

        public Loader(ModelLoader<GlideUrl, InputStream> concreteLoader, ModelCache<Artwork, GlideUrl> modelCache){
            super(concreteLoader, modelCache);
            mFormats.add(ImageFormat.FORMAT_SCREEN);
            mFormats.add(ImageFormat.FORMAT_1024_FIT);
            mFormats.add(ImageFormat.FORMAT_700);
            mFormats.add(ImageFormat.FORMAT_350);
            mFormats.add(ImageFormat.FORMAT_210);
            mFormats.add(ImageFormat.FORMAT_100);
        }

        @Override
        public String getUrl(Artwork model, int width, int height) {
            // Glide calls this with the target size, and bestFormat picks one of the six formats
            // for it.
            return getUrl(model, ImageFormat.bestFormat(mFormats, width, height));
        }

        public static String getUrl(Artwork model, ImageFormat format) {
            // Produces siteRoot + "/img/a" + ten-digit id + "_" + format id + ".jpg", so art id 42
            // gives ".../img/a0000000042_<format id>.jpg". Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%s/img/a%010d_%d.jpg", Imager.getSiteRoot(), model.getArtId(), format.getId());
        }
    }

    /**
     * This class instructs Glide how to load artwork urls. It is registered
     * via {@link Imager.ImagerGlideModule}
     */
    public final static class LoaderFactory implements ModelLoaderFactory<Artwork, InputStream> {
        /**
         * One cache of up to 500 built URLs, keyed by model and size and shared by every Loader
         * this factory builds.
         */
        private final ModelCache<Artwork, GlideUrl> mModelCache = new ModelCache<>(500);

        @Override
        public ModelLoader<Artwork, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new Loader(factories.buildModelLoader(GlideUrl.class, InputStream.class), mModelCache);
        }

        @Override
        public void teardown() {}
    }


}
