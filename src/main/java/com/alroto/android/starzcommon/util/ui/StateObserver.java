/*
 * Turns activation results into load-state changes for a CollectionViewModel. An error result is
 * reported through onLoadError; otherwise, a result needing a reload triggers reloadData, and any
 * other result is ignored.
 */
package com.alroto.android.starzcommon.util.ui;

import androidx.lifecycle.Observer;

import app.activation.ActivationRequest;

import com.android.volley.VolleyError;

public final class StateObserver implements Observer<ActivationRequest.ActivationResult> {
    public final CollectionViewModel owner;

    public StateObserver(CollectionViewModel owner) {
        this.owner = owner;
    }

    @Override
    public final void onChanged(ActivationRequest.ActivationResult activationResult) {
        final LoadStateViewModel viewModel = owner;
        VolleyError error = activationResult.error;
        if (activationResult.hasError()) {
            viewModel.onLoadError(activationResult.error);
        } else if (activationResult.needsReload()) {
            viewModel.reloadData();
        }
    }
}
