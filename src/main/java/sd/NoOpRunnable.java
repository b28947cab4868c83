package sd;

// Runnable that does nothing
public final class NoOpRunnable implements Runnable {
    /**
     * Posted by ManualProxySelector.connectFailed. Running it has no effect.
     */
    @Override
    public void run() {
    }
}
