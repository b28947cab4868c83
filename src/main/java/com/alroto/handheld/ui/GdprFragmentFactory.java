/*
 * Serves as a container of legal and privacy sub-screens keyed by integer ids, with 130
 * (LegalFragment) as the default. createSubFragment maps each id to a fresh fragment or dialog,
 * and getToolbarTitle supplies titles for only some of those ids. Back handling is claimed only
 * while LegalFragment is the content.
 */
package com.alroto.handheld.ui;

import androidx.fragment.app.Fragment;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;
import app.dialogs.DoNotSellDialog;
import app.dialogs.PrivacyNoticeDialog;
import app.dialogs.WebTextDialog;

public class GdprFragmentFactory extends SubsettingsContainerFragment {
    @Override
    public int getFragmentId() {
        return 129;
    }

    @Override
    public int getDefaultIndex() {
        return 130;
    }

    // index values are the screen ids returned by getFragmentId()
    @Override
    public String getToolbarTitle(int index) {
        switch (index) {
            case 130:
                return getString(R.string.legal);
            case 116:
                // The cookie preferences screen (116) shows an empty title rather than none.
                return "";
            case 127:
                return getString(R.string.do_not_sell_my_info);
        }
        // Ids 128, 119, 120 and any unknown id get null.
        return null;
    }

    @Override
    public boolean shouldHandleBack(Fragment content) {
        return content instanceof LegalFragment;
    }

    @Override
    public Fragment createSubFragment(int index) {
        switch (index) {
            case 130:
                return new LegalFragment();
            case 128:
                return PrivacyNoticeDialog.newInstance(true, true);
            case 119:
                return PrivacyNoticeDialog.newInstance(false, true);
            case 127:
                return DoNotSellDialog.newInstance(null, true);
            case 120:
                // setShowsDialog(false) makes the DialogFragment attach as ordinary embedded
                // content instead of opening a dialog window.
                WebTextDialog policyDialog = BaseDialogFragment.create(WebTextDialog.class, WebTextDialog.WebTextDialogHost.class, null, null, R.style.BASE_INFO_DIALOG);
                policyDialog.setShowsDialog(false);
                return policyDialog;
            case 116:
                return CookiePreferencesFragment.newInstance(null, null);
        }
        // An id with no case yields null, so callers must only pass the ids listed above.
        return null;
    }
}
