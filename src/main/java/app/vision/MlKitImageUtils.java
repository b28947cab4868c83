package app.vision;

import com.google.android.gms.common.internal.GmsLogger;

public final class MlKitImageUtils {
    public static final MlKitImageUtils instance;

    static {
        // The GmsLogger is built and not kept; the instance is created once at class load.
        new GmsLogger("MLKitImageUtils", "");
        instance = new MlKitImageUtils();
    }
}
