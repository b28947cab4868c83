/*
 * Adapts a ResponseCallback to an ActivationRequest. Errors go to onRequestError, and each parsed
 * result goes to onDataLoaded with -1 for the three long arguments and the finish flag passed
 * through. isValid always accepts, and onSuccess does not use the data.
 */
package app.activation;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;

public final class CallbackAdapter<D, R extends LoadResult<D>> implements ResponseCallback<D> {
  public final ActivationRequest<D, R> delegate;

  public CallbackAdapter(ActivationRequest<D, R> delegate) {
    this.delegate = delegate;
  }

  @Override public final void onError(VolleyError volleyError, ApiRequest.RequestParams postExecuteParams) {
    delegate.onRequestError(this, volleyError);
  }

  @Override public final boolean isValid(boolean start) {
    return true;
  }

  @Override public final void onSuccess(D object, ApiRequest.RequestParams params) {
    delegate.getClass();
  }

  @Override public final void onParsed(D object, boolean finish, ApiRequest.RequestParams params) {
    delegate.onDataLoaded(-1L, -1L, -1L, this, object, finish, false);
  }
}
