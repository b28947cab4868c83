/*
 * Back-press listener for PIN digit boxes that keeps a final reference to the code input screen it
 * was built with.
 */
package app.dialogs;

import com.alroto.handheld.ui.view.PINDigitEditText;

public final class PinDigitListener implements PINDigitEditText.OnBackPressedListener
{
    public final CodeInputScreen pinDialog;

    public PinDigitListener(final CodeInputScreen dialog)
    {
        pinDialog = dialog;
    }
}
