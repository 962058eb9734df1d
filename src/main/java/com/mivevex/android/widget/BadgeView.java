/*
 * Draws a diagonal badge band filled with a two-tone gradient and puts the text along it, as
 * shapes handed to the DimmableView base class. configure sizes the view through its existing
 * layout params and then sets the color and text. layoutChildren builds the shapes from those two
 * fields and adds nothing while the text is null.
 */
package com.mivevex.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ViewGroup;

import app.ui.base.DimmableView;

public class BadgeView extends DimmableView {
    public int color;
    public String text;

    public BadgeView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    /**
     * Needs the view to already have layout params.
     */
    public void configure(int width, int height, int color, String text) {
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.width = width;
        params.height = height;
        this.setLayoutParams(params);
        this.setColorAndText(color, text);
    }

    @Override
    public void layoutChildren(int left, int top, int width, int height) {
        if(this.text == null) {
            return;
        }

        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        int rCol = Color.red(this.color);
        int gCol = Color.green(this.color);
        int bCol = Color.blue(this.color);
        float factor = 0.8F;
        // Dark end of the gradient, with each channel at 80%: (200,100,50) becomes (160,80,40).
        // The alpha is not carried over.
        int darkColor = Color.rgb(Math.round(rCol * factor), Math.round(gCol * factor), Math.round(bCol * factor));
        Shader shader = new LinearGradient(0.0F, 0.0F, width, width, this.color, darkColor, Shader.TileMode.MIRROR);
        fillPaint.setShader(shader);

        Path fillPath = new Path();
        fillPath.reset();
        fillPath.moveTo(0.0F, 0.0F);
        fillPath.lineTo(width / 2, 0.0F);
        fillPath.lineTo(width + 1, height / 2);
        fillPath.lineTo(width + 1, height);
        fillPath.close();

        fillPath.offset(left, top);
        this.addPath(fillPath, fillPaint);
        Paint paint = new Paint();
        paint.setColor(-1);

        // Text size is a fifth of the width for fewer than six characters and a sixth otherwise.
        // Width 100 with "NEW" gives 20.
        float indent = width / (this.text.length() < 6 ? 5 : 6);
        paint.setTextSize(indent);
        float textWidth = paint.measureText(this.text);

        fillPath.setFillType(Path.FillType.WINDING);

        Path textPath = new Path();
        textPath.reset();
        textPath.moveTo(width / 4, 0.0F);
        textPath.lineTo(width, height * 3 / 4);

        textPath.offset(left, top);
        // When width equals height, 0.75 * width * 1.414 is the length of the text path, so this
        // offset centers the text along it.
        this.addText(textPath, paint, this.text, Math.round((width * 0.75D * 1.414D - textWidth) / 2.0D), indent / 3.0F);
    }

    public void setColorAndText(int color, String text) {
        this.color = color;
        this.text = text;
        this.reset(true);
    }
}
