/*
 * Message record with five strings and two ScanDetails sub-records, following the same
 * default-instance pattern as ScanOptions: a static instance is passed to g2_2.q and returned by
 * both getDefaultInstance and getInstance. The string getters return stored values, which are
 * empty on a fresh instance, and neither details getter hands out a null field directly.
 */
package app.scan.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.w3_2;

public final class ScanResult extends g2_2 implements m3_2 {
    private static final ScanResult DEFAULT_INSTANCE;
    private int bitField0;
    private ScanDetails primaryDetails;
    private ScanDetails secondaryDetails;
    private String title = "";
    private String subtitle = "";
    private String description = "";
    private String footer = "";
    private String label = "";

    static {
        ScanResult instance = new ScanResult();
        DEFAULT_INSTANCE = instance;
        g2_2.q(ScanResult.class, instance);
    }

    public final String getTitle() {
        return title;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getDescription() {
        return description;
    }

    public final String getFooter() {
        return footer;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * An unset primaryDetails is replaced by ScanDetails.getDefaultInstance() on each read rather
     * than stored.
     */
    public final ScanDetails getPrimaryDetails() {
        return primaryDetails == null ? ScanDetails.getDefaultInstance() : primaryDetails;
    }

    /**
     * Applies the same fallback as getPrimaryDetails, but independently, so one details record can
     * be set while the other reads as the default.
     */
    public final ScanDetails getSecondaryDetails() {
        return secondaryDetails == null ? ScanDetails.getDefaultInstance() : secondaryDetails;
    }

    // Generated-message operations, selected by method number.
    @Override
    public final Object v(g2_2 arg, int method) {
        // Case 1 always answers 1. Case 3 describes the fields through a new w3_2 with an
        // eight-element array, and case 5 returns a new h_2 each time. Cases 4 and 6 give a new
        // empty instance and the shared default.
        switch (method) {
            case 1:
                return (byte) 1;
            case 3:
                return new w3_2(
                    DEFAULT_INSTANCE,
                    "",
                    new Object[] { "", "", "", "", "", "", "", "" });
            case 4:
                return new ScanResult();
            case 5:
                return new com.google.android.gms.internal.mlkit_vision_barcode_bundled.h_2(null);
            case 6:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public static ScanResult getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ScanResult getInstance() {
        return DEFAULT_INSTANCE;
    }
}
