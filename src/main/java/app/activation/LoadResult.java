package app.activation;

/**
 * A request that produces the data of a loader (every ContentTask is one). ActivationRequest
 * creates it through createRequest and enqueues it.
 */
public interface LoadResult<T> {
}
