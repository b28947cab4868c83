/*
 * Stands in for a SessionHandler that arrives later through a Deferred. Queries read whatever
 * delegate currentHandler holds and fall back to a no-op result or false while it is empty.
 * recordEvent does not look at currentHandler; it hands a DispatchCall to the Deferred, which
 * replays the event once the delegate is provided.
 */
package app.crash.session;

import app.camera.CallbackAdapter;

import com.google.firebase.inject.Deferred;

import java.util.concurrent.atomic.AtomicReference;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;

public final class DelegatingSessionHandler implements SessionHandler {
  public static final NoOpResult NO_OP_RESULT = new NoOpResult();

  /**
   * Each query reads this reference once into a local, so a concurrent update cannot change the
   * delegate between the null check and the call.
   */
  public final AtomicReference<SessionHandler> currentHandler = new AtomicReference<>(null);
  public final Deferred<SessionHandler> delegateSource;

  public DelegatingSessionHandler(Deferred<SessionHandler> delegateSource) {
    this.delegateSource = delegateSource;
    Deferred<SessionHandler> sh = delegateSource;
    // Registers this object with the source.
    CallbackAdapter handler = new CallbackAdapter(4, this);
    sh.whenAvailable(handler);
  }

  @Override
  public final LoadResult resolve(String sessionId) {
    SessionHandler delegate = currentHandler.get();
    return delegate == null ? NO_OP_RESULT : delegate.resolve(sessionId);
  }

  @Override
  public final boolean isAvailable() {
    SessionHandler delegate = currentHandler.get();
    return (delegate != null && delegate.isAvailable());
  }

  @Override
  public final boolean hasSession(String sessionId) {
    SessionHandler delegate = currentHandler.get();
    return (delegate != null && delegate.hasSession(sessionId));
  }

  @Override
  public final void recordEvent(String sessionId, String name, long millis, StaticSessionData params) {
    Deferred.DeferredHandler call = new DispatchCall(sessionId, name, millis, params);
    // Events recorded before the delegate exists are queued rather than dropped.
    delegateSource.whenAvailable(call);
  }

  // returned while no delegate is available yet
  public static final class NoOpResult implements LoadResult {}
}
