/*
 * When the dropdown popup closes, this marks it as just toggled, stamps the time in milliseconds
 * for the tap-timing check, and unchecks the delegate's icon.
 */
package app.ui.listeners;

import android.widget.AutoCompleteTextView;

public final class DismissListener implements AutoCompleteTextView.OnDismissListener {
   public final DropdownMenuDelegate delegate;

   public DismissListener(DropdownMenuDelegate delegate) {
      this.delegate = delegate;
   }

   @Override
   public final void onDismiss() {
      DropdownMenuDelegate delegate = this.delegate;
      delegate.popupToggled = true;
      delegate.popupToggledAt = System.currentTimeMillis();
      delegate.setIconChecked(false);
   }
}
