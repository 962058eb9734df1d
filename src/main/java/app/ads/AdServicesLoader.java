/*
 * Runs a caller-supplied factory on a Context and returns its result. If the factory throws
 * NoClassDefFoundError because the adservices classes cannot be found, it logs under the given tag
 * and returns null.
 */
package app.ads;

import android.content.Context;
import android.util.Log;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class AdServicesLoader {
    public static final AdServicesLoader instance = new AdServicesLoader();

    public <T> T loadOrNull(Context context, String tag, Function1<? super Context, ? extends T> manager) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(manager, "manager");
        try {
            return manager.invoke(context);
        } catch(NoClassDefFoundError e) {
            // Only NoClassDefFoundError is caught here, so any other exception from the factory
            // reaches the caller.
            String msg = "Unable to find adservices code, check manifest for uses-library tag, versionS=" + AdServicesVersion.instance.version();
            Log.d(tag, msg);
            return null;
        }
    }
}
