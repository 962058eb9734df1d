/*
 * Downloads one HTTP resource on its own worker thread and reports progress through a
 * WeakObservable. The constructor configures the connection, adding a Range header for a nonzero
 * start, and then starts getResponse. getResponse sends the status as an HTTPResultEvent, then
 * sends each chunk read as a ProgressEvent, and ends with EVENT_COMPLETED or EVENT_FAILED. Callers
 * on other threads can block in waitForHeaders or contentLength until the first chunk arrives, the
 * body ends, or a failure path calls interruptables.interrupt().
 */
package com.mivevex.android.proxy;

import com.mivevex.android.util.BCLog;
import com.mivevex.android.util.BCLog2;
import com.mivevex.android.util.InterruptableList;
import com.mivevex.android.util.ObserverEvent;
import com.mivevex.common.eventing.WeakObservable;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ConcurrentModificationException;

class HTTPGetter {

	static final public String EVENT_COMPLETED = "HTTPGetter.CompletedEvent";
	static final public String EVENT_FAILED = "HTTPGetter.FailedEvent";
	static final public String EVENT_HTTPRESULT = "HTTPGetter.HTTPResultEvent";
	static final public String EVENT_PROGRESS = "HTTPGetter.ProgressEvent";
	/**
	 * One array of this size is allocated per response and reused for every read, so the buffer in
	 * a ProgressEvent is overwritten by the next chunk.
	 */
	static final int BUFFER_SIZE = 16384;
	/**
	 * Both timeouts are in milliseconds, as HttpURLConnection takes them: 10 seconds to connect
	 * and 30 seconds between reads.
	 */
	static private int HTTP_CONNECT_TIMEOUT = 10000;
	static private int HTTP_READ_TIMEOUT = 30000;

	/**
	 * Content-Length of the current response, which counts only the bytes after rangeStart; it
	 * stays 0 until the first chunk is handled.
	 */
	private long contentLength;

	/**
	 * Set once and never cleared; it is written under monitor, so a waiter that saw it false
	 * inside the lock cannot miss the notify.
	 */
	private boolean gotHeaders;
	private final Object monitor = new Object();
	/**
	 * Only suppresses the error log in getResponse; a canceled getter still sends EVENT_FAILED
	 * from the IOException path.
	 */
	private boolean canceled;
	public final WeakObservable observable = new WeakObservable();
	private HttpURLConnection conn;
	private String urlStr;
	private InterruptableList interruptables;
	/**
	 * Byte offset the request starts at; getResponse resets it to 0 when the server answers a
	 * range request with a plain 200.
	 */
	private int rangeStart;

	public HTTPGetter(String urlStr) throws MalformedURLException, IOException {
		this(urlStr, 0);
	}
	public HTTPGetter(String urlStr, int rangeStart) throws MalformedURLException, IOException {
		interruptables = new InterruptableList();
		canceled = false;
		this.urlStr = urlStr;
		URL url = new URL(urlStr);

		conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
		conn.setReadTimeout(HTTP_READ_TIMEOUT);
		this.rangeStart = rangeStart;
		// With rangeStart 5000 the header becomes "bytes=5000-", asking for everything from byte
		// 5000 to the end.
		if(this.rangeStart > 0) {
			conn.setRequestProperty("Range", "bytes="+rangeStart+"-");
		}
		if(BCLog.on()) BCLog.i("HTTPGetter getting "+urlStr+", range "+this.rangeStart+"-");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				getResponse();
			}
		});
		t.start();
	}

	public String getURL() {
		return urlStr;
	}

	/**
	 * If disconnecting makes the worker's read throw an IOException, the catch skips the log
	 * because canceled is set, but EVENT_FAILED is still reported.
	 */
	public void cancel() {
		canceled = true;
		conn.disconnect();
	}

	/**
	 * Waits a single time without a loop. Failure paths never set gotHeaders; they call
	 * interruptables.interrupt() instead, which is why the wait is bracketed by enter and leave.
	 */
	public void waitForHeaders() throws InterruptedException {
		if (!gotHeaders) {
			try {
				interruptables.enter();
				synchronized (monitor) {
					if (!gotHeaders) {
						monitor.wait();
					}
				}
			} finally {
				interruptables.leave();
			}
		}
	}

	private void gotHeaders() {
		if(!gotHeaders) {
			synchronized (monitor) {
				gotHeaders = true;
				monitor.notifyAll();
			}
		}
	}

	/**
	 * Reports the size of the whole resource rather than of this response: rangeStart 5000 with a
	 * Content-Length of 3000 gives 8000. Returns -1 if the wait is interrupted.
	 */
	public long contentLength() {
		long cl = -1;
		try {
			waitForHeaders();
			cl = contentLength+rangeStart;
		} catch (InterruptedException e) {
		}
		return cl;
	}

	/**
	 * Stores the length and releases waiters before notifying, so an observer that calls
	 * contentLength() during a ProgressEvent does not block.
	 */
	private void data(long contentLength, long offset, byte[] buf, int buflen) {
		this.contentLength = contentLength;
		gotHeaders();
		observable.notifyObservers(new ProgressEvent(rangeStart, contentLength, offset, buf, 0, buflen));
	}

	private void getResponse() {
		try {
			if(BCLog.on()) BCLog.d("HTTPGetter getting response");
			// getResponseCode blocks until the status line is read, which is why this method runs
			// on the worker thread.
			int r = conn.getResponseCode();
			observable.notifyObservers(new HTTPResultEvent(r));
			// Statuses of 300 and above fail without reading the body; the result event has
			// already gone out, so observers can act on the code first.
			if(r >= 300) {
				observable.notifyObservers(new ObserverEvent(EVENT_FAILED, this));
				interruptables.interrupt();
				return;
			}
			// The server ignored the Range header and is sending the whole resource, so offsets
			// and contentLength() must count from zero.
			if(r == 200 && rangeStart > 0) {
				if(BCLog.on()) BCLog.e("HTTPGetter got 200 response code to a range request, reading from byte zero");
				rangeStart = 0;
			}
			
			long contentLength = conn.getContentLength();
			if(BCLog.on())  BCLog.d("HTTPGetter got content length: "+contentLength);
			BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
			byte[] buf = new byte[BUFFER_SIZE];
			int got;
			int total = 0;
			// Offsets are absolute: with rangeStart 5000, chunks of 16384 and then 2000 bytes are
			// reported at offsets 5000 and 21384.
			while ((got = in.read(buf)) != -1) {
				if(total+got > contentLength && BCLog.on() ) {
					BCLog.w("Received more data than contentLength indicates in HTTPGetter! (got "+(total+got)+", contentLength="+contentLength+")");
				}
				data(contentLength, rangeStart+total, buf, got);
				total += got;
			}
			// A body shorter than its header, such as 600 of 1000 bytes, counts as a failure; when
			// the length is unknown (-1) this check cannot fire.
			if(total < contentLength) {
				if(BCLog.on()) BCLog.e("HTTPGetter thought it was complete, but 0 bytes were read.");
				interruptables.interrupt();
				observable.notifyObservers(new ObserverEvent(EVENT_FAILED, this));
				return;
			}
			// Releases waiters when the body was empty and data() was never called.
			gotHeaders();
			if(BCLog.on())  BCLog.i("HTTPGetter complete!");
			observable.notifyObservers(new ObserverEvent(EVENT_COMPLETED, this));
		} catch (IOException e) {
			if (!canceled) if(BCLog.on()) BCLog.e("IOException in HTTPGetter: ", e);
			interruptables.interrupt();
			observable.notifyObservers(new ObserverEvent(EVENT_FAILED, this));
		} catch (ConcurrentModificationException e) {
			if (!canceled) if(BCLog.on()) BCLog.e("error in HTTPGetter", e);
			interruptables.interrupt();
			observable.notifyObservers(new ObserverEvent(EVENT_FAILED, this));
		} catch (Exception e) {
			interruptables.interrupt();
			if(BCLog.on()) BCLog.e("Exception!", e);
		} finally {
			// Runs on every path, so the connection is released after success as well as after
			// failure.
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (NullPointerException npe) {
					BCLog.e("NPE encountered when disconnecting.", npe);
				} catch (Exception e) {
					BCLog2.e(e, "Exception encountered when disconnecting.");
				}
			}
			interruptables.assertNone();
		}
	}

	public static class Event {
		public HTTPGetter target;
		public EventParams params;

		public Event(HTTPGetter target, EventParams params) {
			this.target = target;
			this.params = params;
		}
	}

	public static class EventParams {
	}

	/**
	 * dataOffset is the absolute position in the resource, and bufferOffset is 0 for events built
	 * by data().
	 */
	public class ProgressEvent extends ObserverEvent {
		public ProgressEvent(int rangeStart, long contentLength, long dataOffset, byte[] buffer, int bufferOffset, int length) {
			super(EVENT_PROGRESS, HTTPGetter.this);
			put("rangeStart", rangeStart);
			put("contentLength", contentLength);
			put("dataOffset", dataOffset);
			put("buffer", buffer);
			put("bufferOffset", bufferOffset);
			put("length", length);
		}
	}

	/**
	 * The status key is read by StreamDownloader.onHTTPResult to choose between a URL refresh and
	 * releasing header waiters.
	 */
	public class HTTPResultEvent extends ObserverEvent {
		public HTTPResultEvent(int status) {
			super(EVENT_HTTPRESULT, HTTPGetter.this);
			put("status", status);
		}
	}
}
