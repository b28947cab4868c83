package app.activation;

import androidx.lifecycle.Observer;

import com.android.volley.VolleyError;
import com.alroto.android.starzcommon.util.AppUtil;

/**
 * Routes finished loader requests to the LoaderManager. Errors may update shared state, and
 * successes go to handleEntry. Requests that are neither are ignored.
 */
public final class HomeFeedObserver implements Observer<Loader.LoaderRequest> {
    public final LoaderManager owner ;

    public HomeFeedObserver(LoaderManager owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(Loader.LoaderRequest request) {
        final Loader.LoaderRequest<?, ?> endRequest = request;
        final LoaderManager manager = owner;

        final Loader<?, ?> target = endRequest.loader ;
        VolleyError error = endRequest.error;

        // Entries are matched by identity against each LoadEntry loader, and the first match wins.
        if (endRequest.isError()) {
            LoaderManager.LoadEntry matchingEntry = null;
            LoaderManager.LoadEntry[] vs = LoaderManager.LoadEntry.values();
            for (LoaderManager.LoadEntry loader : vs) {
                if (loader.loader == target) {
                    matchingEntry = loader;
                    break;
                }
            }

            // an error without a loader belongs to the user info entry
            if (matchingEntry == null && target == null) {
                matchingEntry = LoaderManager.LoadEntry.USER_INFO;
            }

            // Errors from loaders not listed in LoadEntry are dropped.
            if (matchingEntry == null) {
                return;
            }

            Loader<?, ?> loader = matchingEntry.loader;
            if (loader != null) {
                // Registers the manager's own observer on the failed loader.
                loader.observe(manager.observer);
            }

            // Only entries marked updatesState pass the error to the shared state and its
            // callback.
            if (matchingEntry.updatesState) {
                final LoaderManager.StateHolder state = manager.state;
                state.error = error;

                // On the main thread the callback runs at once; on any other thread dispatchLater
                // is used instead.
                if (AppUtil.isMainThread()) {
                    state.dispatchNow(state.callback);
                } else {
                    state.dispatchLater(state.callback);
                }
            }
        } else if(request.isSuccess()){
            LoaderManager.LoadEntry match = null ;
            for (LoaderManager.LoadEntry e : LoaderManager.LoadEntry.values()) {
                if (e.loader == target) {
                    match = e;
                    break;
                }
            }
            // Successes from loaders not listed in LoadEntry are dropped.
            if (match == null) {
                return;
            }
            manager.handleEntry(match);
        }

    }
}
