/*
 * Shows a free-trial welcome screen whose greeting names the app, with two close controls handled
 * by click objects built from this dialog.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.dispatch.ClickDispatcher;
import actions.ContinueClickListener;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

public class StartFreeTrialDialog extends BaseDialogFragment<StartFreeTrialDialog, BaseDialogFragment.DismissListener<StartFreeTrialDialog>>
{
    @Override
    public final int getBackgroundResId()
    {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public final View createContentView(LayoutInflater layoutInflater)
    {
        return layoutInflater.inflate(R.layout.start_free_trial_dialog, null);
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Each control gets its own handler object, built from a numeric code and this dialog. The
        // handler's own class decides what it does with them.
        view.findViewById(R.id.close).setOnClickListener(new ClickDispatcher(4, this));
        view.findViewById(R.id.btn_close).setOnClickListener(new ContinueClickListener(6, this));
        ((TextView)view.findViewById(R.id.welcome)).setText(getString(R.string.welcome_to_brand, getString(com.leanplum.fcm.R.string.app_name)));
    }
}
