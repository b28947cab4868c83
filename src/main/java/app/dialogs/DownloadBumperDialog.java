/*
 * Asks the user to pick a device whose downloads to remove when a download limit is hit, with a
 * message chosen by the limit type. onCreateView reads the candidate list and the current device's
 * candidate from the arguments and finds the views. onViewCreated then builds the message and adds
 * one radio button per candidate, checking the first. Every click, close included, goes through
 * clickListener, which reports the checked candidate to the listener only for the positive button
 * and always dismisses. With no candidates the dialog offers just an OK button.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alroto.android.starzcommon.error.DownloadCodedError;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.starzplay.android.R;

import sd.DevSettings;

import java.util.ArrayList;
import java.util.Objects;

public class DownloadBumperDialog extends BaseDialogFragment<DownloadBumperDialog, DownloadBumperDialog.DownloadBumperCallback> {

    public static final int DEFAULT_INDEX = 0;

    /* args */
    public ArrayList<DownloadCodedError.Candidate> candidates;
    /**
     * Comes from the meCandidate argument; when non-null, the message gains a line offering to
     * delete this device's downloads. candidates comes from lstCandidate, and each entry becomes
     * one radio button that carries it as its tag.
     */
    public DownloadCodedError.Candidate currentCandidate;

    /* view objects */
    public TextView messageView2;
    public RadioGroup candidateGroup;
    public TextView positiveButton;
    public TextView negativeButton;

    @SuppressLint("InflateParams")
    @Override
    public final View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.download_bumper, null, false);
    }

    @Override
    public final int getBackgroundResId() {
        return android.R.color.transparent;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Read here rather than in onViewCreated, which uses these values right after this method
        // returns.
        candidates = getArguments().getParcelableArrayList("lstCandidate");
        currentCandidate = getArguments().getParcelable("meCandidate");

        candidateGroup = (RadioGroup) v.findViewById(R.id.candidate_selector);
        positiveButton = (TextView) v.findViewById(R.id.positiveButton);
        negativeButton = (TextView) v.findViewById(R.id.negativeButton);

        messageView2 = (TextView) v.findViewById(com.appsflyer.R.id.message);

        v.findViewById(R.id.close).setOnClickListener(clickListener);

        return v;
    }

    @Override
    public final void onViewCreated(View v, Bundle savedInState) {
        super.onViewCreated(v, savedInState);
        // find and set the text
        TextView message = messageView2;
        String bumperType = getArguments().getString("downloadBumpType");
        int availDevices = getArguments().getInt("deviceCount");
        int availDownloads = getArguments().getInt("downloadCount");
        StringBuilder sB = new StringBuilder();
        // An unrecognised downloadBumpType throws in the default branch, and a missing one (null)
        // throws as soon as it is switched on.
        switch (bumperType) {
            case "maxStudioDownloadsExceeded":
                sB.append(getString(R.string.restrict_downloads_studio, String.valueOf(availDownloads)));
                // Example: maxStudioDownloadsExceeded with downloadCount 3, a current candidate
                // and two other candidates gives three lines: the studio limit showing 3, the
                // delete-this-device line, then the delete-other-devices line. Without a current
                // candidate, only the limit line and the delete-other line appear.
                if (currentCandidate != null) {
                    sB.append("\n");
                    sB.append(getString(R.string.delete_downloads_studio));
                    if (!candidates.isEmpty()) {
                        sB.append("\n");
                        sB.append(getString(R.string.delete_all_downloads_other));
                    }
                } else {
                    sB.append("\n");
                    sB.append(getString(R.string.delete_all_downloads_other));
                }
                break;
            case "maxAccountDevicesExceeded":
                // The device-limit cases use deviceCount instead of downloadCount and always offer
                // deleting other devices' downloads.
                sB.append(getString(R.string.restrict_downloads_account_device, String.valueOf(availDevices)));
                sB.append("\n");
                sB.append(getString(R.string.delete_all_downloads_other));
                break;
            case "maxStudioDevicesExceeded":
                sB.append(getString(R.string.restrict_downloads_studio_device, String.valueOf(availDevices)));
                sB.append("\n");
                sB.append(getString(R.string.delete_all_downloads_other));
                break;
            case "maxAccountDownloadsExceeded":
                sB.append(getString(R.string.restrict_downloads_account, String.valueOf(availDownloads)));
                if (currentCandidate != null) {
                    sB.append("\n");
                    sB.append(getString(R.string.delete_downloads));
                    if (!candidates.isEmpty()) {
                        sB.append("\n");
                        sB.append(getString(R.string.delete_all_downloads_other));
                    }
                } else {
                    sB.append("\n");
                    sB.append(getString(R.string.delete_all_downloads_other));
                }
                break;
            default:
                throw new RuntimeException("DEV ERROR");
        }

        message.setText(sB.toString());

        int id = 0;
        for (DownloadCodedError.Candidate candidate : candidates) {
            // Inflating with the group as parent attaches the new button, so the group's last
            // child is the one just added.
            LayoutInflater.from(getContext()).inflate(R.layout.language_settings_radio_btn, candidateGroup);
            RadioButton radioButton = (RadioButton) candidateGroup.getChildAt(candidateGroup.getChildCount() - 1);

            // The caption is the device name followed, in parentheses, by the count_downloads
            // plural for downloadCount. When DevSettings.instance exists, the device id is
            // appended on a second line.
            String candidateCapt = candidate.deviceName +
                        " (" + getView().getResources().getQuantityString(R.plurals.count_downloads, candidate.downloadCount, candidate.downloadCount) + ")";
            if (DevSettings.instance != null) {
                candidateCapt = candidateCapt + "\n" + candidate.deviceId;
            }
            radioButton.setText(candidateCapt);
            radioButton.setTag(candidate);
            // Ids run 0, 1, 2 and so on in candidate order. The first button is checked, so the
            // positive button always has a candidate unless the list is empty.
            radioButton.setId(id++);
            if (candidateGroup.getChildAt(0) == radioButton) {
                candidateGroup.check(radioButton.getId());
            }
        }

        // With no candidates there is nothing to choose: the positive button reads OK and, finding
        // no checked button, only dismisses.
        if(candidates.isEmpty()) {
            positiveButton.setText(R.string.ok);
            negativeButton.setVisibility(View.GONE);
        }

        positiveButton.setOnClickListener(clickListener);
        negativeButton.setOnClickListener(clickListener);
    }

    public final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // getCheckedRadioButtonId returns -1 when nothing is checked, so findViewById returns
            // null and no candidate is reported.
            RadioButton checkedButton = (RadioButton) candidateGroup.findViewById(candidateGroup.getCheckedRadioButtonId());

            Objects.toString(titleView);
            Objects.toString(checkedButton);

            /* client clicked Yes */
            if(v == positiveButton && checkedButton != null) {
                DownloadCodedError.Candidate votedCandidate = (DownloadCodedError.Candidate) checkedButton.getTag();

                // Only the positive button with a checked candidate reaches the listener, and
                // stateSaved is set after that call; negative and close clicks just dismiss.
                listener.onCandidateChosen(DownloadBumperDialog.this, votedCandidate);
                stateSaved = true;
            }
            dismiss();
        }
    };

    public static interface DownloadBumperCallback extends BaseDialogFragment.DismissListener<DownloadBumperDialog> {
        void onCandidateChosen(DownloadBumperDialog downloadBumperDialog, DownloadCodedError.Candidate votedCandidate);
    }

}
