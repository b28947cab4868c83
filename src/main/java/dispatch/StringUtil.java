package dispatch;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return the two strings joined, a null part reading as "null" as in plain concatenation
     */
    public static String concat(String first, String second) {
        return first + second;
    }
}
