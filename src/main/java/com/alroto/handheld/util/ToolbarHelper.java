/*
 * Holds the display settings for an activity's main toolbar and applies them to its child views
 * when refresh is called. Construction finds the toolbar and sets defaults: visible, back button
 * and profile shown, transparent background. Callers then change the public fields and call
 * refresh, and nothing on screen changes until refresh runs. Refresh sets the visibility of the
 * back, logo, title, profile, login, share, close, signup and skip views. It wires each shown
 * control to a click listener that receives this helper and an integer action code.
 */
package com.alroto.handheld.util;

import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.UserProfile;
import app.dialogs.ActionClickListener;
import app.dialogs.ClickDispatcher;
import app.ui.listeners.CancelClickListener;
import app.ui.listeners.ClickRouter;

import com.bumptech.glide.Glide;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.starzplay.android.R;

import com.bumptech.glide.request.RequestOptions;
import actions.ContinueClickListener;

public final class ToolbarHelper {
    public final AppCompatActivity activity;
    public final Toolbar toolbar;

    /**
     * Used only while backgroundResId is 0, and defaults to transparent in the constructor.
     */
    public int backgroundColor;
    /**
     * Drawable resource for the background, where 0 means backgroundColor is used instead.
     */
    public int backgroundResId = 0;
    public boolean visible;
    public boolean showBackButton;
    public boolean showLogo;
    public String title;
    public boolean showSignup;
    public boolean showLogin;
    public boolean showProfile;
    public boolean showShare;
    public boolean animateTitle = false;
    /**
     * Null sets the background directly with no animation, true animates alpha from 0 to 1, and
     * false animates it from 1 to 0.
     */
    public Boolean backgroundFaded = null;
    public boolean showClose;
    public boolean showSkip;
    /**
     * Both durations are in milliseconds and are read at each refresh.
     */
    public int titleAnimDuration = 500;
    public int backgroundAnimDuration = 500;

    /**
     * The share and skip buttons get click handlers only while the matching listener is non-null.
     */
    public ShareListener shareListener;
    public SkipListener skipListener;

    /**
     * The fragment must be attached to an AppCompatActivity, since a null activity makes the
     * delegated constructor throw when it looks up the toolbar.
     */
    public ToolbarHelper(Fragment fragment) {
        this((AppCompatActivity) fragment.getActivity());
    }

    /**
     * With isColor the resource is resolved to a color and the drawable cleared, so refresh uses
     * the color. Otherwise only backgroundResId changes, and the previous backgroundColor is kept
     * as the fallback for when it is reset to 0.
     */
    public void setBackground(final int res, final boolean isColor) {
        if (isColor) {
            backgroundColor = activity.getResources().getColor(res);
            backgroundResId = 0;
        } else {
            backgroundResId = res;
        }
    }

    /**
     * Refresh the content of this toolbar.
     */
    public void refresh() {
        // Refresh is a no-op when the activity layout had no main toolbar at construction.
        if (this.toolbar != null) {
            final Toolbar toolbar = this.toolbar;

            // Always reset the main title so that we don't accidentally leave something from a previous page instead an empty string
            toolbar.setTitle("");
            toolbar.setSubtitle("");

            if (visible) {
                // With a fade state, animate the background in or out; otherwise simply set it
                if (backgroundFaded != null) {
                    // The view jumps to the animator's first value right away: 0 when fading in, 1
                    // when fading out.
                    toolbar.findViewById(R.id.toolbar_background).setAlpha(backgroundFaded ? 0 : 1);

                    final ValueAnimator animator;
                    if (backgroundFaded) {
                        animator = ValueAnimator.ofFloat(0f, 1f);
                    } else {
                        animator = ValueAnimator.ofFloat(1f, 0f);
                    }

                    animator.setDuration(backgroundAnimDuration);
                    animator.addUpdateListener(new ToolbarAlphaListener(this));
                    animator.addListener(new ToolbarBackgroundListener(this));

                    animator.start();
                } else {
                    // Restores full opacity in case an earlier faded refresh left the background
                    // at 0.
                    toolbar.findViewById(R.id.toolbar_background).setAlpha(1);

                    if (backgroundResId == 0) {
                        toolbar.findViewById(R.id.toolbar_background).setBackgroundResource(0);
                        toolbar.findViewById(R.id.toolbar_background).setBackgroundColor(backgroundColor);
                    } else {
                        toolbar.findViewById(R.id.toolbar_background).setBackgroundResource(backgroundResId);
                    }
                }

                final ImageView backButton = (ImageView) toolbar.findViewById(R.id.toolbar_back_button);
                backButton.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
                // Action code 0 marks the back button, and the skip button reuses
                // ToolbarClickListener with code 1.
                backButton.setOnClickListener(new ToolbarClickListener(this, 0));

                final ImageView logo = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
                logo.setVisibility(showLogo ? View.VISIBLE : View.GONE);

                final TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
                // When animating, an empty title fades the old text out instead of hiding it at
                // once, and a non-empty title is set first and then faded in from alpha 0.
                if (this.animateTitle) {
                    if (TextUtils.isEmpty(title)) {
                        final Animation fadeOutTitleAnimation = new AlphaAnimation(1, 0);
                        fadeOutTitleAnimation.setDuration(titleAnimDuration);
                        fadeOutTitleAnimation.setAnimationListener(new SubtitleAnimationListener(this, titleView));
                        titleView.startAnimation(fadeOutTitleAnimation);
                    } else {
                        titleView.setText(title);
                        // In this branch the title is non-empty, so this always resolves to
                        // VISIBLE.
                        titleView.setVisibility(!TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);

                        final Animation fadeInTitleAnimation = new AlphaAnimation(0, 1);
                        fadeInTitleAnimation.setDuration(titleAnimDuration);
                        fadeInTitleAnimation.setAnimationListener(new EmptyAnimationListener());
                        titleView.startAnimation(fadeInTitleAnimation);
                    }
                } else {
                    titleView.setText(title);
                    titleView.setVisibility(!TextUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
                }

                final ViewGroup profileIcon = (ViewGroup) toolbar.findViewById(R.id.toolbar_profile);
                if (showProfile) {
                    final UserProfile profile = UserDataManager.getInstance().getSelectedProfile();
                    // The profile block needs a non-null selected profile and a tablet context,
                    // and it shows only while isAppInitialized reports false. Every other case
                    // hides it.
                    if ((profile != null) && AppUtil.isTabletContext(activity) && !AppUtil.isAppInitialized()) {
                        // An empty admin id hides the icon image and also skips the image load
                        // below.
                        profileIcon.findViewById(R.id.profile_icon).setVisibility(TextUtils.isEmpty(profile.getAdminId()) ? View.GONE : View.VISIBLE);
                        profileIcon.findViewById(R.id.profile_name).setVisibility(TextUtils.isEmpty(profile.name) ? View.GONE : View.VISIBLE);
                        ((TextView) profileIcon.findViewById(R.id.profile_name)).setText(profile.name);

                        // The overlay needs a non-primary profile, the avatar overlay enabled and
                        // a non-empty initial. For example, a primary profile never shows it,
                        // whatever the other two conditions are.
                        final boolean showInitial = !profile.isPrimary() && LoaderRegistry.getInstance().isAvatarOverlayEnabled() && !TextUtils.isEmpty(profile.getInitial());
                        if (showInitial) {
                            ((TextView) profileIcon.findViewById(R.id.profile_initial_overlay)).setText(profile.getInitial());
                        }

                        profileIcon.findViewById(R.id.profile_initial_overlay).setVisibility(showInitial ? View.VISIBLE : View.GONE);

                        if (!TextUtils.isEmpty(profile.getAdminId())) {
                            // Glide is bound to the view only while the view is attached to a
                            // window.
                            if (AppUtil.isViewAttached(profileIcon)) {
                                ImageUrlHelper.loadImageWithOptions(Glide.with(profileIcon), profile.getAdminId(), true)
                                        .apply(new RequestOptions().skipMemoryCache(false))
                                        .into((ImageView) profileIcon.findViewById(R.id.profile_icon));
                            }
                        }

                        profileIcon.setOnClickListener(new ContinueClickListener(15, this));
                        profileIcon.setVisibility(View.VISIBLE);
                    } else {
                        profileIcon.setVisibility(View.GONE);
                    }
                } else {
                    profileIcon.setVisibility(View.GONE);
                }

                final View loginButton = toolbar.findViewById(R.id.toolbar_login);
                // Login shows only for an unauthenticated user with showLogin on a tablet, and
                // only if the tablet is not small or the activity is in landscape. For example, a
                // small tablet in portrait hides it.
                if (!AuthManager.getInstance().isAuthenticated() && showLogin && AppUtil.isTabletContext(activity) && (!AppUtil.isSmallTablet(activity == null ? null : activity.getResources()) || AppUtil.isActivityLandscape(activity))) {
                    loginButton.setVisibility(View.VISIBLE);
                    loginButton.setOnClickListener(new ClickRouter(16, this));
                } else {
                    loginButton.setVisibility(View.GONE);
                }

                final ImageView share = (ImageView) toolbar.findViewById(R.id.toolbar_share);
                share.setVisibility(showShare ? View.VISIBLE : View.GONE);
                // The share icon can be visible with no handler when shareListener is null.
                // Setting the handler to null also drops one attached by an earlier refresh.
                if (showShare && (shareListener != null)) {
                    share.setOnClickListener(new ClickDispatcher(13, this));
                } else {
                    share.setOnClickListener(null);
                }

                final ImageView closeButton = (ImageView) toolbar.findViewById(R.id.toolbar_close);
                closeButton.setVisibility(showClose ? View.VISIBLE : View.GONE);
                // Unlike share and skip, the close handler is left in place when showClose is
                // false.
                if (showClose) {
                    closeButton.setOnClickListener(new ActionClickListener(7, this));
                }

                final Button signupButton = (Button) toolbar.findViewById(R.id.toolbar_signup);
                // Signup stays hidden for authenticated users even when showSignup is true.
                if (showSignup && !AuthManager.getInstance().isAuthenticated()) {
                    signupButton.setVisibility(View.VISIBLE);
                    signupButton.setOnClickListener(new CancelClickListener(11, this));
                } else {
                    signupButton.setVisibility(View.GONE);
                }

                final Button skip = (Button) toolbar.findViewById(R.id.toolbar_skip);
                skip.setVisibility(showSkip ? View.VISIBLE : View.GONE);
                if (showSkip && (skipListener != null)) {
                    skip.setOnClickListener(new ToolbarClickListener(this, 1));
                } else {
                    skip.setOnClickListener(null);
                }

                // The toolbar is shown only after all its children are configured.
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    public interface ToolbarProvider {
        ToolbarHelper getToolbarHelper();
    }

    public interface ShareListener {
        void onShare();
    }

    public interface SkipListener {

    }

    /**
     * The toolbar is looked up once and kept, and it stays null if the layout lacks main_toolbar.
     * Its padding is zeroed so child views start at the toolbar's edges.
     */
    public ToolbarHelper(AppCompatActivity activity) {
        AppUtil.describeObject(this);

        this.activity = activity;

        this.toolbar = (Toolbar) activity.findViewById(R.id.main_toolbar);

        if (this.toolbar != null) {
            this.toolbar.setPadding(0, 0, 0, 0);
        }

        // showClose and titleAnimDuration are not assigned here, so they keep their field values
        // of false and 500.
        this.backgroundColor = activity.getResources().getColor(android.R.color.transparent);
        this.backgroundResId = 0;
        this.visible = true;
        this.showBackButton = true;
        this.showLogo = false;
        this.title = null;
        this.showSignup = false;
        this.showLogin = false;
        this.showProfile = true;
        this.animateTitle = false;
        this.backgroundFaded = null;
        this.showSkip = false;
        this.showShare = false;
    }
}
