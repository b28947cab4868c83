package app.billing;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The billing term of a subscription plan. months is the term length, aliases are the lower-case
 * words a terms text may contain (SemiAnnual stands before Annual, so "semi-annual" is not taken
 * for "annual"), productTags the product skus sold for the term, the first being the main one.
 */
public enum BillingPeriod {
    NA(0, new String[0], Collections.<String>emptyList()),
    Monthly(1, new String[]{"monthly", "month"}, Arrays.asList("monthly")),
    Quarterly(3, new String[]{"quarterly", "quarter", "3 months"}, Arrays.asList("quarterly")),
    SemiAnnual(6, new String[]{"semi-annual", "semiannual", "semi annual", "6 months"}, Arrays.asList("semiannual")),
    Annual(12, new String[]{"annual", "yearly", "year", "12 months"}, Arrays.asList("annual"));

    public final int months;
    public final String[] aliases;
    public final List<String> productTags;

    BillingPeriod(int months, String[] aliases, List<String> productTags) {
        this.months = months;
        this.aliases = aliases;
        this.productTags = productTags;
    }

    /**
     * The period of a term length in months; NA for a length that is no known term.
     */
    public static BillingPeriod fromCode(int months) {
        for (BillingPeriod period : values()) {
            if (period != NA && period.months == months) return period;
        }
        return NA;
    }

    public static BillingPeriod of(Integer months) {
        return months == null ? NA : fromCode(months);
    }
}
