/*
 * Runs the owning EmailEntryDialog's validation when the keyboard's Next action fires, counting an
 * empty address as an error.
 */
package app.dialogs;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class EmailEditorActionListener
        implements TextView.OnEditorActionListener
{
    public final EmailEntryDialog emailEntry;

    public EmailEditorActionListener(EmailEntryDialog emailEntry)
    {
        this.emailEntry = emailEntry;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        EmailEntryDialog emailEntryDialog = emailEntry;

        if (actionId == EditorInfo.IME_ACTION_NEXT)
            emailEntryDialog.validate(false);

        // Returning false leaves the action unconsumed, so the editor's default Next handling
        // still runs.
        return false;
    }
}
