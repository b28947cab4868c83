package app.crash.session;

import model.SessionData;

/**
 * Delegating implementations answer false or a placeholder result until a real handler is set.
 */
public interface SessionHandler {

  boolean isAvailable();

  LoadResult resolve(String sessionId);

  void recordEvent(String sessionId, String name, long millis, SessionData params);

  boolean hasSession(String sessionId);
}
