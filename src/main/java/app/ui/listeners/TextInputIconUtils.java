/*
 * These helpers serve the icon buttons of a TextInputLayout. They map an integer attribute to a
 * scale type, tint the icon drawable, give older platforms a background, and derive click, focus
 * and accessibility flags from the attached listeners. Tinting resolves stateful colors against
 * the layout's states and the button's states together.
 */
package app.ui.listeners;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.WeakHashMap;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.internal.ViewUtils;

public final class TextInputIconUtils {
   /**
    * Values 0 to 6 map in order to FIT_XY, FIT_START, FIT_CENTER, FIT_END, CENTER, CENTER_CROP and
    * CENTER_INSIDE; any other value falls back to CENTER.
    */
   public static ImageView.ScaleType toScaleType(int scaleType) {
      switch (scaleType) {
         case 0:
            return ImageView.ScaleType.FIT_XY;
         case 1:
            return ImageView.ScaleType.FIT_START;
         case 2:
            return ImageView.ScaleType.FIT_CENTER;
         case 3:
            return ImageView.ScaleType.FIT_END;
         case 4:
         default:
            return ImageView.ScaleType.CENTER;
         case 5:
            return ImageView.ScaleType.CENTER_CROP;
         case 6:
            return ImageView.ScaleType.CENTER_INSIDE;
      }
   }

   /**
    * Wraps and mutates the drawable so the tint does not spread to drawables sharing its state.
    * The result goes back on the button only if wrapping produced a different object.
    */
   public static void applyIconTint(TextInputLayout layout, CheckableImageButton imageButton, ColorStateList colorStateList, PorterDuff.Mode mode) {
      Drawable drawable = imageButton.getDrawable();
      if (drawable != null) {
         drawable = DrawableCompat.wrap(drawable).mutate();
         // A stateful list is collapsed to the one color that matches the merged states, falling
         // back to its default color; a non-stateful or null list is applied as it is.
         if (colorStateList != null && colorStateList.isStateful()) {
            int[] drawableState = layout.getDrawableState();
            int[] drawableState2 = imageButton.getDrawableState();
            int layoutStateLength = drawableState.length;
            // Layout states come first and button states after. For example, 2 layout states and 1
            // button state give a 3-entry array.
            int[] mergedState = Arrays.copyOf(drawableState, drawableState.length + drawableState2.length);
            System.arraycopy(drawableState2, 0, mergedState, layoutStateLength, drawableState2.length);
            DrawableCompat.setTintList(drawable, ColorStateList.valueOf(colorStateList.getColorForState(mergedState, colorStateList.getDefaultColor())));
         } else {
            DrawableCompat.setTintList(drawable, colorStateList);
         }

         // A null mode leaves the drawable's current tint mode in place.
         if (mode != null) {
            DrawableCompat.setTintMode(drawable, mode);
         }
      }

      if (imageButton.getDrawable() != drawable) {
         imageButton.setImageDrawable(drawable);
      }
   }

   /**
    * Unlike applyIconTint, this does nothing when there is no drawable or the color list is null
    * or not stateful. When it does act, it always sets the wrapped drawable back on the button.
    */
   public static void refreshIconTint(TextInputLayout layout, CheckableImageButton imageButton, ColorStateList colorStateList) {
      Drawable drawable = imageButton.getDrawable();
      if (imageButton.getDrawable() != null && colorStateList != null && colorStateList.isStateful()) {
         int[] drawableState = layout.getDrawableState();
         int[] drawableState2 = imageButton.getDrawableState();
         int layoutStateLength = drawableState.length;
         int[] mergedState = Arrays.copyOf(drawableState, drawableState.length + drawableState2.length);
         System.arraycopy(drawableState2, 0, mergedState, layoutStateLength, drawableState2.length);
         int colorForState = colorStateList.getColorForState(mergedState, colorStateList.getDefaultColor());
         Drawable drawable2 = DrawableCompat.wrap(drawable).mutate();
         DrawableCompat.setTintList(drawable2, ColorStateList.valueOf(colorForState));
         imageButton.setImageDrawable(drawable2);
      }
   }

   public static void setRippleBackground(CheckableImageButton imageButton) {
      // Only API 22 and lower get a replacement background, built from the button's context and 4
      // dp converted to pixels and truncated to int.
      if (Build.VERSION.SDK_INT <= 22) {
         imageButton.setBackground(
            v8.b_2.a_2.a(imageButton.getContext(), (int)ViewUtils.dpToPx(imageButton.getContext(), 4))
         );
      }
   }

   /**
    * A long-click listener alone makes the button focusable and long-clickable but neither
    * clickable nor pressable. For example, no click listener plus a long-click listener gives
    * focusable true, clickable false and importance 1.
    */
   public static void setIconClickable(CheckableImageButton imageButton, View.OnLongClickListener onLongClickListener) {
      // (R8 inlined a read of ViewCompat's private animator map here; it has no public form.)
      boolean focusable = ViewCompat.hasOnClickListeners(imageButton);
      boolean shouldFocus = false;
      boolean longClickable;
      if (onLongClickListener != null) {
         longClickable = true;
      } else {
         longClickable = false;
      }

      // The button can take focus when the value from ViewCompat.hasOnClickListeners is true or a long-click listener
      // is set. Clickable and pressable follow that value alone.
      if (focusable || longClickable) {
         shouldFocus = true;
      }

      imageButton.setFocusable(shouldFocus);
      imageButton.setClickable(focusable);
      imageButton.setPressable(focusable);
      imageButton.setLongClickable(longClickable);
      // 1 marks the view important for accessibility, 2 not important
      ViewCompat.setImportantForAccessibility(imageButton, shouldFocus ? 1 : 2);
   }
}
