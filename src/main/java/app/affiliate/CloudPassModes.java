package app.affiliate;

import com.alroto.starzplay.android.R;

/**
 * The two CloudPass affiliate request modes: 1 lists the CloudPass affiliates, 2 looks up the
 * affiliate of a CloudPass login (its URL holds the activation code).
 */
public final class CloudPassModes {
    public static final int LIST = 1;
    public static final int LOOKUP = 2;

    private CloudPassModes() {
    }

    /**
     * The URL template of mode.
     */
    public static int urlResource(int mode) {
        return mode == LOOKUP ? R.string.urlCloudPassAffiliate : R.string.urlCloudPassAffiliates;
    }
}
