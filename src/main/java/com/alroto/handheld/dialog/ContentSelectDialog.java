/*
 * Shows a quick-view card for one Content item passed in the fragment arguments, with play,
 * trailer, share, playlist, more-info and optional remove-watching actions. onViewCreated obtains
 * a TitleDetailsLoader view model, sets its show from the arguments and attaches it, and the
 * loader then drives the card through onChanged, which fills the views only once populateUiState
 * arrives. Every action view shares one debounced click listener. A separate operationObserver
 * follows playlist and history operations: it refreshes the playlist icon when a playlist
 * operation goes idle and dismisses the card after a history operation succeeds.
 */
package com.alroto.handheld.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.activation.LoaderRegistry;
import app.browse.TitleDetailsLoader;
import app.content.Content;
import app.content.ContentUtils;
import app.dialogs.DrawableDialog;
import dispatch.StringUtil;
import types.ContentType;
import app.network.ErrorUtils;
import reporting.ErrorReporter;
import app.ui.listeners.ClickRouter;

import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.operationhelper.OperationHistoryHelper;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.operationhelper.PlayListOperation;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.SocialShareUtils;
import com.alroto.android.starzcommon.util.SpecialExceptionHandler;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.DebouncedClickListener;
import com.alroto.android.starzcommon.util.ui.LoadStateViewModel;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.handheld.util.ImageUtil;
import com.alroto.starzplay.android.R;

public class ContentSelectDialog extends BaseDialogFragment<ContentSelectDialog,
        ContentSelectDialog.ContentSelectListener> implements SocialShareDialog.ShareActions, Observer<LoadStateViewModel.State>, SpecialExceptionHandler.ExceptionDescribable {

    /**
     * Argument key for the Parcelable Content that onViewCreated copies into viewModel.show.
     */
    public static final String contentKey = StringUtil.concat(ContentSelectDialog.class.getSimpleName(), ".Content");
    /**
     * Boolean argument key; only when true (default false) can populateUiState reveal the
     * remove-watching row.
     */
    public static final String showMoreMenuKey = StringUtil.concat(ContentSelectDialog.class.getSimpleName(), ".ShowMoreMenu");
    /**
     * Null until populateUiState assigns it, so an operation update arriving earlier makes
     * updatePlaylistButton return without touching the UI.
     */
    public View playlistButton;

    public interface ContentSelectListener extends DismissListener<ContentSelectDialog> {
    }

    @Override
    public View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.content_select_dialog, null);
    }

    @Override
    public int getBackgroundResId() {
        return R.color.c05;
    }

    /**
     * Assigned in onViewCreated; onResume, onChanged and updatePlaylistButton all dereference it,
     * so they depend on the view having been created first.
     */
    public TitleDetailsLoader viewModel;

    /**
     * One listener instance is set on every action view, and ClickRouter routes each tap back to
     * this fragment.
     */
    public final DebouncedClickListener clickListener = new DebouncedClickListener(new ClickRouter(2, this));

    /**
     * Branches on the kind of operation state; any branch that does not return falls through to
     * owner.start at the end.
     */
    public final Observer<OperationViewModel.State> operationObserver = new Observer<OperationViewModel.State>() {
        @Override
        public void onChanged(OperationViewModel.State operationState) {
            OperationViewModel.OperationState owner = operationState.owner;
            owner.owner.logState();
            // Playback operations let the shared error UI handle the state; only when it reports
            // the error as handled is start skipped.
            if (owner instanceof OperationPlayback.PlaybackState) {
                OperationPlayback.PlaybackState playback = (OperationPlayback.PlaybackState) owner;
                boolean handled = HandheldUiUtils.showOperationError(playback, ContentSelectDialog.this, true);
                if (handled) {
                    return;
                }
            } else if (operationState == owner.errorPromptNeeded) {
                owner.cancel(ContentSelectDialog.this);
                return;
            } else if (operationState == owner.idle) {
                OperationViewModel viewModel = owner.owner;
                if (viewModel instanceof PlayListOperation) {
                    updatePlaylistButton();
                } else if (viewModel instanceof OperationHistoryHelper) {
                    OperationViewModel.State lastIdleState = owner.getLastStateIfIdle();
                    if (lastIdleState == owner.success) {
                        dismiss();
                    }
                }
            }
            // Reached for every state not returned above, including idle and unhandled playback
            // states.
            owner.start(ContentSelectDialog.this);
        }
    };
    /**
     * Reports an unexpected state when the fragment lifecycle is not ready, but still goes on to
     * update the button.
     */
    public void updatePlaylistButton() {
        if (!AppUtil.isLifecycleReady(ContentSelectDialog.this, false)) {
            ErrorReporter.getInstance().report(new L.UnExpectedBehavior("adjustPlaylistButton Invalid Fragment THOUGH solved from BaseActivity.onPause ,, invalidApp?" + AppUtil.hasActiveSession()));
        }

        if (playlistButton == null) return;

        playlistButton.setEnabled(true);
        // The playlist view is either the image itself or a group whose first child is the image.
        ImageView playlistImg = (ImageView) (playlistButton instanceof ImageView ? playlistButton : ((ViewGroup) playlistButton).getChildAt(0));
        // A null download state selects the add icon; any non-null state selects the remove icon.
        boolean wantToAdd = (viewModel.show.getDownloadState() == null);
        playlistImg.setImageDrawable(getResources().getDrawable(wantToAdd ? R.drawable.ic_add_to_playlist : R.drawable.ic_remove_from_playlist));
        playlistButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View mainContent = view.findViewById(R.id.main_content);
        mainContent.setOutlineProvider(HandheldUiUtils.cardImageOutline);
        mainContent.setClipToOutline(true);

        // Registers the operation observer for the history and playlist operation types only.
        OperationViewModel.observe(this, operationObserver, OperationHistoryHelper.class, PlayListOperation.class);
        viewModel = LoadStateViewModel.obtainViewModel(this, this, TitleDetailsLoader.class);
        // Requires arguments holding contentKey; a missing Content leaves show null and later UI
        // population dereferences it.
        viewModel.show = getArguments().getParcelable(contentKey);
        // True when the fragment is being recreated from saved state, letting the loader decide
        // whether to reload.
        final boolean isRestored = savedInstanceState != null;
        viewModel.onAttached(this, isRestored);
    }

    @Override
    public void onChanged(LoadStateViewModel.State state) {
        LoadStateViewModel.StateMachine vm = state.owner;
        vm.logState();
        // Shows the network error dialog, then pauses the state machine so it does not keep
        // advancing while the dialog is up.
        if (state == vm.errorPromptState) {
            DrawableDialog.showMessageDialog(ErrorUtils.getNetworkProblemMessage(vm.getVolleyError(), getResources()),
                    ErrorUtils.getUserMessage(vm.getVolleyError(), getResources()),
                    null, this);
            vm.onPaused(this);
        } else if (state == vm.authLoginState) {
            vm.launchRegistration(this);
        } else if (state == vm.populatePresentersState) {
            vm.populatePresenters(this);
        } else if (state == vm.populateUiState) {

            // load drawable
            ImageView imageView = (ImageView) getView().findViewById(R.id.detail_background_image);
            // The view's layout height is passed to the URL resolver so the requested image
            // matches the on-screen size.
            int height = imageView.getLayoutParams().height;
            String url = ImageUrlHelper.resolveImageUrl(viewModel.show, height, ImageUtil.ImageSpec.Recent, getResources(), -1);
            ImageUrlHelper.loadImage(Glide.with(this), url).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(imageView);

            // The lock overlay is visible only for restricted content and removed from layout
            // otherwise.
            getView().findViewById(R.id.lock_image).setVisibility(ContentUtils.isRestricted(viewModel.show) ? View.VISIBLE : View.GONE);

            TextView textView;
            textView = (TextView) getView().findViewById(R.id.detail_title_text);
            textView.setText(viewModel.show.title);

            textView = (TextView) getView().findViewById(R.id.segmented_info);
            textView.setText(LoadStateViewModel.createDetailSettings(viewModel.show, getResources()).build());

            // Show description
            TextView descriptionTextView;
            descriptionTextView = (TextView) getView().findViewById(R.id.detail_description_text);
            // The description view is null-checked because not every layout variant includes it.
            if (descriptionTextView != null){
                String description = viewModel.show.getDescriptionText();
                descriptionTextView.setText(description);
            }

            View playLayout = getView().findViewById(R.id.play_layout);
            playLayout.setOnClickListener(clickListener);

            // The play action is offered only while the show is not complete; otherwise the row is
            // hidden.
            if (!viewModel.show.isComplete()) {
                String episodeName = viewModel.show.getName();
                playLayout.setVisibility(View.VISIBLE);
                // For seasons and seasoned series the tag becomes the most important episode when
                // one exists, so a tap plays that episode rather than the whole show.
                if ((viewModel.show.contentType == ContentType.Season) || (viewModel.show.contentType == ContentType.SeriesSeasoned)) {
                    Content video = ContentUtils.getMostImportantVideo(viewModel.show, false);
                    if (video != null) {
                        playLayout.setTag(video);
                        // The label keeps only the text before the first " - "; for "E1 - Pilot",
                        // indexOf gives 2 and substring(0, 2) yields "E1".
                        if (video.episodeName.contains(" - ")) {
                            int index = video.episodeName.indexOf(" - ");
                            episodeName = video.episodeName.substring(0, index);
                            textView = (TextView) getView().findViewById(R.id.play_text);
                            textView.setText(getResources().getString(R.string.play_xxx, episodeName));
                        } else {
                            episodeName = video.episodeName;
                        }
                    } else {
                        playLayout.setTag(viewModel.show);
                    }
                } else {
                    playLayout.setTag(viewModel.show);
                }

                // episodeName is the show name unless a season episode was found above, so the
                // label always ends up set here.
                textView = (TextView) getView().findViewById(R.id.play_text);
                textView.setText(getResources().getString(R.string.play_xxx, episodeName));

            } else {
                playLayout.setVisibility(View.GONE);
            }

            View trailerLayout = getView().findViewById(R.id.play_trailer_layout);
            // The trailer row is shown only when linked items exist; series types switch its label
            // to the series trailer text.
            if (!viewModel.show.getLinkedItems().isEmpty()) {
                trailerLayout.setTag(viewModel.show);
                trailerLayout.setOnClickListener(clickListener);
                trailerLayout.setVisibility(View.VISIBLE);
                if ((viewModel.show.contentType == ContentType.Season) || (viewModel.show.contentType == ContentType.SeriesSeasoned)) {
                    textView = (TextView) getView().findViewById(R.id.play_trailer_text);
                    textView.setText(getResources().getString(R.string.play_series_trailer));
                }
            }

            View shareLayout = getView().findViewById(R.id.share_layout);
            shareLayout.setTag(viewModel.show);
            shareLayout.setOnClickListener(clickListener);
            shareLayout.setVisibility(View.VISIBLE);

            View closeButton = getView().findViewById(R.id.close);
            closeButton.setOnClickListener(clickListener);
            playlistButton = getView().findViewById(R.id.playlist_layout);
            // The playlist action is wired and shown only for seasoned series, seasons and movies.
            if ((viewModel.show.contentType == ContentType.SeriesSeasoned) || (viewModel.show.contentType == ContentType.Season) || (viewModel.show.contentType == ContentType.Movie)) {
                playlistButton.setTag(viewModel.show);
                playlistButton.setOnClickListener(clickListener);
                updatePlaylistButton();
                playlistButton.setVisibility(View.VISIBLE);
            }

            View moreInfoLayout = getView().findViewById(R.id.more_info_layout);
            moreInfoLayout.setTag(viewModel.show);
            moreInfoLayout.setOnClickListener(clickListener);
            moreInfoLayout.setVisibility(View.VISIBLE);

            boolean isShowMoreMenu = getArguments().getBoolean(showMoreMenuKey, false);

            View removeLayout = getView().findViewById(R.id.remove_watching_layout);
            View removeLine = getView().findViewById(R.id.remove_watching_line);
            // Both remove-watching views are optional in the layout; they appear only when the
            // argument asks for the menu and the registry allows deletion.
            if (removeLayout != null && removeLine != null) {
                if (isShowMoreMenu) {
                    if (LoaderRegistry.getInstance().shouldShowContinueWatchingDelete()) {
                        removeLayout.setOnClickListener(clickListener);
                        removeLayout.setVisibility(View.VISIBLE);
                        removeLine.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Clears any wait indicator the hosting activity shows, now that the card is filled.
            if (getActivity() instanceof WaitIndicator) {
                ((WaitIndicator) getActivity()).hideWait();
            }

            // Tells the state machine population finished so it can leave populateUiState.
            vm.onRefreshDone();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notifies the loader on every resume with a null result, after onViewCreated has already
        // set viewModel.
        viewModel.onResult(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The playlist operation sees the activity result before the base class handles it.
        OperationViewModel.onActivityResult(this, requestCode, resultCode, PlayListOperation.class);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * No action is needed when the share dialog closes.
     */
    @Override
    public void onDismiss(SocialShareDialog dlg) {
    }

    @Override
    public void onShare(SocialShareUtils.ShareTarget shareTarget, Content content) {
        SocialShareUtils.share(content, shareTarget, getActivity());
    }

    @Override
    public String myDescriptionForException() {
        // Label used to identify this screen in exception descriptions.
        return "QuickView";
    }
}
