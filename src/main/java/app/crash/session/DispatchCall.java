package app.crash.session;

import deferred.Deferred;
import deferred.Provider;

import model.SessionData;

/**
 * Captures one recordEvent call so it can run once the deferred handler is available; the fields
 * are the call's arguments.
 */
public final class DispatchCall implements Deferred.Handler {
  public final String sessionId;
  public final String eventName;
  public final long timestamp;
  public final SessionData data;

  public DispatchCall(String sessionId, String eventName, long timestamp, SessionData data) {
    this.sessionId = sessionId;
    this.eventName = eventName;
    this.timestamp = timestamp;
    this.data = data;
  }

  /**
   * The provider must yield a SessionHandler, otherwise the cast throws ClassCastException.
   */
  @Override
  public final void handle(Provider provider) {
      ((SessionHandler) provider.get()).recordEvent(this.sessionId, this.eventName, this.timestamp, this.data);
  }
}
