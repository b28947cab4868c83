/*
 * Pre-filled lookup from the lowercase remote-config names "baseline" and "variant_1" to
 * "variant_4" to the matching CtaAnimationVariant constants; FirebaseABTest uses it to turn a
 * remote string into a constant.
 */
package com.alroto.handheld.util;

import java.util.HashMap;

public final class CtaVariantMap extends HashMap<String, FirebaseABTest.CtaAnimationVariant> {
    public CtaVariantMap() {
        super();
        put("baseline", FirebaseABTest.CtaAnimationVariant.BASELINE);
        put("variant_1", FirebaseABTest.CtaAnimationVariant.VARIANT_1);
        put("variant_2", FirebaseABTest.CtaAnimationVariant.VARIANT_2);
        put("variant_3", FirebaseABTest.CtaAnimationVariant.VARIANT_3);
        put("variant_4", FirebaseABTest.CtaAnimationVariant.VARIANT_4);
    }
}
