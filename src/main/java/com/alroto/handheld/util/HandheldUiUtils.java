/*
 * Static helpers for the handheld screens. They build spannable login and imprint links, record
 * watched content for ratings, and pick purchase and welcome flows from config and A/B test
 * values. They also format content titles and turn a playback operation's prompt state into the
 * matching dialog. Several listener classes in this package call getLifecycleOwner here to find
 * the owner under which the playback operation is registered. Apart from the card outline instance
 * created at class load, the helpers keep no state of their own; ratings data lives in shared
 * preferences.
 */
package com.alroto.handheld.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.VolleyError;
import com.google.android.material.internal.CheckableImageButton;
import com.alroto.android.starzcommon.error.DownloadCodedError;
import com.alroto.android.starzcommon.operationhelper.OperationPlayback;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.thread.ApiRequest;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.L;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ColorClickableSpan;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.starzplay.android.R;

import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.Content;
import app.media.NamedItem;
import hd.PlaySession;
import app.content.SubscriptionPlan;
import description.DescriptionBuilder;
import app.dialogs.CodeInputScreen;
import app.dialogs.ConfirmDialog;
import app.dialogs.DownloadBumperDialog;
import app.dialogs.DrawableDialog;
import app.dialogs.ForgotPinDialog;
import app.dialogs.PlaybackNetworkDialog;
import app.dialogs.WebDialog;
import app.imageloading.PreferencesHelper;
import app.network.ApiError;
import app.network.ErrorUtils;
import reporting.ErrorReporter;
import sd.DevSettings;
import types.ContentType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class HandheldUiUtils {

    /**
     * Shared outline that uses the default card image radius.
     */
    public static final CardImageOutline cardImageOutline;

    static {
        new Object() {
        };
        // Created once when the class loads and reused by every caller of the field.
        cardImageOutline = new CardImageOutline();
        new LoaderManager(R.dimen.default_card_outline_radius) {
            @Override
            public final void getOutline(View view, Outline outline) {
                super.getOutline(view, outline);
            }
        };
    }

    // Prefers the parent fragment over the activity as the dialog's owner.
    public static LifecycleOwner getLifecycleOwner(BaseDialogFragment dialog) {
        Fragment parentFragment = dialog.getParentFragment();
        // A dialog hosted by a fragment reports to that fragment; otherwise the hosting activity
        // is cast to LifecycleOwner, and a dialog with no activity yields null.
        if (parentFragment != null) {
            return parentFragment;
        }
        return (LifecycleOwner) dialog.getActivity();
    }

    /**
     * Adds the content's id to a preference-stored set once enough of it has been watched, so the
     * set holds each qualifying title's id.
     */
    public static void markRatingCounted(Content content, Activity activity) {
        // Null content or a missing play session leaves nothing to measure, so nothing is
        // recorded.
        PlaySession playSession = content == null ? null : content.getPlaySession(true);
        if (playSession == null) {
            return;
        }

        // Percentage watched, e.g. a position of 2,700,000 ms in a duration of 3,600,000 ms gives
        // 75.0. A zero duration makes the float division give infinity, or NaN when the position
        // is also zero, which the int cast below turns into Integer.MAX_VALUE or 0.
        float watchedPercent = (float) playSession.playbackPosition / content.durationMillis * 100;
        int contentPercent = LoaderRegistry.getInstance().getRatingsContentPercentage();
        // The int cast truncates, so 69.9 against a threshold of 70 does not count while 70.0
        // does.
        if ((int) watchedPercent >= LoaderRegistry.getInstance().getRatingsContentPercentage()) {
            String contentId = content.id;
            // Without an id there is nothing to key the set by.
            if (contentId == null) {
                return;
            }
            SharedPreferences preferencesForRatings = PreferencesHelper.getPrefs(activity, "com.lg.ratings.content.count");
            // Starts from the stored set, or an empty one the first time. Adding an id that is
            // already present leaves the set unchanged, so rewatching a title never adds it twice.
            Set<String> counter = preferencesForRatings.getStringSet("com.lg.ratings.content.count", null);

            if (counter == null) {
                counter = new HashSet<>();
            }
            counter.add(contentId);

            // Writes the whole set back under the same key that names the preference file.
            PreferencesHelper.putStringSet2(activity, "com.lg.ratings.content.count", counter);
        }
    }

    public static void setPlaylistTag(View container, Content content) {
        // Tags the container "Playlist-Removed" when the content has no download state and
        // "Playlist-Added" otherwise.
        container.setTag("Playlist-" + (content.getDownloadState() == null ? "Removed" : "Added"));
    }

    public static void setLoginPrompt(Context context, TextView view, final View.OnClickListener listener) {
        // Any missing argument leaves the view untouched.
        if (context == null || view == null || listener == null) {
            return;
        }

        final String prompt = context.getString(R.string.already_have_an_account);
        final String loginLabel = " " + context.getString(R.string.log_in).toUpperCase();
        // The join adds a space and the label carries its own leading space, so two spaces
        // separate prompt and label.
        final String text = prompt + " " + loginLabel;

        ColorClickableSpan link = new ColorClickableSpan(context.getResources().getColor(R.color.c07));
        link.clickListener = listener;

        SpannableString span = new SpannableString(text);
        // The styled, clickable range runs from the first match of the label, including its
        // leading space, to the end. E.g. prompt "Have one?" (9 chars) and label " LOG IN" give
        // "Have one?  LOG IN", with the span from 10 to 17.
        int linkStart = text.indexOf(loginLabel);
        int linkEnd = text.length();
        span.setSpan(new TextAppearanceSpan(context, R.style.h3_a), linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(link, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setText(span, TextView.BufferType.SPANNABLE);
        // LinkMovementMethod lets taps on the clickable span reach the listener; without it the
        // text is styled but does not respond.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Depth-first search that returns the first CheckableImageButton found. It descends into each
     * child ViewGroup before moving on to later siblings, and returns null when the tree holds
     * none.
     */
    public static View findCheckableButton(ViewGroup root) {
        final int childCount = root.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                final View checkableButton = findCheckableButton((ViewGroup)child);
                if (checkableButton != null) {
                    return checkableButton;
                }
            } else if (child instanceof CheckableImageButton) {
                return child;
            }
        }

        return null;
    }

    public static void setImprintLink(FragmentActivity context, TextView tvText, final ColorClickableSpan clickableSpan) {
        final String linkText = context.getString(R.string.impressum);
        final String completeText = context.getString(R.string.view_our_imprint, linkText);
        // Finds the link text ignoring letter case and uses that offset in the original string.
        final int linkIndex = completeText.toUpperCase().indexOf(linkText.toUpperCase());

        // A link that is not found (-1) or that sits at the very start (0) leaves the text view
        // unchanged.
        if (linkIndex <= 0) {
            return;
        }

        final int linkLen = linkText.length();
        SpannableString span = new SpannableString(completeText);
        // The white, bold and clickable spans all cover the link's length, starting from the
        // match.
        span.setSpan(new ForegroundColorSpan(Color.WHITE), linkIndex, linkIndex + linkLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.BOLD), linkIndex, linkIndex + linkLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(clickableSpan, linkIndex, linkIndex + linkLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvText.setText(span);

        tvText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the dialog that matches the operation's current prompt state, at most one per call.
     * Returns true only when a preview's PIN prompt is skipped and the operation cancelled; every
     * other case returns false, including states that match no branch.
     */
    public static boolean showOperationError(OperationPlayback.PlaybackState state, LifecycleOwner lifecycleOwner, boolean allowPreview) {
        // The request behind this operation supplies the content and the entered PIN used by the
        // branches below.
        OperationPlayback.PlaybackRequest params = (OperationPlayback.PlaybackRequest) ((OperationPlayback) state.owner).param;
        VolleyError error = state.lastError;
        // Each branch compares this value by identity with one of the state's own prompt fields,
        // and only the first match runs.
        OperationViewModel.State promptState = state.getValue();
        Resources resources = AppUtil.getResourcesOf(lifecycleOwner);

        // Tag shared by the plain message dialogs; the PIN, parental-control, age, bump and
        // cellular dialogs use their own tags.
        final String TAG_DLG_PLAY_BLOCK = "Operation_ERROR_DLG";
        if (promptState == state.errorPromptNeeded) {
            // The generic error prompt classifies the error in a fixed order: download manager not
            // ready, error 2001, billing, then subscription, with a connection message as the
            // fallback.
            if (error instanceof OperationPlayback.DownloadManagerNotReady) {
                DrawableDialog.showMessageDialog(
                        "",
                        ErrorUtils.withCorrelationId(error, resources.getString(R.string.try_download_later_message)),
                        TAG_DLG_PLAY_BLOCK,
                        lifecycleOwner
                );
            } else if (ErrorUtils.isError2001(error)) {
                DrawableDialog.showMessageDialogWithExtra(
                        resources.getString(R.string.profile_no_longer_exists),
                        ErrorUtils.withCorrelationId(error, resources.getString(R.string.profile_deleted_elsewhere)),
                        TAG_DLG_PLAY_BLOCK,
                        lifecycleOwner,
                        resources.getString(R.string.ok)
                );
            } else  if (ErrorUtils.isBillingError(error)) {
                // The billing and subscription messages embed the name that getBillingIssueContext
                // returns.
                DrawableDialog.showMessageDialogWithExtra(
                        resources.getString(R.string.suspended_account_title),
                        ErrorUtils.withCorrelationId(error, resources.getString(R.string.suspended_account_body, getBillingIssueContext(error))),
                        TAG_DLG_PLAY_BLOCK,
                        lifecycleOwner,
                        resources.getString(R.string.ok)
                );
            } else if (ErrorUtils.isSubscriptionError(error)) {
                DrawableDialog.showMessageDialogWithExtra(
                        resources.getString(R.string.paused_account_title),
                        ErrorUtils.withCorrelationId(error, resources.getString(R.string.paused_account_body, getBillingIssueContext(error))),
                        TAG_DLG_PLAY_BLOCK,
                        lifecycleOwner,
                        resources.getString(R.string.ok)
                );
            } else {
                DrawableDialog.showMessageDialog(
                        "",
                        ErrorUtils.withCorrelationId(error, resources.getString(R.string.unable_to_connect_to_the_server)),
                        TAG_DLG_PLAY_BLOCK,
                        lifecycleOwner
                );
            }
        } else if (promptState == state.errorPromptNeededFromBackend) {
            // Backend-originated prompts take both the title and the body from the error itself.
            DrawableDialog.showMessageDialog(
                    ErrorUtils.getNetworkProblemMessage(error, resources),
                    ErrorUtils.getUserMessage(error, resources),
                    TAG_DLG_PLAY_BLOCK,
                    lifecycleOwner
            );
        } else if (promptState == state.blockPromptNeeded) {
            DrawableDialog.showMessageDialog(
                    resources.getString(R.string.first_a_quick_piece_of_business),
                    ErrorUtils.withCorrelationId(error, resources.getString(R.string.thank_you_for_subscribing_upgrade_account)),
                    TAG_DLG_PLAY_BLOCK,
                    lifecycleOwner
            );
        } else if (promptState == state.affiliateParentalControlPromptNeeded) {
            DrawableDialog.showMessageDialog(
                    resources.getString(R.string.parental_control),
                    ErrorUtils.getUserMessage(error, resources),
                    TAG_DLG_PLAY_BLOCK,
                    lifecycleOwner
            );
        } else if (promptState == state.maxPlayCountPromptNeeded) {
            DrawableDialog.showMessageDialog(
                    "",
                    ErrorUtils.withCorrelationId(error, resources.getString(R.string.we_know_you_cant_get_enough_of_brand_but_you_can_only_stream_devices_at_once, resources.getString(com.leanplum.fcm.R.string.app_name))),
                    TAG_DLG_PLAY_BLOCK,
                    lifecycleOwner
            );
        } else if (promptState == state.countryProxyPromptNeeded) {
            // The app name fills both the title and the body, and the title is upper-cased.
            DrawableDialog.showMessageDialog(
                    resources.getString(R.string.brand_not_available, resources.getString(com.leanplum.fcm.R.string.app_name)).toUpperCase(),
                    ErrorUtils.withCorrelationId(error, resources.getString(R.string.brand_online_services_are_only_available_through_partners, resources.getString(com.leanplum.fcm.R.string.app_name))),
                    TAG_DLG_PLAY_BLOCK,
                    lifecycleOwner
            );
        } else if (promptState == state.downloadUnavailablePromptNeeded) {
            DrawableDialog.showMessageDialog(
                    resources.getString(R.string.sorry),
                    ErrorUtils.withCorrelationId(error, resources.getString(R.string.unfortunately_the_requested_content_can_not_be_downloaded)),
                    TAG_DLG_PLAY_BLOCK,
                    lifecycleOwner
            );

        } else if (promptState == state.castPromptNeeded) {
            DrawableDialog.showMessageDialog(
                    resources.getString(R.string.connection_failed),
                    ErrorUtils.withCorrelationId(error, resources.getString(R.string.were_not_sure_why_but_something_went_wrong_please_try_to_connect_again)),
                    TAG_DLG_PLAY_BLOCK,
                    lifecycleOwner
            );

        } else if (promptState == state.pinEntryNeeded) {
            // When previews are allowed, a Preview item skips the PIN. The operation is cancelled,
            // and if the owner is an activity whose lifecycle is ready, that activity is finished.
            if (allowPreview && params.content.contentType == ContentType.Preview) {
                // A preview needs no PIN: cancel the operation and close the screen.
                state.cancel(lifecycleOwner);
                if (lifecycleOwner instanceof FragmentActivity) {
                    FragmentActivity activity = (FragmentActivity) lifecycleOwner;
                    if (AppUtil.isLifecycleReady(activity, false)) {
                        activity.finish();
                    }
                }
                return true;
            }

            // Passes whether a PIN was already entered with this request.
            CodeInputScreen.showInputDialog(
                    ForgotPinDialog.class, ForgotPinDialog.ForgotPinDialogListener.class,
                    params.pinEntered != null, true,
                    lifecycleOwner,
                    "Operation_PLAY_PIN_INPUT"
            );

            // If the owner has a wait indicator, it is hidden once the input dialog is shown.
            if (lifecycleOwner instanceof WaitIndicator) {
                ((WaitIndicator)lifecycleOwner).hideWait();
            }
        } else if (promptState == state.affiliateParentalControlBlockNeeded) {
            // The affiliate block offers a single upper-cased action button, with an empty second
            // label.
            ConfirmDialog.showConfirmWithAction(
                    resources.getString(R.string.affiliate_parental_controls_title).toUpperCase(),
                    ErrorUtils.getUserMessage(error, resources),
                    resources.getString(R.string.affiliate_parental_controls_button).toUpperCase(),
                    "",
                    "Operation_PLAY_AFFILIATE_RATING",
                    lifecycleOwner,
                    false
            );
        } else if (promptState == state.downloadBumpDecisionNeeded) {
            // Only a DownloadCodedError carries the device data the bump dialog needs, so any
            // other error shows nothing in this state.
            if (error instanceof DownloadCodedError) {
                DownloadCodedError downloadCodedError = (DownloadCodedError) error;
                DownloadBumperDialog bumper = BaseDialogFragment.create(
                        DownloadBumperDialog.class,
                        DownloadBumperDialog.DownloadBumperCallback.class,
                        null,
                        null,
                        -1
                );

                // Keeps any arguments the factory already set, then adds the other devices, the
                // error code, this device, and the device and download counts.
                Bundle args = bumper.getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                // The device list is copied into an ArrayList because Bundle's
                // putParcelableArrayList accepts only that type.
                args.putParcelableArrayList("lstCandidate", new ArrayList<>(downloadCodedError.otherDevices));
                args.putString("downloadBumpType", downloadCodedError.errorCode);
                args.putParcelable("meCandidate", downloadCodedError.currentDevice);
                args.putInt("deviceCount", downloadCodedError.deviceCount);
                args.putInt("downloadCount", downloadCodedError.downloadCount);

                // Arguments are set before show so the dialog can read them once it is created.
                bumper.setArguments(args);

                BaseDialogFragment.show(bumper, "j", lifecycleOwner, null);

                if (lifecycleOwner instanceof WaitIndicator) {
                    ((WaitIndicator)lifecycleOwner).hideWait();
                }
            }
        } else if (promptState == state.ageConfirmNeeded) {
            // The content's rating is inserted into the age message.
            ConfirmDialog.showConfirmWithAction(
                    resources.getString(R.string.mature_content).toUpperCase(),
                    resources.getString(R.string.this_program_is_rated, params.content.rating),
                    resources.getString(R.string.watch_now),
                    resources.getString(R.string.cancel),
                    "Operation_PLAY_AGE_CHECK",
                    lifecycleOwner,
                    true
            );
        } else if (promptState == state.cellularWarnNeeded) {
            // The cellular warning offers "don't show again" and OK, while the cellular error
            // offers to allow cellular playback or exit.
            PlaybackNetworkDialog.showPlaybackNetworkDialog(
                    resources.getString(R.string.your_wifi_connection_is_poor_streaming_over_cellular),
                    resources.getString(R.string.dont_show_again),
                    resources.getString(R.string.ok),
                    "Operation_PLAY_WARN_CELLULAR",
                    lifecycleOwner
            );
        } else if (promptState == state.cellularErrorNeeded) {
            PlaybackNetworkDialog.showPlaybackNetworkDialog(
                    resources.getString(R.string.your_wifi_connection_is_poor_update_settings_cellular_playback),
                    resources.getString(R.string.allow),
                    resources.getString(R.string.exit),
                    "Operation_PLAY_ERROR_CELLULAR",
                    lifecycleOwner
            );
        }
        return false;
    }

    // Name shown in the account suspended/paused message, falling back to the user's default one.
    private static String getBillingIssueContext(VolleyError error) {
        // Looks up displayName and then name in the API error's properties. It falls back to the
        // signed-in user's email when neither key exists or the error has no properties.
        ApiError apiError = ErrorUtils.asApiError(error);
        java.util.Map<String, String> detail = apiError == null ? null : apiError.getProperties();
        String name = null;
        if (detail != null) {
            name = detail.get("displayName");
            if (name == null) {
                name = detail.get("name");
            }
        }
        return name == null ? UserDataManager.getInstance().getEmail() : name;
    }

    public static boolean shouldShowPurchaseFlow(Context context) {
        // A config value of "B", in any letter case, selects the flow; a null context counts as
        // not selected.
        final boolean confFlow = context != null && "B".equalsIgnoreCase(context.getResources().getString(R.string.purchase_flow));

        // A reliable A/B test result overrides the config value.
        if (FirebaseABTest.getInstance().isReliable()) {
            return FirebaseABTest.getInstance().isPurchaseAfterCreate();
        } else {
            return confFlow;
        }
    }

    public static void openUrl(final FragmentActivity activity, final String url) {
        // Null or empty URLs are ignored.
        if (!TextUtils.isEmpty(url)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
            } catch (ActivityNotFoundException exception) {
                ErrorReporter.getInstance().report(new L.UnExpectedBehavior("openBrowser " + url, exception));
                WebDialog.show(url, activity, true);
            }
        }
    }

    public static void setTitleForContent(Content content, TextView rootView, int titleViewId, Resources resources) {
        if (content == null) {
            return;
        }

        // Each content type appends its own parts in a fixed order. Since all four branches turn
        // the rating off, only other content types keep the builder's default rating setting.
        DescriptionBuilder db = new DescriptionBuilder(content, resources);
        if (content.contentType == ContentType.Movie) {
            db.appendParent();
            // Adds the content's label text to the description parts.
            Content builderContent = db.content;
            // The label is added only when the builder holds content and that content has rights
            // info.
            if (builderContent != null) {
                NamedItem label = builderContent.rightsInfo;
                if (label != null) {
                    ((ArrayList) db.parts).add(label.getName());
                }
            }
            db.appendDuration();
            db.setIncludeRating(false);
        } else if (content.contentType == ContentType.SeriesSeasoned) {
            db.appendSeasonTitle();
            db.setIncludeRating(false);
            db.appendSeasonNumber(-1);
        } else if (content.contentType == ContentType.Episode) {
            db.appendParent();
            db.appendDuration();
            db.setIncludeRating(false);
            db.appendEpisodeNumber();
        } else if (content.contentType == ContentType.Bonus) {
            db.appendDuration();
            db.setIncludeRating(false);
        }
        TextView title = rootView.findViewById(titleViewId);
        title.setText(db.build());
    }

    public static boolean shouldShowPurchaseSelector(ArrayList<SubscriptionPlan> plans) {

        // With a plan list, fewer than two selectable plans returns false, e.g. three plans with
        // one selectable. A null list skips this check.
        if (plans != null) {
            int count = 0;
            for (SubscriptionPlan plan : plans) {
                if (plan.isSelectable()) {
                    ++count;
                }
            }

            if (count < 2) {
                return false;
            }
        }

        // Otherwise the ad-required flag decides: it is passed to the A/B test when that result is
        // reliable and is used directly when not.
        final boolean adRequired = LoaderRegistry.getInstance().isAdRequired();
        if (FirebaseABTest.getInstance().isReliable()) {
            return FirebaseABTest.getInstance().isShowPurchaseSelector(adRequired);
        } else {
            return adRequired;
        }
    }

    public static boolean shouldShowUnauthWelcome(Context context) {
        // The resource flag turns the welcome on for the build. Otherwise it shows only when dev
        // settings exist and the developer preference is set.
        if (context != null && context.getResources().getBoolean(R.bool.show_unauth_welcome)) {
            return true;
        }

        return DevSettings.instance != null && PreferenceManager.getDefaultSharedPreferences(AppUtil.appContext).getBoolean("com.alroto.after.splash.unauth.welcome", false);
    }
}
