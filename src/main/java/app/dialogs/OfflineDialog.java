/*
 * Offline notice with buttons to view downloads, reconnect or cancel; each tap goes to a listener
 * callback before the dialog dismisses itself. showOfflineDialog builds it with an
 * online-streaming-unavailable title and an internet-check message containing the app name. It
 * also hides the cancel button by storing false under OFFLINE_ARG_SHOW_CLOSE. onCreateView wires
 * every button to one debounced handler. When an impressum URL is configured, it swaps the brand
 * logo for a clickable imprint link.
 */
package app.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.activation.LoaderRegistry;
import app.ui.listeners.CancelClickListener;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ColorClickableSpan;
import com.alroto.android.starzcommon.util.ui.DebouncedClickListener;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

public class OfflineDialog extends BaseDialogFragment<OfflineDialog, OfflineDialog.OfflineDialogListener> {
    public static final int DEFAULT_ID = 0;
    public View viewDownloadsButton;
    public View reconnectButton;
    public View cancelButton;

    public interface OfflineDialogListener extends DismissListener<OfflineDialog> {

        void onRetryOnline(@NonNull final OfflineDialog dialog);
        void onStayOffline(@NonNull final OfflineDialog dialog);

    }

    public static void showOfflineDialog(
            @NonNull final FragmentActivity activity) {
        final OfflineDialog offlineDialog = BaseDialogFragment
                .create(OfflineDialog.class, OfflineDialog.OfflineDialogListener.class,
                        activity.getResources().getString(R.string.online_streaming_unavailable),
                        activity.getResources().getString(R.string.please_check_your_internet_connection_and_try_again,
                                activity.getResources().getString(com.leanplum.fcm.R.string.app_name)),
                        -1);
        final Bundle bundle = offlineDialog.getArguments();
        // onCreateView reads this flag with a default of false, so the cancel button is shown only
        // when a caller stores true.
        bundle.putBoolean("OFFLINE_ARG_SHOW_CLOSE", false);

        BaseDialogFragment.show(offlineDialog, "OFFLINE_AT_SPLASH", activity, null);
    }

    /**
     * stateSaved is set true only when a listener exists and the tapped view is the downloads or
     * reconnect button. Any other view, such as cancel, resets it to false. The dialog dismisses
     * on every tap, with or without a listener.
     */
    public final DebouncedClickListener buttonClickHandler = new DebouncedClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != listener) {
                stateSaved = true;
                if (v == viewDownloadsButton) {
                    listener.onStayOffline(OfflineDialog.this);
                } else if (v == reconnectButton) {
                    listener.onRetryOnline(OfflineDialog.this);
                } else {
                    stateSaved = false;
                }
            }

            dismiss();
        }
    });

    @Override
    public View createContentView(LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.offline_dialog, null, false);
        final TextView dialogText = (TextView) contentView.findViewById(R.id.dialog_text);
        // The message is set again here from resources, independent of the message passed to
        // create.
        dialogText.setText(getString(R.string.please_check_your_internet_connection_and_try_again, getString(com.leanplum.fcm.R.string.app_name)));
        return contentView;
    }

    @Override
    public int getBackgroundResId() {
        // Transparent window background, so only the inflated layout is drawn.
        return android.R.color.transparent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View contentView = super.onCreateView(inflater, container, savedInstanceState);

        // buttons
        viewDownloadsButton = contentView.findViewById(R.id.btn_view_downloads);
        reconnectButton = contentView.findViewById(R.id.btn_reconnect);
        cancelButton = contentView.findViewById(R.id.btn_cancel);

        // All three buttons share one DebouncedClickListener, which tells them apart by identity
        // against the fields set just above.
        viewDownloadsButton.setOnClickListener(buttonClickHandler);
        reconnectButton.setOnClickListener(buttonClickHandler);
        cancelButton.setOnClickListener(buttonClickHandler);

        final Bundle bundle = getArguments();
        cancelButton.setVisibility(bundle.getBoolean("OFFLINE_ARG_SHOW_CLOSE", false) ? View.VISIBLE : View.GONE);

        // A non-empty impressum URL hides the brand logo and shows the imprint link in its place,
        // styled with a colored clickable span.
        if (!TextUtils.isEmpty(LoaderRegistry.getInstance().getImpressumUrl())) {
            contentView.findViewById(R.id.brand_logo).setVisibility(View.GONE);
            final TextView view = (TextView) contentView.findViewById(R.id.view_our_impressum);
            view.setVisibility(View.VISIBLE);
            final ColorClickableSpan colorClickableSpan = new ColorClickableSpan(getResources().getColor(R.color.c07));
            colorClickableSpan.clickListener = new CancelClickListener(6, this);
            HandheldUiUtils.setImprintLink(getActivity(), view, colorClickableSpan);
        }

        return contentView;
    }
}
