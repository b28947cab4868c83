/*
 * Maps subscription sub-fragment ids to fragments and toolbar titles. Id 106 creates the detail
 * fragment and is also the default; 107 creates the resume fragment. Both ids share one title
 * string, and unknown ids give null. shouldHandleBack returns true only for the detail fragment.
 */
package com.alroto.handheld.ui;

import androidx.fragment.app.Fragment;

import com.alroto.starzplay.android.R;

public class SubscriptionTabsAdapter extends SubsettingsContainerFragment {

    @Override
    public int getFragmentId() {
        return 105;
    }

    @Override
    public Fragment createSubFragment(int id) {
        switch (id){
            case 106:
                return new SubscriptionDetailFragment();
            case 107:
                return new SubscriptionResumeFragment();
        }
        return null;
    }

    @Override
    public String getToolbarTitle(int id) {
        switch (id){
            case 106:
                return getString(R.string.subscription_details);
            case 107:
                return getString(R.string.subscription_details);
        }
        return null;
    }

    @Override
    public int getDefaultIndex() {
        return 106;
    }

    @Override
    public boolean shouldHandleBack(Fragment fragment) {
        return fragment instanceof SubscriptionDetailFragment;
    }
}
