/*
 * Holds one shared InputFilter that drops typed or pasted text containing emoji-like characters.
 */
package app.imageloading;

import android.text.InputFilter;
import android.text.Spanned;

public final class InputFilters {
    private static final class BlockedCharacterFilter implements InputFilter {
        /**
         * Rejects input that contains surrogate or other-symbol characters, such as emoji.
         */
        @Override
        public CharSequence filter(CharSequence text, int start, int end, Spanned dest, int dStart, int dEnd) {
            for (int i = start; i < end; i++) {
                final int characterType = Character.getType(text.charAt(i));
                if (characterType == Character.SURROGATE
                        || characterType == Character.OTHER_SYMBOL) {
                    // Returning an empty string discards the whole chunk from start to end, so
                    // pasting "ab" plus an emoji inserts nothing. Returning null below keeps the
                    // text as typed.
                    return "";
                }
            }
            return null;
        }
    }

    public static final BlockedCharacterFilter stripFilter = new BlockedCharacterFilter();
}
