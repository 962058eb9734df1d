package com.mivevex.android.shared;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivevex.bcandroidshared.R;
import app.image.ImageRequest;
import app.image.ImageSpec;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.DateUtils;

import java.util.HashMap;
import java.util.Map;

import util.ObjectUtils;

/**
 * ImageView designed for Bandcamp. Supports resizing at load time using {@link ImageRequest.Callback}; can have transparent-rounded corners.
 */
@MainThread
public class BCImageView extends ViewGroup implements ImageRequest.Callback {

   /**
    * Shared UI logger; the load-failure message in onError is written only when verbose logging is
    * on.
    */
   private static final BCLog log = BCLog.UI_LOG;

   private static final int DEFAULT_BG_COLOR = 160 << 20;
   private static final int BORDER_COLOR = 25 << 24;
   private static final int BORDER_WIDTH_PX = 1;
   /**
    * A full-resolution image fades in only if it arrives more than this long after its request
    * started and no low-res image was shown first.
    */
   private static final long FADE_IN_AFTER_MS = 100;
   private static final long FADE_IN_DURATION_MS = 250;

   /**
    * Callback triggered when a full-resolution image is successfully loaded into the view, or when loading fails.
    */
   public interface OnLoadListener {
      /**
       * @param view The ImageView which successfully loaded an image, or failed to load one.
       * @param error If not <code> null </code>, describes why the image did not load; <code> view </code> will be cleared.
       */
      void onImageViewLoaded(@NonNull BCImageView view, @Nullable Throwable error);
   }

   /**
    * When measuring the view's size, whether to constrain both height and width, or constrain just the width and infer the height from a given aspect
    * ratio.
    */
   private enum AspectRatioType {
      /**
       * Use the view's explicitly defined height and width.
       */
      FIXED_SIZE,

      /**
       * Constrain the view's width, then calculate the height from the defined aspect ratio.
       */
      FIXED_WIDTH
   }

   /**
    * Shared by every instance and keyed by resource id, size and corner radius, so equal
    * placeholders are decoded and resized once. Entries are never removed.
    */
   private static final Map<String, Bitmap> mPlaceholderCache = new HashMap<>();

   private final ImageView mImageView;
   @Nullable
   private final ImageView mPlaceholderView;

   /**
    * Becomes true only once onLayout sees a non-zero size. It is reset when the sizing mode
    * changes. startImageLoad does nothing while it is false.
    */
   private boolean mDidLayout = false;

   private ImageId mImageId;
   private ImageRequest mImageRequest;

   private AspectRatioType mAspectRatioType = AspectRatioType.FIXED_SIZE;
   private float mExplicitAspectRatio;

   /**
    * Set when a low-res cache hit is displayed; it suppresses the fade-in when the full-resolution
    * image arrives.
    */
   private boolean mGotLowRes = false;

   private float mCornerRadius;

   @DrawableRes
   private int mPlaceholderResId;

   @Nullable
   private OnLoadListener mOnLoadListener;

   public BCImageView(Context context) {
      this(context, null);
   }

   public BCImageView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public BCImageView(Context context, AttributeSet attrs, int defStyleAttr) {
      this(context, attrs, defStyleAttr, 0);
   }

   @TargetApi(21)
   public BCImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);

      // Read the corner radius and placeholder attributes, if defined
      TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BCImageView, defStyleAttr, defStyleRes);
      mCornerRadius = ta.getDimensionPixelSize(R.styleable.BCImageView_cornerRadius, 0);
      mPlaceholderResId = ta.getResourceId(R.styleable.BCImageView_placeholder, 0);
      ta.recycle();

      // If there are no rounded corners or placeholder, install a default background
      if (mCornerRadius == 0 && mPlaceholderResId == 0) {
         // A solid background would show through transparent rounded corners and behind the
         // placeholder, so it is only used when neither is set.
         this.setBackgroundColor(DEFAULT_BG_COLOR);
      }

      // Create main ImageView
      mImageView = new ImageView(context);
      addView(mImageView);

      // Create placeholder ImageView below main ImageView, if applicable
      if (mPlaceholderResId == 0) {
         mPlaceholderView = null;
      } else {
         mPlaceholderView = new ImageView(getContext());
         // Index 0 puts the placeholder below the main image, so a loaded image covers it.
         addView(mPlaceholderView, 0);
      }
   }

   @Nullable
   public ImageId getImageId() {
      return mImageId;
   }

   public float getCornerRadius() {
      return mCornerRadius;
   }

   /**
    * Change this view's rounded-corner radius. Limitation: only affects subsequent image loads, not any already in progress or previously loaded.
    *
    * @param newRadius Radius in pixels. 0 to disable rounded corners.
    */
   public void setCornerRadius(float newRadius) {
      float oldValue = mCornerRadius;
      mCornerRadius = newRadius;
      // Going to a positive radius clears the background so the corners can be transparent. Going
      // back to 0 does not restore the default background.
      if (newRadius != oldValue) {
         if (newRadius > 0) {
            setBackgroundColor(0);
         }
         // The placeholder cache key includes the radius, so this builds or fetches a placeholder
         // for the new radius.
         updatePlaceholder();
      }
   }

   /**
    * Install a callback to be notified when an image load succeeds or fails. Single listener only - no unregister mechanism.
    */
   public void setOnLoadListener(@Nullable OnLoadListener onLoadListener) {
      mOnLoadListener = onLoadListener;
   }

   /**
    * Assume the width and height defined in the view's layout XML, or the {@link #onMeasure} call, will be constant. This is the default state.
    */
   public void useFixedSize() {
      if (mAspectRatioType != AspectRatioType.FIXED_SIZE) {
         mAspectRatioType = AspectRatioType.FIXED_SIZE;
         // Blocks image loads until the view is laid out again under the new sizing mode.
         mDidLayout = false;
         requestLayout();
      }
   }

   /**
    * Assume that the width defined in layout XML will be constant, but calculate an appropriate height to be sized appropriately. Limitations: This view
    * must have an explicit width and must not have an explicit height.
    *
    * @param ratio Width-to-height aspect ratio. Must match the layout's aspect ratio, or an exception will be thrown.
    */
   public void useFixedWidthAspectRatio(float ratio) {
      if (mAspectRatioType != AspectRatioType.FIXED_WIDTH || ratio != mExplicitAspectRatio) {
         mAspectRatioType = AspectRatioType.FIXED_WIDTH;
         mExplicitAspectRatio = ratio;
         mDidLayout = false;
         requestLayout();
      }
   }

   // Size the view before the next layout, which will also trigger a new image request
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      final int width, height;

      switch (mAspectRatioType) {
         // Standard: both height and width are explicitly defined in XML or in onMeasure
         case FIXED_SIZE:
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            break;

         // Partial: width is specified, height is derived from the ratio
         case FIXED_WIDTH:
            // Check that there are no residual height constraints
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            // Width may be EXACTLY or AT_MOST. Height may be AT_MOST or UNSPECIFIED, because it is
            // computed here.
            if (widthMode == MeasureSpec.UNSPECIFIED) {
               throw new AssertionError("Cannot use BCImageView.AspectRatioType.FIXED_WIDTH without an explicit width defined in the layout");
            }
            if (heightMode == MeasureSpec.EXACTLY) {
               throw new AssertionError("Cannot use BCImageView.AspectRatioType.FIXED_WIDTH with an explicit height defined in the layout");
            }

            // Interpret explicit width; calculate height from configured ratio
            width = MeasureSpec.getSize(widthMeasureSpec);
            // Ratio is width over height, truncated. A width of 400 px at ratio 1.5 gives a height
            // of 266 px.
            height = (int) (width / mExplicitAspectRatio);
            setMeasuredDimension(width, height);
            break;
      }
   }

   // Children are sized to match parent
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      final int height = b - t;
      final int width = r - l;

      // Kick off image load for newly sized view. Do this in a separate layout pass to ensure this view is correctly sized and laid out.
      if ((changed || !mDidLayout) && height != 0 && width != 0) {
         mDidLayout = true;
         mImageView.layout(0, 0, width, height);
         if (mPlaceholderView != null) mPlaceholderView.layout(0, 0, width, height);
         post(onPostLayout);
      }
   }

   /**
    * Begin loading an image from the supplied ID. Triggers an async image load if the view has been laid out; otherwise the load starts after layout.
    */
   public void loadImageId(@Nullable ImageId id) {
      // Equal ids, including two nulls, are a no-op, so rebinding the same id does not restart a
      // load.
      if (!ObjectUtils.equalsSafe(id, mImageId)) {
         cancelImageRequest();
         mImageId = id;
         startImageLoad();
      }
   }

   // Kick off a new image request, if a view width & height have been determined.
   private void startImageLoad() {
      // Need to be laid out to do anything
      if (!mDidLayout) return;

      // If there's nothing to do, skip it
      int w = getWidth(), h = getHeight();
      // An in-flight request blocks a new one. loadImageId and onDetachedFromWindow cancel first
      // so a new request can start later.
      if (mImageRequest != null || w == 0 || h == 0) {
         return;
      }

      // If there's no image, clear
      if (mImageId == null || mImageId.numericId <= 0) {
         mImageView.setImageBitmap(null);
         return;
      }

      // Build ImageSpec. aspectFill is used for explicit-width sizing, roundedSquare for square sizing,
      // and otherwise we interpret this view as being [supposed to be] 4:3.
      ImageSpec imageSpec;
      int borderColor = BORDER_COLOR;
      float borderWidth = BORDER_WIDTH_PX;
      if (mAspectRatioType == AspectRatioType.FIXED_WIDTH) {
         // Ensure the explicit aspect matches the externally-imposed constraint. Allow a little slop for rounding and stuff.
         if (Math.abs((float) w / (float) h - mExplicitAspectRatio) > .05) {
            throw new AssertionError("BCImageView with fixed width was sized with mismatched aspect ratio: " +
                  mExplicitAspectRatio +
                  " expected; found " +
                  (float) w / (float) h);
         }

         imageSpec = ImageSpec.aspectFill(mImageId, w, h, borderColor, borderWidth);
      } else if (w == h) {
         // Only an exact square takes the corner radius into the request.
         imageSpec = ImageSpec.roundedSquare(mImageId, w, mCornerRadius, borderColor, borderWidth);
      } else if (Math.abs((float) w / (float) h - 4.0 / 3.0) < .05) {
         imageSpec = ImageSpec.fourByThree(mImageId, w, borderColor, borderWidth);
      } else {
         throw new AssertionError("BCImageView must have an externally-defined square or 4:3 aspect ratio. " + w + " x " + h);
      }

      // Configure progressive load state, start fade-in, and begin image request
      mGotLowRes = false;
      // Hides the previous bitmap until a low-res or full-resolution image arrives.
      mImageView.setAlpha(0f);
      mImageRequest = new ImageRequest(imageSpec, this);
      mImageRequest.start();
   }

   private void cancelImageRequest() {
      if (mImageRequest != null) {
         mImageRequest.cancel();
         // Nulling the field is what lets startImageLoad issue the next request.
         mImageRequest = null;
      }
   }

   /**
    * Cancel any in-progress ImageRequest and make this View display no Bitmap until the next {@link #loadImageId(ImageId)} call.
    */
   public void clear() {
      cancelImageRequest();
      // The bitmap and mImageId are kept. Only opacity hides the image, so loadImageId with the
      // same id does nothing afterwards.
      mImageView.setAlpha(0f);
   }

   /**
    * Called after the View attaches to a window. Checks to see whether an image needs to be loaded.
    */
   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // onDetachedFromWindow cancelled any request. mDidLayout is still true from the earlier
      // layout, so the load restarts here.
      startImageLoad();
   }

   /**
    * Cancel any in-progress {@link ImageRequest}.
    */
   @Override
   protected void onDetachedFromWindow() {
      cancelImageRequest();
      super.onDetachedFromWindow();
   }

   @Override
   public void onLowResHit(@NonNull Object image) {
      // Shows the cached low-res image at once, overriding the zero alpha set when the request
      // began.
      mImageView.setAlpha(1f);
      mImageView.setImageBitmap((Bitmap)image);
      mGotLowRes = true;
   }

   /**
    * {@link ImageRequest.Callback} interface. Displays the loaded image with an animated fade-in.
    */
   @Override
   public void onFullResolution(@NonNull Object image) {
      // Animate the image fade in as applicable. Only set a low alpha now if there's no low-res cache entry and a certain
      // amount of time has passed since the request began (so we don't show flashes for cached images and cases that load quickly).
      if (!mGotLowRes && DateUtils.olderThan(mImageRequest.getStartDate(), FADE_IN_AFTER_MS)) {
         mImageView.setAlpha(0f);
         mImageView.animate().setDuration(FADE_IN_DURATION_MS).alpha(1f).start();
      } else {
         mImageView.setAlpha(1f);
      }

      mImageView.setImageBitmap((Bitmap)image);
      // Clearing the request before notifying lets the listener call loadImageId or trigger a new
      // load.
      mImageRequest = null;

      if (mOnLoadListener != null) mOnLoadListener.onImageViewLoaded(this, null);
   }

   /**
    * {@link ImageRequest.Callback} interface. Clears any previously set image.
    */
   @Override
   public void onError(@NonNull Throwable error) {
      if (log.isLoggable(BCLog.Level.VERBOSE)) {
         log.verbose("image load failed", error);
      }
      // Hides the image and drops the failed request before the listener sees the error.
      clear();

      if (mOnLoadListener != null) mOnLoadListener.onImageViewLoaded(this, error);
   }

   /**
    * Called after the view is laid out in order to trigger an image request. Doing the image request in layout means that the view is sized correctly
    * once we get the image callback.
    */
   private final Runnable onPostLayout = new Runnable() {
      @Override
      public void run() {
         startImageLoad();
         // The placeholder needs the final size, which is only known after layout.
         if (mPlaceholderView != null) {
            updatePlaceholder();
         }
      }
   };

   private void updatePlaceholder() {
      installPlaceholderBitmap(this);
   }

   /**
    * A resource id of 0 only clears an existing placeholder view. A non-zero id means the
    * constructor created mPlaceholderView.
    */
   private static void installPlaceholderBitmap(@NonNull final BCImageView view) {
      final int resId = view.mPlaceholderResId;
      if (resId == 0) {
         if (view.mPlaceholderView != null) {
            view.mPlaceholderView.setImageBitmap(null);
         }
      } else {
         assert view.mPlaceholderView != null;

         int w = view.getWidth();
         int h = view.getHeight();
         float r = view.getCornerRadius();
         // Shouldn't install a bitmap with a zero-size.
         if (w == 0 || h == 0) {
            return;
         }

         // For example, resource 42 at 300x300 with radius 8 gives "42-300x300-r8.0".
         String key = resId + "-" + w + "x" + h + "-r" + r;
         Bitmap ret = mPlaceholderCache.get(key);
         if (ret != null) {
            view.mPlaceholderView.setImageBitmap(ret);
         } else {
            log.debug("Generating placeholder bitmap", key);
            Bitmap fullSize = BitmapFactory.decodeResource(view.getResources(), view.mPlaceholderResId);
            // Only the resized bitmap is cached; the full-size decode is not kept.
            ret = (Bitmap) Platform.getImageProcessor().resizeImage(fullSize, w, h, 0, 0, r, BORDER_COLOR, 1.0f);
            mPlaceholderCache.put(key, ret);
            view.mPlaceholderView.setImageBitmap(ret);
         }
      }
   }
}
