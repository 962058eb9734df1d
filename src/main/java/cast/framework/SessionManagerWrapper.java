/*
 * Exposes a SessionManagerImpl through the SessionManagerStub interface, forwarding each call to
 * it.
 */
package cast.framework;

import java.util.Objects;

import wrapper.ScreenInfo;

public final class SessionManagerWrapper extends SessionManagerStub {
   public final SessionManagerImpl sessionManager;

   public SessionManagerWrapper(SessionManagerImpl sessionManager, byte[] unused) {
      // Fails fast with NullPointerException when no manager is given, so the delegating methods
      // never check for null.
      this.sessionManager = Objects.requireNonNull(sessionManager);
   }

   @Override
   public final ScreenInfo getSessionInfo(String key) {
      Session session = this.sessionManager.getSession(key);
      // Null when the manager has no session for the key.
      return session == null ? null : session.getInfo();
   }

   @Override
   public final boolean isConnected() {
      return this.sessionManager.isConnected();
   }

   @Override
   public final String getSessionId() {
      return this.sessionManager.getSessionId();
   }
}
