package cast.framework;

import android.os.IInterface;

/**
 * Cast context binder interface, obtained through CastContextStub.asInterface.
 */
public interface CastContext2 extends IInterface {

    void setCastStateListener(CastStateListener castStateListener);

    SessionManager getSessionManager();

    CastOptionsProvider getCastOptions();
}
