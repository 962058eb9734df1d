package com.mivevex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;

import com.mivevex.android.R;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.Imager.ImageCacheEntry;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Dehydratable;
import com.mivevex.android.util.DehydratableContext;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.WorkQueue;

/**
 * Image view that loads its bitmap by image ID from a named image cache (through Imager's Glide
 * loading), hands displayed bitmaps back to it, and releases its bitmap while detached (dehydrated).
 */
public class CachedImageView extends ArtView
    implements Promise.SuccessListener<ImageCacheEntry>,
               Promise.FailureListener, Dehydratable
{
    private String               mCacheName = null;
    private Promise<ImageCacheEntry> mGetImagePromise;
    private Point                mThumbSize = null;
    /**
     * Starts at a value no real ID matches, so the first setImageId always loads.
     */
    private long                 mImageId = Long.MIN_VALUE;
    /**
     * Only the first image shown in this view fades in.
     */
    private boolean              mIsFirstTime;
    private ViewPropertyAnimator mAnimation;
    private boolean mDehydrated;
    /**
     * Set when the fetch for mImageId failed, so a request for the same ID fetches again.
     */
    private volatile boolean     mLoadFailed;

    /**
     * Results arriving on worker threads are posted here to touch the view on the main thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    public static final boolean DEBUG_CIV = false;
    public static final boolean DEBUG_LIFETIME = true;

    public CachedImageView(Context context) {
        super(context, null);
        init();
    }

    public CachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CachedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init();
    }

    private void init() {
        mIsFirstTime = true;
    }

    /**
     * Sets the image cache by name.
     */
    public void setImageCache(final String name) {
        mCacheName = name;
    }

    /**
     * Adjust point-based image request size.
     */
    public void setThumbSize(int size) {
        setThumbSize(new Point(size, size));
    }

    /**
     * Request images of the specified size.
     * @param size The image request size.
     */
    public void setThumbSize(Point size) {
        mThumbSize = size;
    }

    /**
     * Set the image ID to a particular value,
     * creating a cache-based Promise.
     */
    public Promise<ImageCacheEntry> setImageId(long imageId) {
        return setImageId(imageId, false);
    }

    /**
     * Like {@link #setImageId(long)}, but lets you set the priority.
     */
    public Promise<ImageCacheEntry> setImageIdWithPriority(long imageId, int priority) {
        return setImageIdInner(imageId, false, priority);
    }

    /**
     * Like {@link #setImageIdWithPriority(long, int)}, but lets you specify whether the current
     * image should stick around while the new image is being downloaded/rendered.
     */
    public Promise<ImageCacheEntry> setImageIdWithPriority(long imageId, boolean keepOldImageWhenLoading, int priority) {
        return setImageIdInner(imageId, keepOldImageWhenLoading, priority);
    }

    public Promise<ImageCacheEntry> setImageId(final long imageId,
                                                          final boolean keepOldImageWhenLoading) {
        return setImageIdInner(imageId, keepOldImageWhenLoading, WorkQueue.FOREGROUND_PRIORITY);
    }

    /**
     * Re-requests a still pending image at foreground priority.
     */
    public void bumpImage() {
        // Only while a fetch is still pending; it asks again for the current ID and size at
        // foreground priority and ignores the returned promise.
        if (mGetImagePromise != null && !(mGetImagePromise.isCompleted() || mGetImagePromise.rejected)) {
            Imager.getImage(mCacheName, mImageId, mThumbSize, WorkQueue.FOREGROUND_PRIORITY);
        }
    }

    /**
     * Sets the image ID and requests the image from the cache,
     * unless the same image is already displayed.
     */
    protected Promise<ImageCacheEntry> setImageIdInner(long imageId,
                                                                  boolean keepOldImageWhenLoading,
                                                                  int priority) {
        final Promise<ImageCacheEntry> result = new Promise<>();
        // Same ID already drawn and not failed: resolve with null and skip the fetch.
        if (mImageId == imageId && getDrawable() != null && !mLoadFailed) {
            result.resolve(null);
        } else {
            mImageId = imageId;
            mLoadFailed = false;

            // IDs of zero or below mean no image: show blank art and resolve with null. Otherwise
            // blank art covers the load unless the old image is kept.
            if (imageId <= 0 || !keepOldImageWhenLoading) {
                setImageDrawable(getResources().getDrawable(R.drawable.blank_art));
                if (imageId <= 0){
                    result.resolve(null);
                    return result;
                }
            }
            if (mCacheName != null) {
                final CachedImageView view = this;

                // Detach this view from the previous fetch so its result and error no
                // longer reach this view's listeners.
                if (mGetImagePromise != null) {
                    mGetImagePromise.removeSuccessListener((Promise.SuccessListener) view);
                    mGetImagePromise.removeFailureListener((Promise.FailureListener) view);
                }
                mGetImagePromise = Imager.getImage(mCacheName, imageId, mThumbSize, priority)
                        .addSuccessListener(view)
                        .addSuccessListener(new Promise.SuccessListener<ImageCacheEntry>() {
                            @Override
                            public void onSuccess(ImageCacheEntry data) {
                                result.resolve(data);

                            }
                        })
                        .addFailureListener(view)
                        .addFailureListener(new Promise.FailureListener() {
                            @Override
                            public void onFailure(String message, Throwable err) {
                                result.fail(message, err);
                            }
                        });
            } else {
                // Without a cache the returned promise stays pending.
                BCLog.w("CachedImageView doesn't have a cache set, ignoring image ID");
            }
        }
        return result;
    }

    @Override
    public void onSuccess(final ImageCacheEntry data) {

        Bitmap b = null;
        if (data != null) {
             b = data.getData();
        }
        if (b != null) {
            if (b.getHeight() == 700) {
                BCLog.w("CachedImageView received possible reusable bitmap " + b +
                        " for id " + mImageId);
            }
        }
        synchronized (this) {
            if (mGetImagePromise != null && mGetImagePromise.isCompleted())
                mGetImagePromise = null;
        }
        // On the main thread the bitmap is set directly, with no ID check and no fade. Posted
        // results are applied only if their ID still matches mImageId, so results for an earlier
        // ID are dropped.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (data != null && data.getData() != null) {
                setImageBitmap(data.getData());

            }
        } else {
            final ImageCacheEntry d = data;
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (d != null && d.getData() != null) {
                        if (d.getId() == mImageId) {
                            boolean firstImage = false;
                            // Fade only when replacing a non-bitmap drawable (the blank
                            // placeholder) the first time.
                            if (!(getDrawable() instanceof BitmapDrawable) && mIsFirstTime)
                                firstImage = true;
                            mIsFirstTime = false;

                            setImageBitmap(d.getData());
                            // Stop any running fade so it cannot change alpha after it is set
                            // below.
                            if (mAnimation != null)
                                mAnimation.cancel();
                            if (firstImage) {
                                setAlpha(0);
                                mAnimation = animate().setDuration(150).alpha(1.0f);
                                mAnimation.start();
                            } else {
                                setAlpha(1.0f);
                            }
                        }
                    } else if (BCLog.on()) {
                        BCLog.w("CachedImageView: received null data from Promise resolution; current mImageId: " + mImageId);
                    }
                }
            });
        }
    }

    @Override
    public void onFailure(String message, Throwable err) {
        mLoadFailed = true;
        mGetImagePromise = null;
    }

    public long getImageId() {
        return mImageId;
    }

    /**
     * For use when a thumb-quality image is displayed
     * and larger needed.  Only way to get it right now
     * is to send the image id again.
     */
    public void upgradeToHighRes() {
        if (mThumbSize != null) {
            mThumbSize = null;
            long imageId = mImageId;
            // A null thumb size requests the full-size image, and resetting the ID keeps the
            // same-ID check from skipping the request. The old image stays up meanwhile.
            mImageId = 0; // force image reload
            this.setImageId(imageId, true);
        }
    }


    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable previousDrawable = getDrawable();
        super.setImageDrawable(drawable);
        // The previous bitmap goes back to the cache, unless the new drawable wraps the same
        // bitmap, which is still on screen.
        if (previousDrawable != null) {
            if (previousDrawable instanceof BitmapDrawable) {
                if (drawable instanceof BitmapDrawable &&
                    ((BitmapDrawable)drawable).getBitmap() == ((BitmapDrawable)previousDrawable).getBitmap()) {
                    BCLog.w("Not releasing old reusable Bitmap-- it's the same one!");
                } else {
                    doneWithDrawable(previousDrawable);
                }
            }
        }
    }

    protected void doneWithDrawable(Drawable d) {
        if (d instanceof BitmapDrawable) {
            Imager.doneDisplayingBitmap(((BitmapDrawable)d).getBitmap());

        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release the bitmap and stop receiving dehydrate calls from the context; attaching
        // reverses both.
        onDehydrate();
        Context c = getContext();
        if (c instanceof DehydratableContext)
            ((DehydratableContext)c).removeDehydratable(this);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onHydrate();
        Context c = getContext();
        if (c instanceof DehydratableContext)
            ((DehydratableContext)c).addDehydratable(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException re)
        {
            Drawable bmd = getDrawable();
            String msg = null;
            long imageID = mImageId;
            // The draw error is swallowed. Resetting the ID makes a later setImageId with the same
            // ID fetch again.
            mImageId = 0; // force reload on the next setImageId

            if (bmd instanceof BitmapDrawable) {
                Bitmap bm = ((BitmapDrawable)bmd).getBitmap();
                boolean recycled = bm.isRecycled();
                if (recycled) {
                    msg = "ArtView: attempt to draw recycled bitmap, ignoring)";
                }
            }
            if (msg == null) {
                msg = "ArtView: other runtime error attempting to draw, ignoring";
            }
            BCLog.w(msg + " image ID " + imageID, re);
        }
    }


    @Override
    public void onDehydrate() {
        Drawable d = getDrawable();
        // Release the image drawable if there
        // is one. ONLY do this once.
        if (!mDehydrated && d != null) {
            // mImageId is kept so onHydrate can fetch the same image again.
            mDehydrated = true; // already called once, won't call again
            setImageDrawable(null); // cause release/dissassociation
        }
    }

    @Override
    public void onHydrate() {
        if (mDehydrated) {
            mDehydrated = false;
            // The ID is reset so the request is not skipped. An ID of zero or below just shows
            // blank art.
            long id = mImageId;
            mImageId = 0;
            // If there was a previous image,
            // try to redownload it upon
            // return to the foreground.
            setImageId(id);
        }
    }
}
