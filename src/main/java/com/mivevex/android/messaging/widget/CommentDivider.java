/*
 * Decorates a RecyclerView so that comment rows whose holder reports needsDivider get empty space
 * above them, with the comment's formatted date drawn into that space. Sizes and the text paint
 * are read once at construction, getItemOffsets reserves the room during layout, and onDraw paints
 * the date text before the child views are drawn.
 */
package com.mivevex.android.messaging.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextPaint;
import android.view.View;

import com.mivevex.android.TellaTo;
import com.mivevex.android.R;
import com.mivevex.android.messaging.view.CommentHolder;
import com.mivevex.android.shared.util.Utils;

public class CommentDivider extends RecyclerView.ItemDecoration {
	private final int mCommentDividerHeight;
	private final int mCommentDividerLeftPadding;

	private final TextPaint mTextPaint;

	public CommentDivider() {
		// By default the left padding, divider height and text size all come from the
		// message-detail dimension resources.
		this(  R.dimen.message_detail_padding_default,
				R.dimen.message_detail_comment_divider_height,
				R.dimen.message_detail_comment_divider_text_size );
	}

	public CommentDivider( @DimenRes int leftPadding,
	                       @DimenRes int dividerHeight,
	                       @DimenRes int textSize ) {
		// Resources and the colour context come from the TellaTo.getInstance() object, not from
		// the RecyclerView, so every pixel size is fixed when the decoration is built.
		final Resources r = TellaTo.getInstance().getResources();
		Context c = TellaTo.getInstance();

		mCommentDividerLeftPadding = r.getDimensionPixelSize( leftPadding );
		mCommentDividerHeight = r.getDimensionPixelSize( dividerHeight );

		// Anti-aliasing plus linear and subpixel text flags keep the small date text smooth and
		// let it sit at fractional positions.
		mTextPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG );
		mTextPaint.setColor( ContextCompat.getColor( c, R.color.bcTextLight ) );
		mTextPaint.setTextSize( r.getDimensionPixelSize( textSize ) );
	}

	@Override
	public void onDraw( Canvas c, RecyclerView parent, RecyclerView.State state ) {
		super.onDraw( c, parent, state );

		final int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			final View v = parent.getChildAt( i );
			RecyclerView.ViewHolder holder = parent.getChildViewHolder( v );
			if (holder instanceof CommentHolder) {
				CommentHolder ch = (CommentHolder) holder;
				if (ch.needsDivider()) {
					// The text starts at the left padding, and its baseline is the child's top
					// edge, so the glyphs land in the gap reserved by getItemOffsets.
					float x =  mCommentDividerLeftPadding;
					// Adding translationY keeps the date moving with its row during item
					// animations.
					float y = v.getTop() + v.getTranslationY();
					// Comment dates are in milliseconds, and formatDate is given seconds.
					c.drawText( Utils.formatDate( parent.getResources(),
							                        ch.getComment().getCommentDateMillis() / 1000,
							                        false ),
					            x,
					            y, mTextPaint );
				}
			}
		}
	}

	@Override
	public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state ) {
		// The superclass leaves the rect at zero, so non-comment rows and comments without a
		// divider get no extra space.
		super.getItemOffsets( outRect, view, parent, state );

		RecyclerView.ViewHolder holder = parent.getChildViewHolder( view );
		if (holder instanceof CommentHolder) {
			CommentHolder ch = (CommentHolder) holder;
			if (ch.needsDivider()) {
				// For example, a text size of 12.5 px reserves ceil(12.5) = 13 px here, while
				// every other divided comment gets mCommentDividerHeight.
				if (ch.getCommentPosition() == 0 && !ch.getMessage().haveAllCommentsBeenLoaded()) {
					// first comment while more remain to load only gets room for the text
					outRect.top = (int) Math.ceil( mTextPaint.getTextSize() );
				} else {
					outRect.top = mCommentDividerHeight;
				}
			}
		}
	}
}
