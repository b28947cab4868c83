/*
 * Settings record with a mode sub-record, three strings and four n2_2 lists, using the same shared
 * default-instance pattern as ScanOptions and ScanResult. Unlike those two, it keeps a memoized
 * initialization byte, which v reports for method 1 and rewrites for unlisted method numbers. The
 * constructor points all four lists at the same v3_2.d object.
 */
package app.scan.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.n2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.w0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.w3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.x0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.z0_2;

public final class ScanSettings extends g2_2 implements m3_2 {
    private static final ScanSettings DEFAULT_INSTANCE;
    private int bitField0;
    private x0_2 mode;
    /**
     * Starts at 2. v later sets it to 1 or 0, and case 1 returns whatever value it currently
     * holds.
     */
    private byte memoizedIsInitialized = (byte) 2;
    private String name = "";
    private String code = "";
    private n2_2 formatsA;
    private n2_2 formatsB;
    private n2_2 formatsC;
    private n2_2 formatsD;
    private String extra = "";

    static {
        ScanSettings instance = new ScanSettings();
        DEFAULT_INSTANCE = instance;
        g2_2.q(ScanSettings.class, instance);
    }

    public ScanSettings() {
        // Runs for every instance, including DEFAULT_INSTANCE, which the static block builds with
        // this constructor.
        v3_2 empty = v3_2.d;
        this.formatsA = empty;
        this.formatsB = empty;
        this.formatsC = empty;
        this.formatsD = empty;
    }

    // Generated-message operations, selected by method number.
    @Override
    public final Object v(g2_2 arg, int method) {
        switch (method) {
            case 1:
                return memoizedIsInitialized;
            case 3:
                return new w3_2(
                    DEFAULT_INSTANCE,
                    "",
                    new Object[] { "", "", "", "", "", z0_2.class, "", ScanOptions.class, "", "", w0_2.class, "" });
            case 4:
                return new ScanSettings();
            case 5:
                return new com.google.android.gms.internal.mlkit_vision_barcode_bundled.c_2(null);
            case 6:
                return DEFAULT_INSTANCE;
            default:
                // Any method number other than 1 and 3 to 6 records whether arg was non-null. For
                // example, v(null, 2) stores 0, and v(x, 1) then returns 0 until a later call
                // stores 1.
                memoizedIsInitialized = arg != null ? (byte) 1 : (byte) 0;
                return null;
        }
    }

    public static ScanSettings getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ScanSettings getInstance() {
        return DEFAULT_INSTANCE;
    }

    public final x0_2 getMode() {
        // A null mode is replaced by x0_2.x() on each read rather than stored.
        return mode == null ? x0_2.x() : mode;
    }

    public final String getName() {
        return name;
    }

    public final String getCode() {
        return code;
    }

    public final n2_2 getFormatsA() {
        return formatsA;
    }

    public final n2_2 getFormatsB() {
        return formatsB;
    }

    public final n2_2 getFormatsC() {
        return formatsC;
    }

    public final n2_2 getFormatsD() {
        return formatsD;
    }
}
