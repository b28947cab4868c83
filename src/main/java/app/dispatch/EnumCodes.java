package app.dispatch;

/**
 * Shared helper of the enums that are kept as int codes (1 = first constant): the code list of
 * such an enum.
 */
public final class EnumCodes {

    private EnumCodes() {
    }

    /**
     * The codes of an enum with the given number of constants, in order: 3 gives [1, 2, 3].
     */
    public static int[] of(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }
}
