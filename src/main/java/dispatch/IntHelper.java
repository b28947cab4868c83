package dispatch;

/**
 * Equality and hash of int fields for hand-written equals/hashCode methods.
 */
public final class IntHelper {
    private IntHelper() {
    }

    public static boolean equal(int a, int b) {
        return a == b;
    }

    public static int hash(int value) {
        return Integer.hashCode(value);
    }
}
