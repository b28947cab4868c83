package com.alroto.android.starzcommon.util.ui;

import com.android.volley.VolleyError;

import app.activation.ActivationRequest;
import app.network.ErrorUtils;

/**
 * Routes an ActivationResult to its owner: rejected sessions (login needed) go to onFatalError,
 * other failures to onLoadError, success to reloadData. A result that is neither failed nor successful is
 * ignored.
 */
public final class ResponseObserver implements androidx.lifecycle.Observer {
    public final LoadingObserverBase owner;

    public ResponseObserver(LoadingObserverBase owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(Object o) {
        // Any value that is not an ActivationResult throws ClassCastException.
        ActivationRequest.ActivationResult result = (ActivationRequest.ActivationResult) o;
        LoadStateViewModel viewModel = this.owner;
        if (result.isFailed()) {
            VolleyError error = result.error;
            if (ErrorUtils.isServerRejected(error)) {
                viewModel.onFatalError(error);
            } else {
                viewModel.onLoadError(error);
            }
        } else if (result.isSuccessful()) {
            viewModel.reloadData();
        }
    }
}
