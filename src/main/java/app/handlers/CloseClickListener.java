/*
 * One listener class serves several close buttons by kind. The target must have the type its kind
 * casts to: kind 1 with a target that is not an ExpiredDownloadDialog throws ClassCastException on
 * click.
 */
package app.handlers;

import android.view.View;

import app.dialogs.ExpiredDownloadDialog;

/**
 * Close buttons; kind 1 closes the expired-download dialog. Any other kind does nothing.
 */
public final class CloseClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public CloseClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 1:
                ((ExpiredDownloadDialog) this.target).dismiss();
                return;
            default:
                return;
        }
    }
}
