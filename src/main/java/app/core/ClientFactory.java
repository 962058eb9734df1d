/*
 * Creates a client result from an Android context: InitializerListener.initialize() runs first,
 * then the context's ClientProvider builds the client that ClientResult wraps.
 */
package app.core;

import android.content.Context;

import app.provider.ClientProvider;
import app.provider.ClientResult;

public final class ClientFactory {
  public static ClientResult create(Context context) {
    InitializerListener.initialize();
    ClientProvider clientProvider = ClientProvider.from(context);
    return ClientResult.of(clientProvider.build());
  }
}
