/*
 * Draws a date label above each comment row whose view holder is a MessageContent reporting
 * isDeleted(), and reserves vertical space for that label. getItemOffsets sets the row's top
 * inset. onDraw paints the formatted comment date at a fixed left offset, with its baseline on the
 * row's top edge, so the text sits in the reserved gap. Sizes and color come from resources that
 * the constructor reads once through the application instance.
 */
package app.comments.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.messaging.model.MessageContent;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.shared.util.Utils;

import androidx.core.content.ContextCompat;

public class CommentDividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * Pixel x position where each date label starts.
     */
    public final int dateLeft;
    public final TextPaint datePaint;
    /**
     * Full divider height in pixels, used as the top inset of most marked rows.
     */
    public final int topPadding;

    public CommentDividerDecoration() {
        this(R.dimen.message_detail_padding_default, R.dimen.message_detail_comment_divider_height, R.dimen.message_detail_comment_divider_text_size);
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        super.getItemOffsets(rect, view, recyclerView, state);
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder instanceof MessageContent) {
            MessageContent messageContent = (MessageContent) viewHolder;
            if (messageContent.isDeleted()) {
                // The full divider height goes on any row except index 0, and on index 0 once all
                // comments are loaded. Only the first row of a partly loaded list gets the smaller
                // inset, the text size rounded up: a 13.5px text size gives a 14px inset.
                if (messageContent.getIndex() != 0 || messageContent.getMessageDetails().haveAllCommentsBeenLoaded()) {
                    rect.top = this.topPadding;
                } else {
                    rect.top = (int) Math.ceil(this.datePaint.getTextSize());
                }
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDraw(canvas, recyclerView, state);
        int childCount = recyclerView.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View childAt = recyclerView.getChildAt(index);
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childAt);
            if (viewHolder instanceof MessageContent) {
                MessageContent messageContent = (MessageContent) viewHolder;
                if (messageContent.isDeleted()) {
                    // The comment date is in milliseconds and is divided by 1000 into seconds for
                    // Utils.formatDate. Adding getTranslationY places the label where the row is
                    // currently drawn, not only where it was laid out.
                    canvas.drawText(Utils.formatDate(recyclerView.getResources(), messageContent.getComment().getCommentDateMillis() / 1000, false), (float) this.dateLeft, ((float) childAt.getTop()) + childAt.getTranslationY(), this.datePaint);
                }
            }
        }
    }

    /**
     * Takes resource ids for the left offset, the divider height and the text size; the
     * no-argument constructor passes the message-detail dimensions.
     */
    public CommentDividerDecoration(int dateLeftRes, int topPaddingRes, int textSizeRes) {
        Resources resources = TellaTo.getInstance().getResources();
        TellaTo instance = TellaTo.getInstance();
        this.dateLeft = resources.getDimensionPixelSize(dateLeftRes);
        this.topPadding = resources.getDimensionPixelSize(topPaddingRes);
        TextPaint textPaint = new TextPaint(193);
        this.datePaint = textPaint;
        textPaint.setColor(ContextCompat.getColor(instance, R.color.bcTextLight));
        this.datePaint.setTextSize((float) resources.getDimensionPixelSize(textSizeRes));
    }
}
