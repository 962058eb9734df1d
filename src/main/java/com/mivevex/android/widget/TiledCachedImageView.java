/*
 * setImageIdInner starts a fetch for an id and stores its promise in mGetImagePromise, first
 * detaching this view's listeners from any earlier fetch; each call also returns its own promise
 * that forwards that fetch's result. Off the main thread, onSuccess posts to it and draws only if
 * the result's id still equals mImageId, so a late result for an older id is dropped.
 * setImageBitmap scales to the layout height before tiling, and every replaced bitmap drawable is
 * handed back to Imager through doneWithDrawable. Detaching drops the drawable and attaching
 * fetches the current id again.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import com.mivevex.android.R;
import com.mivevex.android.imager.Imager;
import com.mivevex.android.imager.Imager.ImageCacheEntry;
import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.Promise;
import com.mivevex.android.util.Promise.SuccessListener;
import com.mivevex.android.util.Promise.FailureListener;
import com.mivevex.android.util.WorkQueue;

/**
 * ImageView that loads an image by id from a named image cache (through Imager's Glide loading),
 * scales it to the layout height and repeats it horizontally. The view also acts as the done and
 * error listener for its own fetch.
 */
public class TiledCachedImageView extends ImageView
        implements SuccessListener<ImageCacheEntry>, FailureListener {
    public static final boolean DEBUG_CIV = false;

    /**
     * One handler on the main looper, shared by all instances, carries results that arrive on
     * other threads to the UI thread.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());

    private String mCacheName = null;

    /**
     * Promise of the fetch in flight; it is cleared when that fetch succeeds or fails, after which
     * bumpImage does nothing.
     */
    private Promise<ImageCacheEntry> mGetImagePromise;

    /**
     * Null asks Imager for the full-size image; upgradeToHighRes clears it for that purpose.
     */
    private Point mThumbSize = null;

    /**
     * Starts at 0, so setImageId(0) on a new view resolves with null at once and fetches nothing.
     */
    private long mImageId;

    /**
     * True until the first bitmap arrives through the posted path; only that first load can fade
     * in.
     */
    private boolean mIsFirstTime;

    private ViewPropertyAnimator mAnimation;

    public TiledCachedImageView(Context context) {
        super(context);
        init();
    }

    public TiledCachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TiledCachedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundResource(R.color.transparent);
        mIsFirstTime = true;
    }

    /**
     * This must be called before any setImageId or bumpImage, since mCacheName is used
     * unchecked.
     */
    public void setImageCache(String cacheName) {
        mCacheName = cacheName;
    }

    public void setThumbSize(int size) {
        setThumbSize(new Point(size, size));
    }

    public void setThumbSize(Point size) {
        mThumbSize = size;
    }

    public Promise<ImageCacheEntry> setImageId(long id) {
        return setImageId(id, false);
    }

    public Promise<ImageCacheEntry> setImageIdWithPriority(long id, int priority) {
        return setImageIdInner(id, false, priority);
    }

    public Promise<ImageCacheEntry> setImageIdWithPriority(long id, boolean keepOldImage, int priority) {
        return setImageIdInner(id, keepOldImage, priority);
    }

    public Promise<ImageCacheEntry> setImageId(long id, boolean keepOldImage) {
        return setImageIdInner(id, keepOldImage, WorkQueue.FOREGROUND_PRIORITY);
    }

    /**
     * Does nothing unless a fetch is pending; the new request's promise is discarded and no
     * listeners are attached to it.
     */
    public void bumpImage() {
        if (mGetImagePromise == null || mGetImagePromise.isCompleted() || mGetImagePromise.rejected) {
            return;
        }

        Imager.getImage(mCacheName, mImageId, mThumbSize, WorkQueue.FOREGROUND_PRIORITY);
    }

    protected Promise<ImageCacheEntry> setImageIdInner(final long id, boolean keepOldImage, final int priority) {
        final TiledCachedImageView view = this;
        final Promise<ImageCacheEntry> result = new Promise<ImageCacheEntry>();
        // Same id: nothing is fetched and the returned promise resolves with null, so callers must
        // accept null data.
        if (mImageId == id) {
            result.resolve(null);
        } else {
            mImageId = id;

            // An id of -1 always blanks the view; otherwise keepOldImage leaves the old picture
            // showing until the new one is set.
            if (id == -1 || !keepOldImage) {
                setImageDrawable(getResources().getDrawable(R.drawable.blank_art));
            }

            // Removing only this view's listeners stops the old result from reaching onSuccess,
            // while the old call's returned promise stays linked to that fetch.
            if (mGetImagePromise != null) {
                mGetImagePromise.removeSuccessListener((SuccessListener)view).removeFailureListener((FailureListener)view);
            }

            mGetImagePromise = Imager.getImage(mCacheName, id, mThumbSize, priority)
                .addSuccessListener(view)
                .addSuccessListener(new SuccessListener<ImageCacheEntry>() {
                    @Override
                    public void onSuccess(ImageCacheEntry data) {
                        result.resolve(data);
                    }
                })
                .addFailureListener(view)
                .addFailureListener(new FailureListener() {
                    @Override
                    public void onFailure(String error, Throwable exception) {
                        result.fail(error, exception);
                    }
                });
        }

        return result;
    }

    @Override
    public void onSuccess(final ImageCacheEntry data) {
        // Drops the stored promise once it has completed, so bumpImage stops issuing requests.
        if (mGetImagePromise != null && mGetImagePromise.isCompleted()) {
            mGetImagePromise = null;
        }

        // On the main thread the bitmap is set at once, with no id check and no fade; from any
        // other thread the work is posted.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (data != null && data.getData() != null) {
                setImageBitmap(data.getData());
            }
        } else {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (data == null) {
                        if (BCLog.on()) BCLog.w("TiledCachedImageView: received null data from Promise resolution; " +
                                "current mImageId: " + mImageId);
                        return;
                    }
                    // A result whose id no longer matches, for example after setImageId switched
                    // ids, is ignored.
                    if (data.getId() == mImageId && data.getData() != null) {
                        // Fades only when the current drawable is not a BitmapDrawable and this is
                        // the first posted load; later loads appear at full alpha.
                        final boolean shouldAnimate = (!(getDrawable() instanceof BitmapDrawable) && mIsFirstTime);
                        mIsFirstTime = false;
                        setImageBitmap(data.getData());

                        // Cancelling any earlier fade first keeps it from overriding the alpha set
                        // below.
                        if (mAnimation != null) {
                            mAnimation.cancel();
                        }

                        if (shouldAnimate) {
                            setAlpha(0);
                            mAnimation = animate().setDuration(150).alpha(1);
                            mAnimation.start();
                        } else {
                            setAlpha(1);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onFailure(String error, Throwable exception) {
        mGetImagePromise = null;
    }

    public long getImageId() {
        return mImageId;
    }

    /**
     * Clearing the thumb size and zeroing the id forces a full-size fetch of the same id past the
     * same-id shortcut, while keepOldImage leaves the thumbnail showing; it does nothing once the
     * size is already null.
     */
    public void upgradeToHighRes() {
        if (mThumbSize != null) {
            mThumbSize = null;
            long id = mImageId;
            mImageId = 0;
            setImageId(id, true);
        }
    }

    /**
     * Every replacement, including the ones inside setImageBitmap, releases the old bitmap through
     * doneWithDrawable; setting the same drawable again releases nothing.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable oldDrawable = getDrawable();
        super.setImageDrawable(drawable);
        if (oldDrawable != drawable) {
            doneWithDrawable(oldDrawable);
        }
    }

    protected void doneWithDrawable(Drawable d) {
        if (d instanceof BitmapDrawable) {
            Imager.doneDisplayingBitmap(((BitmapDrawable) d).getBitmap());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        long id = mImageId;
        // Resetting to 0 gets past the same-id shortcut, since detaching cleared the drawable.
        mImageId = 0;
        setImageId(id);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the drawable releases its bitmap to Imager; onAttachedToWindow fetches it
        // again.
        setImageDrawable(null);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The layout height must be a positive pixel value. For example, a 400x200 bitmap with a
        // height of 100 scales to 200x100, keeping the ratio.
        int size = this.getLayoutParams().height;

        // scale to the view's height, keeping the bitmap's aspect ratio for tiling
        try {
            bm = Bitmap.createScaledBitmap(bm, bm.getWidth() * size / bm.getHeight(), size, true);
            super.setImageBitmap(bm);
        } catch (OutOfMemoryError oome) {
            // On out-of-memory the previous drawable stays in place and is still given the tile
            // mode below.
            if (BCLog.on()) BCLog.e("Out of memory when scaling tiled image.", oome);
        }

        Drawable drawable = getDrawable();

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable tiledDrawable = (BitmapDrawable)getDrawable();
            tiledDrawable.setTileModeX(Shader.TileMode.REPEAT);

            // This passes the drawable already shown, so the old/new check in setImageDrawable
            // releases nothing.
            setImageDrawable(drawable);
        } else {
            setImageDrawable(drawable);
        }
    }

}
