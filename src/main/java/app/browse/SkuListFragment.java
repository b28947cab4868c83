/*
 * Drives the SKU list load for a billing page without producing any rows itself. When clearing,
 * tryLoadData arms fetchPending and subscribes to the info and account details feeds. On later
 * passes it sends one GET_SKU_LIST_STORE action to billing once either feed has data.
 * resumeSkuFetch re-arms that request when the model is idle and billing holds no SKUs. The
 * observer maps results to fatal errors, load errors or reloads.
 */
package app.browse;

import android.app.Activity;
import android.content.res.Resources;

import androidx.lifecycle.Observer;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.VolleyError;

import app.activation.ActivationRequest;
import app.activation.UserDataManager;
import app.network.ErrorUtils;
import app.sku.AccountViewModel;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class SkuListFragment extends LoadStateViewModel {

    public final LoadStateObserver stateObserver = new LoadStateObserver();
    /**
     * billing must be set before resumeSkuFetch runs or before tryLoadData passes its data check,
     * as both dereference it.
     */
    public AccountViewModel billing;
    /**
     * Arms a single SKU request; tryLoadData clears it as soon as it dispatches.
     */
    public boolean fetchPending;

    private final class LoadStateObserver implements Observer<ActivationRequest.ActivationResult> {
        @Override
        public void onChanged(ActivationRequest.ActivationResult result) {
            Objects.toString(result);
            VolleyError error = result.error;
            if (result.hasError()) {
                VolleyError failure = result.error;
                if (ErrorUtils.isServerRejected(failure)) {
                    onFatalError(failure);
                } else {
                    onLoadError(failure);
                }
            } else if (result.isSuccess()){
                reloadData();
            }
        }
    }

    @Override
    public boolean startLoad(LifecycleOwner parentFragment, boolean forceRefresh) {
        // Returns false without calling the base startLoad.
        return false;
    }

    /**
     * The request is re-armed only when the model is idle and no SKUs are held; otherwise nothing
     * changes.
     */
    public void resumeSkuFetch() {
        boolean isIdle = isIdle();
        boolean hasSkus = billing.hasSkus();
        if (isIdle() && !billing.hasSkus()) {
            fetchPending = true;
            onResult(null);
        }
    }

    @Override
    public void onCleared() {
        cleared = true;
        UserDataManager.getInstance().removeObserver(stateObserver);
    }

    @Override
    public boolean tryLoadData(boolean clear, boolean force) {
        // get data
        if (clear) {
            fetchPending = true;
            // observe refresh
            UserDataManager.getInstance().info.observe(stateObserver, null, false, null);
            UserDataManager.getInstance().accountDetails.observe(stateObserver, null, false, null);
            // Returns true right after subscribing, so a clearing pass always waits for a later
            // one.
            return true;
        } else {
            // Either feed is enough here, unlike the profile list, which needs all of its feeds.
            boolean hasData = (UserDataManager.getInstance().info.hasValue() ||
                    UserDataManager.getInstance().accountDetails.hasValue());
            // The SKU list is requested once per arming, once user data has arrived (the plans
            // to switch to are offered next to the account's own); without it the presenter waits.
            if (hasData && fetchPending) {
                // fetch the sku list once
                billing.dispatch(AccountViewModel.AuthAction.GET_SKU_LIST_STORE);
                fetchPending = false;
                // true keeps the page waiting, now for the SKU result. With fetchPending already
                // false, later passes return false once data exists.
                return true;
            } else {
                return !hasData;
            }
        }
    }

    @Override
    public List<PresenterFactory> buildItems(Activity context, Resources res, boolean gridded) {
        // No rows are built here.
        return Collections.emptyList();
    }
}
