package com.mivevex.android.monkey.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.scroll.RecyclerScrollAction;

/** A GridLayoutManager that takes part in monkey mode while attached to a RecyclerView:
 *  it scrolls at random and forwards events to the visible holders that handle them
 */
public class MonkeyGridLayoutManager extends GridLayoutManager {
	private final RecyclerScrollAction mMonkeyAction = new RecyclerScrollAction( this );

	public MonkeyGridLayoutManager( Context context, int spanCount ) {
		super( context, spanCount );
	}

	public MonkeyGridLayoutManager( Context context, int spanCount, int orientation, boolean reverseLayout ) {
		super( context, spanCount, orientation, reverseLayout );
	}

	@Override
	public void onAttachedToWindow( RecyclerView view ) {
		super.onAttachedToWindow( view );
		mMonkeyAction.attach( view );
	}

	@Override
	public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler ) {
		super.onDetachedFromWindow( view, recycler );
		mMonkeyAction.detach( view, recycler );
	}
}
