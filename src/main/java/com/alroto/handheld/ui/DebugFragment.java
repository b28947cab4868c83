/*
 * Debug settings screen for the app: it shows device, account, configuration, ratings and language
 * details, and lets a tester change stored flags and options. onCreateView inflates the layout,
 * binds the fixed controls, seeds a few chips from default shared preferences and shows any
 * pending offer. onViewCreated relies on those bound fields: it registers with the account view
 * model and requests the store SKU list, fills the info text views, and builds chip groups from
 * DevSettings, Channel and the badge labels. It restores each control's state before attaching its
 * listener. onChanged later fills the SKU selector or reports an unlink result. A positive answer
 * from the confirm dialog clears application data in debug builds.
 */
package com.alroto.handheld.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ConfirmDialogFragment;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.ui.specialcomponent.SkuSelector;
import com.alroto.handheld.util.FirebaseABTest;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import actions.ContinueClickListener;
import app.camera.CallbackAdapter;
import app.types.Channel;
import app.content.AppConfig;
import app.content.SubscriptionPlan;
import app.content.UserAccount;
import sd.DevSettings;
import app.dialogs.ConfirmDialog;
import app.dispatch.CallbackDispatcher;
import app.dispatch.MultiCallbackAdapter;
import app.ui.listeners.ClickRouter;
import app.imageloading.LocaleManager;
import app.imageloading.PreferencesHelper;
import app.player.LanguageTag;
import app.sku.AccountViewModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Acts as four callbacks at once: a fragment id source for MiscActivity, an observer of account
 * view model auth events, a confirm-dialog listener and a SKU selector listener.
 */
public class DebugFragment extends Fragment
  implements MiscActivity.FragmentIdProvider, Observer<AccountViewModel.AuthEvent>, ConfirmDialog.ConfirmDialogListener, SkuSelector.SkuSelectorListener
{
  public static final int DEFAULT_VALUE = 0;
  public EditText expirationAfterDownloadInput;
  public EditText expirationAfterPlaybackInput;
  public EditText inappCardLinkInput;
  public CheckBox residencyCheckBox;
  public ChipGroup countriesGroup;
  public ChipGroup environmentsGroup;
  public ChipGroup campaignGroup;
  public ChipGroup flagsGroup;
  public ChipGroup autoplayGroup;
  public ChipGroup chromecastGroup;
  public ChipGroup lockContentGroup;
  public View ga360PreviewModeContainer;
  public Chip browseShowFreeOnlyChip;
  public Chip sftRestoreChip;
  public Chip forceShowGdprChip;
  public Chip forceShowGdprAlwaysChip;
  public Chip resetRatingChip;
  public Chip ratingsPromptChip;
  public Chip clearCacheChip;
  public Chip forceStopChip;
  public Chip showWelcomeChip;
  public Chip clearDataChip;
  public Chip downloadServiceChip;
  public Chip unlinkGoogleChip;
  public Chip fakeCrashChip;
  public Chip updateExpirationChip;
  public Chip simulateBadBatteryChip;
  public Chip simulateBadSpaceChip;
  public Chip simulateInappCardLinkChip;
  public Chip videoCaptureChip;
  public Chip videoLogChip;
  public Chip videoToastChip;
  public Chip videoGraphChip;
  public Chip videoTrackChip;
  public Chip ga360Chip;
  public SkuSelector skuSelector;
  public SwitchCompat showInSelectorSwitch;
  public Chip ga360StartPreviewChip;
  public Chip ga360StopPreviewChip;
  public Chip resetTooltipChip;
  public Chip offersAlwaysOffChip;
  /**
   * Set in onViewCreated from AccountViewModel.register; onChanged reads its skuList once the SKU
   * list step succeeds.
   */
  public AccountViewModel purchaseManager;
  public TextView skuIdText;

  public DebugFragment()
  {
    AppUtil.describeObject(this);
  }

  /**
   * Clears the View selected state of every direct child, which is separate from a chip's checked
   * state. An empty group is left unchanged, and a null group throws a NullPointerException.
   */
  public static void uncheckAll(ChipGroup group)
  {
    for (int i = 0; i < group.getChildCount(); i++)
      group.getChildAt(i).setSelected(false);
  }

  @Override
  public final void onPlanSelected(SubscriptionPlan plan)
  {
    // The switch shows whether the plan is in DevSettings' pendingList. Once onChanged has
    // attached SkuCheckedListener, a change of state here also fires that listener.
    this.showInSelectorSwitch.setChecked(DevSettings.instance.pendingList.contains(plan));
    this.skuIdText.setText(plan.productId);
  }

  public final void openGtmPreview(boolean withPreview)
  {
    String containerId = getResources().getString(R.string.gtm_container_id);
    // When no container id is configured nothing is opened; onCreateView hides the preview
    // controls on the same condition.
    if (!TextUtils.isEmpty(containerId))
    {
      String authToken = getResources().getString(R.string.gtm_auth_token);
      String previewVersion = getResources().getString(R.string.gtm_preview_version);
      String baseUrl = "https://tagmanager.google.com/mcpr/com.alroto.starzplay.android?id=" + containerId + "&gtm_preview=";
      // Without preview the URL ends in an empty "&gtm_preview=". With preview, container "C1",
      // token "A" and version "7" give "...?id=C1&gtm_auth=A&gtm_preview=7".
      String url = withPreview ? baseUrl.replace("&gtm_preview=", "&gtm_auth=" + authToken + "&gtm_preview=" + previewVersion) : baseUrl;
      HandheldUiUtils.openUrl(getActivity(), url);
    }
  }

  /**
   * Needs the fragment's view to exist and to contain R.id.container, since the snackbar is
   * anchored there.
   */
  public final void showSnackbar(String message, boolean withRestartAction, boolean indefinite)
  {
    // The message is upper-cased. The snackbar stays until dismissed (-2, indefinite) when
    // indefinite is true, otherwise it shows for the long duration (0).
    Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.container), message.toUpperCase(), indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
    // The "APPLY & RESTART" action is added only when withRestartAction is true.
    if (withRestartAction)
      snackbar.setAction("APPLY & RESTART", new DebugActionClickListener(this, 0));
    // The background, message text and action text are each recolored from color resources after
    // the snackbar is built.
    int backgroundColor = getResources().getColor(R.color.c02);
    // The snackbar's root is cast to a ViewGroup whose first child is taken as the
    // SnackbarContentLayout, which gives access to the message and action text views.
    ViewGroup snackbarView = (ViewGroup)snackbar.getView();
    snackbarView.setBackgroundColor(backgroundColor);
    int messageColor = getResources().getColor(R.color.c03);
    ((SnackbarContentLayout)snackbarView.getChildAt(0)).getMessageView().setTextColor(messageColor);
    int actionColor = getResources().getColor(R.color.c07);
    ((SnackbarContentLayout)snackbarView.getChildAt(0)).getActionView().setTextColor(actionColor);
    snackbar.show();
  }

  /**
   * Required by SkuSelectorListener; the count is ignored.
   */
  @Override
  public final void onSkuCountChanged(int count)
  {
  }

  /**
   * Returns a fixed id for MiscActivity's FragmentIdProvider.
   */
  @Override
  public final int getFragmentId()
  {
    return 125;
  }

  @Override
  public final void onChanged(AccountViewModel.AuthEvent event)
  {
    AccountViewModel.Flow flow = event.flow;
    // Both tests compare by identity: the event must be the very successEvent object of its flow,
    // and the flow must currently be on its skuListStep.
    if ((event == flow.successEvent) && (flow.getCurrentStep() == flow.skuListStep))
    {
      ArrayList skuList = this.purchaseManager.skuList;
      // This fragment is made the selector's listener before populate, so it can receive
      // onPlanSelected calls. The id text is cleared because no plan is selected yet.
      this.skuSelector.setListener(this);
      this.skuSelector.setIncludedInABTest(false);
      this.skuSelector.populate(skuList, null);
      this.skuIdText.setText("");
      // The switch listener is attached only after the list arrives, so the switch's earlier state
      // changes did not reach it.
      this.showInSelectorSwitch.setOnCheckedChangeListener(new SkuCheckedListener(this));
    }
    else if (flow.getAction() == AccountViewModel.AuthAction.CONNECT_ACCOUNT_UNLINK)
    {
      // For the unlink action, any event other than the flow's unlinkSuccessEvent is reported as
      // an error.
      Toast.makeText(getContext(), event == flow.unlinkSuccessEvent ? "UNLINK SUCCESS" : "UNLINK ERROR", Toast.LENGTH_LONG).show();
    }
    // The observer is removed after every event, whichever branch ran, so each flow delivers at
    // most one handled event to this fragment.
    flow.unregister(this);
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflated without a parent, so the root view gets no layout params from the container.
    View view = inflater.inflate(R.layout.debug_ui_fragment, null);
    this.unlinkGoogleChip = ((Chip)view.findViewById(R.id.unlink_google_chip));
    this.fakeCrashChip = ((Chip)view.findViewById(R.id.btn_fake_crash));
    this.clearCacheChip = ((Chip)view.findViewById(R.id.clear_cache_chip));
    this.clearDataChip = ((Chip)view.findViewById(R.id.clear_data_chip));
    this.downloadServiceChip = ((Chip)view.findViewById(R.id.btn_download_service));
    this.forceStopChip = ((Chip)view.findViewById(R.id.force_stop_chip));
    this.forceShowGdprChip = ((Chip)view.findViewById(R.id.force_show_gdpr_chip));
    this.forceShowGdprAlwaysChip = ((Chip)view.findViewById(R.id.force_show_gdpr_always_chip));
    this.resetRatingChip = ((Chip)view.findViewById(R.id.reset_rating_chip));
    this.ratingsPromptChip = ((Chip)view.findViewById(R.id.ratings_prompt_chip));
    this.sftRestoreChip = ((Chip)view.findViewById(R.id.sft_restore_chip));
    this.resetTooltipChip = ((Chip)view.findViewById(R.id.reset_tooltip_chip));
    this.offersAlwaysOffChip = ((Chip)view.findViewById(R.id.offers_always_off_chip));
    this.ga360StartPreviewChip = ((Chip)view.findViewById(R.id.ga360_start_preview_chip));
    this.ga360StopPreviewChip = ((Chip)view.findViewById(R.id.ga360_stop_preview_chip));
    this.ga360PreviewModeContainer = view.findViewById(R.id.ga360_preview_mode_container);
    this.inappCardLinkInput = ((EditText)view.findViewById(R.id.edit_inapp_card_link));
    this.inappCardLinkInput.setText(getString(com.leanplum.fcm.R.string.app_name).toLowerCase() + "://");
    // The GA360 preview controls are hidden when no container id is configured,
    // matching openGtmPreview.
    if (TextUtils.isEmpty(getResources().getString(R.string.gtm_container_id)))
      this.ga360PreviewModeContainer.setVisibility(View.GONE);
    this.showWelcomeChip = ((Chip)view.findViewById(R.id.show_welcome_screen));
    Chip welcomeChip = this.showWelcomeChip;
    // The welcome chip reflects a boolean in default shared preferences; it is false when the key
    // is missing.
    boolean showWelcome = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getBoolean("com.alroto.after.splash.unauth.welcome", false);
    welcomeChip.setChecked(showWelcome);
    this.browseShowFreeOnlyChip = ((Chip)view.findViewById(R.id.browse_show_free_only_chip));
    this.expirationAfterDownloadInput = ((EditText)view.findViewById(R.id.expiration_after_download));
    this.expirationAfterPlaybackInput = ((EditText)view.findViewById(R.id.expiration_after_playback));
    this.updateExpirationChip = ((Chip)view.findViewById(R.id.btn_update_expiration));
    this.simulateInappCardLinkChip = ((Chip)view.findViewById(R.id.btn_simulate_inapp_card_link));
    this.skuSelector = ((SkuSelector)view.findViewById(R.id.sku_selector));
    this.showInSelectorSwitch = ((SwitchCompat)view.findViewById(R.id.sku_show_in_selector));
    this.skuIdText = ((TextView)view.findViewById(R.id.sku_id));
    this.simulateBadBatteryChip = ((Chip)view.findViewById(R.id.simulate_download_bad_battery));
    // Chips ignore setChecked while not checkable, so both simulation chips are made checkable
    // before their stored values, default false, are applied.
    this.simulateBadBatteryChip.setCheckable(true);
    this.simulateBadSpaceChip = ((Chip)view.findViewById(R.id.simulate_download_bad_space));
    this.simulateBadSpaceChip.setCheckable(true);
    Chip badBatteryChip = this.simulateBadBatteryChip;
    boolean simulateBadBattery = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getBoolean("download_simulate_bad_battery", false);
    badBatteryChip.setChecked(simulateBadBattery);
    Chip badSpaceChip = this.simulateBadSpaceChip;
    boolean simulateBadSpace = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getBoolean("download_simulate_bad_space", false);
    badSpaceChip.setChecked(simulateBadSpace);
    Chip clearOfferChip = (Chip)view.findViewById(R.id.btn_clear_offer);
    TextView offerText = (TextView)view.findViewById(R.id.offer_text);
    // The pending offer is read first, but it is shown only when hasPendingOffer is also true.
    SubscriptionPlan pendingOffer = AccountViewModel.getPendingOffer(getActivity(), null, -1);
    if ((AccountViewModel.hasPendingOffer(getActivity(), null)) && (pendingOffer != null))
    {
      // Shows the offer as "id => productId , description".
      offerText.setText(pendingOffer.id + " => " + pendingOffer.productId + " , " + IntegrationActivity.getOfferDescription(getActivity(), null));
      // Only a present offer gets a clear action. Otherwise the chip is disabled and has no
      // listener.
      clearOfferChip.setOnClickListener(new ClickRouter(10, this));
    }
    else
    {
      clearOfferChip.setEnabled(false);
    }
    return view;
  }

  @Override
  public final void onDismiss(ConfirmDialog dialog)
  {
  }

  @Override
  public final void onNegativeButtonClicked(ConfirmDialog dialog)
  {
  }

  /**
   * Handles the confirm dialog for clearing data.
   */
  @Override
  public final void onPositiveButtonClicked(ConfirmDialog dialog)
  {
    // Application user data is cleared only when AppUtil.isDebug is set. The snackbar below is
    // shown in either case.
    if (AppUtil.isDebug)
      ((ActivityManager)AppUtil.appContext.getSystemService("activity")).clearApplicationUserData();
    showSnackbar("Clear Data", false, false);
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    // Registers this fragment with the account view model and keeps the returned instance, which
    // onChanged reads later.
    this.purchaseManager = AccountViewModel.register(this, this);
    // Starts loading the store SKU list; the result comes back through onChanged and fills the SKU
    // selector.
    this.purchaseManager.execute(AccountViewModel.AuthAction.GET_SKU_LIST_STORE);
    AppConfig config = LoaderRegistry.getInstance().configurationLoader.getData();
    // The device id comes from the device id loader, and the text views below are filled from the
    // configuration, auth, account and network helpers.
    String deviceId = LoaderRegistry.getInstance().deviceIdLoader.getData().loadDeviceId(getContext());
    ((TextView)getView().findViewById(R.id.device_id_value)).setText(deviceId);
    ((TextView)getView().findViewById(R.id.device_model_value)).setText(AppUtil.getDeviceInfoString(true));
    ((TextView)getView().findViewById(R.id.purchase_allowed_value)).setText(config.purchaseAllowed ? "True" : "False");
    ((TextView)getView().findViewById(R.id.partner_value)).setText(config.getDisplayName());
    ((TextView)getView().findViewById(R.id.catalog_residency_value)).setText(config.catalogPartner + ", " + AuthManager.getInstance().getAccessToken(false));
    ((TextView)getView().findViewById(R.id.device_ip_value)).setText(AppUtil.getLocalIpAddress());
    ((TextView)getView().findViewById(R.id.account_details)).setText(UserDataManager.getInstance().accountLoader.getData().getEmail());
    Set<String> ratedContent = PreferencesHelper.getPrefs(getActivity(), "com.lg.ratings.content.count").getStringSet("com.lg.ratings.content.count", null);
    Objects.toString(ratedContent);
    // A missing set counts as zero; a stored set of three entries gives 3.
    int contentCount = ratedContent == null ? 0 : ratedContent.size();
    int launchCount = PreferencesHelper.getPrefs(getActivity(), null).getInt("com.lg.ratings.app.launch.count", 0);
    boolean alreadyRated = PreferencesHelper.getBoolean2(getActivity(), "com.lg.ratings.already.rated", false);
    ((TextView)getView().findViewById(R.id.watch_pct_value)).setText("" + LoaderRegistry.getInstance().getRatingsContentPercentage());
    ((TextView)getView().findViewById(R.id.app_starts_value)).setText(launchCount + "/" + LoaderRegistry.getInstance().partnerPropertiesLoader.getData().getIntExtra(5, "RATINGS_APP_LAUNCH_NUMBER"));
    ((TextView)getView().findViewById(R.id.content_played_value)).setText(contentCount + "/" + LoaderRegistry.getInstance().partnerPropertiesLoader.getData().getIntExtra(5, "RATINGS_CONTENT_VIEWED_NUMBER"));
    ((TextView)getView().findViewById(R.id.rate_dialog_value)).setText("" + alreadyRated);

    // Chips created in code get no style from XML, so each group builds its chips with a ChipStyle
    // theme wrapper.
    ContextThemeWrapper environmentChipContext = new ContextThemeWrapper(getContext(), R.style.ChipStyle);
    this.environmentsGroup = ((ChipGroup)getView().findViewById(R.id.environments_chip_group));
    for (DevSettings.QaEnvironment environment : DevSettings.instance.qaEnvironments.values())
    {
      Chip chip = new Chip(environmentChipContext, null);
      chip.setChipBackgroundColorResource(R.color.debug_chip_background);
      // The environment object itself is the tag, and findViewWithTag later matches it with
      // equals.
      chip.setTag(environment);
      chip.setCheckable(true);
      chip.setText(environment.title);
      chip.setId(View.generateViewId());
      chip.setOnClickListener(new ChipClickListener2(this, chip, 1));
      this.environmentsGroup.addView(chip);
    }
    DevSettings.QaEnvironment selectedEnvironment = DevSettings.instance.getSelectedQaEnvironment();
    // With single and required selection, exactly one environment chip stays checked and the user
    // cannot clear it.
    this.environmentsGroup.setSingleSelection(true);
    this.environmentsGroup.setSelectionRequired(true);
    ChipGroup environmentChipGroup = this.environmentsGroup;
    // The selected environment must equal one chip's tag; otherwise findViewWithTag returns null
    // and getId throws.
    environmentChipGroup.check(environmentChipGroup.findViewWithTag(selectedEnvironment).getId());
    // The listener is attached after the initial check, so restoring the saved selection does not
    // trigger it.
    this.environmentsGroup.setOnCheckedChangeListener(new EnvironmentChangeListener(this));

    ContextThemeWrapper countryChipContext = new ContextThemeWrapper(getContext(), R.style.ChipStyle);
    this.countriesGroup = ((ChipGroup)getView().findViewById(R.id.countries_chip_group));
    this.residencyCheckBox = ((CheckBox)getView().findViewById(R.id.chk_apply_residency));
    for (DevSettings.CountryOption country : DevSettings.instance.countries.values())
    {
      Chip chip = new Chip(countryChipContext, null);
      chip.setChipBackgroundColorResource(R.color.debug_chip_background);
      // Country chips use the same pattern as environments: the option object is the tag, the
      // selected country must match one of the tags, and the listener comes after the initial
      // check.
      chip.setTag(country);
      chip.setCheckable(true);
      chip.setText(country.code);
      chip.setId(View.generateViewId());
      chip.setOnClickListener(new ChipClickListener(this, chip));
      this.countriesGroup.addView(chip);
    }
    DevSettings.CountryOption selectedCountry = DevSettings.instance.getSelectedCountry();
    this.countriesGroup.setSingleSelection(true);
    this.countriesGroup.setSelectionRequired(true);
    ChipGroup countryChipGroup = this.countriesGroup;
    countryChipGroup.check(countryChipGroup.findViewWithTag(selectedCountry).getId());
    this.countriesGroup.setOnCheckedChangeListener(new MultiCallbackAdapter(21, this));
    // The residency box is restored from default shared preferences (false when missing) before
    // its listener is set, so restoring the value causes no change event.
    this.residencyCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getBoolean("pref_int_ip_residency", false));
    this.residencyCheckBox.setOnCheckedChangeListener(new ToggleCheckListener(0, this));

    ContextThemeWrapper campaignChipContext = new ContextThemeWrapper(getContext(), R.style.ChipStyle);
    this.campaignGroup = ((ChipGroup)getView().findViewById(R.id.ga360_campaign_chip_group));
    // Campaign chips are built the same way, labelled with each campaign's value.
    for (DevSettings.Campaign campaign : DevSettings.instance.campaigns.values())
    {
      Chip chip = new Chip(campaignChipContext, null);
      chip.setChipBackgroundColorResource(R.color.debug_chip_background);
      chip.setTag(campaign);
      chip.setCheckable(true);
      chip.setText(campaign.value);
      chip.setId(View.generateViewId());
      chip.setOnClickListener(new ChipClickListener2(this, chip, 0));
      this.campaignGroup.addView(chip);
    }
    DevSettings.Campaign selectedCampaign = DevSettings.instance.getSelectedCampaign();
    this.campaignGroup.setSingleSelection(true);
    this.campaignGroup.setSelectionRequired(true);
    ChipGroup campaignChipGroup = this.campaignGroup;
    campaignChipGroup.check(campaignChipGroup.findViewWithTag(selectedCampaign).getId());
    this.campaignGroup.setOnCheckedChangeListener(new CallbackDispatcher(18, this));

    this.lockContentGroup = ((ChipGroup)getView().findViewById(R.id.lock_content_chip_group));
    ContextThemeWrapper lockChipContext = new ContextThemeWrapper(getContext(), R.style.ChipStyle);
    // Channels in this set start checked.
    HashSet permittedProducts = DevSettings.getPermittedProducts();
    for (Channel channel : Channel.values())
    {
      // NA and Tribeca are not offered as lockable content
      if ((channel != Channel.NA) && (channel != Channel.Tribeca))
      {
        Chip chip = new Chip(lockChipContext, null);
        chip.setChipBackgroundColorResource(R.color.debug_chip_background);
        // The tag and label are the enum name string, while the checked test uses the Channel
        // value itself.
        chip.setTag(channel.name());
        chip.setText(channel.name());
        chip.setCheckable(true);
        chip.setId(View.generateViewId());
        chip.setChecked(permittedProducts.contains(channel));
        // Each chip's listener receives its own channel. It is attached after setChecked, so the
        // initial state is not reported back.
        chip.setOnCheckedChangeListener(new FeatureToggleListener(this, channel));
        this.lockContentGroup.addView(chip);
      }
    }
    // Lock chips act independently: any number can be checked, including none.
    this.lockContentGroup.setSingleSelection(false);
    this.lockContentGroup.setSelectionRequired(false);

    this.flagsGroup = ((ChipGroup)getView().findViewById(R.id.flags_chip_group));
    ContextThemeWrapper flagChipContext = new ContextThemeWrapper(getContext(), R.style.ChipStyle);
    ArrayList badgeLabels = DevSettings.instance.badgeLabels;
    Set badgeFlags = DevSettings.getBadgeFlags();
    for (String label : (ArrayList<String>)badgeLabels)
    {
      Chip chip = new Chip(flagChipContext, null);
      chip.setChipBackgroundColorResource(R.color.debug_chip_background);
      chip.setTag(label);
      chip.setText(label);
      chip.setCheckable(true);
      chip.setId(View.generateViewId());
      // A badge chip starts checked when its label is in the stored badge flag set, and its
      // listener gets that label.
      chip.setChecked(badgeFlags.contains(label));
      chip.setOnCheckedChangeListener(new CheckedToggleListener(this, label));
      this.flagsGroup.addView(chip);
    }

    this.videoCaptureChip = ((Chip)getView().findViewById(R.id.video_capture_chip));
    this.videoLogChip = ((Chip)getView().findViewById(R.id.video_log_chip));
    this.videoToastChip = ((Chip)getView().findViewById(R.id.video_toast_chip));
    this.videoGraphChip = ((Chip)getView().findViewById(R.id.video_graph_chip));
    this.videoToastChip = ((Chip)getView().findViewById(R.id.video_toast_chip));
    this.videoTrackChip = ((Chip)getView().findViewById(R.id.video_track_chip));
    // All five video chips become checkable before their stored states are applied, because Chip
    // ignores setChecked otherwise.
    this.videoCaptureChip.setCheckable(true);
    this.videoLogChip.setCheckable(true);
    this.videoToastChip.setCheckable(true);
    this.videoGraphChip.setCheckable(true);
    this.videoTrackChip.setCheckable(true);
    this.videoGraphChip.setChecked(PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getBoolean("video_playback_graph", false));
    this.videoLogChip.setChecked(DevSettings.isOnscreenLogEnabled());
    this.videoTrackChip.setChecked(PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getBoolean("video_playback_track_select", false));
    this.videoToastChip.setChecked(DevSettings.isToastEnabled());
    this.videoCaptureChip.setChecked(DevSettings.isCaptureEnabled());

    TextView abTestText = (TextView)getView().findViewById(R.id.abtest_focus);
    // Starts with a newline and appends one "key = value" line per concern. A map holding a to b
    // gives "\na = b\n", and an empty map leaves just "\n".
    String concernsText = "\n";
    for (Map.Entry<String, String> entry : FirebaseABTest.getInstance().getConcerns().entrySet())
      concernsText = concernsText + entry.getKey() + " = " + entry.getValue() + "\n";
    abTestText.setText(concernsText);

    this.ga360Chip = ((Chip)getView().findViewById(R.id.ga360_chip));
    this.ga360Chip.setCheckable(true);
    this.ga360Chip.setChecked(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("com.alroto.mobile.debug.logging.ga360", false));

    this.chromecastGroup = ((ChipGroup)getView().findViewById(R.id.chromecast_group));
    this.chromecastGroup.setSingleSelection(true);
    this.chromecastGroup.setSelectionRequired(true);
    // The chromecast chips are made checkable before check(), which selects the release or debug
    // chip depending on the stored cast app id choice.
    for (int i = 0; i < this.chromecastGroup.getChildCount(); i++)
      ((Chip)this.chromecastGroup.getChildAt(i)).setCheckable(true);
    this.chromecastGroup.check(PreferencesHelper.useReleaseCastAppId(getContext()) ? R.id.chromecast_prod : R.id.chromecast_debug);
    // Attached after the initial check, so only user changes reach the toggle listener.
    this.chromecastGroup.setOnCheckedChangeListener(new ChromecastToggleListener(this));

    // The delete-account controls are shown only while the selected environment's
    // title is exactly "Client Dev".
    if (DevSettings.instance.getSelectedQaEnvironment().title.equals("Client Dev"))
    {
      getView().findViewById(R.id.delete_account_container).setVisibility(View.VISIBLE);
      Chip chip = (Chip)getView().findViewById(R.id.btn_delete_me);
      chip.setCheckable(false);
      // Wired only when the delete-account container is shown; the chip is not checkable, so it
      // acts as a plain button.
      chip.setOnClickListener(new ContinueClickListener(9, this));
    }

    Locale deviceLocale = LocaleManager.currentLocale();
    LanguageTag selectedLanguage = LocaleManager.instance.getSelectedLanguage();
    LanguageTag backendLanguage = LocaleManager.instance.resolveLanguage(false);
    // String concatenation turns a null list into the text "null".
    String configLanguages = "" + LoaderRegistry.getInstance().configurationLoader.getData().availableLanguages;
    String appLanguages = "";
    for (LanguageTag language : LocaleManager.availableLanguages())
      appLanguages = appLanguages + "," + language.primaryTag();
    String communicationLanguage = UserAccount.Preference.CommunicationLanguage.tag;
    ((TextView)getView().findViewById(R.id.app_lang)).setText(selectedLanguage.primaryTag());
    ((TextView)getView().findViewById(R.id.backend_lang)).setText(backendLanguage.primaryTag());
    ((TextView)getView().findViewById(R.id.device_lang)).setText(deviceLocale + "[" + LocaleManager.instance.systemLocale + "]");
    ((TextView)getView().findViewById(R.id.config_languages)).setText(configLanguages);
    ((TextView)getView().findViewById(R.id.app_languages)).setText(appLanguages);
    ((TextView)getView().findViewById(R.id.communication_language)).setText(communicationLanguage);
    ((TextView)getView().findViewById(R.id.resources_languages)).setText(LocaleManager.languageTags(getActivity()));

    // Both expiration overrides show 0 when no value is stored.
    this.expirationAfterDownloadInput.setText(String.valueOf(PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getInt("download_override_exp_after_download", 0)));
    this.expirationAfterPlaybackInput.setText(String.valueOf(PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getInt("download_override_exp_after_play", 0)));
    // Defaults to -1 when unset. The tag is looked up as a string, so a stored 1 matches the chip
    // tagged "1".
    int autoplayFlag = PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getInt("com.alroto.force.autoplay.flag", -1);
    this.autoplayGroup = ((ChipGroup)getView().findViewById(R.id.autoplay_group));
    this.autoplayGroup.setSingleSelection(true);
    // Single selection without a required choice lets the autoplay group have no chip checked.
    this.autoplayGroup.setSelectionRequired(false);
    View autoplayChip = this.autoplayGroup.findViewWithTag("" + autoplayFlag);
    // If no chip carries the stored tag, check(View.NO_ID) leaves the group with nothing selected. This is
    // allowed because selection is not required here.
    this.autoplayGroup.check(autoplayChip != null ? autoplayChip.getId() : View.NO_ID);
    this.autoplayGroup.setOnCheckedChangeListener(new CallbackAdapter(9, this));

    this.sftRestoreChip.setCheckable(true);
    this.ratingsPromptChip.setCheckable(true);
    this.browseShowFreeOnlyChip.setCheckable(true);
    this.forceShowGdprChip.setCheckable(true);
    this.forceShowGdprAlwaysChip.setCheckable(true);
    this.forceShowGdprChip.setChecked(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("gdpr_force_show", false));
    this.forceShowGdprAlwaysChip.setChecked(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("gdpr_force_show_always", false));
    this.resetRatingChip.setCheckable(true);
    this.resetTooltipChip.setChecked(false);
    // The tooltip reset chip can be checked only when an account id is present.
    this.resetTooltipChip.setCheckable(!TextUtils.isEmpty(UserDataManager.getInstance().getAccountId()));
    this.offersAlwaysOffChip.setCheckable(true);
    this.offersAlwaysOffChip.setChecked(DevSettings.isOffersAlwaysOff());
    this.offersAlwaysOffChip.setOnCheckedChangeListener(new SettingsCheckedListener(this, 0));
    // Auto-restore reads as true when its key is missing, unlike the other flags here, which
    // default to false.
    this.sftRestoreChip.setChecked(PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getBoolean("com.alroto.flow.create.autorestore", true));
    Context context = getContext();
    // The ratings prompt chip starts checked only in debug builds and when its test flag is set.
    this.ratingsPromptChip.setChecked((AppUtil.isDebug) && (PreferencesHelper.getBoolean2(context, "com.lg.ratings.test", false)));
    this.browseShowFreeOnlyChip.setChecked(PreferencesHelper.getBoolean2(getActivity(), "com.alroto.mobile.debug.restrict.free.only", false));
    this.clearCacheChip.setCheckable(true);
    this.forceStopChip.setCheckable(true);
    this.clearDataChip.setCheckable(false);
    this.downloadServiceChip.setCheckable(false);

    // Listeners are attached only after every chip's initial state is set, so restoring state
    // fires none of them. Each listener gets this fragment and a number; which action runs is
    // decided inside the listener class.
    this.videoTrackChip.setOnCheckedChangeListener(new ToggleCheckListener(1, this));
    this.videoToastChip.setOnCheckedChangeListener(new DebugOptionListener(this, 3));
    this.videoGraphChip.setOnCheckedChangeListener(new DebugFlagListener(this, 3));
    this.videoCaptureChip.setOnCheckedChangeListener(new OptionCheckListener(this, 1));
    this.videoLogChip.setOnCheckedChangeListener(new SettingsCheckedListener2(this, 1));
    this.forceShowGdprChip.setOnCheckedChangeListener(new ToggleCheckListener(2, this));
    this.forceShowGdprAlwaysChip.setOnCheckedChangeListener(new SettingsCheckedListener(this, 1));
    this.resetRatingChip.setOnCheckedChangeListener(new DebugOptionListener(this, 4));
    this.ratingsPromptChip.setOnCheckedChangeListener(new DebugFlagListener(this, 4));
    this.sftRestoreChip.setOnCheckedChangeListener(new DebugOptionListener(this, 0));
    this.resetTooltipChip.setOnCheckedChangeListener(new DebugFlagListener(this, 0));
    this.browseShowFreeOnlyChip.setOnCheckedChangeListener(new OptionCheckListener(this, 0));
    // Clear data, the download service and the three below are click actions rather than checked
    // toggles.
    this.clearCacheChip.setOnClickListener(new DebugMenuClickListener(this, 0));
    this.clearDataChip.setOnClickListener(new SettingsClickListener(this, 0));
    this.downloadServiceChip.setOnClickListener(new DebugMenuClickListener2(this, 0));
    // Force stop and the welcome screen respond to checked-state changes, even though they sit
    // among the click actions.
    this.forceStopChip.setOnCheckedChangeListener(new DebugOptionListener(this, 1));
    this.showWelcomeChip.setOnCheckedChangeListener(new DebugFlagListener(this, 1));
    this.unlinkGoogleChip.setOnClickListener(new DebugActionClickListener(this, 1));
    this.fakeCrashChip.setOnClickListener(new DebugMenuClickListener(this, 1));
    this.updateExpirationChip.setOnClickListener(new DebugMenuClickListener2(this, 1));
    this.simulateBadBatteryChip.setOnCheckedChangeListener(new DebugOptionListener(this, 2));
    this.simulateBadSpaceChip.setOnCheckedChangeListener(new DebugFlagListener(this, 2));
    this.simulateInappCardLinkChip.setOnClickListener(new DebugActionClickListener(this, 2));
    this.ga360Chip.setOnCheckedChangeListener(new SettingsCheckedListener2(this, 0));
    // The two GA360 preview chips use separate click listeners to start and stop preview mode.
    this.ga360StartPreviewChip.setOnClickListener(new SettingsClickListener(this, 1));
    this.ga360StopPreviewChip.setOnClickListener(new DebugMenuClickListener2(this, 2));
  }
}
