package com.mivevex.android.network.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import androidx.core.content.ContextCompat;

import com.mivevex.android.R;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * When shrinking is enabled and the bitmap's aspect ratio differs noticeably from the banner ratio (about 2.667),
 * the art is scaled to the banner height, centered horizontally and drawn along the bottom edge; the area above it
 * is filled with the aqua tint color. Otherwise the bitmap is returned unchanged.
 */
public class BannerTransformation extends BitmapTransformation {

    private final static String ID = "banner";

    private final Paint mAquaPaint;
    private final int mHeightPix;
    private final boolean mShrink;

    public BannerTransformation(Context context, boolean shrink) {
        super(context);
        mShrink = shrink;
        mAquaPaint = new Paint();
        mAquaPaint.setColor(ContextCompat.getColor(context, R.color.shared_bc_aqua));
        mHeightPix = context.getResources().getDimensionPixelSize(R.dimen.banner_transformed_height);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int srcWidth = toTransform.getWidth();
        int srcHeight = toTransform.getHeight();

        // 2.667 is about 8:3. A bitmap whose ratio is within 0.1 of it, such as 2.6 or 2.75, is
        // returned unchanged.
        double bannerRatio = 2.667;
        float srcRatio = (float) srcWidth / (float) srcHeight;
        boolean shouldBeHeightLimited = mShrink && Math.abs(srcRatio - bannerRatio) > .1;

        if (shouldBeHeightLimited) {
            // The pool can return null, so a new bitmap of the output size is allocated instead.
            Bitmap bitmap = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(bitmap);

            // scale the image to fit the banner view. We don't want any blank reserve space, so scale exactly to fit.
            BitmapShader shader = new BitmapShader(toTransform,
                    BitmapShader.TileMode.REPEAT, BitmapShader.TileMode.CLAMP);

            // scale the image's y down to the banner height, and scale x proportionally
            float val = (float) mHeightPix / (float) srcHeight;
            Matrix matrix = new Matrix();
            matrix.setScale(val, val);
            // Holds the scaled width, truncated to int. For example, a 1000x500 source with
            // mHeightPix 200 gives val 0.4 and a width of 400; with outWidth 1080 the horizontal
            // offset is 340.
            srcWidth *= val;

            Matrix xLateOne = new Matrix();
            xLateOne.setTranslate((outWidth - srcWidth) / 2f, 0);
            // postConcat applies each step after the previous one: scale first, then center
            // horizontally, then move down to the bottom band.
            matrix.postConcat(xLateOne);

            Matrix xLateBot = new Matrix();
            xLateBot.setTranslate(0, outHeight - mHeightPix);

            matrix.postConcat(xLateBot);
            shader.setLocalMatrix(matrix);

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setShader(shader);

            // fill the area above the banner art with the tint color
            canvas.drawRect(0, 0, outWidth, outHeight - mHeightPix, mAquaPaint);
            // draw the scaled-to-fit banner art below the tint color
            canvas.drawRect(0, outHeight - mHeightPix, outWidth, outHeight, paint);

            toTransform = bitmap;
        }
        return toTransform;
    }

    @Override
    public String getId() {
        return ID;
    }
}
