/*
 * Provides one shared movement method that makes ClickableSpans respond to touch. On down or up it
 * turns the touch point into content coordinates by removing the total padding and adding the
 * scroll offset, then finds the character offset under it. On down it selects the first span
 * there, and on up it calls that span's onClick, consuming the event either way. With no span it
 * clears the selection and defers to LinkMovementMethod, as it does for every other action.
 */
package app.ui.base;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Implementation of {@link android.text.method.MovementMethod} used to handle click events of
 * {@link ClickableSpan}s within a {@link android.widget.TextView}'s spanned text.
 */
public class LinkTouchMethod extends LinkMovementMethod
{
    public static LinkTouchMethod instance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static MovementMethod getInstance()
    {
        if(instance == null)
        {
            instance = new LinkTouchMethod();
        }

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {
        int action = event.getAction();

        if(action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN)
        {
            int x = (int)event.getX();
            int y = (int)event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            if(x < 0)
            {
                // Touch left of the text: fall back to the default touch handling
                return Touch.onTouchEvent(widget, buffer, event);
            }

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-length range at off returns the spans that touch that offset; when several
            // overlap, only the first in the array is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if(link.length != 0)
            {
                if(action == MotionEvent.ACTION_UP)
                {
                    link[0].onClick(widget);
                }
                else if(action == MotionEvent.ACTION_DOWN)
                {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }

                return true;
            }
            else
            {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
