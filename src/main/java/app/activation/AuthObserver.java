/*
 * Reacts to a terminal activation result: on success or failure it updates the cast configuration
 * and removes itself from the request that produced the result. Any other result leaves it
 * registered.
 */
package app.activation;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;

import app.player.CastManager;

import java.util.Objects;

public final class AuthObserver implements Observer {
    public final AuthManager authManager;

    public AuthObserver(final AuthManager get) {
        this.authManager = get;
    }

    @Override
    public final void onChanged(Object onChanged) {
        final ActivationRequest.ActivationResult activationResult = (ActivationRequest.ActivationResult) onChanged;
        String tag = authManager.tag;
        Objects.toString(activationResult);

        VolleyError error = activationResult.error;
            if (activationResult.isSuccess()) {
                CastManager.updateCastConfig();
                // Detaching here keeps later results from that request from reaching this
                // observer.
                activationResult.request.removeObserver(this);
                return;
            }
            if (activationResult.isFailed()) {
                CastManager.updateCastConfig();
                activationResult.request.removeObserver(this);

        }
    }
}
