/*
 * Playback network prompt with a message and two buttons whose labels come from the fragment
 * arguments; a tap on either calls the matching listener method and then dismisses.
 * showPlaybackNetworkDialog creates it with no title, stores both labels and shows it under the
 * caller's action. onCreateView lays out text and buttons side by side in landscape and stacked in
 * portrait.
 */
package app.dialogs;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.DebouncedClickListener;
import com.alroto.starzplay.android.R;

public class PlaybackNetworkDialog extends BaseDialogFragment<PlaybackNetworkDialog, PlaybackNetworkDialog.PlaybackNetworkDialogListener> {

	public static final int DEFAULT_ID = 0;
	public TextView dialogText;
	public LinearLayout buttonsLayout;
	public TextView positiveButton;
	public TextView negativeButton;

	/**
	 * With a listener present, stateSaved becomes true and the matching callback runs for either
	 * button. A tap on any other view clears stateSaved. dismiss runs on every tap, even with no
	 * listener.
	 */
	public final DebouncedClickListener buttonClickHandler = new DebouncedClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != listener) {
				stateSaved = true;
				if (v == negativeButton) {
					listener.onNegativeClicked(PlaybackNetworkDialog.this);
				} else if (v == positiveButton) {
					listener.onPositiveClicked(PlaybackNetworkDialog.this);
				} else {
					stateSaved = false;
				}
			}

			dismiss();
		}
	});

	public static void showPlaybackNetworkDialog(String message, String postitiveButtonText, String negativeButtonText, String action, androidx.lifecycle.LifecycleOwner lifecycleOwner) {

		final PlaybackNetworkDialog PlaybackNetworkDialog = BaseDialogFragment
				.create(PlaybackNetworkDialog.class, PlaybackNetworkDialogListener.class
						, null, message, -1);

		final Bundle bundle = PlaybackNetworkDialog.getArguments();
		// A null label is stored as null and later skipped, so that button keeps the text from its
		// layout.
		bundle.putString("NEGATIVE_BUTTON_TEXT", negativeButtonText);
		bundle.putString("POSITIVE_BUTTON_TEXT", postitiveButtonText);

		BaseDialogFragment.show(PlaybackNetworkDialog, action, lifecycleOwner, null);
	}

	public interface PlaybackNetworkDialogListener extends DismissListener<PlaybackNetworkDialog> {
		void onPositiveClicked(@NonNull final PlaybackNetworkDialog dialog);

		void onNegativeClicked(@NonNull final PlaybackNetworkDialog dialog);
	}

	@Override
	public View createContentView(LayoutInflater inflater) {
		final View contentView = inflater.inflate(R.layout.playback_network_dialog, null, false);
		return contentView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View contentView = super.onCreateView(inflater, container, savedInstanceState);

		negativeButton= (TextView) contentView.findViewById(R.id.negativeButton);
		dialogText = (TextView) contentView.findViewById(R.id.dialog_text);
		buttonsLayout = ((LinearLayout) contentView.findViewById(R.id.buttons));
		negativeButton.setOnClickListener(buttonClickHandler);

		positiveButton = (TextView) contentView.findViewById(R.id.positiveButton);

		positiveButton.setOnClickListener(buttonClickHandler);
			// Landscape keeps the text to the start of the button row. Portrait moves the row
			// below the text with a 10 dp top margin.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialogText.getLayoutParams();
				params.addRule(RelativeLayout.START_OF, R.id.buttons);
				dialogText.setLayoutParams(params);
			} else {
				RelativeLayout.LayoutParams paramsButtons = (RelativeLayout.LayoutParams) buttonsLayout.getLayoutParams();
				paramsButtons.addRule(RelativeLayout.BELOW, R.id.dialog_text);
				paramsButtons.setMargins(0, AppUtil.dpToPx(10, getResources()), 0, 0);
				buttonsLayout.setLayoutParams(paramsButtons);
			}

		final Bundle bundle = getArguments();
		if (bundle.getString("NEGATIVE_BUTTON_TEXT") != null)
			negativeButton.setText(bundle.getString("NEGATIVE_BUTTON_TEXT"));
		if (bundle.getString("POSITIVE_BUTTON_TEXT") != null)
			positiveButton.setText(bundle.getString("POSITIVE_BUTTON_TEXT"));

		return contentView;
	}

	@Override
	public int getBackgroundResId() {
		// The window background comes from the c06_60 color resource, unlike the transparent
		// background OfflineDialog uses.
		return R.color.c06_60;
	}
}
