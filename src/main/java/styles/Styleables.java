package styles;

import com.alroto.starzplay.android.R;

/**
 * Attribute sets read with obtainStyledAttributes by the custom views. Each array is sorted by
 * attribute id, as obtainStyledAttributes needs, and callers read the values by index.
 */
public final class Styleables {

    private Styleables() {
    }

    /**
     * Text appearance of the animated call-to-action buttons: 0 text size, 1 text color, 2 all
     * caps, 3 font family, 4 letter spacing.
     */
    public static final int[] LINK_TEXT = {
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.textAllCaps,
            android.R.attr.fontFamily,
            android.R.attr.letterSpacing
    };

    /**
     * Same indices as {@link #LINK_TEXT}.
     */
    public static final int[] textAppearance = LINK_TEXT;

    /**
     * CustomSearchView attributes: 0 cancelEnabled, 1 clearAllEnabled.
     */
    public static final int[] customSearchViewAttrs = R.styleable.CustomSearchView;
}
