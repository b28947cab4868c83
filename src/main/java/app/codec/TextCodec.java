/*
 * Packs bytes, digit strings and text into sequences of integer code values carried as chars.
 * appendBytes turns each six-byte group into five base-900 values, and appendDigits turns digit
 * runs of up to 44 into base-900 values. encodeText maps characters to base-30 values across four
 * sub-modes and packs them in pairs. All three append to a caller-supplied StringBuilder, and
 * encodeText returns its final sub-mode so a caller can continue from it. The static block builds
 * the INDEX_A and INDEX_B lookup tables from the two alphabets before any method runs.
 */
package app.codec;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class TextCodec {
    public static final byte[] ALPHABET_A = {};
    public static final byte[] ALPHABET_B = {};
    /**
     * Maps a char below 128 to its position in ALPHABET_A, or -1 when it is absent; INDEX_B does
     * the same for ALPHABET_B.
     */
    public static final byte[] INDEX_A = new byte[128];
    public static final byte[] INDEX_B = new byte[128];
    public static final Charset CHARSET = StandardCharsets.ISO_8859_1;


    /**
     * The leading marker depends on the input: a single byte with startMode 0 gets one marker, a
     * length divisible by six gets another, and anything else gets a third.
     */
    public static void appendBytes(byte[] data, int length, int startMode, StringBuilder result) {
        int i;
        if (length == 1 && startMode == 0) {
            result.append('\u0391');
        }
        else if (length % 6 == 0) {
            result.append('\u039c');
        }
        else {
            result.append('\u0385');
        }
        // Each group of six bytes becomes five base-900 values; the rest is written one byte per char
        int chars[] = new int[5];
        // Six bytes form a 48-bit value, which is below 900^5, so five base-900 digits always
        // suffice. For example, length 8 yields five values from the first six bytes plus two raw
        // bytes.
        for (i = 0; length - i >= 6; i += 6) {
            long value = 0;
            for (int j = 0; j < 6; j++) {
                value = (value << 8) + (((int) data[j + i]) & 0xFF);
            }
            int p = 0;
            while (true) {
                if (p < 5) {
                    chars[p] = (int) (value % 900);
                    value /= 900;
                    p++;
                }
                else {
                    break;
                }
            }
            // The digits were produced least significant first, so they are appended from index 4
            // down to 0.
            int i1 = 4;
            while (true) {
                if (i1 >= 0) {
                    result.append((char) chars[i1]);
                    i1--;
                }
                else {
                    break;
                }
            }
        }
        while (i < length) {
            result.append((char) (data[i] & 0xFF));
            i++;
        }
    }

    /**
     * Input must be digits only, or the BigInteger parse throws. Length 0 appends nothing, and
     * length 50 is split into groups of 44 and 6.
     */
    public static void appendDigits(int offset, int length, String text, StringBuilder result) {
        BigInteger n900 = BigInteger.valueOf(900);
        BigInteger zero = BigInteger.valueOf(0);
        StringBuilder stringBuilder = new StringBuilder(length / 3 + 1);

        int index = 0;
        while (index < length) {
            stringBuilder.setLength(0);
            int count = Math.min(44, length - index);
            // A leading "1" keeps leading zeros of the group
            BigInteger n = new BigInteger("1" + text.substring(offset + index, offset + index + count));

            while (true) {
                // Worked example: digits 007 give n = 1007, which yields 107 and then 1, appended
                // in reverse as 1, 107.
                stringBuilder.append((char) n.mod(n900).intValue());
                n = n.divide(n900);
                if (n.equals(zero)) {
                    break;
                }
            }

            for (int i = stringBuilder.length(); --i >= 0; ) {
                result.append(stringBuilder.charAt(i));
            }

            index += count;
        }
    }

    // currentMode: 0 upper case, 1 lower case, 2 table A, any other value table B
    public static int encodeText(CharSequence text, int offset, int count, StringBuilder result, int currentMode) {
        // Builds base-30 values in stringBuilder. Every mode switch uses continue without
        // advancing index, so the same character is re-examined under the new mode. At least one
        // character is processed even when count is 0, because the end test follows the first
        // step.
        StringBuilder stringBuilder = new StringBuilder(count);
        int firstCodeword = 0;
        int index = offset;
        while (true) {
            // Characters other than letters and space must be below 128, or the table lookups
            // throw ArrayIndexOutOfBoundsException.
            char c = text.charAt(index);
            switch (currentMode) {
                case 0:
                    if (isUpperOrSpace(c)) {
                        // Space is value 26 in both upper and lower modes, so it never forces a
                        // switch between them.
                        if (c == 32) {
                            stringBuilder.append('\u001a');
                        }
                        else {
                            stringBuilder.append((char) (c - 65));
                        }
                    }
                    else if (isLowerOrSpace(c)) {
                        stringBuilder.append('\u001b');
                        currentMode = 1;
                        continue;
                    }
                    else if (INDEX_A[c] != -1) {
                        stringBuilder.append('\u001c');
                        currentMode = 2;
                        continue;
                    }
                    else {
                        stringBuilder.append('\u001d');
                        // Value 29 followed by an INDEX_B position covers one character without
                        // leaving the current mode.
                        stringBuilder.append((char) INDEX_B[c]);
                    }
                    break;
                case 1:
                    if (isLowerOrSpace(c)) {
                        if (c == 32) {
                            stringBuilder.append('\u001a');
                        }
                        else {
                            stringBuilder.append((char) (c - 97));
                        }
                    }
                    else if (isUpperOrSpace(c)) {
                        // Here value 27 shifts a single upper-case letter, and the mode stays
                        // lower.
                        stringBuilder.append('\u001b');
                        stringBuilder.append((char) (c - 65));
                    }
                    else if (INDEX_A[c] != -1) {
                        stringBuilder.append('\u001c');
                        currentMode = 2;
                        continue;
                    }
                    else {
                        stringBuilder.append('\u001d');
                        stringBuilder.append((char) INDEX_B[c]);
                    }
                    break;
                case 2:
                    if (INDEX_A[c] != -1) {
                        stringBuilder.append((char) INDEX_A[c]);
                    } else if (isUpperOrSpace(c))
                    {
                        stringBuilder.append('\u001c');
                        currentMode = 0;
                        continue;
                    }
                    else if (isLowerOrSpace(c))
                    {
                        stringBuilder.append('\u001b');
                        currentMode = 1;
                        continue;
                    }
                    else if (index + 1 < count && INDEX_B[text.charAt(index + 1)] != -1) {
                        // Value 25 enters mode 3 only when the next character is also in table B.
                        stringBuilder.append('\u0019');
                        currentMode = 3;
                        continue;
                    }
                    else {
                        stringBuilder.append('\u001d');
                        stringBuilder.append((char) INDEX_B[c]);
                    }
                    break;
                default:
                    if (INDEX_B[c] != -1) {
                        stringBuilder.append((char) INDEX_B[c]);
                    }
                    else {
                        stringBuilder.append('\u001d');
                        // Value 29 leaves table B for upper mode, where this character is then
                        // handled.
                        currentMode = 0;
                        continue;
                    }
                    break;
            }
            index++;
            if (index >= offset + count) {
                // Pairs of values are packed into one codeword in base 30
                int j;
                for (j = 0; j < stringBuilder.length(); j++) {
                    if ((j % 2) != 0) {
                        firstCodeword = 30 * firstCodeword + stringBuilder.charAt(j);
                        result.append((char) firstCodeword);
                    }
                    else {
                        firstCodeword = stringBuilder.charAt(j);
                    }
                }
                // An odd count leaves one value, which is padded with 29. For example, values 0,
                // 1, 2 give codewords 1 and 89.
                if ((j % 2) != 0) {
                    result.append((char) (29 + firstCodeword * 30));
                }
                return currentMode;
            }
        }
    }


    public static boolean isLowerOrSpace(char c) {
        return c == 32 || c >= 'a' && c <= 'z';
    }


    public static boolean isUpperOrSpace(char c) {
        return c == 32 || c >= 'A' && c <= 'Z';
    }

    static {
        // Only positive alphabet entries are indexed, and a later duplicate overwrites an earlier
        // position.
        byte b;
        Arrays.fill(INDEX_A, (byte) -1);
        for (b = 0; b < ALPHABET_A.length; b++) {
            if (ALPHABET_A[b] > 0) {
                INDEX_A[ALPHABET_A[b]] = b;
            }
        }
        Arrays.fill(INDEX_B, (byte) -1);
        for (b = 0; b < ALPHABET_B.length; b++) {
            if (ALPHABET_B[b] > 0) {
                INDEX_B[ALPHABET_B[b]] = b;
            }
        }
    }
}
