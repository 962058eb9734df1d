/*
 * Runs a stress-test loop. Once enabled, a background thread wakes every monkeyTestInterval ms and
 * posts a runnable to the Handler, which picks one registered IMonkeyHandler at random and calls
 * its monkeyTestAction. Handlers are held weakly, so they drop out once garbage collected. The
 * thread field is guarded by lock and cleared by the thread itself when it exits. The public
 * context map lets handlers keep state between ticks, such as isTimeFor timestamps. A nested
 * detector class keeps counters for multi-finger touch sequences and passes events on to its own
 * handler.
 */
package com.mivevex.android.monkey;

import android.os.Handler;
import android.support.annotation.MainThread;
import android.view.MotionEvent;

import com.mivevex.android.util.ValueMap;
import com.mivevex.shared.util.BCLog;

import java.util.Date;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

public class MonkeyController {
	private static final BCLog log = BCLog.UI_LOG;
	/**
	 * One static generator, seeded from the wall clock, serves random() and the handler pick for
	 * every controller instance.
	 */
	private static Random sRandom =  new Random( System.currentTimeMillis() );
	
	public interface IMonkeyTouchHandler {
		/** handle a MonkeyController detected touch event 
		 *  ( the phone was just hit by a monkey :-/ )
		 */
		void monkeyTouch(); 
		
		/** handle any touch event that is determined NOT to be part of monkey mode */
		boolean dispatchNonMonkeyEvent( MotionEvent ev );		
	}
			
	public interface IMonkeyHandler {
		/** let's do some stressful UI activities! */
		void monkeyTestAction( MonkeyController monkey );
	}
	
	/**
	 * Keys are weak, so a handler no longer referenced elsewhere disappears without unregister;
	 * the value only marks membership.
	 */
	private WeakHashMap<IMonkeyHandler, Boolean> mMonkeyHandlers = new WeakHashMap<IMonkeyHandler, Boolean>();
	
	/**
	 * Non-null while a loop thread exists; it is written under lock and set back to null by the
	 * thread itself as it exits.
	 */
	Thread monkeyThread;
	/**
	 * This is the loop condition, read by the monkey thread on each pass; volatile makes a change
	 * from another thread visible to it.
	 */
	volatile Boolean monkeyLives = false;
	long monkeyTestInterval = 200;
	final Object lock = new Object();
	public final ValueMap context = new ValueMap();
	
	/**
	 * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
	 * the controller, and monkeyTestAction calls run there, not on the monkey thread.
	 */
	Handler handler = new Handler();
	
	@MainThread
	public void register(IMonkeyHandler monkeyHandler) {
		mMonkeyHandlers.put(monkeyHandler, true);
		synchronized (lock) {
			// The interrupt makes the current sleep throw, which skips that tick's post and
			// restarts the interval.
			if ( monkeyThread != null){
				monkeyThread.interrupt();
			};
		}
	}
	
	/** convenience method: return true if more than minIntervalMillis has passed for
	 * action indicated by name. 
	 */
	public boolean isTimeFor( String action, int minIntervalMillis ) {
		String key = "mintime_" + action;
		Date lastTime = context.getDate( key );
		Date now = new Date();
		// Due only when strictly more than minIntervalMillis has passed, and a missing entry
		// counts as due. For example, a last time of 1000 ms with a 2000 ms minimum gives false at
		// 3000 ms and true at 3001 ms, which also records 3001 as the new last time.
		if ( lastTime != null && lastTime.getTime() + minIntervalMillis >= now.getTime() ) {
			return false;
		} else {
			context.setDate( key, now );
			return true;
		}
	}
	
	@MainThread
	public void unregister(IMonkeyHandler monkeyHandler) {
		if ( mMonkeyHandlers.containsKey( monkeyHandler )) {
			mMonkeyHandlers.remove(monkeyHandler);
		}
		synchronized ( lock ) {
			if ( monkeyThread != null) {
				monkeyThread.interrupt();
			}
		}
	}
	
	public void enable(boolean doIt ){
		if ( doIt ){
			BCLog.UI_LOG.info( "MONKEY MODE ON");
			synchronized ( lock ) {
				monkeyLives = true;
				// Only one loop thread is started; while monkeyThread is non-null, enabling just
				// sets the flag that the existing thread reads.
				if ( monkeyThread == null ) {
					monkeyThread = new Thread( new Runnable() {
						@Override
						public void run() {
							monkeyThreadProc();
						}
					});
					monkeyThread.start();
				}
			}
		} else {
			synchronized ( lock ) {
				// Clearing the flag and then interrupting wakes the sleeping thread, so it leaves
				// its loop without waiting out the interval.
				monkeyLives = false;
				if ( monkeyThread != null) {
					monkeyThread.interrupt();
				}
			}
			BCLog.UI_LOG.info( "MONKEY MODE OFF");
		}	
	}

	public void enable(){
		enable( true );
	}
	
	public void disable(){
		enable( false );
	}
	
	public boolean enabled(){
		// Reports whether a loop thread exists, so it stays true after disable until that thread
		// has left its loop and cleared the field.
		return monkeyThread != null;
	}	
	
	/** fetch a random integer between 0 and top (exclusive)
	 * 
	 * example : to fetch a random integer between 1 (inclusive) and 6 (inclusive), use random(6)+1
	 * 
	 */
	public int random( int top ) {
		// Random.nextInt throws IllegalArgumentException for top <= 0, so the bound must be
		// positive.
		return sRandom.nextInt( top );
	}

	
	private void monkeyThreadProc() {
		Runnable doMonkey = new Runnable() {
			public void run() {
				try {
					// The weak key set is copied into an array first, so the random index is taken
					// over a fixed length.
					Set<IMonkeyHandler> handlerSet = mMonkeyHandlers.keySet();
					IMonkeyHandler[] handlers = new IMonkeyHandler[ handlerSet.size() ];
					handlerSet.toArray( handlers );
					if ( handlers.length > 0 ) {
						handlers[ sRandom.nextInt( handlers.length )].monkeyTestAction( MonkeyController.this );
					}
				} catch (Exception e) {
					// A failing handler is only logged, so later ticks keep running.
					BCLog.UI_LOG.warnException( e, "Caught exception in a monkey handler");
				}
			}
		};
		while ( monkeyLives ) {
			try {
				// An interrupt lands in the catch before the post, so that tick is dropped and
				// monkeyLives is checked again.
				Thread.sleep( monkeyTestInterval );
				handler.post( doMonkey );
			} catch (InterruptedException e) {
				BCLog.UI_LOG.info( "ignoring InterruptedException in monkey loop" );	
			}
		}
		synchronized ( lock ) {
			BCLog.UI_LOG.debug( "monkeyThreadProc exiting");
			// Clearing the field under lock lets a later enable start a fresh thread.
			monkeyThread = null;
		}
	}	
	
	/** watches for four pointer quadruple jumps and executes a special 
	* MONKEY_MODE action
	*/
	public static class MonkeyTouchDetector {
		private static final int JUMP_FINGERS = 4; // number of fingers count for a jump
		private static final int NUM_JUMPS = 4; // how many jumps in a row for monkey mode
		private static final int MONKEY_TIMEOUT = 2000; // ms between hit jumps for them to count
		
		IMonkeyTouchHandler handler;
		
		public MonkeyTouchDetector( IMonkeyTouchHandler handler ) {
			this.handler = handler;
		}
		
		private Date lastTouch = new Date();
		private boolean countingUp = true;
		private int jumpCount = 0;
		private boolean eatTouches = false;
		
		public boolean dispatchFilter( MotionEvent ev ) {
			if (! "release".equals("release") ){
				final int action = ev.getAction();
				int pCount = ev.getPointerCount();
				BCLog.UI_LOG.debug( "dispatchTouchEvent: " + pCount + " pointers, action=" + action );
				Date now = new Date();
			    long delta = now.getTime() - lastTouch.getTime();
			    if ( ( action & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_UP ) {
			    	pCount -= 1;
			    }
			    if ( pCount > JUMP_FINGERS ) {
			    	countingUp = true;
			    	jumpCount = 0;
			    } else if ( delta < MONKEY_TIMEOUT 
			    		    && ( 	( countingUp && pCount == JUMP_FINGERS )
						            || ( ! countingUp && pCount == 0 ))) {
			    	if ( countingUp ) {
			    		jumpCount += 1;
			    		if ( jumpCount == NUM_JUMPS ) {
			    			BCLog.UI_LOG.info( "MONKEY TOUCHING DETECTED" );
			    			handler.monkeyTouch();
			    			jumpCount = 0;
			    		}
			    	}
			    	countingUp = ! countingUp;
			    }
			    BCLog.UI_LOG.debug( "monkeymode: countingUp: " + countingUp + " jumpCount: " + jumpCount );
			    lastTouch = now;
			    if ( ! eatTouches ) {
			    	if ( delta < MONKEY_TIMEOUT && jumpCount > 0 ) {
			    		// keep eating touches until the next ACTION_UP
			    		eatTouches = true;
			    		return true;
			    	}
			    } else {
			    	if ( ( action & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_UP ) {
				    	eatTouches = false;
				    	return true;
				    } 
			    }
			} 
			// Events the filter does not consume go to the handler, and its boolean is returned
			// unchanged.
			return handler.dispatchNonMonkeyEvent( ev );
		}
	}
}
