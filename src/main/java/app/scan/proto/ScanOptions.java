/*
 * Message record holding a kind code and three strings. One shared default instance is created in
 * the static block and passed to g2_2.q. getDefaultInstance and getInstance both return that same
 * object, and getKind normalizes the stored code to the range 1 to 3.
 */
package app.scan.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.g2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.m3_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.t0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.w3_2;

public final class ScanOptions extends g2_2 implements m3_2 {
    private static final ScanOptions DEFAULT_INSTANCE;
    private int bitField0;
    private int kind;
    /**
     * All three names start as empty strings, so their getters never return null on a fresh
     * instance.
     */
    private String nameA = "";
    private String nameB = "";
    private String nameC = "";

    static {
        ScanOptions instance = new ScanOptions();
        DEFAULT_INSTANCE = instance;
        g2_2.q(ScanOptions.class, instance);
    }

    public final String getNameA() {
        return nameA;
    }

    public final String getNameB() {
        return nameB;
    }

    public final String getNameC() {
        return nameC;
    }

    // Generated-message operations, selected by method number.
    @Override
    public final Object v(g2_2 arg, int method) {
        // Case 1 always answers 1. Case 3 builds a new w3_2 on every call from the default
        // instance and an array that includes FormatCheck.INSTANCE. Case 4 yields a new empty
        // instance, case 6 yields the shared one, and any unlisted number yields null.
        switch (method) {
            case 1:
                return (byte) 1;
            case 3:
                return new w3_2(
                    DEFAULT_INSTANCE,
                    "",
                    new Object[] { "", "", FormatCheck.INSTANCE, "", "", "" });
            case 4:
                return new ScanOptions();
            case 5:
                return new t0_2(8, null);
            case 6:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public static ScanOptions getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static ScanOptions getInstance() {
        return DEFAULT_INSTANCE;
    }

    public final int getKind() {
        int result = kind;
        // stored values 0..2 map to 1..3; anything else falls back to 1
        int mapped = result == 0 ? 1 : result == 1 ? 2 : result == 2 ? 3 : 0;
        // For example, a stored 2 returns 3, while a stored 5 maps to 0 and falls back to 1.
        return mapped != 0 ? mapped : 1;
    }
}
