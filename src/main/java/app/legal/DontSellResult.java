package app.legal;

/**
 * Result of the do-not-sell request: the request succeeded. The response body is not read, so
 * the result carries no data; it tells observers of DontSellMyInfoFeed that the call went
 * through.
 */
public final class DontSellResult {
    public final long receivedAt = System.currentTimeMillis();

    @Override
    public String toString() {
        return "DontSellResult{" + receivedAt + "}";
    }
}
