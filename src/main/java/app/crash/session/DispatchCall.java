/*
 * Holds the four arguments of one recordEvent call so the call can be replayed once the deferred
 * SessionHandler is available.
 */
package app.crash.session;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;

public final class DispatchCall implements Deferred.DeferredHandler {
  public final String sessionId;
  public final String eventName;
  public final long timestamp;
  public final StaticSessionData data;

  public DispatchCall(String sessionId, String eventName, long timestamp, StaticSessionData data) {
    this.sessionId = sessionId;
    this.eventName = eventName;
    this.timestamp = timestamp;
    this.data = data;
  }

  /**
   * The provider's value is cast to SessionHandler, so any other type throws ClassCastException.
   */
  @Override
  public final void handle(Provider provider) {
      ((SessionHandler) provider.get()).recordEvent(this.sessionId, this.eventName, this.timestamp, this.data);
  }
}
