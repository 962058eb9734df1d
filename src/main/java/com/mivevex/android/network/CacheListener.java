/*
 * Single process-wide hub for header events, created lazily on first use by the synchronized
 * getInstance. When the platform configuration reports response headers through headersSet, they
 * are wrapped in a CacheListenerEvent and broadcast to every subscribed observer. For outgoing
 * requests, setHeaders hands the request to a CacheKeyObserver, which is built around this same
 * instance.
 */
package com.mivevex.android.network;

import app.network.CacheKeyObserver;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.util.WeakObservable;
import app.download.HttpRequest;

import java.util.List;
import java.util.Map;
import java.util.Observer;

public class CacheListener implements Configuration.HeadersListener {
  public static CacheListener instance;
  public final WeakObservable observable = new WeakObservable("HL");
  /**
   * Constructed with this instance, so it exists as soon as the singleton does and needs no
   * separate setup.
   */
  public final CacheKeyObserver headerHandler = new CacheKeyObserver(this);

  public static void add(Observer observer) {
    getInstance().observable.subscribe(observer);
  }

  /**
   * Synchronized so that concurrent first calls cannot create two instances, each with its own set
   * of observers.
   */
  public static synchronized CacheListener getInstance() {
    if (instance == null) {
      instance = new CacheListener();
    }

    return instance;
  }

  public static void notify(Object object) {
    getInstance().observable.notifyObservers(object);
  }

  // =========================================================================
  // Member:

  private CacheListener() {}

  public WeakObservable getObservable() {
    return observable;
  }

  // =========================================================================
  // HeadersListener interface:

  @Override public void headersSet(Map<String, List<String>> headers) {
    // Each call builds a new event from the given header map, so observers receive the extracted
    // value rather than the raw map.
    observable.notifyObservers(new CacheListenerEvent(headers));
  }

  @Override public void setHeaders(HttpRequest request) {
    headerHandler.attachSignature(request);
  }
}
