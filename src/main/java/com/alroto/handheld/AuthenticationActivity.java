/*
 * Hosts the sign-in, free-trial and purchase flow. initialize reads a numeric registration mode
 * and an optional deep link from the intent, then shows the matching fragment or dialog. When an
 * offer needs the store's plan list, getSkuList starts an AccountViewModel load and stores the
 * mode in skuRetrievalForMode. onChanged later resumes that same branch once the state reports the
 * pending event. Fragments report back through resumeApplicationFlow and dialogs through the
 * listeners returned by getListener; both lead to endLogin or end, which set the result with the
 * deep link from prepareLinkToPassBack and finish.
 */
package com.alroto.handheld;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.dialogs.DismissDialog;
import app.dialogs.DrawableDialog;
import app.dialogs.EmailEntryDialog;
import app.dialogs.OfferDialog;
import app.dialogs.StartFreeTrialDialog;
import app.activation.AppSession;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.SubscriptionPlan;
import app.content.UserAccount;
import app.content.UserInfo;
import sd.DevSettings;
import app.imageloading.BackPressHandler;
import app.network.ErrorUtils;
import app.sku.AccountViewModel;

import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.IntegrationActivity.DeepLinkData;
import com.alroto.android.starzcommon.IntegrationActivity.NavigationTarget;
import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.InfoDialogFragment;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.ui.ActivationFragment;
import com.alroto.handheld.ui.AffiliateSearchFragment;
import com.alroto.handheld.ui.AuthenticateChooseFragment;
import com.alroto.handheld.ui.CreateAccountBaseFragment;
import com.alroto.handheld.ui.CreateAccountFragment;
import com.alroto.handheld.ui.EmailEntryFragment;
import com.alroto.handheld.ui.LoginAffiliateFragment;
import com.alroto.handheld.ui.LoginFragment;
import com.alroto.handheld.ui.RenewalFragment;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import java.util.List;

public class AuthenticationActivity extends BaseActivity implements WaitIndicator, Observer<AccountViewModel.AuthEvent>, BaseDialogFragment.DismissListener<StartFreeTrialDialog> {

	/**
	 * Tag of the ineligible-offer dialog; getListener matches it case-insensitively so that only
	 * this DismissDialog gets offerNotEligibleListener.
	 */
	private static final String DLG_TAG_OFFER_INELIGIBLE = "dialog.info.offer.ineligible";

	/**
	 * Bundle key under which skuRetrievalForMode survives activity recreation.
	 */
	private final String SAVE_SKU_RETRIEVAL_MODE = "skuRetrievalForMode";
	/**
	 * Tag of the logged-out notice shown for mode 3; getListener returns no listener for a
	 * DrawableDialog carrying it, so dismissing that notice leaves the login screen in place.
	 */
	private final String DLG_TAG_LOGGED_OUT = "LoggedOut";

	private View commonWaitBusy;

	/**
	 * Registration mode that was waiting for the plan list when the load started, or -1 when no
	 * load is pending; onChanged resumes a flow only when this is not -1.
	 */
	private int skuRetrievalForMode = -1;
	/**
	 * Deep link to hand back to the caller in the activity result; initialize fills it only while
	 * it is still null, so the first link seen wins.
	 */
	private DeepLinkData linkToProcess = null;
	/**
	 * View model driving the current account action; null means nothing is being observed, which
	 * lets getSkuList start a fresh plan load.
	 */
	private AccountViewModel manager;

	/**
	 * @see WaitIndicator
	 */
	@Override
	public void showWait() {
		commonWaitBusy.setVisibility(View.VISIBLE);
	}

	/**
	 * @see WaitIndicator
	 */
	@Override
	public void hideWait() {
		commonWaitBusy.setVisibility(View.GONE);
	}

	/**
	 * When resetApplicationState returns true, the method returns before the layout is set or
	 * commonWaitBusy is found, so nothing else in the activity runs. initialize runs only on a
	 * fresh start; after recreation the restored fragment is kept. A view model whose state is not
	 * yet consumed is observed again, and the wait indicator is shown until onChanged handles its
	 * event.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean reset = AppUtil.resetApplicationState(this);
		if (reset) {
			return;
		}

		setContentView(R.layout.register_activity);

		if (savedInstanceState != null) {
			skuRetrievalForMode = savedInstanceState.getInt(SAVE_SKU_RETRIEVAL_MODE, -1);
		}

		commonWaitBusy = findViewById(R.id.wait_layout);

		if (savedInstanceState == null) {
			initialize(getIntent(), false);
		}

		// resume observing a flow that is still pending
		AccountViewModel viewModel = new ViewModelProvider(this).get(AccountViewModel.class);
		// A consumed state means the last event was already handled, so manager stays null and a
		// later getSkuList can start a new load.
		if (viewModel.state.isConsumed()) {
			viewModel = null;
		} else {
			viewModel.state.observe(this, this);
		}
		manager = viewModel;
		if (manager != null) {
			showWait();
		}
	}

	/**
	 * Stores the pending mode so that onChanged can still route the plan-list result after the
	 * activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(SAVE_SKU_RETRIEVAL_MODE, skuRetrievalForMode);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Opens ProfileActivity when the account already has a full name or the user is on an OTT
	 * subscription, except for modes 1 and 6. For example, mode 2 with a non-empty full name
	 * launches the profile, while mode 6 never does.
	 */
	private void checkForProfileScreenStart(final int mode) {
		UserInfo userInfo = (UserInfo) UserDataManager.getInstance().info.getValue();
		UserAccount userAccount = UserInfo.getAccount();
		boolean fullNameExists = !TextUtils.isEmpty(userAccount.getFullName());
		boolean isOttUserWOAccount = userInfo.isOttSubscription();
		if ((fullNameExists || isOttUserWOAccount) && (mode != 1 && mode != 6)) {
			ProfileActivity.launchMe(this, 5, true, navigator);
		}
	}

	/**
	 * isNewIntent is false on first creation and true from onNewIntent; a first-creation call
	 * returns early if a fragment is already present. The mode from the intent's extras selects
	 * the branch, and the mode from getIntent() is read as the previous mode for the promo check
	 * in cases 4, 5 and 7.
	 */
	private void initialize(Intent intent, boolean isNewIntent) {
		AppUtil.describeIntent(intent);

		if (!isNewIntent) {
			Fragment fragment = AppUtil.findFragment(this);
			if (fragment != null) {
				return;
			}
		}

		DeepLinkData shortcutData = StarzCommonNav.parseDeepLink(intent);
		// A new intent without a deep link falls back to the link in the activity's current
		// intent.
		if (shortcutData == null && isNewIntent) {
			shortcutData = StarzCommonNav.parseDeepLink(getIntent());
		}
		if (linkToProcess == null && shortcutData != null) {
			linkToProcess = shortcutData;
		}

		String email = null;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				email = extras.getString("com.alroto.android.auth.Activity.EMail", null);
			}
		}

		int registrationMode = intent == null ? 0 : StarzCommonNav.getModeFromBundle(intent.getExtras());

		int prevRegistrationMode =  getIntent() == null ? 0 : StarzCommonNav.getModeFromBundle(getIntent().getExtras());

		switch (registrationMode) {
			// Modes 2 and 3 both open the login screen; mode 3 first shows the logged-out notice,
			// with any error text from the extras passed through appendCorrelationId.
			case 2: // login
			case 3: {
				if (registrationMode == 3) {
					String comingFromError = intent != null ? intent.getExtras().getString("com.alroto.android.auth.Activity.ComingFromError") : null;

					boolean isAuth = AuthManager.getInstance().isAuthenticated();
					boolean isCachedAuth = AuthManager.getInstance().isAuthenticatedCached(this);
					DrawableDialog.showMessageDialogWithExtra(
							getString(R.string.been_logged_out_title),
							ErrorUtils.appendCorrelationId(comingFromError, getString(R.string.been_logged_out_message, getString(R.string.app_name))),
							DLG_TAG_LOGGED_OUT,this,
							getString(R.string.continue_text));
				}
				showLogin(shortcutData, email);
			}
			break;

			// For an affiliate or promo link opened by a signed-out user with an offered and
			// eligible plan, the plan list is loaded first (getSkuList) or the offer is shown.
			// Returning on success leaves the flow to onChanged or the offer dialog. Any other
			// case goes straight to the free trial with no preselected plan.
			case 1: {
				if (IntegrationActivity.isAffiliateLink(this, shortcutData) || IntegrationActivity.isPromoLink(this, shortcutData)) {
					if (!AuthManager.getInstance().isAuthenticated() &&
							AccountViewModel.isPlanOffered(this, shortcutData) &&
							AccountViewModel.isPlanEligible(this, shortcutData)) {

						boolean shownOffer = getSkuList(registrationMode) || showOfferScreen(registrationMode, shortcutData);
						if (shownOffer) {
							return;
						}
					}
				}
				startFreeTrial(null);
				break;
			}

			case 4:
			case 5:
			case 7: {
				// When the user has access and the link's plan is offered and eligible, a
				// non-affiliate link shows the offer, unless it is a promo link and the previous
				// mode was 1. An affiliate link whose promo code contains "np" shows the
				// ineligible dialog instead. Every other path records the purchase-start event and
				// falls through to the purchase screen.
				if (AccountViewModel.hasAccess(this, true) && AccountViewModel.isPlanOffered(this, shortcutData) && AccountViewModel.isPlanEligible(this, shortcutData)) {
					if (!IntegrationActivity.isAffiliateLink(this, shortcutData)) {
						if (!(IntegrationActivity.isPromoLink(this, shortcutData) && prevRegistrationMode == 1)) {
							boolean shownOffer = getSkuList(registrationMode) || showOfferScreen(registrationMode, shortcutData);
							if (shownOffer) {
								return;
							}
						}
					} else {
						if (IntegrationActivity.isAffiliateLink(this, shortcutData)) {
							String promo = IntegrationActivity.getPromoCode(this, shortcutData);
							boolean isNP = promo != null && promo.contains("np");
							if (isNP) {
								showOfferNotEligible(this, registrationMode);
								return;
							}
						}
					}
				}
				BaseFirebase.getInstance().sendLoggedInUserPurchaseStartEvent();
				// fall-through to purchase
			}
			case 6: // FALLTHROUGH
			case 8: // FALLTHROUGH
			// Modes 6, 8 and 9 go straight to the purchase screen, as do modes 4, 5 and 7 when no
			// offer or dialog took over above.
			case 9: {
				showPurchase(registrationMode, shortcutData);
			}
			break;

			case 0: {
				// Users with access choose how to continue; otherwise handleMode switches to mode
				// 2.
				if (AccountViewModel.hasAccess(this, true)) {
					replaceFragment(new AuthenticateChooseFragment(), true, null);
				} else {
					// immediate redirect to login
					StarzCommonNav.handleMode(this, 2);
				}
				break;
			}

			// Any mode outside 0 to 9 ends the activity as cancelled, passing the deep link back
			// only if the user is authenticated.
			default: {
				// unsupported mode: cancel and close the activity
				setResult(RESULT_CANCELED, prepareLinkToPassBack(true));
				Toast.makeText(AuthenticationActivity.this.getApplication(), "OTHER MODES THAN LOGIN NOT YET SUPPORTED", Toast.LENGTH_LONG).show();
				AuthenticationActivity.this.finish();
			}
			break;
		}
	}

	// live cycle management

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();
		adjustToolbar("onResumeFragments", false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		initialize(intent, true);
	}

	/**
	 * The current fragment gets the first chance to consume back; only when it does not handle it
	 * does the activity pop, and the toolbar is then rebuilt for the fragment now on top.
	 */
	@Override
	public void onBackPressed() {
		Fragment f = AppUtil.findFragment(this);
		if (f instanceof BackPressHandler) {
			if (((BackPressHandler) f).onBackPressed()) {
				return;
			}
		}
		super.onBackPressed();
		adjustToolbar("onBackPressed", true);
	}

	@Override
	public boolean removeOnlyOnDestroy() {
		return false;
	}

	// toolbar support

	@Override
	public ToolbarHelper getToolbarBuilder() {
		Fragment fragment = AppUtil.findFragment(this);
		boolean currentHasAccess = AccountViewModel.hasAccess(this, true);
		boolean wantsCreateAccount = fragment instanceof CreateAccountBaseFragment;
		boolean showProfile = false;
		boolean createAccBack;
		boolean createAccClose;
		boolean wantsProfile;
		boolean showLogo;
		if (wantsCreateAccount) {
			createAccBack = !(fragment instanceof CreateAccountFragment);
			createAccClose = createAccBack;
			wantsProfile = true;
			showLogo = false;
		} else {
			wantsProfile = fragment != null && !(fragment instanceof RenewalFragment) && !(fragment instanceof AuthenticateChooseFragment);
			showProfile = currentHasAccess;
			createAccBack = true;
			showLogo = true;
			createAccClose = false;
		}

		ToolbarHelper builder = new ToolbarHelper(this);
		builder.showBackButton = wantsProfile;
		builder.setBackground(android.R.color.transparent, true);
		builder.showLogo = showLogo;
		builder.showProfile = showProfile;
		builder.visible = createAccBack;
		builder.showClose = createAccClose;
		return builder;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	// endLogin-flow

	private void end(boolean reset) {
		// as task root, only finish when resetting
		if (isTaskRoot()) {
			if (!reset) {
				return;
			}

			AppSession.setLoginState(this, Boolean.FALSE);
		}

		finish();
	}

	/**
	 * Clears the stored verified-email preference, opens the profile screen when
	 * checkForProfileScreenStart allows it, and returns RESULT_OK with the deep link regardless of
	 * authentication.
	 */
	private void endLogin(final int registrationMode) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().
				remove("com.alroto.androidtv.flow.c.purchase.create.verified.email").
				commit();

		checkForProfileScreenStart(registrationMode);

		setResult(RESULT_OK, prepareLinkToPassBack(false));
		end(true);
	}

	// navigation

	public void goBackStack() {
		// Posts the back step through stateTracker. performBackNavigation calls the superclass
		// onBackPressed directly, so the fragment's BackPressHandler and the toolbar refresh in
		// this class are skipped.
		stateTracker.post(new Runnable() {
			@Override
			public void run() {
					performBackNavigation();
			}
		});
	}

	private void performBackNavigation() {
		hideWait();
		AuthenticationActivity.super.onBackPressed();
	}

	@Override
	public BaseDialogFragment.DismissListener<?> getListener(BaseDialogFragment dialog) {
		if (dialog instanceof OfferDialog) {
			return offerListener;
		} if (dialog instanceof EmailEntryDialog) {
			return emailEntryListener;
		} else if ((dialog instanceof DismissDialog) && DLG_TAG_OFFER_INELIGIBLE.equalsIgnoreCase(dialog.getTag())) {
			return offerNotEligibleListener;
		} else if ((dialog instanceof DrawableDialog) && DLG_TAG_LOGGED_OUT.equalsIgnoreCase(dialog.getTag())) {
			return null;
		} else {
			return errorListener;
		}
	}

	private EmailEntryDialog.Listener emailEntryListener = new EmailEntryDialog.Listener() {
		@Override
		public void onDismiss(EmailEntryDialog dialog) {
			endLogin(2);
		}
	};

	private DrawableDialog.DrawableDialogHost errorListener = new DrawableDialog.DrawableDialogHost() {
		@Override
		public void onDismiss(DrawableDialog dialog) {
			// The result is set only while the lifecycle is ready and another activity is waiting
			// for it; the activity then ends without reset, so a task root stays open.
			if (AppUtil.isLifecycleReady(AuthenticationActivity.this, false)) {
				if (getCallingActivity() != null) {
					setResult(RESULT_CANCELED, prepareLinkToPassBack(true));
				}
			}
			end(false);
		}
	};

	private OfferDialog.Listener offerListener = new OfferDialog.Listener() {
		@Override
		public void onOfferSelected(int registrationMode, DeepLinkData deepLinkData) {
			// Mode 4 is treated as mode 5 before choosing. For example, a mode 4 offer for a
			// signed-in user goes to showPurchase with mode 5.
			if (registrationMode == 4) {
				registrationMode = 5;
			}
			// Only a signed-out user in mode 1 with an affiliate or promo link starts the free
			// trial, preselecting the plan that findPlan returns for that link.
			if ((IntegrationActivity.isAffiliateLink(AuthenticationActivity.this, deepLinkData) || IntegrationActivity.isPromoLink(AuthenticationActivity.this, deepLinkData)) && !AuthManager.getInstance().isAuthenticated() && registrationMode == 1) {
				startFreeTrial(AccountViewModel.findPlan(AuthenticationActivity.this, deepLinkData, registrationMode));
			} else {
				showPurchase(registrationMode, deepLinkData);
			}
		}

		@Override
		public void onDismiss(OfferDialog dialog) {
			int registrationMode = StarzCommonNav.getModeFromBundle(dialog.getArguments());
			if (registrationMode == 7) {
				endLogin(registrationMode);
			} else {
				setResult(RESULT_CANCELED, prepareLinkToPassBack(true));
				finish();
			}
		}
	};

	private DismissDialog.DismissDialogContract offerNotEligibleListener = new DismissDialog.DismissDialogContract() {
		@Override
		public void onDismiss(DismissDialog dialog) {
			int registrationMode = StarzCommonNav.getModeFromBundle(dialog.getArguments());
			if (registrationMode == 7) {
				endLogin(registrationMode);
			} else {
				setResult(RESULT_CANCELED, prepareLinkToPassBack(true));
				finish();
			}
		}
	};

	/**
	 * Starts a plan-list load when no view model is active, records the mode for onChanged, and
	 * returns true so the caller stops. It returns false when a view model already exists, which
	 * lets callers chain it with showOfferScreen using ||.
	 */
	private boolean getSkuList(int registrationMode) {
		if (manager == null) {
			manager = AccountViewModel.forActivity(this, this);
			showWait();

			manager.dispatch(AccountViewModel.AuthAction.GET_SKU_LIST_STORE);
			skuRetrievalForMode = registrationMode;
			return true;
		}
		return false;
	}

	private void startFreeTrial(SubscriptionPlan freeTrialPlan) {
		startFreeTrial(false, false, freeTrialPlan);
	}

	private void startFreeTrial(boolean forceStart, boolean skipCheckRestore, SubscriptionPlan freeTrialPlan) {
		// getSkuList returns false only when manager is already set, so manager is non-null inside
		// this block. The block runs only when that manager is idle or forceStart is set.
		if (!getSkuList(1) && (manager == null || !manager.isBusy() || forceStart)) {
			hideWait();

			// A true result from checkRestorable starts a restore, unless skipCheckRestore is set
			// or the autorestore preference is off while DevSettings.instance is set.
			Boolean importOkay = manager.checkRestorable(true);
			if (importOkay !=null && importOkay && !skipCheckRestore && (DevSettings.instance == null ||
					PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).
							getBoolean("com.alroto.flow.create.autorestore", true))) {
				showWait();
				manager.dispatch(AccountViewModel.AuthAction.RESTORE);
			} else {
				Fragment next  = null;
				Bundle bundle = null;
				// A null result without the purchase flow leads to email entry, carrying the
				// chosen plan when there is one. Otherwise CreateAccountFragment is told whether a
				// receipt was found.
				if(importOkay == null && !HandheldUiUtils.shouldShowPurchaseFlow(this)) {
					next = new EmailEntryFragment();
					if(freeTrialPlan!=null){
						bundle = new Bundle();
						//create bundle with selected plan
						bundle.putParcelable("offerComingFor", freeTrialPlan);
					}
				} else {
					Bundle args = new Bundle();
					args.putBoolean("hasReceipt", importOkay != null);
					args.putBoolean("hasReceiptBeforeStart", importOkay != null);
					next = new CreateAccountFragment();
					next.setArguments(args);
				}
				replaceFragment(next, true, bundle);
			}
		}
	}

	@Override
	public void onChanged(AccountViewModel.AuthEvent authEvent) {
		AccountViewModel.AuthState state = authEvent.state;
		state.syncState();

		AccountViewModel.AuthEvent loginEvent = state.loginEvent;
		if (authEvent == loginEvent) {
			Toast.makeText(getApplicationContext(), getString(R.string.successfully_logged_in), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK, prepareLinkToPassBack(false));
			end(true);
		} else if (authEvent == state.pendingEvent && state.getCurrentEvent() != loginEvent && (skuRetrievalForMode != -1)) {
			DeepLinkData dataFromIntent = StarzCommonNav.parseDeepLink(getIntent());
			if (skuRetrievalForMode == 1) {
				if ((IntegrationActivity.isAffiliateLink(AuthenticationActivity.this, dataFromIntent) || IntegrationActivity.isPromoLink(AuthenticationActivity.this, dataFromIntent)) && !AuthManager.getInstance().isAuthenticated() && AccountViewModel.isPlanOffered(this, dataFromIntent) && AccountViewModel.isPlanEligible(this, dataFromIntent)) {
					showOfferScreen(skuRetrievalForMode, dataFromIntent);
				} else {
					// A pending RESTORE action skips the restore check so the free trial does not
					// dispatch another restore.
					boolean wantImport = state.getAction() == AccountViewModel.AuthAction.RESTORE;
					startFreeTrial(true, wantImport, null);
				}
			} else {
				if (!showOfferScreen(skuRetrievalForMode, dataFromIntent)) {
					BaseFirebase.getInstance().sendLoggedInUserPurchaseStartEvent();
					showPurchase(skuRetrievalForMode, StarzCommonNav.parseDeepLink(getIntent()));
				}
			}
		}
		// consume current state
		state.consume(this);
	}

	private void replaceFragment(final Fragment fragment, final boolean addToBackStack, final Bundle parameters) {
		replaceFragment(fragment, addToBackStack, false, parameters);
	}

	/**
	 * Parameters are merged into any existing fragment arguments, and the background art is
	 * cleared unless keepBackground is set. The swap runs through stateTracker. With
	 * addToBackStack set and a fragment present, the transaction removes that fragment; with it
	 * clear and a fragment present, the transaction is put on the back stack.
	 */
	private void replaceFragment(final Fragment fragment, final boolean addToBackStack, final boolean keepBackground, final Bundle parameters) {
		if (fragment.getArguments() == null) {
			fragment.setArguments(parameters);
		} else {
			if (parameters != null) {
				fragment.getArguments().putAll(parameters);
			}
		}
		if (!keepBackground) {
			Glide.with(this).clear((View) findViewById(R.id.background_art));
		}

		stateTracker.execute(new Runnable() {
			@Override
			public void run() {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction tr = fm.beginTransaction();
				Fragment current = AppUtil.findFragment(AuthenticationActivity.this);
				if (addToBackStack && current != null) {
					tr.remove(current);
				} else if (current != null) {
					tr.addToBackStack(null);
				}

				tr.replace(R.id.fragment_container, fragment, null);
				tr.commit();
				adjustToolbar("", true);
			}
		});
	}

	@Override
	public void onDismiss(StartFreeTrialDialog freeTrialDialog) {
		setResult(RESULT_CANCELED, prepareLinkToPassBack(true));
		end(false);
	}

	///////////////////////////////////////////////////////////////
	// WORK-FLOW RESUME METHODS
	//

	public interface FlowState {
		int getRegistrationMode();
	}

	/**
	 * Called with the finished flow's mode; the overload assumes nothing was imported.
	 */
	public void resumeApplicationFlow(boolean cancelFlow, final FlowState flow) {
		resumeApplicationFlow(cancelFlow, flow, false);
	}

	public void resumeApplicationFlow(boolean cancelFlow, final FlowState flow, boolean hasImported) {
		if (cancelFlow) {
			setResult(RESULT_CANCELED, prepareLinkToPassBack(true));
			end(false);
		} else {
			// Mode 6 without the purchase flow moves on to password creation.
			if (flow.getRegistrationMode() == 6 && !HandheldUiUtils.shouldShowPurchaseFlow(this)) {
				hideWait();
				// These two branches stop here only when handleMode accepts the follow-up mode: 6
				// after email entry or a paid account creation in mode 1, and 7 after login for a
				// subscriber when the intent is not for an operation.
				showCreatePassword(hasImported);
			} else if ((flow.getRegistrationMode() == 1 && (flow instanceof EmailEntryFragment || (flow instanceof CreateAccountFragment && HandheldUiUtils.shouldShowPurchaseFlow(this) && AuthManager.getInstance().hasAuthorizedSubscription(false)))) && StarzCommonNav.handleMode(this, 6)) {
				// the follow-up mode takes over
			} else if ((flow.getRegistrationMode() == 2 || flow.getRegistrationMode() == 3) && !isForOperation() && AuthManager.getInstance().hasAuthorizedSubscription(false) && StarzCommonNav.handleMode(this, 7)) {
				// the follow-up mode takes over
			} else if (flow.getRegistrationMode() == 2 ||
					flow.getRegistrationMode() == 3 ||
					flow.getRegistrationMode() == 1 ||
					flow.getRegistrationMode() == 6 ||
					flow.getRegistrationMode() == 7) {
				endLogin(flow.getRegistrationMode());
			}
			else {
				// Same result as endLogin, but without the profile-screen check.
				PreferenceManager.getDefaultSharedPreferences(this).edit().
						remove("com.alroto.androidtv.flow.c.purchase.create.verified.email").
						commit();

				setResult(RESULT_OK, prepareLinkToPassBack(false));
				end(true);
			}
		}
	}

	/**
	 * Keeps the background art, and marks the receipt as found only now, not before the flow
	 * started.
	 */
	private void showCreatePassword(boolean hasReceipt) {
		Bundle args = new Bundle();
		args.putBoolean("hasReceipt", hasReceipt);
		args.putBoolean("hasReceiptBeforeStart", false);
		Fragment fragment = new CreateAccountFragment();
		fragment.setArguments(args);
		replaceFragment(fragment, true, true, null);
	}

	public void setLinkToProcess(DeepLinkData linkToProcess) {
		this.linkToProcess = linkToProcess;
	}

	private void showAllAffiliates(DeepLinkData linkToProcess) {
		Fragment fragment = new AffiliateSearchFragment();
		if (linkToProcess != null) {
			fragment.setArguments(StarzCommonNav.putDeepLink(null, linkToProcess));
		}
		replaceFragment(fragment, false, null);
	}

	public void showAllAffiliates() {
		showAllAffiliates(null);
	}

	/**
	 * Shows the ineligible-offer dialog with mode -1; when shown over this activity, its dismissal
	 * cancels rather than completing a login.
	 */
	public static void showOfferNotEligible(LifecycleOwner owner) {
		showOfferNotEligible(owner, -1);
	}

	private static void showOfferNotEligible(LifecycleOwner owner, int registrationMode) {
		String title = AppUtil.getResourcesOf(owner).getString(R.string.offer_not_eligible);
		String message = AppUtil.getResourcesOf(owner).getString(R.string.offer_not_eligible_text);

		// Show ineligible dialog and add registration mode
		Bundle dismissBundle = new Bundle();
		dismissBundle.putInt("com.alroto.android.auth.Activity.REGISTRATION_MODE", registrationMode);
		DismissDialog dlg = InfoDialogFragment.create(DismissDialog.class, DismissDialog.DismissDialogContract.class, title, message, null);
		dlg.getArguments().putAll(dismissBundle);
		BaseDialogFragment.show(dlg, DLG_TAG_OFFER_INELIGIBLE, owner, null);
	}

	/**
	 * Returns true when it shows a dialog. A found plan present in the loaded list opens the offer
	 * dialog, while a missing plan opens the ineligible dialog. It returns false when the plan
	 * exists but manager is null or busy, or the plan is not in the list. For example, an idle
	 * manager whose plans do not contain the link's plan returns false, and the callers then fall
	 * back to purchase.
	 */
	private boolean showOfferScreen(int registrationMode, DeepLinkData linkData) {
		SubscriptionPlan planCode = AccountViewModel.findPlan(this, linkData, registrationMode);
		if (planCode != null && manager != null && !manager.isBusy()) {
			List<? extends SubscriptionPlan> plans = manager.getPlans();
			boolean validPlans = plans != null && plans.contains(planCode);
			if (validPlans) {
				OfferDialog dlg = BaseDialogFragment.create(OfferDialog.class, OfferDialog.Listener.class, null, null, R.style.BASE_INFO_DIALOG);
				Bundle arguments = dlg.getArguments();
				if (arguments == null) {
					arguments = new Bundle();
				}
				arguments.putInt("com.alroto.android.auth.Activity.REGISTRATION_MODE", registrationMode);
				dlg.setArguments(arguments);
				dlg.setArguments(StarzCommonNav.putDeepLink(dlg.getArguments(), linkData));
				BaseDialogFragment.show(dlg, "OfferDialog", this, null);
				BaseFirebase.getInstance().sendLoggedInUserPurchaseStartEvent();
				return true;
			}
		} else if (planCode == null){
			showOfferNotEligible(this, registrationMode);
			return true;
		}

		return false;
	}

	private void showPurchase(int registrationMode, DeepLinkData deepLinkData) {
		// useRenewFlow is passed as addToBackStack and updatePurchase as keepBackground, so mode 6
		// keeps the background art. Mode 7, and mode 6 with the purchase flow, use the remove path
		// in replaceFragment.
		boolean useRenewFlow = (registrationMode == 6 && HandheldUiUtils.shouldShowPurchaseFlow(this)) ||
				 registrationMode == 7;
		boolean updatePurchase = registrationMode == 6;

		Bundle params = new Bundle();
		params.putInt("com.alroto.android.auth.Activity.REGISTRATION_MODE", registrationMode);
		StarzCommonNav.putDeepLink(params, deepLinkData);

		Fragment fragment = new RenewalFragment();
		replaceFragment(fragment, useRenewFlow, updatePurchase, params);
	}

	public void showActivation() {
		Bundle params = new Bundle();
		Fragment fragment = new ActivationFragment();
		replaceFragment(fragment, false, params);
	}

	private void showLogin(DeepLinkData deepLinkData, String email) {
		// An affiliate-login link opens the affiliate search; otherwise login opens with the
		// email, and the remove path is taken only when no email was given.
		if (deepLinkData != null && deepLinkData.target == NavigationTarget.AFFILIATE_LOGIN) {
			showAllAffiliates(deepLinkData);
		} else {
			Bundle params = new Bundle();
			params.putString("Email", email);
			Fragment fragment = new LoginFragment();
			replaceFragment(fragment, TextUtils.isEmpty(email), params);
		}
	}

	public void showAffiliateLogin() {
		Fragment fragment = new LoginAffiliateFragment();
		replaceFragment(fragment, false, null);
	}

	/**
	 * Returns the stored deep link wrapped in an Intent. When requiresValidation is true, this
	 * happens only for an authenticated user; otherwise, and when there is no link, it returns
	 * null.
	 */
	private Intent prepareLinkToPassBack(boolean requiresValidation) {
		if (linkToProcess != null) {
			if (!requiresValidation || AuthManager.getInstance().isAuthenticated()) {
				Intent data = new Intent();
				data.putExtras(StarzCommonNav.putDeepLink(null, linkToProcess));
				return data;
			}
		}
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the sign-in flow this one started (the login request code, offset 2)
		// completes the flow successfully.
		if (requestCode == StarzCommonNav.loginRequestCode) {
			setResult(RESULT_OK, prepareLinkToPassBack(false));
			end(true);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * True only when the launch intent carries the operation extra; a missing intent or extras
	 * counts as false.
	 */
	private boolean isForOperation() {
		Intent intent = getIntent();
		boolean forOperation = false;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				forOperation = extras.getBoolean("com.alroto.android.auth.Activity.REGISTRATION.For.Operation", false);
			}
		}
		return forOperation;
	}

	/**
	 * Tablets in landscape use the landscape image URL and everything else the portrait one.
	 * Nothing is loaded when the URL is empty or the view is absent, and the gradient is shown
	 * only when reset is true.
	 */
	public void loadBackgroundArt(boolean reset) {
		String url;
		if (AppUtil.isTabletContext(this) && AppUtil.isActivityLandscape(this)) {
			url = LoaderRegistry.getInstance().partnerPropertiesLoader.getValue().getStringExtra("Landscape_IapFlowUrl");
		} else {
			url = LoaderRegistry.getInstance().partnerPropertiesLoader.getValue().getStringExtra("Portrait_IapFlowUrl");
		}

		if (!TextUtils.isEmpty(url) && findViewById(R.id.background_art) != null) {
			ImageUrlHelper.loadImage(Glide.with(this), url).into(((ImageView) findViewById(R.id.background_art)));
		}
		findViewById(R.id.background_art_gradient).setVisibility(reset ? View.VISIBLE : View.GONE);
	}
}
