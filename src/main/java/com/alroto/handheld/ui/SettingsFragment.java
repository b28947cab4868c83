/*
 * Hosts the settings screen in one of two layouts. When the view contains a settings_list pane,
 * the list sits beside the subsetting pane. Otherwise the list and the sections share subsetting.
 * showSection maps an integer index either to a child fragment placed in subsetting under the tag
 * "a3" or to a direct action: opening the FAQ, switching plan, or starting a LookupOperation whose
 * result onChanged turns into an account web page carrying a token. onBackPressed and
 * restoreSettingsList move between the list and a section. Their transactions and follow-up
 * actions are posted to pausableExecutor, which is paused in onPause and resumed in onResume.
 * Tapping the list's email text opens a mail chooser addressed to support.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.alroto.android.starzcommon.StarzCommonNav;
import com.alroto.android.starzcommon.operationhelper.LookupOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamProperty;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;
import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.content.BridgeSettings;
import app.dispatch.ActionRunnable;
import com.alroto.handheld.DeferredCallback;
import app.imageloading.BackPressHandler;
import app.imageloading.PausableExecutor;

import java.util.Objects;

public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, BackPressHandler
        , PausableExecutor.PausableExecutorProvider, MiscActivity.FragmentIdProvider, ToolbarHelper.ToolbarProvider, Observer<OperationViewModel.State>
{
    /**
     * Tag that marks the list child fragment in every lookup and replace, taken from
     * SettingsListFragment's simple name.
     */
    public static final String TAG = SettingsListFragment.class.getSimpleName();
    public final PausableExecutor pausableExecutor;
    /**
     * Index of the section shown or requested; showSection falls back on it when given a position
     * of zero or less.
     */
    public int currentIndex;
    public SettingsFragment ()
    {
        AppUtil.describeObject (this);
        pausableExecutor = new PausableExecutor (this);
    }

    @Override
    public int getFragmentId ()
    {
        return 101;
    }

    @Override
    public PausableExecutor getPausableExecutor ()
    {
        return pausableExecutor;
    }

    /**
     * True only when the activity holding p has a SettingsFragment that is lifecycle ready and
     * whose view has the settings_list pane. p must be a Fragment or the cast throws.
     */
    public static boolean canShowSettingsButton (MiscActivity.FragmentIdProvider p)
    {
        FragmentActivity activity = ((Fragment)p).getActivity ();
        SettingsFragment settingsFragment = AppUtil.findFragmentOfType (activity, SettingsFragment.class);
        if (!AppUtil.isLifecycleReady (settingsFragment, false))
        {
            return false;
        }

        return settingsFragment.getView ().findViewById (R.id.settings_list) != null;
    }

    /**
     * The account entry of the settings (108) is offered only to a signed-in user, and a limited
     * account has no account of its own to manage, so screens hide their account button then.
     */
    public static boolean canManageAccount (MiscActivity.FragmentIdProvider p)
    {
        AuthManager authManager = AuthManager.getInstance ();
        return authManager.isAuthenticated () && !authManager.isLimitedAccount ();
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated (view, savedInstanceState);
        AppUtil.bundleToMap (getArguments ()).toString ();
        AppUtil.bundleToMap (savedInstanceState).toString ();
        // Only a fresh start reads openAt; after recreation the saved child fragments are kept and
        // only the list placement is checked.
        if (savedInstanceState == null)
        {
            if (getArguments () != null)
            {
                int openAt = getArguments ().getInt ("openAt", 0);
                currentIndex = openAt;
                // Trace: openAt 113 maps to 111, so SettingsTabsFragment opens with a copy of the
                // arguments. An index in no group, such as 117, is kept and passed straight to
                // showSection. An openAt of 0 falls through to the default below.
                if (openAt > 0)
                {
                    // a requested sub-page opens in the section that hosts it
                    if (openAt == 115
                            || openAt == 113
                            || openAt == 114
                            || openAt == 112
                    )
                    {
                        currentIndex = 111;
                    }
                    else if (openAt == 110
                            || openAt == 109)
                    {
                        currentIndex = 108;
                    }
                    else if (openAt == 106 || openAt == 107)
                    {
                        currentIndex = 105;
                    }
                    else if (openAt == 130 || openAt == 119 || openAt == 128
                            || openAt == 120 || openAt == 127 || openAt == 116)
                    {
                        currentIndex = 129;
                    }

                    showSection (-1, new Bundle (getArguments ()));
                    // Registered here because the return skips the call at the end of the method.
                    OperationViewModel.observe (this, this, LookupOperation.class);
                    return;
                }
            }

            // With no requested section, only the two-pane layout opens a section at once, the
            // tabs at 111; single pane keeps just the list.
            if (view.findViewById (R.id.settings_list) != null)
            {
                currentIndex = 111;
                showSection (-1, null);
            }
        }
        else
        {
            restoreSettingsList (false);
        }

        // Delivers the state of the LookupOperation started by index 108 to onChanged.
        OperationViewModel.observe (this, this, LookupOperation.class);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate (R.layout.settings_fragment_main, null);
        // The list fragment is added only on first creation, into subsetting on single pane or
        // settings_list on two-pane; after recreation the child fragment manager restores it.
        if (savedInstanceState == null)
        {
            FragmentTransaction transaction = getChildFragmentManager ().beginTransaction ();

            Fragment fragment;

            if (viewGroup.findViewById (R.id.settings_list) == null)
            {
                fragment = new SettingsListFragment ();
                transaction.replace (R.id.subsetting, fragment, TAG);
            }
            else
            {
                fragment = new SettingsListFragment ();
                transaction.replace (R.id.settings_list, fragment, TAG);
            }

            transaction.commit ();
        }

        return viewGroup;
    }

    @Override
    public void onResume ()
    {

        super.onResume ();

        EventStreamScreen group = EventStreamScreen.settings_menu;
        EventStream.getInstance ().sendViewedScreenEvent (group);
        BaseGoogleAnalytics.getInstance ().sendScreenViewEvent (AnalyticsScreen.settings_menu, true);

        // Lets queued transactions and actions run again after onPause set paused.
        getPausableExecutor ().resume ();
    }

    @Override
    public void onPause ()
    {
        pausableExecutor.paused = true;
        super.onPause ();
    }

    /**
     * The do-while(false) is a breakable block: each known index either creates a fragment or runs
     * its action and breaks. An unknown index refreshes the toolbar and returns. currentIndex
     * changes only when a fragment is created. Trace: position 105 creates
     * SubscriptionTabsAdapter, sets currentIndex to 105 and places it in subsetting as "a3", while
     * position -1 reuses the stored index.
     */
    public void showSection (int position, Bundle args)
    {
        int index = position;
        int lastIndex = currentIndex;
        if (index <= 0)
        {
            index = lastIndex;
        }

        Fragment fragmentToStart = null;

        do
        {
            if (index == 111)
            {
                fragmentToStart = new SettingsTabsFragment ();
                break;
            }

            if (index == 117)
            {
                EventStream.getInstance ().sendNavigatedSettingsEvent (EventStreamProperty.settings_navigation_item_faq);
                FragmentActivity target = getActivity ();
                String url = LoaderRegistry.getInstance ().getFaqUrl();
                HandheldUiUtils.openUrl (target, url);
                break;
            }

            if (index == 108)
            {
                // Starts the account lookup; the page opens later from onChanged, not here.
                OperationViewModel.submitParam (this, this, LookupOperation.class, null);
                break;
            }

            if (index == 105)
            {
                fragmentToStart = new SubscriptionTabsAdapter ();
                break;
            }

            if (index == 124
            )
            {
                EventStream.getInstance ().sendSwitchedPlanEvent ();
                StarzCommonNav.navigate(this, 5);
                break;
            }

            if (index == 129 ||
                    index == 130
            )
            {
                fragmentToStart = new GdprFragmentFactory ();
                break;
            }

            updateToolbar();
            return;
        } while (false);

        if (fragmentToStart != null)
        {
            currentIndex = index;

            if (args != null)
            {
                fragmentToStart.setArguments (args);
            }

            fragmentToStart.toString ();
            AppUtil.bundleToMap (fragmentToStart.getArguments ()).toString ();

            FragmentTransaction transaction = getChildFragmentManager ().beginTransaction ();

            transaction.replace (R.id.subsetting, fragmentToStart, "a3")
                    ;

            transaction.commit ();

            // The follow-up action is queued on the executor rather than run directly, so it waits
            // while the fragment is paused.
            ActionRunnable runnable = new ActionRunnable (17, this);

            pausableExecutor.post (runnable);
        }
    }

    /**
     * Uses the row id, not the position, as the section index. Ids of zero or less, or a missing
     * list fragment, are ignored.
     */
    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id)
    {
        SettingsListFragment settingsListFragment = AppUtil.findFragmentByTagOrId (this, SettingsListFragment.class, TAG, -1);

        if (settingsListFragment != null && id > 0)
        {
            showSection ((int)id, null);
        }
        else
        {
            Objects.toString (view);
            Objects.toString (settingsListFragment);
        }
    }

    /**
     * Tries in order: the section's own back handling, then popping the child back stack and
     * putting the list back, then restoreSettingsList(true). The toolbar is refreshed whatever the
     * outcome.
     */
    @Override
    public boolean onBackPressed ()
    {
        boolean handled = false;
        Fragment fragment = AppUtil.findFragmentByTagOrId (this, null, "a3", R.id.subsetting);
        Objects.toString (fragment);

        do
        {
            if (fragment instanceof BackPressHandler)
            {
                BackPressHandler handler = (BackPressHandler) fragment;
                if (handler.onBackPressed ())
                {
                    handled = true;
                    break;
                }
            }

            if (getChildFragmentManager ().getBackStackEntryCount () > 0)
            {
                getChildFragmentManager ().popBackStackImmediate ();

                restoreSettingsList (false);
                handled = true;
                break;
            }

            handled = restoreSettingsList (true);
        } while (false);

        updateToolbar ();

        return handled;
    }

    /**
     * Returns true only when a back press on single pane replaces a shown section with the list,
     * and otherwise false so the back press propagates. The transaction is posted through a
     * DeferredCallback on the executor even when no operation was added to it.
     */
    public boolean restoreSettingsList (boolean backPressed)
    {
        Fragment settingsListFragment = AppUtil.findFragmentByTagOrId (this, SettingsListFragment.class, TAG, -1);
        Fragment sectionFragment = AppUtil.findFragmentByTagOrId (this, null, "a3", R.id.subsetting);
        FragmentTransaction transaction = getChildFragmentManager ().beginTransaction ();
        View root = getView ();
        root.findViewById (R.id.settings_list);
        if (settingsListFragment != null)
        {
            settingsListFragment.getId ();
        }

        getChildFragmentManager ().getBackStackEntryCount ()
        ;
        View v = getView ().findViewById (R.id.settings_list);
        boolean ret = false;
        // Two-pane case where the list is absent or still sits in subsetting, as after switching
        // from single pane: the list moves into settings_list, and with no back stack and no
        // section the tabs at 111 open.
        if (v != null && (settingsListFragment == null || settingsListFragment.getId () == R.id.subsetting))
        {
            if (settingsListFragment != null)
            {
                transaction.remove (settingsListFragment);
            }
            transaction.replace (R.id.settings_list, new SettingsListFragment (), TAG);
            if (getChildFragmentManager ().getBackStackEntryCount () == 0 && sectionFragment == null)
            {
                currentIndex = 111;
                showSection (-1, null);
            }
        }
        else if (getView ().findViewById (R.id.settings_list) == null && (settingsListFragment == null || settingsListFragment.getId () == R.id.settings_list)
                && getChildFragmentManager ().getBackStackEntryCount () == 0
                && (sectionFragment == null || sectionFragment.getChildFragmentManager ().getBackStackEntryCount () == 0)
        )
        {
            if (backPressed && sectionFragment != null)
            {
                ret = true;
            }
            if (settingsListFragment != null)
            {
                transaction.remove (settingsListFragment);
            }
            if (!backPressed && sectionFragment != null)
            {
                // The kept section must implement FragmentIdProvider or the cast throws; its id
                // becomes the current index.
                currentIndex = ((MiscActivity.FragmentIdProvider)sectionFragment).getFragmentId ();
            }
            else
            {
                transaction.replace (R.id.subsetting, new SettingsListFragment (), TAG);
            }
        }

        {
            DeferredCallback runnable = new DeferredCallback (transaction, 16);
            pausableExecutor.post (runnable);
        }
        return ret;
    }

    public void updateToolbar ()
    {
        if (getActivity () instanceof BaseActivity)
        {

            String id = "SettingsFragment";
            ((BaseActivity)getActivity ()).adjustToolbar (id, true);
        }
    }

    /**
     * Two-pane always shows the Settings title. On single pane, the child FragmentIdProvider
     * supplies its own helper if it is a ToolbarProvider; otherwise the title is chosen by the
     * child's type.
     */
    @Override
    public ToolbarHelper getToolbarHelper ()
    {
        Fragment fragment = (Fragment) AppUtil.findFragmentOfType (this, MiscActivity.FragmentIdProvider.class);
        String title = getString (R.string.settings);

        if (getView ().findViewById (R.id.settings_list) == null)
        {
            if (fragment instanceof ToolbarHelper.ToolbarProvider)
            {
                return ((ToolbarHelper.ToolbarProvider)fragment).getToolbarHelper ();
            }

            if (fragment instanceof SubscriptionDetailFragment)
            {
                title = getString (R.string.subscription_details);
            }
            else
            if (fragment instanceof SubscriptionResumeFragment)
            {
                title = getString (R.string.subscription_resume);
            }
            else
            if (fragment instanceof LegalFragment || fragment instanceof GdprFragmentFactory)
            {
                title = getString (R.string.legal);
            }
        }

        ToolbarHelper toolbarHelper = new ToolbarHelper (this);
        toolbarHelper.title = title;
        return toolbarHelper;
    }

    @Override
    public void onChanged (OperationViewModel.State state)
    {
        // An error prompt cancels the operation. Every other state calls start, after first
        // opening the page when the operation has gone idle following success.
        OperationViewModel.OperationState operation = state.owner;
        operation.owner.logState ();
        if (state == operation.errorPromptNeeded)
        {
            operation.cancel(this);
        }
        else
        {
            if (state == operation.idle && getActivity () != null)
            {
                if (operation.getLastStateIfIdle () == operation.success)
                {
                    OperationViewModel viewModel = operation.owner;
                    if (viewModel instanceof LookupOperation)
                    {
                        LookupOperation lookup = (LookupOperation)viewModel;
                        BridgeSettings bridge = lookup.result;
                        // Cleared before use so one lookup result opens the page only once.
                        lookup.result = null;
                        if (bridge != null)
                        {
                            FragmentActivity context = getActivity ();
                            // Trace: template base/{language}/settings with language en and token
                            // T gives base/en/settings?token=T.
                            String url = bridge.mobileUrlSettings.replace ("{language}", bridge.preferredLanguage);
                            url += "?token=" + bridge.bridgeToken;
                            HandheldUiUtils.openUrl (context, url);
                        }
                    }
                }
            }

            operation.start (this);
        }
    }

    @Override
    public void onClick (View v)
    {
        // Only a click on the list's email text acts; any other view, or a missing list fragment,
        // does nothing.
        SettingsListFragment settingsListFragment = AppUtil.findFragmentByTagOrId (this, SettingsListFragment.class, TAG, -1);
        Objects.toString (v);
        Objects.toString (settingsListFragment);
        if (settingsListFragment == null)
        {
            return ;
        }

        if (v == settingsListFragment.emailText)
        {
            currentIndex = 9000;

            Context context = getContext ();

            String supportMail = null;

            // A partner supportEmail property overrides the support_email resource.
            if (LoaderRegistry.getInstance ().partnerPropertiesLoader.getData ().getStringExtra ("supportEmail") != null)
            {
                supportMail = LoaderRegistry.getInstance ().partnerPropertiesLoader.getData ().getStringExtra ("supportEmail");
            }
            else
            {
                supportMail = context.getString (R.string.support_email);
            }

            // A mailto SENDTO intent restricts the chooser to mail apps; the subject carries the
            // app name and version.
            Intent i = new Intent (Intent.ACTION_SENDTO, Uri.fromParts ("mailto", supportMail, null));
            i.putExtra (Intent.EXTRA_SUBJECT, getString (R.string.brand_android_app_version_support,getString(com.leanplum.fcm.R.string.app_name) , "v5.5.1 (3172)"));
            i.putExtra (Intent.EXTRA_TEXT, getString (R.string.please_describe_your_issue));
            startActivity (Intent.createChooser (i, "Send email..."));
        }
    }

}
