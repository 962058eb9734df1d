/*
 * An image button that reports double taps to a SelectableButton.OnDoubleTapListener and can show
 * a text badge in its overlay. onFinishInflate builds the GestureDetector, and onTouchEvent passes
 * every touch to that detector first, so the detector must exist before touches arrive. The badge
 * is created the first time setBadgeText runs. updateBadgeBounds repositions it after each layout
 * and each text change.
 */
package com.mivevex.android.shared.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

import app.resources2.ColorRes;
import app.search4.TextBadgeDrawable;

import com.mivevex.shared.util.BCLog;

public class SwitcherButton extends ImageButton implements SelectableButton {
   public static final BCLog LOG = BCLog.UI_LOG;

   public TextBadgeDrawable badge;
   public SelectableButton.OnDoubleTapListener doubleTapListener;
   public GestureDetector gestureDetector;

   public SwitcherButton(Context context, AttributeSet attributeSet) {
      super(context, attributeSet);
   }

   @Override
   public void onFinishInflate() {
      super.onFinishInflate();
      setupGestureDetector();
   }

   @Override
   public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      updateBadgeBounds();
   }

   @Override
   public boolean onTouchEvent(MotionEvent motionEvent) {
      // If the detector reports the event handled, for example when the double-tap listener
      // returns true, the normal ImageButton handling, including click dispatch, is skipped for
      // that event.
      return gestureDetector.onTouchEvent(motionEvent) || super.onTouchEvent(motionEvent);
   }

   public String getBadgeText() {
      // Returns null until setBadgeText has run once.
      return badge == null ? null : badge.getText();
   }

   @Override
   public void setOnDoubleTapListener(SelectableButton.OnDoubleTapListener listener) {
      doubleTapListener = listener;
   }

   public void setBadgeText(String text) {
      if (badge == null) {
         badge = new TextBadgeDrawable();
         badge.applyDisplayMetrics(getResources().getDisplayMetrics());
         badge.setOutlineColor(getResources().getColor(ColorRes.badge_outline));
         badge.setFillColor(getResources().getColor(ColorRes.badge_fill));
         // Adding the badge to the overlay draws it above the button without affecting the
         // button's layout.
         getOverlay().add(badge);
      }
      badge.setText(text);
      updateBadgeBounds();
   }

   public void setupGestureDetector() {
      gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
         @Override
         public boolean onDoubleTap(MotionEvent motionEvent) {
            if (doubleTapListener != null) {
               LOG.debug("SwitcherButton.onDoubleTap firing for id ", getId());
               // The listener's result becomes the detector's result, which decides whether
               // onTouchEvent stops the event there.
               return doubleTapListener.onDoubleTap(SwitcherButton.this);
            } else {
               return false;
            }
         }
      });
   }

   // Pins the badge to the top-right corner of the centered button drawable.
   public final void updateBadgeBounds() {
      // Layout passes happen before any badge text is set, so this check is what makes the badge
      // optional.
      if (badge == null) {
         return;
      }

      float density = getResources().getDisplayMetrics().density;
      int bw = badge.getIntrinsicWidth();
      int bh = badge.getIntrinsicHeight();

      Rect drawableBounds = getDrawable().getBounds();
      // Centers horizontally: a 100 px wide button with a 48 px drawable gives left = 26, so a 20
      // px badge spans 54 to 74. At density 2, top is 6 px.
      int left = (getWidth() - drawableBounds.width()) / 2;
      int top = (int)(3.f * density);
      badge.setBounds(left + drawableBounds.width() - bw, top, left + drawableBounds.width(), top + bh);
   }
}
