package app.dispatch;

/**
 * Position of a 1-based mode constant among its values (mode 1 is index 0).
 */
public final class EnumIndex {
    private EnumIndex() {
    }

    public static int index(int mode) {
        if (mode < 1)
            throw new IllegalArgumentException("mode " + mode);
        return mode - 1;
    }
}
