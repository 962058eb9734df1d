/*
 * Lets a RecyclerView's LayoutManager take part in monkey testing. While the list is attached, the
 * helper is registered with the controller. On each tick it either scrolls to a random adapter
 * position or passes the tick to a random attached child holder that implements MonkeyableHolder.
 * Both the LayoutManager and the RecyclerView are held weakly, and a tick does nothing once either
 * is gone.
 */
package com.mivevex.android.monkey.widget;

import android.support.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.monkey.MonkeyController;
import com.mivevex.android.monkey.view.MonkeyableHolder;
import com.mivevex.generated.Controllers;

import java.lang.ref.WeakReference;

/** An RecyclerView.LayoutManager helper for use by LayoutManagers implementing MonkeyHandler
 *  provides the scroll manipulation behavior, and forwards when needed
 */
class MonkeyLayoutManagerHelper implements MonkeyController.IMonkeyHandler {
	private final WeakReference<RecyclerView.LayoutManager> mParent;
	/**
	 * This is null until onAttachedToWindow, which sets it before registering, so ticks reach
	 * monkeyTestAction only after it exists.
	 */
	private WeakReference<RecyclerView> mRecycler;

	public MonkeyLayoutManagerHelper( RecyclerView.LayoutManager parent ) {
		mParent = new WeakReference<RecyclerView.LayoutManager>( parent );
	}

	/** To be called by the LayoutManager */
	public void onAttachedToWindow( RecyclerView view ) {
		mRecycler = new WeakReference<>( view );
		Controllers.monkey().register( this );
	}

	/** To be called by the LayoutManager */
	public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler ) {
		Controllers.monkey().unregister( this );
	}

	@Override
	public void monkeyTestAction( MonkeyController monkey ) {
		RecyclerView.LayoutManager parent = mParent.get();
		RecyclerView recyclerView = mRecycler.get();
		if ( parent == null || recyclerView == null ) {
			return;
		}

		// A scroll happens at most once per 2000 ms. The timestamp lives under the "scrolling" key
		// of the controller's shared context, so all helpers on one controller share that limit;
		// all other ticks go to a child holder.
		if ( monkey.isTimeFor( "scrolling", 2000 ) ) {
			int position = randomPosition( monkey, parent );
			parent.smoothScrollToPosition( recyclerView, null, position );
		} else {
			final RecyclerView.ViewHolder random = randomChildViewHolder( monkey );
			if ( random instanceof MonkeyableHolder ) {
				((MonkeyableHolder)random).monkeyTestAction( monkey );
			}
		}
	}

	private static int randomPosition( MonkeyController monkey, RecyclerView.LayoutManager parent ) {
		final int position;
		position = monkey.random( parent.getItemCount() );
		return position;
	}

	@Nullable
	private RecyclerView.ViewHolder randomChildViewHolder( MonkeyController monkey ) {
		RecyclerView recycler = mRecycler.get();
		RecyclerView.LayoutManager parent = mParent.get();
		if (parent != null && recycler != null) {
			// The pick is made among the views the LayoutManager currently has attached, then
			// mapped back to their holder through the RecyclerView.
			return recycler.getChildViewHolder( parent.getChildAt( monkey.random( parent.getChildCount() )   ));
		}
		return null;
	}
}
