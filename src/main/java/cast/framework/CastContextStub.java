/*
 * Base for local cast context objects, with a factory that turns a binder into a CastContext2.
 */
package cast.framework;

import android.os.IBinder;
import android.os.IInterface;

import app.core.BinderStub;

public abstract class CastContextStub extends BinderStub implements CastContext2 {
    protected CastContextStub() {
        super(null);
    }

    /**
     * Returns null for a null binder. If the binder holds an object in this process that
     * implements CastContext2, that object is returned directly; otherwise calls go through a
     * proxy over the binder.
     */
    public static CastContext2 asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.cast.framework.ICastContext");
        if (localInterface instanceof CastContext2) {
            return (CastContext2) localInterface;
        }
        return new CastContextProxy(binder);
    }

   
}
