package app.vision;

import support.Logger;

public final class MlKitImageUtils {
    public static final MlKitImageUtils instance;

    static {
        // The Logger is built and not kept; the instance is created once at class load.
        new Logger("MLKitImageUtils", "");
        instance = new MlKitImageUtils();
    }
}
