/*
 * Handles the background end of a product SKU request. It replaces the view model's loaded SKU
 * list with the list given at construction. If billing is missing or not ready, it tries a
 * fallback. Otherwise it indexes each plan by product id and parent id in the shared state map and
 * asks billing for those ids. getResult returns the callback passed in.
 */
package app.sku;

import android.text.TextUtils;

import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.UserDataManager;
import app.content.SubscriptionPlan;

import com.alroto.android.starzcommon.util.L;

import reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class RetrieveProductSkuTask extends ActivationRequest.BaseRequest {
    public final AccountViewModel.RetrieveState state;
    /**
     * The loop below reads entries back as SubscriptionPlan, so this list should hold only those.
     */
    public final List skus;
    public final ActivationRequest.ActivationResult callback;

    public RetrieveProductSkuTask(AccountViewModel.RetrieveState state, List skus,
                                  ActivationRequest.ActivationResult callback) {
        super("");
        this.state = state;
        this.skus = skus;
        this.callback = callback;
    }

    @Override
    public ActivationRequest.ActivationResult getResult() {
        return callback;
    }

    @Override
    public void onRequestDoneBackground(ActivationRequest.ActivationResult result) {

        if (AuthManager.getInstance().isAuthenticated()) {

            if (!UserDataManager.getInstance().accountDetails.isLoaded()) {
                UserDataManager.getInstance().accountDetails.setLoaded(false);
            }
        }

        // Cleared first, so a null or empty list leaves no plans from an earlier run behind.
        state.owner.loadedSkus.clear();

        AccountViewModel.AuthAction action = state.action;
        AccountViewModel viewModel = state.owner;


        if (skus != null && !skus.isEmpty()) {
            viewModel.loadedSkus.addAll(skus);

        } else {
            // Reporting does not stop the method; with billing ready, an empty id list is then
            // queried.
            ErrorReporter.instance().report(new L.UnExpectedBehavior("RetrieveProductSku.onRequestDoneBackground INVALID LIST :: " + skus + " ,,, provider:" + viewModel.describeProvider(true) + " , operation:" + action + " , requestedOperation:" + viewModel.requestedOperation));
        }


        if (viewModel.billing == null || !viewModel.billing.isReady()) {
            // authState is updated with two nulls and its current fallback only when the fallback
            // returns false.
            if (!AccountViewModel.retrieveFallback(viewModel, action, state)) {

                viewModel.authState.update(
                        null, null, viewModel.authState.fallback);
            }
        } else {
            // Index plans by product id and parent id, then query billing for all those ids
            HashMap<String, SubscriptionPlan> skuMap = state.skuMap;
            // The map lives in the shared state, so it is cleared to drop ids from an earlier run.
            skuMap.clear();
            for (SubscriptionPlan sku :
                    viewModel.loadedSkus) {
                // The first plan with an id keeps it, including an id taken as an earlier parent
                // id. If plan A has product "p1" and parent "g", and plan B has product "g", B is
                // reported and "g" stays mapped to A.
                if (!TextUtils.isEmpty(sku.productId) && !skuMap.containsKey(sku.productId)) {
                    skuMap.put(sku.productId, sku);
                } else {
                    ErrorReporter.instance().report(new L.UnExpectedBehavior("RetrieveProductSku.onRequestDoneBackground UNEXPECTED Behavior Either Empty Sku Id or Duplicate : " + sku + " , " + skuMap));

                }

                // Parent ids are indexed even when the product id was rejected above.
                if (!TextUtils.isEmpty(sku.parentId)) {
                    if (!skuMap.containsKey(sku.parentId)) {
                        skuMap.put(sku.parentId, sku);
                    } else {
                        ErrorReporter.instance().report(new L.UnExpectedBehavior("RetrieveProductSku.onRequestDoneBackground UNEXPECTED Behavior Either Duplicate Sku Parent Id  : " + sku + " , " + skuMap));

                    }
                }
            }


            // Each product or parent id is sent once, in the map's unspecified key order.
            viewModel.billing.querySkus(state.request, new ArrayList<>(skuMap.keySet()));

        }

    }


}
