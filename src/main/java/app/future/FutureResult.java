/*
 * Bridges Volley's callback delivery to a blocking Future. The request's callbacks store the
 * outcome under this object's monitor and wake any thread waiting in doGet, which rechecks the
 * state after every wake. cancel and isCancelled act only through the request bound with
 * setRequest, so binding must happen before cancelling.
 */
package app.future;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Blocking result of one API request: the request delivers its response or error here and a
 * caller waits in get. Cancelling the future cancels the bound request.
 */
public class FutureResult<T> implements Future<T>, Response.Listener<T>, Response.ErrorListener {
    public Request<?> request;
    public boolean resultReceived = false;
    public T result;
    public VolleyError exception;

    public FutureResult() {
    }

    public void setRequest(Request<?> request) {
        this.request = request;
    }

    /**
     * False when no request is bound or the outcome is already in; otherwise the request is
     * cancelled, after which isCancelled and so isDone report true.
     */
    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (request == null)
            return false;
        if (!isDone()) {
            request.cancel();
            return true;
        }
        return false;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return doGet(null);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The timeout is turned into milliseconds: 2 seconds gives 2000.
        return doGet(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    /**
     * Waits until a response or an error arrives; null timeoutMs waits without limit.
     */
    public synchronized T doGet(Long timeoutMs) throws InterruptedException, ExecutionException, TimeoutException {
        if (exception != null)
            throw new ExecutionException(exception);
        if (resultReceived)
            return result;

        // The loops recheck isDone because wait can return early; with timeoutMs 500 and a wake
        // after 200 ms, the next wait is 300 ms, and a timeout of zero or less does not wait at
        // all.
        if (timeoutMs == null) {
            while (!isDone())
                wait(0);
        } else if (timeoutMs > 0) {
            long now = System.currentTimeMillis();
            long deadline = now + timeoutMs;
            while (!isDone() && now < deadline) {
                wait(deadline - now);
                now = System.currentTimeMillis();
            }
        }

        // An error is reported ahead of any result.
        if (exception != null)
            throw new ExecutionException(exception);
        // Reached when the deadline passed, or the request was cancelled, before any response.
        if (!resultReceived)
            throw new TimeoutException();
        return result;
    }

    @Override
    public boolean isCancelled() {
        return request != null && request.isCanceled();
    }

    @Override
    public synchronized boolean isDone() {
        return resultReceived || exception != null || isCancelled();
    }

    @Override
    public synchronized void onResponse(T response) {
        // The flag, not result, marks arrival, so a null response still counts as received.
        resultReceived = true;
        result = response;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError error) {
        exception = error;
        notifyAll();
    }
}
