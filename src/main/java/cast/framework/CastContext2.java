/*
 * Declares the binder-facing cast context contract: setting a cast state listener, and reading the
 * session manager and cast options.
 */
package cast.framework;

import android.os.IInterface;

import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.mivevex.android.cast.CastOptionsProvider;

public interface CastContext2 extends IInterface {

    void setCastStateListener(CastStateListener castStateListener);

    SessionManager getSessionManager();

    CastOptionsProvider getCastOptions();
}
