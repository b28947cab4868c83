/*
 * Contract that DelegatingSessionHandler both implements and forwards to once a delegate exists.
 */
package app.crash.session;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;

public interface SessionHandler {

  boolean isAvailable();

  LoadResult resolve(String sessionId);

  void recordEvent(String sessionId, String name, long millis, StaticSessionData params);

  boolean hasSession(String sessionId);
}
