/*
 * Drives HTTPGetter requests for one track, asking the metadata source for the URL each time, and
 * re-sends the getter's events under StreamDownloaderService names. A failed getter is retried
 * after a pause while retriesRemaining lasts. A 4xx result or a missing URL triggers a refresh of
 * the URL through the metadata source. Suspend cancels the current getter and resume starts a new
 * one at the bytes already received. Each path that gives up sends DownloadFailed or
 * DownloadNoStream and sets gotHeaders, so threads blocked in waitForHeaders or contentLength are
 * released.
 */
package com.mivevex.android.proxy;

import com.mivevex.android.Constants;
import com.mivevex.android.network.AudioCache;
import com.mivevex.android.network.TrackURL;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.ObserverEvent;
import com.mivevex.common.eventing.WeakObservable;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/*
 * streams a single track and forwards download events to observers
 */

public class StreamDownloader implements Observer {
	/**
	 * Debug logging is on only outside production builds.
	 */
	private static final boolean DEBUG_DOWNLOADER = !Constants.PRODUCTION;
	
	public final WeakObservable observable = new WeakObservable();
	private StreamDownloaderService service;
	private long trackID;
	
	/**
	 * Current getter; suspend leaves it in place, while stopRequest and close null it, after which
	 * contentLength() returns 0.
	 */
	private HTTPGetter request;
	private int tries = 0;
	private boolean gotHeaders;
	
	private int retriesRemaining;
	/**
	 * Bytes received across all requests for this track, used as the start of the next request;
	 * after 40000 bytes, a resume asks for bytes=40000-.
	 */
	private int progress;
	private boolean isHQ;
	private State state = State.GOING;
	private final Object stateLock = new Object();
	private AudioCache.MetadataSource metadataSource;
	/**
	 * Once set, a missing URL in makeRequest ends with DownloadNoStream instead of another
	 * refresh.
	 */
	private boolean refreshed = false;
	private static final int MAX_TRIES = 3;
	private Object monitor = new Object();
	private boolean doDamage=false;

    private Lock monitorLock = new ReentrantLock();
    private Condition gotHeadersCondition = monitorLock.newCondition();
	
	public StreamDownloader(long trackID,AudioCache.MetadataSource metadataSource, int start, StreamDownloaderService service) {
		if(DEBUG_DOWNLOADER) BCLog2.d("created for track:",trackID);
		this.trackID = trackID;
		this.metadataSource = metadataSource;
		this.service = service;
		retriesRemaining = 4;
		progress = 0;
		isHQ = false;
		makeRequest();
	}

	@Override
	public String toString() {
		String source = "no metadatasource";
		if(metadataSource!=null) {
			source = metadataSource.getClass().getSimpleName();
		}
		return "[StreamDownloader: "+trackID+","+source+"]";
	}
	
	public long trackID() {
		return trackID;
	}

	private enum State {
		GOING, PAUSED
	}

	/**
	 * Detaches before canceling, so the EVENT_FAILED caused by the cancel is not taken as a
	 * failure to retry; a second call does nothing because only a change from GOING acts.
	 */
	public void suspend() {
		State oldState;
		synchronized (stateLock) {
			oldState = state;
			state = State.PAUSED;
		}
		if (oldState == State.GOING && request != null) {
			request.observable.deleteObserver(this);
			request.cancel();
		}
	}

	/**
	 * Only a paused downloader makes a new request, which counts toward MAX_TRIES and starts at
	 * progress.
	 */
	public void resume() {
		if(DEBUG_DOWNLOADER) BCLog2.d();
		State oldState;
		synchronized (stateLock) {
			oldState = state;
			state = State.GOING;
		}
		if (oldState == State.PAUSED) {
			makeRequest();
		}
	}

	public void close() {
		stopRequest();
	}

	/**
	 * Blocks until the headers arrive or the downloader gives up, then returns the getter's
	 * full-size value, or 0 when there is no request.
	 */
	public long contentLength() {
		waitForHeaders();
		return request == null ? 0 : request.contentLength();
	}

	public boolean isHQ() {
		return isHQ;
	}
	
	/**
	 * The loop guards against spurious wakeups; an interrupt ends the wait quietly even though the
	 * headers may still be missing.
	 */
	public void waitForHeaders() {
		if (!gotHeaders) {
			monitorLock.lock();
			try {
				while (!gotHeaders) {
					BCLog2.d("waiting for headers");
					gotHeadersCondition.await();
				}
				BCLog2.d("got headers");
			} catch (InterruptedException e) {
				return;
			} finally {
				monitorLock.unlock();
			}
		}
	}

	private void gotHeaders() {
		BCLog2.d("Got headers.");
		monitorLock.lock();
		gotHeaders = true;
		gotHeadersCondition.signalAll();
		monitorLock.unlock();
	}

	@Override
	public void update(Observable source, Object eventV) {
		if (!(eventV instanceof ObserverEvent))
			return;		
		ObserverEvent ev = (ObserverEvent) eventV;
		String type = ev.type();
		if (type == HTTPGetter.EVENT_COMPLETED) {
			HTTPGetter getter = (HTTPGetter) ev.target();
			getter.observable.deleteObserver(this);
			ObserverEvent nev = ev.clone("StreamDownloaderService.DownloadCompleted", this);
			observable.notifyObservers(nev);
		} else if (type == HTTPGetter.EVENT_FAILED) {	
			HTTPGetter getter = (HTTPGetter) ev.target();
			getter.observable.deleteObserver(this);
			// retriesRemaining is counted separately from tries. makeRequest still refuses once
			// MAX_TRIES requests were made, even if retries remain.
			if (retriesRemaining > 0) {
				retriesRemaining--;
				if(DEBUG_DOWNLOADER) BCLog2.d("retrying HTTPGetter after delay,",retriesRemaining,"retries remaining");
				stopRequest();
				try {
					// The sleep blocks whichever thread delivered the event for 1.5 seconds before
					// the new request is made.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
				}
				makeRequest();
			} else {
				observable.notifyObservers(ev.clone("StreamDownloaderService.DownloadFailed", this));
				// Releases waiters so that contentLength() callers do not block after the final
				// failure.
				gotHeaders();
			}
		} else if (type == HTTPGetter.EVENT_PROGRESS) {
			progress += ev.getInt("length");
			Integer rangeStart = ev.getInt("rangeStart");
			if(rangeStart == null) rangeStart = 0;
			// With rangeStart 40000 and contentLength 60000, observers see 100000, the length of
			// the whole track.
			ObserverEvent nev = ev.clone("StreamDownloaderService.DownloadProgress", this);
			// Above has contentLength, which this observer will use
			nev.setLong("contentLength", rangeStart+nev.getLong("contentLength"));
			observable.notifyObservers(nev);
		} else if(type == HTTPGetter.EVENT_HTTPRESULT) {
			onHTTPResult(ev);
		}

	}

	// Replaces the fsig signature in the URL with a fixed bogus value
	private String damageURL(String u) {
		Pattern p = Pattern.compile("fsig=[0-9a-fA-F]+");
		u = p.matcher(u).replaceAll("fsig=12341234123412341234123412341234");
		return u;
	}
	
	/**
	 * The URL is fetched from the source on every call, so a refreshed URL is picked up here
	 * rather than taken from the refresh callback.
	 */
	private void makeRequest() {
		TrackURL tu = metadataSource.trackDownloadURL(trackID, service.enableHQ());
		if(DEBUG_DOWNLOADER) BCLog2.d("made url:", tu==null ? null : tu.url);
		if(tu == null || tu.url==null) {
			if(refreshed) {
				observable.notifyObservers(new ObserverEvent("StreamDownloaderService.DownloadNoStream", this));
				gotHeaders();
			} else {
				tryRefreshedDownload();
			}
			return;
		}
		String urlStr = tu.url;
		if(doDamage) {
			if(DEBUG_DOWNLOADER) BCLog2.d("damaging url:", urlStr);
			urlStr = damageURL(urlStr);
			if(DEBUG_DOWNLOADER) BCLog2.d("damaged url:", urlStr);
			doDamage=false;
		}
		
		// tries counts every request, including resumes and refreshes. Calls 1 to 3 proceed, and
		// the fourth reports DownloadFailed.
		if(tries++ < MAX_TRIES) {
			try {
				// The getter starts at progress, so a repeated request continues the download;
				// isHQ is updated only when a getter is actually created.
				request = new HTTPGetter(urlStr+"&nl=1", progress);
				isHQ = tu.isHQ;
				request.observable.addObserver(this);
			} catch(Exception e) {
				if(DEBUG_DOWNLOADER) BCLog2.e(e,"caught exception trying to download a stream");
				observable.notifyObservers(new ObserverEvent("StreamDownloaderService.DownloadFailed", this));
				gotHeaders();
			}
		} else {
			if(DEBUG_DOWNLOADER) BCLog2.e("Reached maximum number of tries.");
			observable.notifyObservers(new ObserverEvent("StreamDownloaderService.DownloadFailed", this));
			gotHeaders();
		}
	}

	/**
	 * Detaching first keeps the canceled getter's EVENT_FAILED from reaching update and starting
	 * another retry.
	 */
	private void stopRequest() {
		if (request != null) {
			request.observable.deleteObserver(this);
			request.cancel();
			request = null;
		}
	}

	/**
	 * Sets refreshed before asking, so if the source still gives no URL, makeRequest reports
	 * DownloadNoStream instead of asking again; onSuccess ignores the URL passed to it and calls
	 * makeRequest.
	 */
	private void tryRefreshedDownload() {
		if(DEBUG_DOWNLOADER) BCLog2.w("Stale stream URL for track:", trackID, "fetching new URL...");
		refreshed = true;
		metadataSource.refreshDownloadURL(trackID, service.enableHQ(), new AudioCache.MetadataRefreshCallback() {
			@Override
			public void onSuccess(long trackID, TrackURL trackDownloadUrl) {
				if(DEBUG_DOWNLOADER) BCLog2.i("retrying with refreshed url for track:",trackID,"(",trackDownloadUrl.url,")");
				makeRequest();
			}
			
			@Override
			public void onFailure(long trackID, Throwable error) {
				if(DEBUG_DOWNLOADER) BCLog2.e(error,"audio cache couldnt get refreshed url for track",trackID);
				observable.notifyObservers(new ObserverEvent("StreamDownloaderService.DownloadFailed", StreamDownloader.this));
				gotHeaders();
			}
		});
	}
	
	/**
	 * Statuses 400 through 500 inclusive are treated as a stale URL: the getter is detached, so
	 * its following EVENT_FAILED is not handled, and a new URL is requested. Any other status
	 * releases header waiters; for 3xx and 501 and above the getter's EVENT_FAILED then takes the
	 * retry path.
	 */
	private void onHTTPResult(ObserverEvent ev) {
		int status = ev.getInt("status");
		if(DEBUG_DOWNLOADER) BCLog2.d("got result with status:",status,"for url:",request.getURL());
		if(status >= 400 && status <= 500) {
			stopRequest();
			if(DEBUG_DOWNLOADER) BCLog2.w("stale stream URL for track",trackID,", fetching new URL...");
			tryRefreshedDownload();
		} else {
			gotHeaders();
			if(DEBUG_DOWNLOADER) BCLog2.d("got HTTP result");
		}
		
	}
	
}
