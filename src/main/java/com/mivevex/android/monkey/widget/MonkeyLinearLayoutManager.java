package com.mivevex.android.monkey.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.scroll.RecyclerScrollAction;

/** A LinearLayoutManager that takes part in monkey mode while attached to a RecyclerView:
 *  it scrolls at random and forwards events to the visible holders that handle them
 */
public class MonkeyLinearLayoutManager extends LinearLayoutManager {
	private final RecyclerScrollAction mMonkeyAction = new RecyclerScrollAction( this );

	public MonkeyLinearLayoutManager( Context context ) {
		super( context );
	}

	public MonkeyLinearLayoutManager( Context context, int orientation, boolean reverseLayout ) {
		super( context, orientation, reverseLayout );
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
