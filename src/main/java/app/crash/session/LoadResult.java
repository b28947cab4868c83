package app.crash.session;

/**
 * The files a session handler found for one session; NoOpResult stands for none.
 */
public interface LoadResult {
}
