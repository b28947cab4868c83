/*
 * Click handler for debug-screen buttons, where the action code given at construction picks the
 * behaviour and all input is read from the owning DebugFragment. Code 0 reads the checked
 * environment, country and campaign chips, works out whether a restart is needed, shows the wait
 * indicator and hands the save to a background task with a ContentCallbacks built from the same
 * choices. Code 1 dispatches the unlink action to AccountViewModel and confirms with a snackbar.
 * Any other code parses the in-app card link field as a URI and passes the resulting deep link to
 * the application.
 */
package com.alroto.handheld.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.StarzApp;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.starzplay.android.R;

import app.sku.AccountViewModel;
import sd.DevSettings;
import app.imageloading.PreferencesHelper;

public final class DebugActionClickListener implements View.OnClickListener
{
  public final int action;
  public final DebugFragment owner;
  
  public DebugActionClickListener(DebugFragment owner, int type)
  {
    this.action = type;
    this.owner = owner;
  }
  
  @Override
  public final void onClick(View notUsed)
  {
    boolean restart = false;
    switch (action)
    {
      default:
        // An absent or empty link field makes the click do nothing.
        if (owner.inappCardLinkInput == null || TextUtils.isEmpty(owner.inappCardLinkInput.getText()))
          break;
        String uri = owner.inappCardLinkInput.getText().toString();
        Uri parsed = null;
        try
        {
          parsed = Uri.parse(uri);
        }
        catch (Exception e)
        {
          owner.showSnackbar("Error Uri", false, false);
          Toast.makeText(owner.getActivity(), "Error Uri : " + e.getMessage(), Toast.LENGTH_SHORT).show();
          break;
        }
        
        // Only hierarchical URIs go on to deep-link parsing; an opaque one is reported as invalid
        // and dropped.
        if (!parsed.isHierarchical())
        {
          owner.showSnackbar("Error Uri", false, false);
          Toast.makeText(owner.getActivity(), "Invalid Uri", Toast.LENGTH_SHORT).show();
        }
        else
        {
          owner.showSnackbar("Catch Me Handling InApp Card Link", false, false);

          FragmentActivity activity = owner.getActivity();
          IntegrationActivity.DeepLinkData link = IntegrationActivity.parseDeepLink(null, parsed, activity.getResources()).getData();
          // The link is handed to the application only when parsing produced data.
          if (link != null)
            ((StarzApp) activity.getApplication()).handleDeepLink(link, false);
        }
        break;
      case 1:
        AccountViewModel accountViewModel = AccountViewModel.obtain(owner, owner);
        accountViewModel.dispatch(AccountViewModel.AuthAction.CONNECT_ACCOUNT_UNLINK);
        owner.showSnackbar("Unlinked Google Account", false, false);
        break;
      
      case 0:
        // Each chip group needs a checked chip whose tag holds the matching DevSettings type,
        // because the tag is read and cast without a check.
        DevSettings.QaEnvironment qaTag = (DevSettings.QaEnvironment) owner.environmentsGroup.findViewById(owner.environmentsGroup.getCheckedChipId()).getTag();
        DevSettings.CountryOption ctTag = (DevSettings.CountryOption) owner.countriesGroup.findViewById(owner.countriesGroup.getCheckedChipId()).getTag();
        DevSettings.Campaign cpTag = (DevSettings.Campaign) owner.campaignGroup.findViewById(owner.campaignGroup.getCheckedChipId()).getTag();
        
        // Restart is true if either chip is checked, if a chosen option named NONE differs from
        // the stored one, or if the cast choice differs from the preference: a release preference
        // with a chip other than chromecast_prod gives true != false, so restart.
        restart = 
          owner.clearCacheChip.isChecked() || owner.forceStopChip.isChecked() ||
          (qaTag.title.equals("NONE") && DevSettings.instance.getSelectedQaEnvironment() != qaTag) ||
          (ctTag.code.equals("NONE") && DevSettings.instance.getSelectedCountry() != ctTag)||
          ((PreferencesHelper.useReleaseCastAppId(owner.getContext()) != (owner.chromecastGroup.getCheckedChipId() == R.id.chromecast_prod)));

        DevSettings devSettings = DevSettings.instance;
        ContentCallbacks callbacks = new ContentCallbacks(owner, qaTag, ctTag, cpTag);
        ((WaitIndicator) owner.getActivity()).showWait();

        // The wait indicator above assumes the host activity implements WaitIndicator; the task
        // then receives the restart flag, the chosen options and the callbacks.
        AppUtil.backgroundExecutor.execute(new sd.SaveQaEnvironmentTask(devSettings, restart, qaTag, owner, owner.getActivity(), callbacks));
        break;
    }
  }
};
