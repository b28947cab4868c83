/*
 * Shared stateless checker, exposed as INSTANCE, whose a method accepts only 0, 1 and 2; for
 * example, a(2) is true while a(3) and a(-1) are false. ScanOptions puts INSTANCE into its case-3
 * array.
 */
package app.scan.proto;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.j2;

public final class FormatCheck implements j2 {
    public static final FormatCheck INSTANCE;

    static {
        FormatCheck format = new FormatCheck();
        INSTANCE = format;
    }

    @Override
    public final boolean a(int format) {
        boolean s = false || format == 0;
        s = s || format == 1;
        s = s || format == 2;
        return s;
    }

}
