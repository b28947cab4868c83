package com.alroto.handheld.ui;

import com.alroto.handheld.BaseActivity;

/**
 * App runnables R8 merged into one class; kind picks the action and target is cast to match.
 */
public final class FragmentFollowUp implements Runnable {
    public final int kind;
    public final Object target;

    public FragmentFollowUp(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 14:
                // The affiliate list was handed to the form (handleAuthResult built its adapter);
                // showing the form reads that adapter.
                ((AbstractAffiliateLoginFragment) this.target).showLoginForm();
                return;
            case 17: {
                // After the all-titles fragment was committed, the toolbar is adjusted to it.
                MoreFragment moreFragment = (MoreFragment) this.target;
                ((BaseActivity) moreFragment.getActivity()).adjustToolbar("MoreFragment-refresh", false);
                return;
            }
            default:
                return;
        }
    }
}
