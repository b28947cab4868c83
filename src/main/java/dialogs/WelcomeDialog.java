package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

import app.dialogs.ClickDispatcher;

/**
 * Welcome shown once to a new account on its primary profile. Its single button closes it (the
 * click is reported to analytics with the button's text); the host's listener then continues, e.g.
 * with the add-to-list grid.
 */
public class WelcomeDialog extends BaseDialogFragment<WelcomeDialog, WelcomeDialog.Listener> {

    public Button actionButton;

    public WelcomeDialog() {
    }

    /**
     * Shows the welcome on the activity; the activity supplies the Listener.
     */
    public static void show(FragmentActivity activity) {
        WelcomeDialog dialog = BaseDialogFragment.create(WelcomeDialog.class, Listener.class,
                activity.getString(R.string.welcome_to_brand, activity.getString(R.string.app_name)),
                activity.getString(R.string.welcome_new_account_message), R.style.BASE_INFO_DIALOG);
        BaseDialogFragment.show(dialog, "WelcomeDialog", activity, null);
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.welcome_dialog, null, false);
    }

    @Override
    public int getBackgroundResId() {
        return R.color.base_info_dialog_overlay;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionButton = (Button) view.findViewById(R.id.welcome_action_button);
        actionButton.setOnClickListener(new ClickDispatcher(3, this));
    }

    public interface Listener extends BaseDialogFragment.DismissListener<WelcomeDialog> {
    }
}
