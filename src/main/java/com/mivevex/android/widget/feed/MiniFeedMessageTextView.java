/*
 * Text view drawn as a message bubble with white text. Before the text is drawn, onDraw fills a
 * path covering the whole view in the mini-feed background color, with the same top-left pointer
 * as MiniFeedMessageImageView.
 */
package com.mivevex.android.widget.feed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import api.Controllers;

public class MiniFeedMessageTextView extends TextView {
    private Path mBGPath;
    private Paint mBGPaint;
    private TellaTo mApp;

    public MiniFeedMessageTextView(Context context) {
        super(context);

        init();
    }

    public MiniFeedMessageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MiniFeedMessageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        mApp = (TellaTo) getContext().getApplicationContext();
        mBGPath = new Path();
        mBGPath.setFillType(Path.FillType.WINDING);

        mBGPaint = new Paint();
        mBGPaint.setColor(getContext().getResources().getColor(R.color.mini_feed_message_bg));
        mBGPaint.setAntiAlias(true);

        setTextColor(getContext().getResources().getColor(R.color.white));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is reused across draws, so it is reset each time to keep old outlines from
        // piling up.
        mBGPath.reset();

        float caratWidth = Controllers.getViewUtils().dpToPx(5);
        float caratHeight = Controllers.getViewUtils().dpToPx(10);
        final float height = getHeight();
        final float width = getWidth();

        // The body starts at caratWidth. The pointer is the triangle with corners (caratWidth,0),
        // (caratWidth,caratHeight) and (0,caratHeight).
        mBGPath.moveTo(caratWidth, 0);
        mBGPath.lineTo(width, 0);
        mBGPath.lineTo(width, height);
        mBGPath.lineTo(caratWidth, height);
        mBGPath.lineTo(caratWidth, caratHeight);
        mBGPath.lineTo(0, caratHeight);
        mBGPath.lineTo(caratWidth, 0);

        canvas.drawPath(mBGPath, mBGPaint);

        // The background is drawn first, so the text paints on top of it.
        super.onDraw(canvas);
    }
}
