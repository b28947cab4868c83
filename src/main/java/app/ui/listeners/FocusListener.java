/*
 * Routes focus changes by kind: kind 0 feeds a dropdown delegate, and any other kind feeds a
 * credentials form.
 */
package app.ui.listeners;

import android.view.View;

import com.alroto.handheld.ui.CredentialsFormFragment;

public final class FocusListener implements View.OnFocusChangeListener {
   public final int kind;
   public final Object target;

   public FocusListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onFocusChange(View view, boolean hasFocus) {
      switch (this.kind) {
      case 0:
         // Stores the focus flag and then refreshes the icon. Losing focus also unchecks the icon
         // and clears popupToggled.
         DropdownMenuDelegate delegate = (DropdownMenuDelegate)this.target;
         delegate.editTextFocused = hasFocus;
         delegate.refreshIconState();
         if (!hasFocus) {
            delegate.setIconChecked(false);
            delegate.popupToggled = false;
         }
         break;
      default:
         // Leaving the field validates the email with flag true; entering it clears any email
         // error shown.
         CredentialsFormFragment credentialsFormFragment = (CredentialsFormFragment)this.target;
         if (!hasFocus) {
            credentialsFormFragment.validateEmail(true);
         } else {
            credentialsFormFragment.clearEmailError();
         }
      }
   }
}
