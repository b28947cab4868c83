/*
 * Reacts to each activation result from the feeds. On an error, it looks up the AppSession.DataKey
 * whose loader produced the result and has that loader observe the session's observer. For keys
 * that update state, it also stores the error and dispatches the state callback. On a success, the
 * matching key goes to the session view model's handleEntry. A result whose loader matches no key
 * is dropped, except an error with no loader at all.
 */
package app.activation;

import androidx.lifecycle.Observer;

import session.SessionViewModel;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtil;

public final class HomeFeedObserver implements Observer<ActivationRequest.ActivationResult> {
    public final SessionViewModel owner ;

    public HomeFeedObserver(SessionViewModel owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(ActivationRequest.ActivationResult request) {
        final SessionViewModel manager = owner;

        final ActivationRequest<?, ?> target = request.loader ;
        VolleyError error = request.error;

        if (request.isError()) {
            AppSession.DataKey matchingEntry = null;
            // This is a linear identity search (==), so the first key holding this exact loader
            // instance is the one that matches.
            AppSession.DataKey[] vs = AppSession.DataKey.values();
            for (AppSession.DataKey loader : vs) {
                if (loader.loader == target) {
                    matchingEntry = loader;
                    break;
                }
            }

            // an error without a loader belongs to the user info entry
            if (matchingEntry == null && target == null) {
                matchingEntry = AppSession.DataKey.USER_INFO;
            }

            if (matchingEntry == null) {
                return;
            }

            ActivationRequest<?, ?> loader = matchingEntry.loader;
            // A key with no loader skips the observe call but can still update state below.
            if (loader != null) {
                loader.observe(manager.observer);
            }

            if (matchingEntry.updatesState) {
                final AppSession.State state = manager.state;
                state.error = error;

                // On the main thread the callback runs at once; from any other thread it goes
                // through dispatchLater instead.
                if (AppUtil.isMainThread()) {
                    state.dispatchNow(state.callback);
                } else {
                    state.dispatchLater(state.callback);
                }
            }
        } else if(request.isSuccess()){
            AppSession.DataKey match = null ;
            // This is the same identity search as the error path; a result whose loader matches no
            // key ends here without any effect.
            for (AppSession.DataKey e : AppSession.DataKey.values()) {
                if (e.loader == target) {
                    match = e;
                    break;
                }
            }
            if (match == null) {
                return;
            }
            manager.handleEntry(match);
        }

    }
}
