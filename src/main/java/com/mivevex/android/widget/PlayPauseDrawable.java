package com.mivevex.android.widget;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

/**
 * Path-drawn play or pause icon. DISABLED draws the play triangle, dimmed.
 */
public class PlayPauseDrawable extends PathDrawable {

    /** Types of playing state between which the PlayPauseDrawable switches. */
    public enum State {
        PAUSED, DISABLED, PLAYING
    }

    private State state;
    private int color;

    public PlayPauseDrawable(State state, int color){
        super();
        this.state = state;
        this.color = color;
        reset(true);
    }

    @Override
    protected void render(int left, int top, int w, int h) {

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);

        // Dimming follows the state on every render.
        if(state != State.DISABLED) setDimmed(false);
        else setDimmed(true);

        Path p = new Path();

        copyBounds();

        // Example, PAUSED with w = h = 50: the triangle tip sits at x = 43.3, and the shape is
        // shifted right by 4 (8% of size) plus half the unused width.
        int size = Math.min(w, h);

        switch(state){
            case PAUSED:
            case DISABLED:
                p.moveTo(0, 0);
                p.lineTo(size * .866f, (float) Math.ceil(size / 2));
                p.lineTo(0, size);
                p.close();
                p.offset((int) (size * .08f + (w - size) / 2), (h - size) / 2);
                break;
            case PLAYING:
                // (int) instead of rounding, so the bars land on whole pixels the same way on all screens.
                float spaceSize = (int) Math.ceil(size * .2f); // the width of the space between them (as a float for math purposes)
                int barSize =  (int)(size * .3f ); // the width of those bars (as an int!)
                // Example: w = size = 50 gives a 10 px gap and 15 px bars; centerSpace is 20, so
                // the bars span x 5–20 and 30–45, centered in the width.
                float centerSpace = (w - spaceSize) / 2; // the center space before the first bar (as a float)
                int barStart = (int)Math.ceil(centerSpace - barSize); // (as an int!)

                p.moveTo(barStart, 0);           // top-left
                p.lineTo(barStart+barSize, 0);   // top-right
                p.lineTo(barStart+barSize, size);// bottom-right
                p.lineTo(barStart, size);        // bottom-left
                p.lineTo(barStart, 0);           // top-left

                barStart = (int)Math.ceil(barStart + barSize + spaceSize);

                p.moveTo(barStart, 0);           // top-left
                p.lineTo(barStart+barSize, 0);   // top-right
                p.lineTo(barStart+barSize, size);// bottom-right
                p.lineTo(barStart, size);        // bottom-left
                p.lineTo(barStart, 0);           // top-left
                p.close();
                p.offset(0, (h - size) / 2);
            break;
        }

        p.offset(left, top);
        p.setFillType(Path.FillType.WINDING);
        addPath(p, paint);
    }

    @Override
    public ConstantState getConstantState() {
        // The copy carries only state and color, which is all newDrawable needs to build the same
        // icon.
        return new MyConstantState(state, color);
    }

    public static class MyConstantState extends ConstantState {

        State state;
        int color;

        public MyConstantState(State state, int color){
            super();
            this.state = state;
            this.color = color;
        }

        @Override
        public Drawable newDrawable() {
            return new PlayPauseDrawable(state, color);
        }

        @Override
        public int getChangingConfigurations() {
            // Reports that no configuration change affects this drawable.
            return 0;
        }
    }

}
