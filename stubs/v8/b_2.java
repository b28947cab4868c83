// Stand-in for the material library's RippleUtils.createOvalRippleLollipop (added after the served
// material 1.4.0), under the R8 name the code uses: an oval ripple in the theme's highlight colour,
// inset by the given padding, for end icons on API 22 and lower.
package v8;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;

public final class b_2 {

    public static final class a_2 {

        public static Drawable a(Context context, int padding) {
            GradientDrawable rippleMask = new GradientDrawable();
            rippleMask.setColor(Color.WHITE);
            rippleMask.setShape(GradientDrawable.OVAL);
            InsetDrawable insetMask = new InsetDrawable(rippleMask, padding, padding, padding, padding);
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorControlHighlight});
            ColorStateList highlight = a.getColorStateList(0);
            a.recycle();
            if (highlight == null) highlight = ColorStateList.valueOf(Color.TRANSPARENT);
            return new RippleDrawable(highlight, null, insetMask);
        }
    }
}
