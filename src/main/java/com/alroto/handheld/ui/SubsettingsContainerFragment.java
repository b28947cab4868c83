/*
 * A base fragment that hosts one settings page at a time in its R.id.frame child container.
 * Subclasses supply the pages by index, the default index, toolbar titles and a back-press veto.
 * On first creation it shows the default page, and it posts any different "openAt" page to an
 * executor that is flagged paused in onPause and resumed in onResume. Back presses pop the child
 * back stack or fall back to the default page. The toolbar title is taken from the fragment id of
 * a shown dialog, or else of the current child fragment.
 */
package com.alroto.handheld.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.imageloading.BackPressHandler;
import app.imageloading.PausableExecutor;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.handheld.BaseActivity;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.util.ToolbarHelper;
import com.alroto.starzplay.android.R;

import java.util.Objects;

public abstract class SubsettingsContainerFragment extends Fragment implements ToolbarHelper.ToolbarProvider, BackPressHandler, PausableExecutor.PausableExecutorProvider, MiscActivity.FragmentIdProvider {
    public static final int START_INDEX = 0;
    /**
     * Created with this fragment in the constructor; posted work goes through it and its pause
     * state follows the fragment's pause and resume.
     */
    public final PausableExecutor executor;

    public abstract Fragment createSubFragment(int index);

    public abstract int getDefaultIndex();

    public abstract String getToolbarTitle(int position);

    public abstract boolean shouldHandleBack(Fragment currentFragment);

    public SubsettingsContainerFragment() {
        AppUtil.describeObject(this);
        this.executor = new PausableExecutor(this);
    }

    /**
     * A null page from the subclass means nothing happens. Otherwise the page is added to the
     * frame and the toolbar is adjusted when the host is a BaseActivity.
     */
    public final void showSubsetting(int index, boolean allowAnim) {
        Fragment subFragment = createSubFragment(index);
        if (subFragment == null) {
            return;
        }
        AppUtil.addFragmentTransaction(subFragment, R.id.frame, this, allowAnim, true, null);
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).adjustToolbar("SubsettingsContainer", true);
        }
    }

    @Override
    public final PausableExecutor getPausableExecutor() {
        return this.executor;
    }

    @Override
    public final boolean onBackPressed() {
        // When the subclass vetoes, false is returned and the press is left to the caller.
        if (shouldHandleBack(AppUtil.findFragment(this))) {
            return false;
        }
        // With entries on the child back stack, the child manager pops one entry. Otherwise the
        // default page is shown again. Either way the press is consumed.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStackImmediate();
        } else {
            showSubsetting(getDefaultIndex(), false);
        }
        return true;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean noScroll;
        // Only GdprFragmentFactory (the legal container) gets the no-scroll frame.
        if (this instanceof GdprFragmentFactory) {
            noScroll = true;
        } else {
            noScroll = false;
        }
        return inflater.inflate(noScroll ? R.layout.frame_fragment_noscroll : R.layout.frame_fragment, container, false);
    }

    @Override
    public final void onPause() {
        // The flag is set before the base pause, so work posted from here on is held back.
        this.executor.paused = true;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.executor.resume();
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Runs only on first creation; after a restore the child fragment manager brings back the
        // pages itself.
        if (bundle == null) {
            int defaultIndex;
            // For example, a default of 0 and "openAt" 2 show page 0 at once, then post page 2.
            // With no "openAt", only the default page is shown.
            if (getArguments() != null && getArguments().containsKey("openAt")) {
                defaultIndex = getArguments().getInt("openAt");
            } else {
                defaultIndex = getDefaultIndex();
            }
            getDefaultIndex();
            AppUtil.bundleToMap(getArguments()).toString();
            showSubsetting(getDefaultIndex(), false);
            // The requested page is opened on top of the default one once the executor runs
            if (defaultIndex != getDefaultIndex()) {
                this.executor.post(new DelayedPositionRunnable(this, defaultIndex));
            }
        }
    }

    @Override
    public final ToolbarHelper getToolbarHelper() {
        String title;
        Fragment findFragment = AppUtil.findFragment(this);
        // A dialog of the BaseDialogFragment type wins over the current child. When neither
        // provides a fragment id, the title stays null.
        BaseDialogFragment baseDialogFragment = AppUtil.findFragmentOfType(this, BaseDialogFragment.class);
        if (baseDialogFragment instanceof MiscActivity.FragmentIdProvider) {
            title = getToolbarTitle(((MiscActivity.FragmentIdProvider) baseDialogFragment).getFragmentId());
        } else if (findFragment instanceof MiscActivity.FragmentIdProvider) {
            title = getToolbarTitle(((MiscActivity.FragmentIdProvider) findFragment).getFragmentId());
        } else {
            title = null;
        }
        Objects.toString(findFragment);
        Objects.toString(baseDialogFragment);
        ToolbarHelper toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.title = title;
        return toolbarHelper;
    }
}
