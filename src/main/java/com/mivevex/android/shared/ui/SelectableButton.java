/*
 * Declares what ButtonGroup needs from a button: its id, its selection state, and click and
 * double-tap listeners.
 */
package com.mivevex.android.shared.ui;

import android.view.View;

public interface SelectableButton {
   int getId();
   void setSelected(boolean selected);
   void setOnClickListener(View.OnClickListener listener);
   void setOnDoubleTapListener(SelectableButton.OnDoubleTapListener listener);

   public interface OnDoubleTapListener {
      boolean onDoubleTap(View button);
   }
}
