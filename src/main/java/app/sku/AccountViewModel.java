package app.sku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.thread.ResponseCallback;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import app.activation.ActivationRequest;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.billing.BillingProvider;
import app.billing.PurchaseManager;
import app.content.Affiliate2;
import app.content.SubscriptionPlan;
import app.content.UserAccount;
import app.network.ApiError;
import app.network.ErrorUtils;
import app.network2.RequestQueueManager;
import app.request.CloudPassAffiliatesRequest;
import app.request.ConnectAccountRequest;
import app.request.StoreUserRequest;
import app.result.Result;
import app.result.SubscriptionInfo;
import billing.BillingAvailability;
import billing.BillingCallbacks;
import billing2.BillingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sign-in, store and purchase state machine that account screens observe. A screen gets the
 * model of its activity or fragment (obtain and its other names), starts an AuthAction or an
 * Operation, and receives AuthEvents: each event is one of the named events of the model's
 * AuthState, compared by identity. The store (Google Play or Amazon) is reached through a
 * BillingCallbacks client; its plans come from the OTT product loader.
 */
public final class AccountViewModel extends ViewModel {
    /**
     * Request codes for the Google sign-in activity (set by the application).
     */
    public static int primaryTimeout = 9001;
    public static int secondaryTimeout = 9002;

    /**
     * The model whose Google sign-in activity is running; handleActivityResult reaches it.
     */
    public static AccountViewModel signInOwner;

    public enum AuthAction {
        GET_SKU_LIST_STORE,
        PURCHASE,
        RESTORE,
        LOGOUT,
        POLL_AUTHENTICATE,
        SHOW_CC_FAIL_IF_NEEDED,
        CONNECT_ACCOUNT_UNLINK,
        OPEN_PLATFORM_SUBSCRIPTIONS,
        OPEN_PLATFORM_VENDOR,
        /** Account creation from the verified email, then the purchase (createAccountAndPurchase). */
        PURCHASE_CREATE_ACCOUNT
    }

    public enum Operation {
        LOGIN_ACCOUNT,
        CREATE_ACCOUNT,
        CHANGE_PASSWORD,
        CONNECT_ACCOUNT,
        CONNECT_ACCOUNT_SILENT,
        CONNECT_ACCOUNT_APPLE
    }

    public enum LoginMode {
        LOGIN_EMAIL,
        LOGIN_AFFILIATE
    }

    public enum RequestType {
        CHECK_EMAIL
    }

    /**
     * Told when a store purchase dialog ends.
     */
    public interface PurchaseCallback extends BillingCallbacks.ConsumeCallback {
    }

    public interface PurchaseResultCallback extends PurchaseCallback {
    }

    public final AuthState state = new AuthState(this);
    // Other names the screens use for state.
    public final AuthState authState = state;
    public final AuthState events = state;
    public final AuthState authEvents = state;

    public BillingCallbacks billing;
    public BillingProvider billingProvider;
    public final ArrayList<SubscriptionPlan> loadedSkus = new ArrayList<>();
    public final ArrayList<SubscriptionPlan> skuList = loadedSkus;
    /**
     * Store details of the loaded plans, by product id, once the store answered.
     */
    public final HashMap skuDetails = new HashMap();
    public AuthAction requestedOperation;
    public IntegrationActivity.DeepLinkData flowSource;
    public int flowMode;
    public boolean startedWithoutReceipt;
    public boolean busy;
    /** The e-mail and newsletter choice of a sign-up whose purchase creates the account (createAccountAndPurchase). */
    public String signUpEmail;
    public Boolean signUpNewsletter;
    public GoogleSignInClient googleSignInClient;
    public final GoogleSignInState googleSignIn = new GoogleSignInState();
    /** The screen whose model this is, which starts the Google sign-in activity and gets its result. */
    public Fragment signInFragment;

    public AccountViewModel() {
        billingProvider = getBillingProvider(true);
        billing = createBilling(billingProvider);
    }

    // ---------------------------------------------------------------------------------------------
    // Obtaining the model
    // ---------------------------------------------------------------------------------------------

    /**
     * The model of owner (an activity or a fragment), with observer attached for owner's lifetime.
     */
    public static AccountViewModel obtain(ViewModelStoreOwner owner, Observer observer) {
        AccountViewModel model = new ViewModelProvider(owner).get(AccountViewModel.class);
        if (owner instanceof Fragment)
            model.signInFragment = (Fragment) owner;
        if (observer != null) {
            if (owner instanceof Fragment)
                model.state.observe((Fragment) owner, observer);
            else if (owner instanceof LifecycleOwner)
                model.state.observe((LifecycleOwner) owner, observer);
            else
                model.state.observeForever(observer);
        }
        return model;
    }

    public static AccountViewModel create(ViewModelStoreOwner owner, Observer observer) {
        return obtain(owner, observer);
    }

    public static AccountViewModel forActivity(ViewModelStoreOwner owner, Observer observer) {
        return obtain(owner, observer);
    }

    public static AccountViewModel getInstance(ViewModelStoreOwner owner, Observer observer) {
        return obtain(owner, observer);
    }

    public static AccountViewModel register(ViewModelStoreOwner owner, Observer observer) {
        return obtain(owner, observer);
    }

    public static AccountViewModel attach(ViewModelStoreOwner owner, Observer observer) {
        return obtain(owner, observer);
    }

    public static AccountViewModel createStoreManager(ViewModelStoreOwner owner, Observer observer) {
        return obtain(owner, observer);
    }

    // ---------------------------------------------------------------------------------------------
    // Store
    // ---------------------------------------------------------------------------------------------

    /**
     * The store of this device: the one the account pays through when it is available here, else
     * Google Play when available, else Amazon when available; null when there is none.
     */
    public BillingProvider getBillingProvider(boolean resolve) {
        if (!resolve && billingProvider != null)
            return billingProvider;
        Context context = AppUtil.appContext;
        UserAccount account = UserDataManager.getInstance().accountDetails.getData();
        BillingProvider accountProvider = account == null ? null : BillingProvider.forProvider(account.provider);
        if (accountProvider != null && BillingAvailability.isBillingAvailable(accountProvider, context))
            return accountProvider;
        if (BillingAvailability.isBillingAvailable(BillingProvider.Google, context))
            return BillingProvider.Google;
        if (BillingAvailability.isBillingAvailable(BillingProvider.Amazon, context))
            return BillingProvider.Amazon;
        return null;
    }

    public static BillingCallbacks createBilling(BillingProvider provider) {
        if (provider == BillingProvider.Google)
            return new BillingManager();
        if (provider == BillingProvider.Amazon)
            return new PurchaseManager();
        return null;
    }

    public String describeProvider(boolean withStore) {
        String name = billingProvider == null ? "none" : billingProvider.name();
        return withStore && billing != null ? name + "/" + billing.getStoreName() : name;
    }

    public boolean hasSkus() {
        return !loadedSkus.isEmpty();
    }

    public ArrayList<SubscriptionPlan> getSkus() {
        return new ArrayList<>(loadedSkus);
    }

    public List<SubscriptionPlan> getPlans() {
        return getSkus();
    }

    /**
     * The loaded plans the store knows, in plan order.
     */
    public List<SubscriptionPlan> getAvailablePlans() {
        ArrayList<SubscriptionPlan> plans = new ArrayList<>();
        for (SubscriptionPlan plan : loadedSkus) {
            if (skuDetails.isEmpty() || skuDetails.containsKey(plan.productId) || skuDetails.containsKey(plan.parentId))
                plans.add(plan);
        }
        Collections.sort(plans, SubscriptionPlan.orderComparator);
        return plans;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isLoading() {
        return busy;
    }

    /**
     * Whether the account has an active subscription; null while the account is not known.
     */
    public Boolean isSubscribed(boolean refresh) {
        if (!AuthManager.getInstance().isAuthenticated())
            return null;
        if (refresh)
            UserDataManager.getInstance().accountDetails.refresh();
        return AuthManager.getInstance().hasActiveSubscription();
    }

    /**
     * Whether there is a subscription to honour, as isSubscribed: unknown (null) for a signed-out
     * user, whose store receipts have not been matched to an account.
     */
    public Boolean checkSubscription(boolean refresh) {
        return isSubscribed(refresh);
    }

    /**
     * Whether a store purchase can be restored onto the account: a signed-in user without an
     * active subscription and a ready store; null (no receipt to speak of) when there is no store
     * or no account to restore onto.
     */
    public Boolean checkRestorable(boolean refresh) {
        if (billing == null || !AuthManager.getInstance().isAuthenticated())
            return null;
        return billing.isReady() && AuthManager.getInstance().isAuthenticated()
                && !AuthManager.getInstance().hasActiveSubscription();
    }

    /**
     * Called when the store cannot be reached for the loaded plans. The plans from the server are
     * then offered as they are when there are any; returns false when there is nothing to offer.
     */
    public static boolean retrieveFallback(AccountViewModel viewModel, AuthAction action, RetrieveState state) {
        if (viewModel.loadedSkus.isEmpty())
            return false;
        viewModel.busy = false;
        viewModel.state.skuListDone(viewModel.state.skuListSuccess);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Actions
    // ---------------------------------------------------------------------------------------------

    /**
     * Runs an action for a screen that follows its steps: the sku list step ends with skuListEvent
     * (RenewalFragment); the other entry points end it with pendingEvent, for a flow that waited for
     * the plans (AuthenticationActivity, the splash screen's store check).
     */
    public void execute(AuthAction action) {
        run(action, null, null, state.skuListEvent);
    }

    public void dispatch(AuthAction action) {
        executeWithPlan(action, null, null);
    }

    public void dispatchAction(AuthAction action) {
        executeWithPlan(action, null, null);
    }

    public void dispatchAction(AuthAction action, SubscriptionPlan plan, Object params) {
        executeWithPlan(action, plan, params);
    }

    public void perform(AuthAction action) {
        executeWithPlan(action, null, null);
    }

    public void perform(AuthAction action, SubscriptionPlan plan, Object params) {
        executeWithPlan(action, plan, params);
    }

    public void start(AuthAction action) {
        executeWithPlan(action, null, null);
    }

    public void request(AuthAction action) {
        executeWithPlan(action, null, null);
    }

    public void executeWithPlan(AuthAction action, SubscriptionPlan plan, Object params) {
        run(action, plan, params, state.pendingEvent);
    }

    private void run(AuthAction action, SubscriptionPlan plan, Object params, AuthEvent skuListNotice) {
        state.skuListNotice = skuListNotice;
        // the event a screen that asked for the plans waits for: the end of the sku list step
        state.expectedEvent = action == AuthAction.GET_SKU_LIST_STORE ? skuListNotice : null;
        requestedOperation = action;
        state.action = action;
        state.operation = null;
        switch (action) {
            case GET_SKU_LIST_STORE:
                loadSkus(action);
                break;
            case PURCHASE:
                purchase(plan);
                break;
            case RESTORE:
                restore();
                break;
            case LOGOUT:
                logout();
                break;
            case POLL_AUTHENTICATE:
                pollAuthenticate();
                break;
            case SHOW_CC_FAIL_IF_NEEDED:
                Boolean subscribed = isSubscribed(false);
                if (subscribed == null)
                    state.update(state.notAuthenticated, null, null);
                else if (!subscribed)
                    state.update(state.notSubscribed, null, null);
                else
                    state.update(state.subscriptionChecked, null, null);
                break;
            case CONNECT_ACCOUNT_UNLINK:
                state.unlinkRequest = true;
                runConnectRequest(new ConnectAccountRequest.ConnectAccountParams(ConnectAccountRequest.ConnectAccountType.UnLinkAuth,
                        googleSignIn.account == null ? null : googleSignIn.account.getIdToken(), null, null, null, null));
                break;
            case OPEN_PLATFORM_SUBSCRIPTIONS:
                // the store's subscriptions page, where the user resumes a paused subscription
                AppUtil.appContext.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/account/subscriptions"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                state.update(state.completedEvent, null, null);
                break;
            case OPEN_PLATFORM_VENDOR:
                state.update(state.completedEvent, null, null);
                break;
        }
    }

    /**
     * Loads the plans from the server, then asks the store about them (RetrieveProductSkuTask).
     */
    public void loadSkus(final AuthAction action) {
        busy = true;
        state.update(state.loading, null, null);
        final ActivationRequest<List<SubscriptionPlan>, ?> loader = LoaderRegistry.getInstance().ottProductLoader;
        final RetrieveState retrieve = new RetrieveState(this, action);
        loader.observeForever(new Observer<ActivationRequest.ActivationResult>() {
            @Override
            public void onChanged(ActivationRequest.ActivationResult result) {
                loader.removeObserver(this);
                if (result.hasError()) {
                    busy = false;
                    state.update(state.errorEvent, result.error, null);
                } else {
                    loader.submit(new RetrieveProductSkuTask(retrieve, (List) result.data, result));
                }
            }
        });
        if (!loader.load(null, null, true, null) && !loader.isLoading())
            loader.submit(new RetrieveProductSkuTask(retrieve, loader.getData(), loader.lastResult));
    }

    /**
     * Starts the store purchase of plan; the account is told about it by the server once the store
     * receipt arrives.
     */
    public void purchase(SubscriptionPlan plan) {
        if (plan == null)
            plan = getPendingPlan();
        if (plan == null)
            plan = getDefaultPlan();
        state.plan = plan;
        if (billing == null || !billing.isReady() || plan == null) {
            state.update(state.purchaseFailureEvent, null, null);
            return;
        }
        busy = true;
        state.update(state.loading, null, null);
        final SubscriptionPlan target = plan;
        final Activity activity = ((AppUtil.TrackerProvider) AppUtil.appContext).getTracker().getCurrentActivity();
        billing.startFlow(new BillingCallbacks.FlowCallback() {
            @Override
            public void onFlowFinished(Result result) {
                if (result == null || !result.isSuccess() || !(activity instanceof FragmentActivity)) {
                    purchaseFinished(result != null && !result.isSuccess() ? result : new Result(6, "no screen for the store"), null);
                    return;
                }
                // the store's purchase screen for the plan's product; its purchase goes to the server
                billing.showDialog((FragmentActivity) activity, new PurchaseResultCallback() {
                    @Override
                    public void onConsume(Result bought, SubscriptionInfo purchase) {
                        if (bought == null || !bought.isSuccess() || purchase == null || purchase.getToken() == null)
                            purchaseFinished(bought, null);
                        else
                            sendPurchase(purchase);
                    }
                }, null, null, target.productId, false);
            }
        }, null);
    }

    /**
     * Tells the server about a store purchase (Renew for the signed-in account; Create for a
     * sign-up's, which creates the account with it); once it took it, the store purchase is
     * acknowledged and the session and account details are read again.
     */
    public void sendPurchase(final SubscriptionInfo purchase) {
        sendPurchase(state.action == AuthAction.PURCHASE_CREATE_ACCOUNT ? StoreUserRequest.StoreUserAction.Create
                : StoreUserRequest.StoreUserAction.Renew, purchase);
    }

    /** Tells the server about a store purchase: Renew (bought now), Restore (bought earlier) or Create (a sign-up's). */
    public void sendPurchase(StoreUserRequest.StoreUserAction action, final SubscriptionInfo purchase) {
        boolean create = action == StoreUserRequest.StoreUserAction.Create;
        StoreUserRequest.StoreUserParams params = new StoreUserRequest.StoreUserParams(action,
                create ? signUpEmail : null, null, null, purchase, AppUtil.appContext, create ? signUpNewsletter : null);
        state.params = params;
        RequestQueueManager.instance.enqueue(new StoreUserRequest(AppUtil.appContext, params, new RequestCallback() {
            @Override
            public void onError(VolleyError volleyError, ApiRequest.RequestParams operation) {
                purchaseFinished(null, volleyError);
            }

            @Override
            public void onParsed(Boolean ok, boolean fromCache, ApiRequest.RequestParams operation) {
                billing.connect(new BillingCallbacks.PurchaseCallback() {
                    @Override
                    public void onPurchase(Result result, SubscriptionInfo acknowledged) {
                        // the session's token and user info tell of the subscription
                        UserDataManager.getInstance().accountDetails.refresh();
                        state.billingResult = BillingCallbacks.OK_STATUS;
                        activateSession(state.purchaseSuccessEvent);
                    }
                }, purchase);
            }
        }));
    }

    public void purchaseFinished(Result result, VolleyError error) {
        busy = false;
        state.billingResult = result;
        state.update(error == null && result != null && result.isSuccess() ? state.purchaseSuccessEvent : state.purchaseFailureEvent, error, null);
    }

    /**
     * Looks for an earlier store purchase and connects it to the account.
     */
    public void restore() {
        if (billing == null || !billing.isReady()) {
            state.update(state.failureEvent, null, null);
            return;
        }
        busy = true;
        // the store's own purchases (connect acknowledges a given purchase, it finds none)
        billing.startFlow(new BillingCallbacks.FlowCallback() {
            @Override
            public void onFlowFinished(Result connected) {
                billing.consume(new BillingCallbacks.AcknowledgeCallback() {
                    @Override
                    public void onAcknowledged(Result result, SubscriptionInfo owned) {
                        state.billingResult = result;
                        if (result != null && result.isSuccess() && owned != null && owned.getToken() != null) {
                            sendPurchase(StoreUserRequest.StoreUserAction.Restore, owned);
                            return;
                        }
                        busy = false;
                        state.update(state.failureEvent, null, null);
                    }
                }, null);
            }
        }, null);
    }

    /**
     * Signs out: the server deactivates the session's token (the token request's delete), whose
     * answer clears the local session; with no answer to wait for (no network, a token request
     * already running) or a refused one, the local session is cleared here.
     */
    public void logout() {
        busy = true;
        Observer<Object> answer = new Observer<Object>() {
            @Override
            public void onChanged(Object result) {
                if (AuthManager.getInstance().isAuthenticated() && !(result instanceof VolleyError))
                    return;
                UserDataManager.getInstance().info.removeObserver(this);
                loggedOut();
            }
        };
        if (!AppUtil.isNetworkConnected() || !AuthManager.getInstance().login((Observer) answer, null, null, true, false, false))
            loggedOut();
    }

    private void loggedOut() {
        AuthManager.clearSessionState();
        UserDataManager.reset(true);
        busy = false;
        // the user is gone: whoever follows the user (the More menu's rows and header, the bars)
        // hears of it as of any change of user
        ActivationRequest info = UserDataManager.getInstance().info;
        info.publish(new ActivationRequest.ActivationResult(info, info.getData(), null, false));
        // the wait the screen showed for it ends (MoreFragment hides its indicator on the wait state)
        state.update(state.getWaitState(), null, null);
        state.update(state.completedEvent, null, null);
    }

    /**
     * The account is signed in on this device: its session token is fetched (the token request,
     * which loads the user's data), then success is published.
     */
    public void activateSession(final AuthEvent success) {
        AuthManager.getInstance().login((Observer) new Observer<Object>() {
            @Override
            public void onChanged(Object result) {
                boolean failed = result instanceof VolleyError;
                if (!AuthManager.getInstance().isAuthenticated() && !failed)
                    return;
                UserDataManager.getInstance().info.removeObserver(this);
                busy = false;
                state.update(failed ? state.loginError : success, failed ? (VolleyError) result : null, null);
            }
        }, null, null, false, false, false);
    }

    /** How often the sign-in is checked while an activation code is shown. */
    public static final long POLL_INTERVAL = 5000L;
    private boolean polling;

    /**
     * Checks, every POLL_INTERVAL while the activation code is fresh (the code step's cache
     * duration), whether the code has been entered on another device: completed once this device
     * is signed in, an error once the code expired.
     */
    public void pollAuthenticate() {
        if (polling)
            return;
        polling = busy = true;
        AppUtil.postDelayedOnMain(new Runnable() {
            @Override
            public void run() {
                if (AuthManager.getInstance().isAuthenticated() || AuthManager.getInstance().registrationCodeStep.needsRefresh()) {
                    polling = busy = false;
                    state.update(AuthManager.getInstance().isAuthenticated() ? state.completedEvent : state.errorEvent, null, null);
                    return;
                }
                AuthManager.getInstance().login(null, null, null, false, false, false);
                AppUtil.postDelayedOnMain(this, POLL_INTERVAL, false);
            }
        }, 0L, false);
    }

    // ---------------------------------------------------------------------------------------------
    // Account operations
    // ---------------------------------------------------------------------------------------------

    public void execute(Operation operation, SubscriptionPlan plan, ApiRequest.RequestParams params) {
        state.operation = operation;
        state.plan = plan;
        state.params = params;
        switch (operation) {
            case LOGIN_ACCOUNT:
                runStoreRequest((StoreUserRequest.StoreUserParams) params, state.loginSuccess);
                break;
            case CREATE_ACCOUNT:
                runStoreRequest((StoreUserRequest.StoreUserParams) params, state.userCreated);
                break;
            case CHANGE_PASSWORD:
                // the password of an account a sign-up's purchase created: the sign-up is done
                runStoreRequest((StoreUserRequest.StoreUserParams) params, state.userCreated);
                break;
            case CONNECT_ACCOUNT:
            case CONNECT_ACCOUNT_SILENT:
            case CONNECT_ACCOUNT_APPLE:
                runConnectRequest((ConnectAccountRequest.ConnectAccountParams) params);
                break;
        }
    }

    public void runRequest(RequestType type, SubscriptionPlan plan, ApiRequest.RequestParams params) {
        state.params = params;
        runStoreRequest((StoreUserRequest.StoreUserParams) params, state.done);
    }

    /**
     * Buys plan in the store for a new user, then creates the account of the verified email with
     * that purchase (sendPurchase); its password is chosen after (CHANGE_PASSWORD).
     */
    public void createAccountAndPurchase(final SubscriptionPlan plan, String email, boolean newsletter) {
        state.action = AuthAction.PURCHASE_CREATE_ACCOUNT;
        state.accountCreated = false;
        signUpEmail = email;
        signUpNewsletter = newsletter;
        purchase(plan);
    }

    public void performAffiliateLogin(final LoginMode mode, final SubscriptionPlan plan, CloudPassAffiliatesRequest.CloudPassAffiliatesParams params) {
        busy = true;
        state.update(state.loading, null, null);
        if (params != null) {
            // the provider's token goes to the server under this device's activation code first;
            // the login then finds the session that it opened
            RequestQueueManager.instance.enqueue(new CloudPassAffiliatesRequest(AppUtil.appContext, new ResponseCallback<List<Affiliate2>>() {
                @Override
                public void onError(VolleyError volleyError, ApiRequest.RequestParams operation) {
                    busy = false;
                    state.update(ErrorUtils.isNetworkUnavailable(volleyError) ? state.networkFailed : state.loginFailed, volleyError, null);
                }

                @Override
                public void onSuccess(List<Affiliate2> result, ApiRequest.RequestParams operation) {
                    performAffiliateLogin(mode, plan, null);
                }

                @Override
                public void onParsed(List<Affiliate2> result, boolean fromCache, ApiRequest.RequestParams operation) {
                }

                @Override
                public boolean isValid(boolean mayContainStaleValues) {
                    return true;
                }
            }, params));
            return;
        }
        AuthManager.getInstance().login(new Observer<ActivationRequest.ActivationResult>() {
            @Override
            public void onChanged(ActivationRequest.ActivationResult result) {
                UserDataManager.getInstance().info.removeObserver((Observer) this);
                busy = false;
                if (AuthManager.getInstance().isAuthenticated())
                    state.update(state.loginSucceeded, null, null);
                else if (result != null && ErrorUtils.isNetworkUnavailable(result.error))
                    state.update(state.networkFailed, result.error, null);
                else
                    state.update(state.loginFailed, result == null ? null : result.error, null);
            }
        }, null, null, false, false, false);
    }

    /**
     * Signs in with Google; the result comes back through handleActivityResult.
     */
    public void connectGoogle(Operation operation) {
        state.operation = operation;
        Context context = AppUtil.appContext;
        String clientId = context.getString(R.string.google_signin_client_id);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(clientId)
                .build();
        googleSignInClient = GoogleSignIn.getClient(context, options);
        googleSignIn.account = GoogleSignIn.getLastSignedInAccount(context);
        if (operation == Operation.CONNECT_ACCOUNT_SILENT && googleSignIn.account != null) {
            connectWithGoogleAccount(googleSignIn.account);
            return;
        }
        signInOwner = this;
        state.update(state.pendingEvent, null, null);
        if (signInFragment != null)
            signInFragment.startActivityForResult(googleSignInClient.getSignInIntent(), primaryTimeout);
    }

    public void connectWithGoogleAccount(GoogleSignInAccount account) {
        googleSignIn.account = account;
        runConnectRequest(new ConnectAccountRequest.ConnectAccountParams(ConnectAccountRequest.ConnectAccountType.LinkUnAuth,
                account.getIdToken(), account.getEmail(), null, null, null));
    }

    /**
     * Passes an activity result to the model whose Google sign-in activity returned.
     */
    public static void handleActivityResult(Object owner, int requestCode, int resultCode, Intent data) {
        AccountViewModel model = signInOwner;
        if (model == null || requestCode != primaryTimeout && requestCode != secondaryTimeout)
            return;
        signInOwner = null;
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            model.connectWithGoogleAccount(task.getResult(ApiException.class));
        } catch (ApiException e) {
            model.state.update(model.state.googleSignInError, null, null);
        }
    }

    public void runStoreRequest(StoreUserRequest.StoreUserParams params, final AuthEvent success) {
        busy = true;
        state.update(state.loading, null, null);
        RequestQueueManager.instance.enqueue(new StoreUserRequest(AppUtil.appContext, params, new RequestCallback() {
            @Override
            public void onError(VolleyError volleyError, ApiRequest.RequestParams operation) {
                busy = false;
                if (params.action == StoreUserRequest.StoreUserAction.CheckEmail) {
                    // the e-mail screen shows the error, then is enabled again (done)
                    state.update(state.error, volleyError, null);
                    state.update(state.done, volleyError, null);
                    return;
                }
                state.update(ErrorUtils.isNetworkUnavailable(volleyError) ? state.networkError
                        : success == state.userCreated ? state.operation == Operation.CHANGE_PASSWORD ? state.changePassword : state.createAccount
                        : getFieldError(volleyError, "EmailAddress") != null || getFieldError(volleyError, "Password") != null ? state.validationError
                        : state.loginError, volleyError, null);
            }

            @Override
            public void onParsed(Boolean result, boolean fromCache, ApiRequest.RequestParams operation) {
                busy = false;
                if (params.action == StoreUserRequest.StoreUserAction.CheckEmail) {
                    // a known e-mail goes on to sign-in (winback), a new one to account creation;
                    // then the e-mail screen is enabled again (done): both on the main thread, as
                    // a second posted value would replace the first
                    final AuthEvent answer = Boolean.TRUE.equals(result) ? state.winback : state.newSubscriber;
                    AppUtil.postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            state.update(answer, null, null);
                            state.update(state.done, null, null);
                        }
                    });
                } else if (state.operation == Operation.CHANGE_PASSWORD) {
                    state.update(success, null, null);
                } else if (success == state.loginSuccess || success == state.userCreated) {
                    activateSession(success);
                } else {
                    state.update(success, null, null);
                }
            }
        }));
    }

    public void runConnectRequest(ConnectAccountRequest.ConnectAccountParams params) {
        busy = true;
        state.update(state.loading, null, null);
        RequestQueueManager.instance.enqueue(new ConnectAccountRequest(AppUtil.appContext, params, new RequestCallback() {
            @Override
            public void onError(VolleyError volleyError, ApiRequest.RequestParams operation) {
                busy = false;
                state.linkStatus = state.notLinked;
                state.update(ErrorUtils.isNetworkUnavailable(volleyError) ? state.networkError : state.connectError, volleyError, null);
            }

            @Override
            public void onParsed(Boolean newlyLinked, boolean fromCache, ApiRequest.RequestParams operation) {
                busy = false;
                state.linkStatus = newlyLinked != null && newlyLinked ? state.newlyLinked : state.alreadyLinked;
                // a link signs the device in as the linked account: its session is fetched
                if (params.type == ConnectAccountRequest.ConnectAccountType.LinkUnAuth)
                    activateSession(state.connectSuccess);
                else
                    state.update(state.connectSuccess, null, null);
            }
        }));
    }

    /**
     * Adapter for this model's requests: only errors and parsed results matter.
     */
    public abstract class RequestCallback implements ResponseCallback<Boolean> {
        @Override
        public void onSuccess(Boolean result, ApiRequest.RequestParams operation) {
        }

        @Override
        public boolean isValid(boolean mayContainStaleValues) {
            return true;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Plans, offers and permissions
    // ---------------------------------------------------------------------------------------------

    public static boolean isBillingAvailable(Context context, BillingProvider provider) {
        return provider != null && BillingAvailability.isBillingAvailable(provider, context);
    }

    /**
     * Whether this device has a store at all.
     */
    public static boolean hasStore(Context context) {
        return isBillingAvailable(context, BillingProvider.Google) || isBillingAvailable(context, BillingProvider.Amazon);
    }

    /**
     * Whether the user may buy here: a store exists and the account has no active subscription.
     */
    public static boolean isPurchaseAllowed(Context context, boolean checkAccount) {
        if (!hasStore(context))
            return false;
        return !checkAccount || !AuthManager.getInstance().hasActiveSubscription();
    }

    public static boolean isSignupAllowed(Context context, boolean checkAccount) {
        return isPurchaseAllowed(context, checkAccount);
    }

    public static boolean isBannerAllowed(Context context, boolean checkAccount) {
        return isPurchaseAllowed(context, checkAccount);
    }

    public static boolean isEnabled(Context context, boolean checkAccount) {
        return isPurchaseAllowed(context, checkAccount);
    }

    /**
     * Whether the current region offers a free trial to a user who may buy.
     */
    public static boolean isFreeTrialAvailable(Context context, boolean checkAccount) {
        return isPurchaseAllowed(context, checkAccount) && LoaderRegistry.getInstance().getDisplayId() != null;
    }

    /**
     * Whether the user may enter the purchase flow: signed out users may always, signed in ones
     * when they may buy.
     */
    public static boolean hasAccess(Context context, boolean checkAccount) {
        return !AuthManager.getInstance().isAuthenticated() || isPurchaseAllowed(context, checkAccount);
    }

    public static List<SubscriptionPlan> getServerPlans() {
        List<SubscriptionPlan> plans = LoaderRegistry.getInstance().ottProductLoader.getData();
        return plans == null ? Collections.<SubscriptionPlan>emptyList() : plans;
    }

    /**
     * The plan a deep link names (by product or parent id), or null.
     */
    public static SubscriptionPlan findPlan(Context context, IntegrationActivity.DeepLinkData link, int registrationMode) {
        String id = link == null ? null : link.id;
        if (TextUtils.isEmpty(id))
            return null;
        for (SubscriptionPlan plan : getServerPlans()) {
            if (id.equals(plan.productId) || id.equals(plan.parentId))
                return plan;
        }
        return null;
    }

    public static SubscriptionPlan findOffer(Context context, IntegrationActivity.DeepLinkData link, int registrationMode) {
        return findPlan(context, link, registrationMode);
    }

    public static SubscriptionPlan getPendingOffer(Context context, IntegrationActivity.DeepLinkData link, int registrationMode) {
        SubscriptionPlan plan = findPlan(context, link, registrationMode);
        return plan != null ? plan : getPendingPlan();
    }

    public static boolean hasPendingOffer(Context context, IntegrationActivity.DeepLinkData link) {
        return getPendingOffer(context, link, -1) != null;
    }

    public static boolean isPurchaseLink(Context context, IntegrationActivity.DeepLinkData link) {
        return link != null && (findPlan(context, link, -1) != null || !TextUtils.isEmpty(link.promo));
    }

    public static boolean isPlanOffered(Context context, IntegrationActivity.DeepLinkData link) {
        return findPlan(context, link, -1) != null;
    }

    /**
     * A linked plan is eligible for a user who may buy.
     */
    public static boolean isPlanEligible(Context context, IntegrationActivity.DeepLinkData link) {
        return isPlanOffered(context, link) && isPurchaseAllowed(context, true);
    }

    /**
     * The plan of the offer kept from an earlier offer link (its offer code is the plan's id), or
     * null when there is none.
     */
    public static SubscriptionPlan getPendingPlan() {
        String offer = IntegrationActivity.getPromoCode(AppUtil.appContext, null);
        if (TextUtils.isEmpty(offer))
            return null;
        for (SubscriptionPlan plan : getServerPlans())
            if (offer.equals(plan.id))
                return plan;
        return null;
    }

    /**
     * The default plan of the server list, or null when there is none.
     */
    public static SubscriptionPlan getDefaultPlan() {
        SubscriptionPlan first = null;
        for (SubscriptionPlan plan : getServerPlans()) {
            if (plan.isDefaultFlag)
                return plan;
            if (first == null)
                first = plan;
        }
        return first;
    }

    public static SubscriptionPlan getPlanForFlow(Context context, IntegrationActivity.DeepLinkData flowSource, int mode) {
        SubscriptionPlan plan = findPlan(context, flowSource, mode);
        return plan != null ? plan : getPendingPlan();
    }

    public static boolean hasFlowPlan(Context context, IntegrationActivity.DeepLinkData flowSource) {
        return findPlan(context, flowSource, -1) != null;
    }

    /**
     * Plans are loaded on entering the flow unless a link already names one.
     */
    public static boolean shouldAutoLoadSkus(Context context, IntegrationActivity.DeepLinkData flowSource) {
        return hasStore(context) && !hasFlowPlan(context, flowSource);
    }

    /**
     * The server's message for one field of a validation error, or null.
     */
    public static String getFieldError(VolleyError error, String field) {
        ApiError apiError = ErrorUtils.asApiError(error);
        Map<String, String> fields = apiError == null ? null : apiError.getProperties();
        return fields == null ? null : fields.get(field);
    }

    public static String getParam(Map<String, String> params, String name) {
        return params == null ? null : params.get(name);
    }

    @Override
    protected void onCleared() {
        if (signInOwner == this)
            signInOwner = null;
        signInFragment = null;
        if (billing != null)
            billing.disconnect();
    }

    // ---------------------------------------------------------------------------------------------
    // Nested types
    // ---------------------------------------------------------------------------------------------

    public static final class GoogleSignInState {
        public GoogleSignInAccount account;
    }

    /**
     * The store query for the loaded plans of one sku list request.
     */
    public static final class RetrieveState implements BillingCallbacks.QueryCallback {
        public final AccountViewModel owner;
        public final AuthAction action;
        public final RetrieveState request = this;
        public final HashMap<String, SubscriptionPlan> skuMap = new HashMap<>();

        public RetrieveState(AccountViewModel owner, AuthAction action) {
            this.owner = owner;
            this.action = action;
        }

        @Override
        public void onQueryResult(Result result, HashMap detailsList) {
            owner.busy = false;
            owner.state.billingResult = result;
            if (result != null && result.isSuccess()) {
                owner.skuDetails.clear();
                if (detailsList != null)
                    owner.skuDetails.putAll(detailsList);
                owner.state.skuListDone(owner.state.skuListSuccess);
            } else if (!retrieveFallback(owner, action, this)) {
                owner.state.skuListDone(null);
            }
        }
    }

    /**
     * A multi-step flow (sku list, then unlink) a debug screen follows.
     */
    public static final class Flow {
        public final AuthState state;
        public final AuthEvent skuListStep;
        public final AuthEvent successEvent;
        public final AuthEvent unlinkSuccessEvent;

        public Flow(AuthState state) {
            this.state = state;
            this.skuListStep = state.skuListEvent;
            this.successEvent = state.successEvent;
            this.unlinkSuccessEvent = state.actionSuccessEvent;
        }

        public AuthAction getAction() {
            return state.action;
        }

        public AuthEvent getCurrentStep() {
            return state.currentEvent;
        }

        public void unregister(Observer observer) {
            state.removeObserver(observer);
        }
    }

    /**
     * One event of the state machine; compare it with the named events of its state.
     */
    public static final class AuthEvent {
        public final AuthState state;
        public Flow flow;
        public final String name;

        public AuthEvent(AuthState state, String name) {
            this.state = state;
            this.name = name;
            state.allEvents.add(this);
        }

        public AuthState getOwner() {
            return state;
        }

        @Override
        public String toString() {
            return "AuthEvent{" + name + "}";
        }
    }

    /**
     * The state of one model: the current event (published to observers), the action or operation
     * it belongs to, the last error, and the named events screens compare with.
     */
    public static final class AuthState extends MutableLiveData<AuthEvent> {
        public final AccountViewModel model;
        /**
         * Every named event, so each can be told its flow.
         */
        public final ArrayList<AuthEvent> allEvents = new ArrayList<>();
        public Object owner;
        public AuthAction action;
        public Operation operation;
        public SubscriptionPlan plan;
        public ApiRequest.RequestParams params;
        public VolleyError error2;
        public VolleyError lastError;
        public Exception exception;
        public Result billingResult;
        public boolean handled;
        public boolean unlinkRequest;
        public boolean accountCreated;
        public AuthEvent currentEvent;
        public AuthEvent lastEvent;
        public AuthEvent fallback;
        /** How the last sku list step ended (getSkuListResult) and the event that tells of it. */
        public AuthEvent skuListResult, skuListNotice;
        public AuthEvent linkStatus;
        public AuthEvent response;
        public AuthEvent expectedResponse;
        public AuthEvent expectedEvent;

        // Named events.
        public final AuthEvent loading = new AuthEvent(this, "loading");
        public final AuthEvent done = new AuthEvent(this, "done");
        public final AuthEvent error = new AuthEvent(this, "error");
        public final AuthEvent errorEvent = error;
        public final AuthEvent errorChange = error;
        public final AuthEvent successEvent = new AuthEvent(this, "success");
        public final AuthEvent successChange = successEvent;
        public final AuthEvent failureEvent = new AuthEvent(this, "failure");
        public final AuthEvent cancelEvent = new AuthEvent(this, "cancel");
        public final AuthEvent completedEvent = new AuthEvent(this, "completed");
        public final AuthEvent actionSuccessEvent = new AuthEvent(this, "actionSuccess");
        public final AuthEvent resumeEvent = new AuthEvent(this, "resume");
        public final AuthEvent pendingEvent = new AuthEvent(this, "pending");
        public final AuthEvent skippedEvent = new AuthEvent(this, "skipped");
        public final AuthEvent skuListEvent = new AuthEvent(this, "skuList");
        public final AuthEvent skuListSuccess = new AuthEvent(this, "skuListSuccess");
        public final AuthEvent purchaseSuccessEvent = new AuthEvent(this, "purchaseSuccess");
        public final AuthEvent purchaseFailureEvent = new AuthEvent(this, "purchaseFailure");
        public final AuthEvent authFailureEvent = new AuthEvent(this, "authFailure");
        public final AuthEvent loginFailureEvent = new AuthEvent(this, "loginFailure");
        public final AuthEvent profileFailureEvent = new AuthEvent(this, "profileFailure");
        public final AuthEvent loginEvent = new AuthEvent(this, "login");
        public final AuthEvent loginSuccess = new AuthEvent(this, "loginSuccess");
        public final AuthEvent loginSucceeded = loginSuccess;
        public final AuthEvent loginError = new AuthEvent(this, "loginError");
        public final AuthEvent loginFailed = loginError;
        public final AuthEvent networkError = new AuthEvent(this, "networkError");
        public final AuthEvent networkFailed = networkError;
        public final AuthEvent validationError = new AuthEvent(this, "validationError");
        public final AuthEvent googleSignInError = new AuthEvent(this, "googleSignInError");
        public final AuthEvent connectSuccess = new AuthEvent(this, "connectSuccess");
        public final AuthEvent connectError = new AuthEvent(this, "connectError");
        public final AuthEvent stopped = new AuthEvent(this, "stopped");
        public final AuthEvent newlyLinked = new AuthEvent(this, "newlyLinked");
        public final AuthEvent alreadyLinked = new AuthEvent(this, "alreadyLinked");
        public final AuthEvent notLinked = new AuthEvent(this, "notLinked");
        public final AuthEvent userCreated = new AuthEvent(this, "userCreated");
        public final AuthEvent createAccount = new AuthEvent(this, "createAccount");
        public final AuthEvent authenticateAccount = new AuthEvent(this, "authenticateAccount");
        public final AuthEvent changePassword = new AuthEvent(this, "changePassword");
        public final AuthEvent changeEmail = new AuthEvent(this, "changeEmail");
        public final AuthEvent iapPurchase = new AuthEvent(this, "iapPurchase");
        public final AuthEvent newSubscriber = new AuthEvent(this, "newSubscriber");
        public final AuthEvent winback = new AuthEvent(this, "winback");
        public final AuthEvent prefill = new AuthEvent(this, "prefill");
        public final AuthEvent notAuthenticated = new AuthEvent(this, "notAuthenticated");
        public final AuthEvent notSubscribed = new AuthEvent(this, "notSubscribed");
        public final AuthEvent subscriptionChecked = new AuthEvent(this, "subscriptionChecked");

        public final Flow flow = new Flow(this);

        public AuthState(AccountViewModel model) {
            this.model = model;
            // the end of the sku list step when no store answered (RetrieveProductSkuTask): the
            // flow that waited for the plans goes on (AuthenticationActivity reads it as pending)
            fallback = pendingEvent;
            for (AuthEvent event : allEvents)
                event.flow = flow;
        }

        /**
         * Makes event the current one, with its error, and publishes it.
         */
        public void update(AuthEvent event, VolleyError volleyError, AuthEvent fallbackEvent) {
            if (event == null)
                event = fallbackEvent;
            error2 = volleyError;
            if (volleyError != null)
                lastError = volleyError;
            // the event the running action ended with (SplashActivity's store check waits for it)
            if (event != loading)
                lastEvent = event;
            currentEvent = event;
            response = event;
            handled = false;
            if (event == null)
                return;
            if (AppUtil.isMainThread())
                setValue(event);
            else
                postValue(event);
        }

        public AuthAction getAction() {
            return action;
        }

        public Operation getOperation() {
            return operation;
        }

        public AuthEvent getCurrentEvent() {
            return currentEvent;
        }

        public AuthEvent getTrackedEvent() {
            return currentEvent;
        }

        public AuthEvent getSkuListResult() {
            return skuListResult;
        }

        /**
         * The sku list step ended with result (skuListSuccess, or null when no plan can be
         * offered): publishes the event the action's screen waits for.
         */
        public void skuListDone(AuthEvent result) {
            skuListResult = result;
            update(skuListNotice != null ? skuListNotice : pendingEvent, null, null);
        }

        public AuthEvent getErrorState() {
            return error;
        }

        public AuthEvent getWaitState() {
            return loading;
        }

        public VolleyError getError() {
            return error2;
        }

        public VolleyError getVolleyError() {
            return error2;
        }

        /** The request's error code, else the store's answer (1: the user cancelled), else -1. */
        public int getErrorCode() {
            return error2 != null ? ErrorUtils.getErrorCode(error2) : billingResult != null ? billingResult.code : -1;
        }

        public int errorCode() {
            return getErrorCode();
        }

        /** The request's error code (10011: the e-mail has an account already), else -1. */
        public int getStatusCode() {
            return error2 == null ? -1 : ErrorUtils.getErrorCode(error2);
        }

        public String getErrorResponse() {
            return error2 == null || error2.networkResponse == null || error2.networkResponse.data == null ? null
                    : new String(error2.networkResponse.data);
        }

        public String getErrorMessage(Resources resources) {
            return ErrorUtils.getUserMessage(error2, resources);
        }

        public String describeError(Resources resources) {
            return getErrorMessage(resources);
        }

        /**
         * The request params of the current operation as name/value pairs.
         */
        public Map<String, String> getParams() {
            HashMap<String, String> map = new HashMap<>();
            if (params instanceof StoreUserRequest.StoreUserParams) {
                StoreUserRequest.StoreUserParams p = (StoreUserRequest.StoreUserParams) params;
                map.put("EmailAddress", p.email);
                map.put("Password", p.password);
            }
            return map;
        }

        // Handling: a screen marks the current event handled so it is not acted on twice.

        public boolean isHandled() {
            return handled;
        }

        /** Nothing left to act on: the current event was handled, or no action has published one yet. */
        public boolean isConsumed() {
            return handled || currentEvent == null;
        }

        public void markHandled(Object by) {
            handled = true;
        }

        public void consume() {
            handled = true;
        }

        public void consume(Object by) {
            handled = true;
        }

        public void acknowledge(Object by) {
            handled = true;
        }

        public void onHandled(Object by) {
            handled = true;
        }

        public void release(Object by) {
            handled = true;
        }

        public void dispatch(Object by) {
            handled = true;
        }

        public void dispatchTo(Object by) {
            handled = true;
        }

        public void resetError() {
            error2 = null;
        }

        /**
         * Forgets the current event and error.
         */
        public void reset() {
            currentEvent = null;
            error2 = null;
            handled = false;
        }

        public void prepare() {
            reset();
        }

        public void setOwner(Object owner) {
            this.owner = owner;
        }

        public void detach(Observer observer) {
            removeObserver(observer);
        }

        /**
         * Publishes the current event again, for a screen that was recreated.
         */
        public void refresh() {
            if (currentEvent != null)
                update(currentEvent, error2, fallback);
        }

        public void refresh(String reason) {
            refresh();
        }

        /**
         * Takes the published event as the current one (an observer calls this on each event, so
         * it publishes nothing).
         */
        public void syncState() {
            if (getValue() != null)
                currentEvent = getValue();
        }

        public String describe() {
            return "AuthState{action=" + action + ", operation=" + operation + ", event=" + currentEvent + ", error=" + error2 + "}";
        }

        public String describeContent() {
            return describe();
        }

        public String logState() {
            return describe();
        }

        public String logMessage() {
            return describe();
        }
    }
}
