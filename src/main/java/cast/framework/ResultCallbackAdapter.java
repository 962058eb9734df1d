/*
 * Adapts binder-side session callbacks to a SessionCallback, delivering each event only for
 * sessions of one class. Every handler unwraps the ScreenInfo back to a Session with ObjectWrapper
 * and checks it against the type given at construction. It then forwards the event with the same
 * value after casting. Events for other session types, null sessions or a null callback are
 * dropped.
 */
package cast.framework;

import com.google.android.gms.dynamic.ObjectWrapper;
import wrapper.ScreenInfo;

public final class ResultCallbackAdapter extends ResultCallbackStub {
   public final SessionCallback callback;
   /**
    * The session class to accept; type.isInstance rejects null, so an unwrapped null session never
    * reaches the callback.
    */
   public final Class type;

   public ResultCallbackAdapter(SessionCallback callback, Class type) {
      this.callback = callback;
      this.type = type;
   }

   @Override
   public final void onIntegerResult(ScreenInfo info, int value) {
       // The Session cast runs before the type check, so a wrapped object that is not a Session
       // throws ClassCastException here instead of being skipped.
       Session s = (Session)ObjectWrapper.unwrap(info);
       if (type.isInstance(s) && callback != null) {
           callback.onIntegerResult((Session)type.cast(s), value);
       }
   }

   @Override
   public final void onStringResult(ScreenInfo info, String value) {
       Session s = (Session)ObjectWrapper.unwrap(info);
       if (type.isInstance(s) && callback != null) {
           callback.onStringResult((Session)type.cast(s), value);
       }
   }

   @Override
   public final ScreenInfo asSessionWrapper() {
      // Wraps the callback object itself, not a session.
      return ObjectWrapper.wrap(this.callback);
   }

   @Override
   public final void onIntegerChanged(ScreenInfo info, int value) {
      Session session = (Session)ObjectWrapper.unwrap(info);
      if (this.type.isInstance(session) && this.callback != null) {
         this.callback.onIntegerChanged((Session)this.type.cast(session), value);
      }

   }

   @Override
   public final void onStringChanged(ScreenInfo info, String value) {
      Session session = (Session)ObjectWrapper.unwrap(info);
      if (this.type.isInstance(session) && this.callback != null) {
         this.callback.onStringChanged((Session)this.type.cast(session), value);
      }

   }

   @Override
   public final void onBooleanChanged(ScreenInfo info, boolean value) {
      Session session = (Session)ObjectWrapper.unwrap(info);
      if (this.type.isInstance(session) && this.callback != null) {
         this.callback.onBooleanChanged((Session)this.type.cast(session), value);
      }

   }

   @Override
   public final void onIntegerStatus(ScreenInfo info, int value) {
      Session session = (Session)ObjectWrapper.unwrap(info);
      if (this.type.isInstance(session) && this.callback != null) {
         this.callback.onIntegerStatus((Session)this.type.cast(session), value);
      }

   }

   @Override
   public final void onSessionStarted(ScreenInfo info) {
      Session session = (Session)ObjectWrapper.unwrap(info);
      if (this.type.isInstance(session) && this.callback != null) {
         this.callback.onSessionStarted((Session)this.type.cast(session));
      }

   }

   @Override
   public final void onSessionEnded(ScreenInfo info) {
      Session session = (Session)ObjectWrapper.unwrap(info);
      // Ending is filtered like every other event, so a session whose class does not match gets no
      // end notice.
      if (this.type.isInstance(session) && this.callback != null) {
         this.callback.onSessionEnded((Session)this.type.cast(session));
      }

   }

   @Override
   public final void onSessionStatus(ScreenInfo info, int value) {
      Session session = (Session)ObjectWrapper.unwrap(info);
      if (this.type.isInstance(session) && this.callback != null) {
         this.callback.onSessionStatus((Session)this.type.cast(session), value);
      }

   }
}
