/*
 * Moves focus to a given view after each non-empty edit of a CreatePinDialog digit box, as long as
 * any of the owner's four digit boxes does not hold exactly one character.
 */
package app.dialogs;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

public final class CodeInputWatcher implements TextWatcher {

    public final CreatePinDialog owner;
    public final View focusTarget;

    public CodeInputWatcher(CreatePinDialog codeInputScreen, TextView focusTarget) {
        this.owner = codeInputScreen;
        this.focusTarget = focusTarget;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An edit that empties the box is ignored, so clearing a digit never shifts focus.
        // Example: typing 7 into the first box while the others are empty moves focus to
        // focusTarget; once all four hold one digit, focus stays put.
        if (s.toString().equalsIgnoreCase(""))
            return;

        if (focusTarget != null &&
                ((owner.firstDigitBox.getText().length() != 1) ||
                        (owner.secondDigitBox.getText().length() != 1) ||
                        (owner.thirdDigitBox.getText().length() != 1) ||
                        (owner.fourthDigitBox.getText().length() != 1))
                ) {
            focusTarget.requestFocus();
        }
    }
}
