/*
 * Lays out a fixed set of circles designed in a 280 by 124 space and scales them to the width
 * passed to setWidth. Each Bubble stores design coordinates shifted by the design margins. Its
 * getters multiply by the outer getScale, so every value follows the latest setWidth. Until
 * setWidth is called, mWidth is 0 and every measure is 0.
 */
package com.mivevex.shared.ui;

import android.support.annotation.NonNull;

public class FanBubblesLayout {
  private static final int DESIGN_WIDTH = 280;
  private static final int DESIGN_HEIGHT = 124;
  private static final int DESIGN_MARGIN_TOP = 16;
  private static final int DESIGN_MARGIN_LEFT = 10;
  private final Bubble[] mBubbles = new Bubble[] {
    new Bubble(10, 40, 56),
    new Bubble(38, 96, 42),
    new Bubble(62, 20, 42),
    new Bubble(68, 67, 34),
    new Bubble(94, 98, 27),
    new Bubble(105, 34, 68),
    new Bubble(125, 108, 20),
    new Bubble(161, 16, 27),
    new Bubble(163, 84, 56),
    new Bubble(177, 39, 42),
    new Bubble(217, 70, 34),
    new Bubble(224, 45, 20),
    new Bubble(248, 41, 42),
  };

  private float mWidth;

  public void setWidth(float width) {
    mWidth = width;
  }

  public float getAspectRatio() {
    return DESIGN_WIDTH / (float)DESIGN_HEIGHT;
  }

  /**
   * Example: width 560 gives scale 2, so getHeight is ceil(124 * 2) = 248, and the first bubble
   * sits at left (10 - 10) * 2 = 0 and top (40 - 16) * 2 = 48, with width 112.
   */
  public float getScale() {
    return mWidth / DESIGN_WIDTH;
  }

  public int getHeight() {
    return (int)Math.ceil(DESIGN_HEIGHT * getScale());
  }

  @NonNull
  public Bubble[] getBubbles() {
    return mBubbles;
  }

  public class Bubble {
    private final int left;
    private final int top;
    private final int width;

    public Bubble(int left, int top, int width) {
      this.left = left - DESIGN_MARGIN_LEFT;
      this.top = top - DESIGN_MARGIN_TOP;
      this.width = width;
    }

    public float getLeft() {
      return left * getScale();
    }

    public float getTop() {
      return top * getScale();
    }

    public float getWidth() {
      return width * getScale();
    }

    /**
     * Height equals width and the corner radius is half of it, so each bubble draws as a circle.
     */
    public float getHeight() {
      return getWidth();
    }

    public float getCornerRadius() {
      return getWidth() / 2;
    }
  }
}
