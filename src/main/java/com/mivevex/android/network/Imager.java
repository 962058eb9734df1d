/*
 * Wraps Glide for the app's image loading. An instance installs itself as Glide's default options,
 * forwards memory callbacks and clears caches. Static methods keep the image base URL in shared
 * preferences and share one logging request listener. The nested Glide module supplies named
 * disk-cache and resize pools and registers loaders for Artwork and Image models. Precaching turns
 * each PrecacheRequest into a Future, waits on every Future from a fixed pool, and settles one
 * Promise when all have finished.
 */
package com.mivevex.android.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.mivevex.android.PlayerApplication;
import com.mivevex.android.R;
import com.mivevex.android.network.model.Artwork;
import com.mivevex.android.network.model.Image;
import com.mivevex.android.util.Promise;
import com.mivevex.shared.util.BCLog;
import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class Imager implements RequestManager.DefaultOptions {
	private static final BCLog log = BCLog.dataLog;

	private static String sBaseUrl;
	private static RequestListener<? super Image, GlideDrawable> sImageRequestListener;

	public Imager() {
		// Registering as default options makes Glide call apply on every request builder created
		// from that RequestManager.
		Glide.with( PlayerApplication.getInstance() ).setDefaultOptions( this );
	}

	public void onLowMemory() {
		Glide.with( PlayerApplication.getInstance() ).onLowMemory();
	}

	public void onTrimMemory(int level) {
		Glide.with( PlayerApplication.getInstance() ).onTrimMemory( level );
	}

	public static void setBaseUrl( String baseUrl ) {
		final SharedPreferences prefs = PlayerApplication.getInstance().getSharedPreferences( "image_cache", Context.MODE_PRIVATE );
		prefs.edit().putString( "image_siteroot", baseUrl ).apply();
		// The preference write is asynchronous via apply, so later getBaseUrl calls in this
		// process read the static field rather than the file.
		sBaseUrl = baseUrl;
	}

	public static String getBaseUrl() {
		// The value is loaded lazily on first use; if nothing was ever saved, the built-in default
		// is cached in its place.
		if ( sBaseUrl == null ){
			final SharedPreferences prefs = PlayerApplication.getInstance().getSharedPreferences( "image_cache", Context.MODE_PRIVATE );
			sBaseUrl = prefs.getString( "image_siteroot", "https://images.example" );
		}
		return sBaseUrl;
	}

	@Override
	public <T> void apply( GenericRequestBuilder<T, ?, ?, ?> requestBuilder ) {
		// The thumbnail loads a quarter-size copy while the full image loads, and the border
		// drawable shows until either is ready.
		requestBuilder.thumbnail( 0.25f );
		requestBuilder.placeholder( R.drawable.image_border );
	}

	public Promise<Boolean> precache( String name, PrecacheRequest... requests ) {
		return precache(name, Arrays.asList( requests ) );
	}

	public Promise<Boolean> precache( String name, List<PrecacheRequest> requests ) {
		// build() runs on the caller's thread for every request, so all Futures exist before the
		// Precacher submits any waits.
		List<Future<File>> futures = new ArrayList<>( requests.size() );
		for ( PrecacheRequest req : requests ) {
			futures.add( req.build() );
		}
		Precacher precacher = new Precacher( name, futures );
		return precacher.start();
	}

	public static RequestListener<? super Image, GlideDrawable> getRequestListener() {
		// The listener is created lazily and then reused; both callbacks only log and return
		// false, which lets Glide notify the target as usual.
		if ( sImageRequestListener == null ) {
			sImageRequestListener = new RequestListener<Image, GlideDrawable>() {
				@Override
				public boolean onException( Exception e,
				                            Image model,
				                            Target<GlideDrawable> target,
				                            boolean isFirstResource ) {
					BCLog.dataLog.w( e, "Error loading", model, "into", target );
					return false;
				}

				@Override
				public boolean onResourceReady( GlideDrawable resource,
				                                Image model,
				                                Target<GlideDrawable> target,
				                                boolean isFromMemoryCache,
				                                boolean isFirstResource ) {
					BCLog.dataLog.d( "Loaded", resource, "from", model, "into", target,
					                 (isFromMemoryCache ? "from memory" : ""),
					                 (isFirstResource   ? "as first resource" : "" ));
					return false;
				}
			};
		}
		return sImageRequestListener;
	}

	public void clearAll( @Nullable final Runnable onPostExecute ) {
		// Glide requires clearDiskCache off the main thread and clearMemory on it, which is why
		// the disk clear runs in doInBackground and the memory clear and callback run in
		// onPostExecute.
		new AsyncTask<Glide, Void, Glide>() {
			@Override
			protected void onPostExecute( Glide glide ) {
				super.onPostExecute( glide );
				glide.clearMemory();

				if ( onPostExecute != null ) {
					onPostExecute.run();
				}
			}

			@Override
			protected Glide doInBackground( Glide... params ) {
				Glide g = params[ 0 ];
				g.clearDiskCache();
				return g;
			}
		}.execute( Glide.get( PlayerApplication.getInstance() ) );
	}

	public static class ImagerGlideModule implements GlideModule {
		/**
		 * Three named threads serve disk-cache reads and writes.
		 */
		private final ExecutorService mDiskCacheService = Executors.newFixedThreadPool(3, new ThreadFactory() {
			@Override
			public Thread newThread( Runnable runnable ) {
				return new Thread( runnable, "imager-disk-thread");
			}
		});

		/**
		 * One resize thread is created per available processor, as counted when the module is
		 * constructed.
		 */
		private final ExecutorService mResizeService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
			@Override
			public Thread newThread( Runnable runnable ) {
				return new Thread( runnable, "imager-resizer-thread");
			}
		});

		@Override
		public void applyOptions( Context context, GlideBuilder builder ) {
			builder.setDiskCacheService( mDiskCacheService );
			builder.setResizeService( mResizeService );
		}

		@Override
		public void registerComponents( Context context, Glide glide ) {
			// Lets Glide turn Artwork and Image models into InputStreams through their own loader
			// factories.
			glide.register( Artwork.class, InputStream.class, new Artwork.LoaderFactory() );
			glide.register( Image.class, InputStream.class, new Image.LoaderFactory() );
		}
	}

	public abstract static class PrecacheRequest {
		public abstract Future<File> build();
	}

	private static class PrecacheFailException extends Exception {
		private final Collection<Throwable> mErrors;

		PrecacheFailException( Collection<Throwable> errors ) {
			mErrors = errors;
		}

		public Collection<Throwable> getErrors() {
			return mErrors;
		}
	}

	/**
	 * Blocks a precacher thread on one Future and reports the outcome; because it catches
	 * Throwable, cancellation, interruption and ExecutionException all count as errors.
	 */
	private static class PrecacheRequestRunnable implements Runnable {
		private final Future<File> mFuture;
		private final Precacher mPrecacher;

		PrecacheRequestRunnable( Future<File> future, Precacher precacher ) {
			mFuture = future;
			mPrecacher = precacher;
		}

		@Override
		public void run() {
			try {
				mFuture.get();
				mPrecacher.onSuccess( mFuture );
			} catch ( Throwable e ) {
				mPrecacher.onError( e, mFuture );
			}
		}
	}

	private static class Precacher {
		private static final AtomicInteger sThreadNumber = new AtomicInteger( 0 );
		/**
		 * Six threads are shared by all precachers, so at most six Futures are waited on at once;
		 * threads are named image-precacher-1, -2 and so on.
		 */
		private static final ExecutorService sPool = Executors.newFixedThreadPool( 6, new ThreadFactory() {
			@Override
			public Thread newThread( Runnable r ) {
				return new Thread( r, "image-precacher-" + sThreadNumber.incrementAndGet() );
			}
		});
		/**
		 * A Vector is used because onError can run on several pool threads at once; the same
		 * collection is handed to PrecacheFailException.
		 */
		private final Vector<Throwable> mErrors = new Vector<>();
		private final String mName;
		private final List<Future<File>> mFutures;
		private final int mFuturesToComplete;
		private final AtomicInteger mCompletedFutures;
		private final AtomicInteger mErroredFutures;
		private final AtomicInteger mSuccessfulFutures;
		private final Promise<Boolean> mPromise;

		Precacher( String name, List<Future<File>> futures )  {
			mName = name;
			mFutures = futures;
			mFuturesToComplete = mFutures.size();
			mCompletedFutures = new AtomicInteger( 0 );
			mErroredFutures = new AtomicInteger( 0 );
			mSuccessfulFutures = new AtomicInteger( 0 );
			mPromise = new Promise<>();
		}

		void onSuccess( Future<File> future ) {
			// The success counter is raised before onDone, so the call that completes the batch
			// sees every success.
			int successes = mSuccessfulFutures.incrementAndGet();
			int doneSoFar = onDone();
			log.d( this, "saw success", successes, "out of", doneSoFar, "total completions (", Thread.currentThread().getName(), ")" );
		}

		void onError( Throwable e, Future<File> future ) {
			int errorsSoFar = mErroredFutures.incrementAndGet();
			// The error is stored before onDone, so a rejection carries the full list.
			mErrors.add( e );
			int doneSoFar = onDone();
			log.w( e, this, "saw error", errorsSoFar, "out of", doneSoFar, "total completions (", Thread.currentThread().getName(), ")" );
		}

		@Override
		public String toString() {
			return "Precacher<\"" + mName + "\", size:" + mFuturesToComplete + ">";
		}

		private int onDone() {
			int completed = mCompletedFutures.incrementAndGet();
			// Only the call that brings the count to the total settles the promise. With zero
			// successes it rejects; otherwise it resolves true only when successes outnumber
			// errors. For example, 3 successes of 5 gives true, 2 of 4 (a tie) gives false, and 0
			// of 5 rejects.
			if (completed == mFuturesToComplete) {
				if ( mSuccessfulFutures.get() == 0 ) {
					mPromise.reject( "All requests failed", new PrecacheFailException( mErrors ) );
				} else {
					mPromise.resolve( mSuccessfulFutures.get() > mErroredFutures.get() );
				}
			}
			return completed;
		}

		Promise<Boolean> start() {
			for ( Future<File> future : mFutures ) {
				sPool.execute( new PrecacheRequestRunnable( future, this ));
			}
			// An empty list never reaches onDone, so the promise is resolved true here; with any
			// futures, the pool threads settle it instead.
			if ( mFuturesToComplete == 0 ) {
				mPromise.resolve( true );
			}
			return mPromise;
		}
	}
}
