package app.ui.listeners;

import android.view.MotionEvent;
import android.view.View;

public final class TapTimingTouchListener implements View.OnTouchListener {
   public final DropdownMenuDelegate delegate;

   public TapTimingTouchListener(DropdownMenuDelegate delegate) {
      this.delegate = delegate;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent motionEvent) {
      DropdownMenuDelegate delegate = this.delegate;
      // The dropdown toggles on release, once per tap.
      if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
         // Only a tap within 300 ms of the last toggle keeps the toggled flag
         long ms = System.currentTimeMillis() - delegate.popupToggledAt;
         // A negative gap, as after a clock change, also clears the flag.
         if (ms < 0L || ms > 300L) {
            delegate.popupToggled = false;
         }

         delegate.toggleDropdown();
         delegate.popupToggled = true;
         delegate.popupToggledAt = System.currentTimeMillis();
      }

      // Returns false so the touch is not consumed and the view still handles it.
      return false;
   }
}
