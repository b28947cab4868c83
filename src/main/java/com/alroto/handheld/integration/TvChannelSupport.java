package com.alroto.handheld.integration;

import android.content.Context;
import android.media.tv.TvContract;

import androidx.annotation.NonNull;

/**
 * Tells whether the device has the TV provider that home-screen channels and Watch Next rows are
 * published to (Android TV devices have it, phones and tablets do not).
 */
public final class TvChannelSupport {
    private final Context context;

    public TvChannelSupport(@NonNull final Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /**
     * @return true if a content provider answers for the TV provider authority
     */
    public boolean isAvailable() {
        return context.getPackageManager().resolveContentProvider(TvContract.AUTHORITY, 0) != null;
    }
}
