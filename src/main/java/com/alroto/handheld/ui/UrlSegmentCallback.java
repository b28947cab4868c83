/*
 * Reads each scanned barcode's raw value as a URI and takes its last path segment as a device
 * code, so a path ending in /ab12 yields ab12. The first non-empty code found while the host is
 * not analyzing sets the host's analyzing flag, goes to AddDeviceFragment.confirmDevice and ends
 * the loop. Later barcodes are ignored while the flag stays set.
 */
package com.alroto.handheld.ui;

import android.net.Uri;
import android.text.TextUtils;

import com.alroto.android.starzcommon.util.AppUtil;

import java.util.List;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class UrlSegmentCallback implements OnSuccessListener<List<Barcode>> {

    public final AddDeviceFragment.BarcodeAnalyzer host;

    public UrlSegmentCallback(AddDeviceFragment.BarcodeAnalyzer host) {

        this.host = host;
    }

    @Override
    public void onSuccess(List<Barcode> result) {
        for (Barcode item : result) {
            final String url = item.getRawValue();
            if (url == null) continue;
            final Uri uri = Uri.parse(url);
            String code = uri!=null ? uri.getLastPathSegment() : null;
            final String logTag = host.fragment.logTag;
            AppUtil.debug(logTag, "URL:", uri);
            if (!TextUtils.isEmpty(code) && !host.analyzing) {
                host.analyzing = true;
                AddDeviceFragment.confirmDevice(host.fragment, code);
                break;
            }
        }
    }
}
