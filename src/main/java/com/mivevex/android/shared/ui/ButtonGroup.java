/*
 * Indexes the SelectableButton children of this layout by view id, so one listener can be attached
 * to all of them and exactly one id can be marked selected. collectButtons fills the map from
 * onFinishInflate, and setListener and selectButton act only on buttons already in the map, so
 * they take effect only once inflation has finished.
 */
package com.mivevex.android.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class ButtonGroup extends LinearLayout {
   public final Map<Integer, SelectableButton> buttons = new HashMap<>(5);

   public ButtonGroup(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public void onFinishInflate() {
      super.onFinishInflate();
      collectButtons();
   }

   public void setListener(ButtonGroupListener listener) {
      for (SelectableButton button: buttons.values()) {
         button.setOnClickListener(listener);
         button.setOnDoubleTapListener(listener);
      }
   }

   public void selectButton(int id) {
      for (SelectableButton button: buttons.values()) {
         // Every other button is cleared, so an id that matches no button leaves them all
         // unselected.
         button.setSelected(button.getId() == id);
      }
   }

   public void collectButtons() {
      // Only direct children are scanned; a button nested inside another layout is not collected.
      for (int i = 0, n = getChildCount(); i < n; ++i) {
         View view = getChildAt(i);
         if (view instanceof SelectableButton) {
            SelectableButton button = (SelectableButton)view;
            // Buttons that share an id replace one another, and only the last one scanned stays in
            // the map.
            buttons.put(button.getId(), button);
         }
      }
   }

   public interface ButtonGroupListener extends View.OnClickListener, SelectableButton.OnDoubleTapListener {
      /**
       * Whether the button may show as selected.
       */
      boolean isSelectable(View view);

      /**
       * A double tap is left unhandled unless the listener overrides this.
       */
      @Override
      default boolean onDoubleTap(View button) {
         return false;
      }
   }
}
