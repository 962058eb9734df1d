/*
 * Builds a request URL on its own thread from a fixed endpoint plus every stored map entry as a
 * query parameter, then passes the resulting string to CreditCardFormFragment.sendPing.
 */
package analytics;

import android.net.Uri;

import java.util.Iterator;
import java.util.Map;

/**
 * Thread that sends a ping with the given parameters as query parameters.
 */
public final class PingTask extends Thread {
    public final Map parameters;

    public PingTask(ScreenInfo screenInfo, Map params) {
        super();

        parameters = params;
    }

    @Override
    public final void run() {
        Map databaseEngineParams = parameters;
        Uri.Builder builder = Uri.parse("https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps").buildUpon();
        Iterator<String> iterator = databaseEngineParams.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            // Each value is cast to String, so a value of any other type throws ClassCastException
            // and no ping is sent.
            builder.appendQueryParameter(key, (String) databaseEngineParams.get(key));
        }

        CreditCardFormFragment.sendPing(builder.build().toString());
    }
}
