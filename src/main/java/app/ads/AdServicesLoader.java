package app.ads;

import android.content.Context;
import android.util.Log;

import mk.l_2;

import nk.t_2;

public final class AdServicesLoader {
    public static final AdServicesLoader instance = new AdServicesLoader();

    public <T> T loadOrNull(Context context, String tag, l_2<? super Context, ? extends T> manager) {
        t_2.e(context, "context");
        t_2.e(tag, "tag");
        t_2.e(manager, "manager");
        try {
            return manager.b(context);
        } catch(NoClassDefFoundError e) {
            String msg = "Unable to find adservices code, check manifest for uses-library tag, versionS=" + AdServicesVersion.instance.version();
            Log.d(tag, msg);
            return null;
        }
    }
}
