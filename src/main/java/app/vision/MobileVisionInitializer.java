package app.vision;

import com.google.mlkit.vision.common.internal.MobileVisionBase;

import java.util.concurrent.Callable;

import support.Logger;

public final class MobileVisionInitializer implements Callable {
    /**
     * Shared stateless instance; call() always returns null, so only its side effect matters.
     */
    public static final MobileVisionInitializer instance = new MobileVisionInitializer();

    @Override
    public Object call() {
        // Reading the static field makes sure MobileVisionBase is initialized
        Logger logger = MobileVisionBase.e;
        return null;
    }
}
