/*
 * Holds an Android context and builds the reporting client from it on first use, so enqueue and
 * removeCallback both go through getClient and share one lazily created client.
 */
package app.core;

import android.content.Context;

import app.reporting.ReportRequest;
import app.reporting.ReportingClient;

public final class ClientHolder {
  public ReportingClient client;

  public final Context context;

  public ClientHolder(Context context) {
    this.context = context;
  }

  public final ReportingClient getClient() {
    if (client == null) {
      client = ReportingClient.create(context);
    }
    return client;
  }

  public final void enqueue(ReportRequest request, ReportingClient.Callback callback, int retryLimit) {
    // The retryLimit argument is not forwarded; the client is given 4 on every call.
    getClient().enqueue(request, callback, 4);
  }

  public final void removeCallback(ReportingClient.Callback callback) {
    ReportingClient clientHandle = getClient();
    if (clientHandle != null) {
      clientHandle.removeCallback(callback);
    }
  }
}
