// Stand-in for com.google.android.material.textfield.DropdownMenuEndIconDelegate (a package-private
// internal of the material library): shows and hides the dropdown of an exposed dropdown menu when
// its end icon or text field is tapped, and fades the icon when its checked state changes. Only
// the members the listeners in app.ui.listeners use.
package app.ui.listeners;

import android.animation.ValueAnimator;
import android.widget.AutoCompleteTextView;

import com.google.android.material.internal.CheckableImageButton;

public final class DropdownMenuDelegate {

    public final AutoCompleteTextView autoCompleteTextView;
    public final CheckableImageButton iconButton;
    public final ValueAnimator fadeInAnimator;
    public final ValueAnimator fadeOutAnimator;
    /** Set when the popup was just dismissed or shown, so the tap that caused it does not toggle it again. */
    public boolean popupToggled;
    public long popupToggledAt = Long.MAX_VALUE;
    public boolean editTextFocused;
    public boolean iconChecked;

    public DropdownMenuDelegate(AutoCompleteTextView autoCompleteTextView, CheckableImageButton iconButton) {
        this.autoCompleteTextView = autoCompleteTextView;
        this.iconButton = iconButton;
        this.fadeInAnimator = ValueAnimator.ofFloat(0f, 1f);
        this.fadeInAnimator.setDuration(67L);
        this.fadeInAnimator.addUpdateListener(new AlphaUpdateListener(this));
        this.fadeOutAnimator = ValueAnimator.ofFloat(1f, 0f);
        this.fadeOutAnimator.setDuration(50L);
        this.fadeOutAnimator.addUpdateListener(new AlphaUpdateListener(this));
        this.fadeOutAnimator.addListener(new AnimationEndListener(this));
        autoCompleteTextView.setOnTouchListener(new TapTimingTouchListener(this));
        autoCompleteTextView.setOnDismissListener(new DismissListener(this));
        autoCompleteTextView.setOnFocusChangeListener(new FocusListener(0, this));
        iconButton.setOnClickListener(new ClickRouter(0, this));
        refreshIconState();
    }

    /** Shows the dropdown, or hides it when it is showing; a tap right after a toggle is ignored. */
    public final void toggleDropdown() {
        long sinceToggle = System.currentTimeMillis() - popupToggledAt;
        if (sinceToggle < 0L || sinceToggle > 300L) {
            popupToggled = false;
        }
        if (popupToggled) {
            popupToggled = false;
            return;
        }
        setIconChecked(!iconChecked);
        if (iconChecked) {
            autoCompleteTextView.requestFocus();
            autoCompleteTextView.showDropDown();
        } else {
            autoCompleteTextView.dismissDropDown();
        }
    }

    /** Changes the icon's checked state, fading the icon out and in again. */
    public final void setIconChecked(boolean checked) {
        if (iconChecked != checked) {
            iconChecked = checked;
            fadeInAnimator.cancel();
            fadeOutAnimator.start();
        }
    }

    public final void refreshIconState() {
        iconButton.setChecked(iconChecked);
        iconButton.setActivated(editTextFocused);
        iconButton.refreshDrawableState();
    }
}
