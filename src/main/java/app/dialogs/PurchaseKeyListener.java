/*
 * Reports a release of the back key on the purchase selector dialog and never consumes the key.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;

public final class PurchaseKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Releasing the back key reports the purchase selector back event.
        if (keyCode == 4 && event.getAction() == 1) {
            BaseFirebase.getInstance().sendPurchaseSelectorBackEvent();
        }
        // Returning false lets the dialog's own key handling run as well.
        return false;
    }
}
