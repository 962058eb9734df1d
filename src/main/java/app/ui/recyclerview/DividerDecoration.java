package app.ui.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

/**
 * A {@link RecyclerView.ItemDecoration} that draws a divider below each item
 * in a {@link RecyclerView}.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

  public final Drawable divider;

  /**
   * resId must name a drawable; it is loaded once here and reused for every row.
   */
  public DividerDecoration(Context context, final int resId) {
    divider = ContextCompat.getDrawable(context, resId);
  }

  @Override
  public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
    // Divider padding matches the side padding
    int dividerLeft = parent.getPaddingLeft();
    int dividerRight = parent.getWidth() - parent.getPaddingRight();

    final int childCount = parent.getChildCount();
    // Only attached children are visited, so every visible row gets a divider, including the last.
    // onDraw paints beneath the items.
    for (int i = 0; i < childCount; i++) {
      final View child = parent.getChildAt(i);

      final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      // For example, bottom 200, margin 8 and intrinsic height 2 give a divider from 208 to 210.
      final int dividerTop = child.getBottom() + params.bottomMargin;
      final int dividerBottom = dividerTop + divider.getIntrinsicHeight();

      divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
      divider.draw(c);
    }
  }
}
