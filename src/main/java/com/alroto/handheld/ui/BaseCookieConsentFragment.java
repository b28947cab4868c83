/*
 * Drives a cookie consent banner with advertising, performance and essential checkboxes, an
 * optional expandable scroll area and clickable text links. onViewCreated binds the views, seeds
 * the boxes from the stored CookiesCategory values, prepares the height animator and then hands
 * off to the subclass through setupContent. Accept submits a ConsentOperation and observes it
 * through onChanged, which dismisses on success or shows an error prompt. Link spans open the
 * privacy notice, a do-not-sell dialog or a CookiePreferencesFragment child. The dialog and the
 * child report back through onDoNotSellChanged, onChoicesChanged, onConsentUpdated and onDismiss,
 * which update the banner's boxes and focus.
 */
package com.alroto.handheld.ui;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.lifecycle.Observer;

import app.content.AppConfig.CookiesCategory;
import sd.DevSettings;
import app.dialogs.DoNotSellDialog;
import app.dialogs.DrawableDialog;
import app.dialogs.PrivacyNoticeDialog;
import app.imageloading.BackPressHandler;
import app.network.ErrorUtils;

import com.alroto.android.starzcommon.operationhelper.ConsentOperation;
import com.alroto.android.starzcommon.operationhelper.OperationViewModel;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.android.starzcommon.util.ui.WaitIndicator;
import com.alroto.handheld.reporting.AppsFlyerReporting;
import com.alroto.handheld.ui.view.LockableScrollView;
import com.alroto.starzplay.android.R;

import java.util.Objects;

/**
 * Base for cookie consent fragments with advertising, performance and essential cookie categories.
 */
public abstract class BaseCookieConsentFragment<C extends BaseCookieConsentFragment, CL extends ListenedFragment.DismissListener<C>>
        extends ListenedFragment<C, CL>
        implements View.OnClickListener, Observer<Object>, DoNotSellDialog.DoNotSellCallback, CookiePreferencesFragment.CookieConsentCallback, BackPressHandler {

    /**
     * ConsentLinkSpan switches on these action values: 0 opens the privacy notice, 1 the
     * do-not-sell dialog and 2 the preferences screen. Only the default value is public.
     */
    public static final int DEFAULT_ACTION = 0;
    private static final int DO_NOT_SELL_ACTION = DEFAULT_ACTION + 1;
    private static final int COOKIES_ACTION = DO_NOT_SELL_ACTION + 1;

    public AppCompatCheckBox essentialCheck;
    public AppCompatCheckBox performanceCheck;
    public AppCompatCheckBox advertisingCheck;
    public Button acceptButton;
    public TextView infoText;
    // CPRA Expandable widget
    public int collapsedHeight;
    public View dialogContent;
    public View dialogExpander;
    /**
     * Extra pixels added to collapsedHeight at full expansion. This class only reads it, so it
     * must be set before the expander is tapped.
     */
    public int expandedHeightDelta;
    public ValueAnimator heightAnimator;
    public final DecelerateInterpolator heightInterpolator = new DecelerateInterpolator(2f);
    /**
     * Runs on every animator frame. It needs layoutParams, which onViewCreated only sets when the
     * expander and scroller both exist.
     */
    public final ValueAnimator.AnimatorUpdateListener heightUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public final void onAnimationUpdate(ValueAnimator valueAnimator) {
            float value = (float) valueAnimator.getAnimatedValue();
            // Interpolates between the collapsed and expanded heights; for example, with collapsed
            // 300, delta 200 and value 0.5, the height is 300 + 0.5 × 200 = 400 px.
            layoutParams.height = (int) (collapsedHeight + value * expandedHeightDelta);
            // Sets the same params object back on the scroller so the new height is laid out.
            dialogScroller.setLayoutParams(layoutParams);
        }
    };
    /**
     * The scroller's own params object, shared with heightUpdateListener, which mutates its height
     * on each frame.
     */
    public ViewGroup.LayoutParams layoutParams;
    public ScrollView dialogScroller;

    /**
     * Called by the preferences child once its consent operation has succeeded, so the banner's
     * boxes show the stored categories.
     */
    public final void onConsentUpdated() {
        // Reads the persisted category flags instead of the child's own state, so the banner
        // mirrors whatever the operation stored.
        onChoicesChanged(CookiesCategory.Performance.accepted, CookiesCategory.Ads.accepted);
    }

    @Override
    public final void onChoicesChanged(boolean statCookies, final boolean adCookies) {
        // The boxes are null until onViewCreated binds them, so early callbacks are ignored.
        if (advertisingCheck == null || performanceCheck == null) {
            return;
        }
        advertisingCheck.setChecked(adCookies);
        performanceCheck.setChecked(statCookies);
    }

    @Override
    public final boolean onBackPressed() {
        // Back closes the preferences child only while no ConsentOperation is running for it. A
        // false return leaves back handling to the caller, including while the operation is in
        // flight.
        CookiePreferencesFragment cookiePreferencesFragment = AppUtil.findFragmentOfType(this, CookiePreferencesFragment.class);
        if (cookiePreferencesFragment != null && !OperationViewModel.hasActive(cookiePreferencesFragment, ConsentOperation.class)) {
            cookiePreferencesFragment.dismissSafely();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onChanged(@Nullable Object value) {
        // The value must be an OperationViewModel.State. On success the banner dismisses and still
        // reaches start below. An error prompt shows the message, cancels and returns, so start is
        // skipped. Any other state goes straight to start.
        OperationViewModel.State state = (OperationViewModel.State) value;
        state.owner.getValue();
        if (state == state.owner.success) {
            dismissSafely();
        } else if (state == state.owner.errorPromptNeeded) {
            DrawableDialog.showMessageDialog(
                    ErrorUtils.getNetworkProblemMessage(state.owner.lastError, getResources()),
                    ErrorUtils.getUserMessage(state.owner.lastError, getResources()),
                    null, this);
            state.owner.cancel(this);
            return;
        }
        state.owner.start(this);
    }

    @Override
    public final void onClick(View view) {
        // Accept clears the developer force-show flag when dev settings exist and sets AppsFlyer
        // tracking from the advertising box. It then submits the consent with both optional boxes,
        // and progress returns through onChanged.
        if (view == acceptButton) {
            AppUtil.isLifecycleReady(this, false);
            Objects.toString(getView());
            Objects.toString(getActivity());
            AppUtil.isLifecycleReady(getActivity(), false);
            AppUtil.isLifecycleReady(getActivity(), true);
            if (DevSettings.instance != null) {
                DevSettings.setGdprForceShow(getContext(), false);
            }

            AppsFlyerReporting.getInstance().enableTracking(advertisingCheck.isChecked(), true);

            OperationViewModel.submitParam(this, (Observer) this, ConsentOperation.class,
                    new ConsentOperation.ConsentParam(performanceCheck.isChecked(), advertisingCheck.isChecked()));
        } else if (view == dialogExpander) {
            // The activated state records whether the area is expanded. The animation restarts
            // from the current animated value, so a tap mid-animation reverses smoothly. For
            // example, a tap at 0.6 while expanded animates 0.6 down to 0.
            boolean isActivated = dialogExpander.isActivated();
            // This branch is reachable only when onViewCreated created heightAnimator, because the
            // expander listener is registered in the same block.
            heightAnimator.cancel();
            heightAnimator.setFloatValues((Float) heightAnimator.getAnimatedValue(), isActivated ? 0 : 1);
            dialogExpander.setActivated(!isActivated);
            heightAnimator.start();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        toString();
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        toString();
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        toString();
        super.onDestroyView();
    }

    @Override
    public final void onDismiss(DoNotSellDialog dialog) {
        Objects.toString(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof WaitIndicator) {
            ((WaitIndicator) getActivity()).hideWait();
        }
    }

    @Override
    public final void onDoNotSellChanged(boolean doNotSell) {
        if (advertisingCheck != null) {
            advertisingCheck.setChecked(!doNotSell);
        }
    }

    @Override
    public final void onDismiss(CookiePreferencesFragment fragment) {
        Objects.toString(fragment);
        // return focus to Accept button
        if (acceptButton != null) {
            acceptButton.requestFocus();
        }
    }

    /**
     * Runs last in onViewCreated, after every view is bound and the expander is prepared.
     */
    public abstract void setupContent();

    /**
     * Colour applied to every ConsentLinkSpan when its text is drawn.
     */
    public abstract int getLinkColor();

    /**
     * When true, the essential box is removed from the layout with GONE.
     */
    public abstract boolean shouldHideEssential();

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        toString();
        super.onViewCreated(view, savedInstanceState);
        // The accept button and the three boxes are dereferenced below without null checks, so
        // every subclass layout must contain them. The expander and scroller are optional.
        acceptButton = view.findViewById(R.id.button_accept);
        infoText = view.findViewById(R.id.info_text);
        performanceCheck = view.findViewById(R.id.check_performance);
        advertisingCheck = view.findViewById(R.id.check_advertising);
        essentialCheck = view.findViewById(R.id.check_essential);

        // prepare expandable
        dialogExpander = view.findViewById(R.id.dialog_expander);
        dialogContent = view.findViewById(R.id.dialog_content);
        dialogScroller = view.findViewById(R.id.dialog_scroller);

        // Scrolling stays disabled because the height animation, not the user, controls how much
        // content shows.
        if (dialogScroller instanceof LockableScrollView) {
            ((LockableScrollView) dialogScroller).setScrollingEnabled(false);
        }

        acceptButton.setOnClickListener(this);

        // hide the wait overlay
        if (getActivity() instanceof WaitIndicator) {
            ((WaitIndicator) getActivity()).hideWait();
        }

        // Boxes start from the stored consent, not from defaults.
        advertisingCheck.setChecked(CookiesCategory.Ads.accepted);
        essentialCheck.setChecked(CookiesCategory.Essential.accepted);
        performanceCheck.setChecked(CookiesCategory.Performance.accepted);

        advertisingCheck.setText(CookiesCategory.Ads.title);
        essentialCheck.setText(CookiesCategory.Essential.title);
        performanceCheck.setText(CookiesCategory.Performance.title);

        advertisingCheck.setVisibility(View.VISIBLE);
        essentialCheck.setVisibility(shouldHideEssential() ? View.GONE : View.VISIBLE);
        performanceCheck.setVisibility(View.VISIBLE);

        advertisingCheck.setEnabled(true);
        // Essential cookies stay as stored and cannot be toggled by the user.
        essentialCheck.setEnabled(false);
        performanceCheck.setEnabled(true);

        Objects.toString(dialogExpander);
        Objects.toString(dialogScroller);
        // prepare for smooth expand
        if (dialogExpander != null && dialogScroller != null) {
            // The animator maps 0 to collapsed and 1 to expanded. The second setInterpolator
            // replaces the first, so heightInterpolator with factor 2 is the one in effect.
            heightAnimator = ValueAnimator.ofFloat(0, 1);
            heightAnimator.addUpdateListener(heightUpdateListener);
            heightAnimator.setInterpolator(new DecelerateInterpolator());
            heightAnimator.setInterpolator(heightInterpolator);
            dialogExpander.setOnClickListener(this);
            dialogExpander.setActivated(false);

            // The area starts collapsed, which matches setActivated(false) above.
            collapsedHeight = getResources().getDimensionPixelSize(R.dimen.cpra_height_collapsed);
            layoutParams = dialogScroller.getLayoutParams();
            layoutParams.height = collapsedHeight;
            dialogScroller.setLayoutParams(layoutParams);
        } else {
            // Without the expander views, heightAnimator and layoutParams stay null, and the
            // expander click branch is never wired.
            collapsedHeight = 0;
        }
        setupContent();
    }

    /**
     * Text span whose click action is fixed at construction by one of the action constants.
     */
    public final class ConsentLinkSpan extends ClickableSpan {
        public final int actionType;

        public ConsentLinkSpan(int actionType) {
            this.actionType = actionType;
        }

        @Override
        public final void onClick(@NonNull View widget) {
            switch (actionType) {
                case DEFAULT_ACTION:
                    PrivacyNoticeDialog.showPrivacyNotice(BaseCookieConsentFragment.this);
                    break;
                case DO_NOT_SELL_ACTION:
                    // The dialog is seeded with the current advertising choice, so it opens
                    // showing the matching do-not-sell state.
                    DoNotSellDialog dialog = DoNotSellDialog.newInstance(advertisingCheck.isChecked(), false);
                    BaseDialogFragment.show(dialog, "DonotSell", BaseCookieConsentFragment.this, null);
                    break;
                case COOKIES_ACTION:
                    BaseCookieConsentFragment self = BaseCookieConsentFragment.this;
                    AppUtil.isLifecycleReady(self, false);
                    Objects.toString(self.getView());
                    Objects.toString(self.getActivity());
                    AppUtil.isLifecycleReady(self.getActivity(), false);
                    AppUtil.isLifecycleReady(self.getActivity(), true);
                    // The preferences screen is added only when this fragment's lifecycle is
                    // ready. It is seeded with the current box states and added into
                    // R.id.dialog_window. onBackPressed later finds and dismisses it.
                    if (AppUtil.isLifecycleReady(self, false)) {
                        // Launch the Cookie preferences fragment.
                        CookiePreferencesFragment cookiePrefs = CookiePreferencesFragment.newInstance(BaseCookieConsentFragment.this.performanceCheck.isChecked(), BaseCookieConsentFragment.this.advertisingCheck.isChecked());
                        int container = R.id.dialog_window;
                        AppUtil.addFragmentTransaction(cookiePrefs, container, BaseCookieConsentFragment.this, true, false, "CookiePreferenceFragment");
                    }
                    break;
            }
        }

        @Override
        public final void updateDrawState(@NonNull TextPaint ds) {
            // The link is drawn in the subclass colour with no underline.
            ds.setColor(getLinkColor());
            ds.setUnderlineText(false);
        }
    }
}
