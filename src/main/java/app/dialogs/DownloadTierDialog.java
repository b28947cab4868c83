/*
 * Lets the user pick a download quality tier from DownloadItem.downloadTiers, each labelled with
 * an estimated size for the given play duration. show() stores the duration in the arguments, and
 * onCreateView builds one radio button per tier, using the tier level as the view id. On submit,
 * getSelectedItem maps the checked id back to its tier. A click on submit, cancel or close always
 * dismisses the dialog, notifying the listener first when one is set.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.content.DownloadItem;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.DebouncedClickListener;
import com.alroto.starzplay.android.R;

import java.util.List;

public class DownloadTierDialog
        extends BaseDialogFragment<DownloadTierDialog, DownloadTierDialog.Listener>
{
    public RadioGroup radioGroup;
    public long playDuration;

    /**
     * Creates the dialog with no title or message and the toast style. It adds the duration under
     * "playDuration" to the argument bundle and shows the dialog under a fixed tag.
     */
    public static void show(Fragment parent, long duration)
    {
        DownloadTierDialog dlg = create(DownloadTierDialog.class, DownloadTierDialog.Listener.class, null, null , R.style.TOAST_DIALOG);
        Bundle extras = dlg.getArguments();
        extras.putLong("playDuration", duration);
        dlg.setArguments(extras);

        final String TAG = "ChooseDownloadTier";
        show(dlg, TAG, parent, null);
    }

    public final DebouncedClickListener clickListener = new DebouncedClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // With no listener the click still dismisses. With one, stateSaved is set before the
            // callback and the dismissal.
            if (listener != null)
            {
                stateSaved = true;
                switch(view.getId())
                {
                    case R.id.cancel_button:
                    case R.id.close_dlg:
                        listener.onCancelled(DownloadTierDialog.this);
                        break;

                    case R.id.submit_button:
                        DownloadTierDialog.this.listener.onTierSelected(DownloadTierDialog.this, DownloadTierDialog.this.getSelectedItem(DownloadTierDialog.this.radioGroup.getCheckedRadioButtonId()));
                        break;
                }
            }

            dismiss();
        }
    });

    @Override
    public final int getBackgroundResId()
    {
        return android.R.color.transparent;
    }

    @Override
    public final View createContentView(LayoutInflater layoutInflater)
    {
        return layoutInflater.inflate(R.layout.download_dialog, null);
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        radioGroup = view.findViewById(R.id.radio_group);
        View btnSubmit = view.findViewById(R.id.submit_button);
        btnSubmit.setOnClickListener(clickListener);
        view.findViewById(R.id.cancel_button).setOnClickListener(clickListener);
        view.findViewById(R.id.close_dlg).setOnClickListener(clickListener);

        Bundle args = getArguments();
        playDuration = args.getLong("playDuration", 0);

        // Clears earlier buttons so rebuilding the view does not duplicate tiers. A null tier list
        // leaves the group empty.
        radioGroup.removeAllViews();
        List<DownloadItem.DownloadTier> tiers = DownloadItem.downloadTiers;
        if (tiers != null)
        {
            for (int i = 0; i < tiers.size(); i++)
            {
                DownloadItem.DownloadTier tier = tiers.get(i);
                RadioButton r = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
                long durationMS = playDuration;
                long fauxSize = tier.level;
                // estimated size in megabytes (8 * 1024 * 1024)
                double c = fauxSize / 8.388608E06;
                // Example: level 4194304 gives c = 0.5, so a duration of 100 gives 50. A level or
                // duration of zero or below shows 0 MB, and that includes the default 0 when no
                // duration was passed.
                fauxSize = fauxSize > 0 && durationMS > 0 ? (long) (c * durationMS) : 0;
                r.setText(tier.label + ": " + fauxSize + " MB");

                // initially select the last tier!
                if (i == tiers.size() - 1)
                    r.setChecked(true);

                // The tier level doubles as the button id, which lets getSelectedItem match the
                // group's checked id back to a tier. The last button is checked before it is
                // added, and the group picks up that state on addView.
                r.setId(tier.level);
                radioGroup.addView(r);
            }
        }

        return view;
    }

    public interface Listener extends BaseDialogFragment.DismissListener<DownloadTierDialog>
    {
        void onTierSelected(DownloadTierDialog dialog, DownloadItem.DownloadTier rate);
        void onCancelled(DownloadTierDialog dialog);
    }

    /**
     * Searches the same static tier list by level. With duplicate levels the first match wins. An
     * id with no matching level, such as -1 when nothing is checked, yields null.
     */
    protected DownloadItem.DownloadTier getSelectedItem(int id)
    {
        DownloadItem.DownloadTier tier = null;

        List<DownloadItem.DownloadTier> rates = DownloadItem.downloadTiers;
        for (DownloadItem.DownloadTier r : rates)
        {
            if (r.level == id)
            {
                tier = r;
                break;
            }
        }

        return tier;
    }
}
