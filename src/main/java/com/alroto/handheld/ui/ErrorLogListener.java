/*
 * Failure listener bound to a barcode analyzer; on failure it reads the owning fragment's log tag
 * and the exception's message.
 */
package com.alroto.handheld.ui;

public final class ErrorLogListener implements com.google.android.gms.tasks.OnFailureListener {
    public final AddDeviceFragment.BarcodeAnalyzer holder;

    public ErrorLogListener(AddDeviceFragment.BarcodeAnalyzer holder) {
        this.holder = holder;
    }

    @Override
    public final void onFailure(Exception e) {
        String logTag = holder.fragment.logTag;
        String errorMessage = e.getMessage();
    }
}
