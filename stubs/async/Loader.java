// Stand-in for firebase-common's package-private DelegatingScheduledFuture (the name the copied
// dispatcher uses): the completer its scheduled callables settle.
package async;

public final class Loader {
    private Loader() {
    }

    /** Settles a scheduled future with a value or a failure. */
    public interface Completion<T> {
        void set(T value);

        void setException(Throwable failure);
    }
}
