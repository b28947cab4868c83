package com.alroto.handheld.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.handheld.MiscActivity;
import com.alroto.handheld.ui.specialcomponent.MorePill;
import com.alroto.handheld.util.CardImageOutline;
import com.alroto.handheld.util.HandheldUiUtils;
import com.alroto.starzplay.android.R;

import app.activation.AuthManager;
import app.activation.LoaderRegistry;
import app.activation.UserDataManager;
import app.content.UserAccount;
import app.download.DownloadManagerBase;
import app.imageloading.PreferencesHelper;
import app.sku.AccountViewModel;

import java.text.SimpleDateFormat;
import java.util.List;

/** controller for Bottom Navigation View. */
public final class BottomNavController implements DownloadManagerBase.ReadyListener, DownloadManagerBase.ListListener {
    /**
     * interface for BottomNavController callbacks.
     */
    public interface BottomNavCallbacks {
        /**
         * called when a nav-item is selected.
         * @return true to select the item.
         */
        boolean onNavItemSelected(int id);

        /**
         * called to consult if the nav banner shall be disabled or not.
         * @return true if the banner is de-activated.
         */
        boolean disableNavBanner();
    }

    /** our containing activity. */
    public final FragmentActivity activity;
    /** callbacks. */
    public final BottomNavCallbacks callbacks;
    /** nav-selection value. */
    public int selectedItemId;
    /** animate nav selection. */
    public boolean animateSelection = true;
    /** true if application has downloads. */
    public boolean hasDownloads = false;
    /** true once the banner was dismissed. */
    public static boolean sNavBannerDisabled;

    /** Bottom Navigation View. */
    public final BottomNavigationView bottomNav;
    /** banner view. */
    public View bannerView;
    /** banner text view. */
    public TextView bannerText;
    /** device success message. */
    public View deviceAddSuccessView;
    /** device error message. */
    public View deviceAddErrorView;

    /** ctor.
     * @param a the containing activity.
     * @param cb the callbacks instance.
     */
    public BottomNavController(final FragmentActivity a, final BottomNavCallbacks cb) {
        // One shared listener serves both device-message views, and a tap on either one hides it.
        final View.OnClickListener hider = new HideOnClickListener();

        // Returning false tells BottomNavigationView not to select the item, so the visible
        // selection and selectedItemId only change when the callbacks accept the id. The callbacks
        // read the new selection from selectedItemId while they run.
        final BottomNavigationView.OnNavigationItemSelectedListener listener = new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem item) {
                final int itemId = item.getItemId();
                final int previous = selectedItemId;
                selectedItemId = itemId;
                if (cb.onNavItemSelected(itemId)) {
                    return true;
                }
                selectedItemId = previous;
                return false;
            }
        };

        AppUtil.describeObject(this);
        AppUtil.describeObject(a);

        /* "grab" the bottom-nav (if any). */
        bottomNav = (BottomNavigationView) a.findViewById(R.id.bnvBottomNav);

        // Without a bottom nav in the layout, the banner and device-message fields stay null.
        // Every later method checks bottomNav before using them.
        if (bottomNav != null) {
            bottomNav.setOnNavigationItemSelectedListener(listener);

            // Layouts that contain bnvBottomNav must also contain the close button and both
            // device-message views, because they are used without null checks.
            final View close = a.findViewById(R.id.btnBannerClose);
            bannerView = a.findViewById(R.id.lytBanner);
            bannerText = (TextView) a.findViewById(R.id.tvBannerText);
            // sNavBannerDisabled is static, so a dismissal applies to every controller until the
            // process ends. refresh checks it before showing the banner again.
            close.setOnClickListener(v -> {
                // permanent dismiss
                sNavBannerDisabled = true;
                if (bannerView != null) {
                    bannerView.setVisibility(View.GONE);
                }
            });

            deviceAddSuccessView = a.findViewById(R.id.device_add_success);
            // Both message views share one outline provider and clip their content to it.
            final CardImageOutline outlineProvider = HandheldUiUtils.cardImageOutline;
            deviceAddSuccessView.setOutlineProvider(outlineProvider);
            deviceAddSuccessView.setClipToOutline(true);
            deviceAddSuccessView.setOnClickListener(hider);
            deviceAddErrorView = a.findViewById(R.id.device_add_error);
            deviceAddErrorView.setOutlineProvider(outlineProvider);
            deviceAddErrorView.setClipToOutline(true);
            deviceAddErrorView.setOnClickListener(hider);
        }

        // store.
        activity = a;
        // activity and callbacks are assigned before registering with the download manager,
        // because listener callbacks such as isSafe read activity.
        callbacks = cb;
        // register.
        DownloadManagerBase.instance.addListener(this, null);
    }

    /**
     * Stops listening to the download manager; the host activity calls this when it is destroyed.
     */
    public final void onDestroy() {
        DownloadManagerBase.instance.removeListener(this);
    }

    /** converts nav-item's view-id to name.
     * @param id the nav item view id.
     * @return the name portion of the nav-item's id.
     */
    public static String navItemName(final Integer id) {
        // A null id maps to "NA", the same as an unknown id. Without this check, the switch would
        // throw while unboxing.
        if ( id == null ) {
            return "NA";
        }

        switch (id) {
            case R.id.action_home:
                return "HOME";
            case R.id.action_series:
                return "SERIES";
            case R.id.action_movies:
                return "MOVIES";
            case R.id.action_more:
                return "MORE";
            case R.id.action_search:
                return "SEARCH";
            default:
                return "NA";
        }
    }

    /** refresh nav.
     * @param savedInstance optional bundle.
     * @param animateSelection whether or not to animate the selection.
     * @param refreshBanner whether or not to refresh the banner.
     */
    public final void refresh(final Bundle savedInstance, final boolean animateSelection, final boolean refreshBanner) {
        // The selection comes from the saved bundle first, then the current selectedItemId, then
        // home. For example, with selectedItemId 0 and no saved key, the result is action_home.
        int item = selectedItemId;
        if ( item <= 0 ) {
            item = R.id.action_home;
        }
        if ( savedInstance != null ) {
            item = savedInstance.getInt("selected_item_id", item);
        }
        final BottomNavigationView nav = bottomNav;
        final FragmentActivity a = activity;
        // When there is no nav or the lifecycle isn't ready, only the item is remembered for a
        // later refresh. The banner and the more-pill are left untouched.
        if (nav == null || !AppUtil.isLifecycleReady(a, false)) {
            selectedItemId = item;
            return;
        }

        // apply selection; one the nav view already shows is not applied again (it would report it
        // to the listener as a tap on the current tab, whose action goes back)
        if (item != selectedItemId || nav.getSelectedItemId() != item)
            selectItem(item > 0 ? item : R.id.action_home, animateSelection);

        // The banner shows only when it was not dismissed, the callbacks allow it and the account
        // model allows it. Text and click handler are set only when the banner is not already
        // visible, so a visible banner keeps its current content.
        if ( refreshBanner ) {
            final View view = bannerView;
            if ( !sNavBannerDisabled
                    && !callbacks.disableNavBanner()
                    && AccountViewModel.isBannerAllowed(a, true) ) {
                // For authenticated, non-limited accounts: an active playback shows the resume
                // banner, an authorized subscription shows the partner or reactivate text, and
                // anything else hides the banner.
                if ( AuthManager.getInstance().isAuthenticated() && !AuthManager.getInstance().isLimitedAccount() ) {
                    if ( AuthManager.getInstance().hasActivePlayback(false) ) {
                        // The formatted date only decides whether the banner appears. The text
                        // shown is the fixed resume string.
                        String d = ((UserAccount) UserDataManager.get().accountLoader.get()).formatResumeDate(new SimpleDateFormat("MMM. dd yyyy"));
                        if ( !TextUtils.isEmpty(d) && view != null && view.getVisibility() != View.VISIBLE ) {
                            bannerText.setText(a.getString(R.string.resume_subscription));
                            view.setOnClickListener(v -> a.startActivity(new Intent(a, MiscActivity.class)));
                            view.setVisibility(View.VISIBLE);
                        }
                    } else if ( AuthManager.getInstance().hasAuthorizedSubscription(false) ) {
                        if ( view != null && view.getVisibility() != View.VISIBLE ) {
                            String text;
                            if ( AuthManager.getInstance().isLimitedAccount() ) {
                                if ( TextUtils.isEmpty(LoaderRegistry.getInstance().getSupportUrl()) ) {
                                    text = a.getString(R.string.subscribe);
                                } else {
                                    text = LoaderRegistry.getInstance().getSupportUrl();
                                }
                            } else {
                                // A non-empty partner property "banner_anaText" becomes the banner
                                // text. An empty or missing one falls back to the reactivate
                                // string.
                                String ana = LoaderRegistry.getInstance().partnerPropertiesLoader.get().getStringExtra("banner_anaText");
                                if ( TextUtils.isEmpty(TextUtils.isEmpty(ana) ? "" : ana) ) {
                                    text = a.getString(R.string.reactivate);
                                } else {
                                    text = LoaderRegistry.getInstance().partnerPropertiesLoader.get().getStringExtra("banner_anaText");
                                    if ( TextUtils.isEmpty(text) ) {
                                        text = "";
                                    }
                                }
                            }
                            bannerText.setText(text);
                            view.setOnClickListener(v -> a.startActivity(new Intent(a, MiscActivity.class)));
                            view.setVisibility(View.VISIBLE);
                        }
                    } else { // not anything (hide banner)
                        if ( view != null && view.getVisibility() != View.GONE ) {
                            view.setVisibility(View.GONE);
                        }
                    }
                } else if (view != null && view.getVisibility() != View.VISIBLE) {
                    String text = TextUtils.isEmpty(LoaderRegistry.getInstance().getSupportUrl()) ? a.getString(R.string.subscribe) : LoaderRegistry.getInstance().getSupportUrl();
                    bannerText.setText(text);
                    view.setOnClickListener(v -> a.startActivity(new Intent(a, MiscActivity.class)));
                    view.setVisibility(View.VISIBLE);
                }
            } else if (view != null && view.getVisibility() != View.GONE) {
                view.setVisibility(View.GONE);
            }
        }

        // The pill update is posted, so it runs on a later UI pass, and showMorePill reads the
        // more item's width then rather than during this refresh.
        nav.post(this::updateMorePill);
    }


    /** updates more-pill. */
    public final void updateMorePill() {
        // downloadEnabled may be null, and null counts as not enabled.
        final Boolean dlEnabled = DownloadManagerBase.instance.cachedState;
        // Pill status priority: 0 when authenticated with downloads enabled, 1 for unseen
        // completed downloads, 3 when any downloads exist. Otherwise the pill is removed.
        if ( AuthManager.getInstance().isAuthenticated() && dlEnabled != null && dlEnabled) {
            showMorePill(0);
        } else {
            if ( AuthManager.getInstance().isAuthenticated() ) {
                // completed downloads not yet seen by the user.
                boolean unseen = false;
                // Unseen downloads only count when the "display.complete" preference is on.
                if ( PreferenceManager.getDefaultSharedPreferences(activity)
                        .getBoolean("com.alroto.mobile.downloads.display.complete", false) ) {
                    String[] namesHolder = PreferencesHelper.getUnseenDownloads(activity);
                    unseen = namesHolder != null && namesHolder.length > 0;
                }
                if ( unseen ) {
                    showMorePill(1);
                    return;
                }
            }
            if ( hasDownloads ) {
                showMorePill(3);
            } else {
                if (null == bottomNav) {
                    return;
                }
                final ViewGroup group = (ViewGroup) bottomNav.findViewById(R.id.action_more);
                // delete the more pill
                group.removeView(group.findViewById(R.id.more_pill));
            }
        }
    }

    /** handles fragment recreation scenario.
     * @param bundle the bundle instance where state is saved; <tt>may</tt> be null.
     */
    public final void saveState(final Bundle bundle) {
        if (null == bundle) {
            return;
        }
        // This key must match the one read in refresh.
        bundle.putInt("selected_item_id", selectedItemId);
    }

    /** show the more pill.
     * @param status the pill status.
     */
    public final void showMorePill(final int status) {
        final View nav = bottomNav;
        if ( nav == null ) {
            return;
        }
        final ViewGroup more = (ViewGroup) nav.findViewById(R.id.action_more);
        if ( more == null ) {
            return;
        }

        // An existing pill is reused, so the more item holds at most one. Its position is
        // recomputed on every call.
        if ( more.findViewById(R.id.more_pill) != null ) {
            // already exist.
            final MorePill mp = (MorePill) more.findViewById(R.id.more_pill);
            // x is half the more item's width, using integer division. For example, a width of
            // 121px gives x = 60; y is a fixed 5dp.
            mp.setX(more.getWidth() / 2);
            mp.setY(AppUtil.dpToPx(5.0F, nav.getResources()));
            mp.setStatus(status);
        } else {
            // create and add.
            final MorePill mp = new MorePill(nav.getContext());
            mp.setStatus(status);
            mp.setX(more.getWidth() / 2);
            mp.setY(AppUtil.dpToPx(5.0F, nav.getResources()));
            more.addView(mp);
        }
    }

    /** selects the provided item.
     * @param item the menu item id.
     * @param animate whether or not to animate the selection (if supported).
     */
    public final void selectItem(final int item, final boolean animate) {
        // This does nothing until the lifecycle is ready and a nav exists. selectedItemId is
        // updated only by the selection listener, and only when the callbacks accept.
        if ( AppUtil.isLifecycleReady(activity, false) ) {
            final BottomNavigationView nav = bottomNav;
            if ( nav != null ) {
                // animateSelection is set before setSelectedItemId because the selection listener
                // runs during that call and must see the new value.
                animateSelection = animate;
                nav.setSelectedItemId(item);
            }
        }
    }

    /* (non-Javadoc)
     * @see app.download.DownloadManagerBase.ReadyListener#isSafe()
     */
    @Override
    public final boolean isSafe() {
        return AppUtil.isLifecycleReady(activity, false);
    }

    /**
     * hasDownloads is always updated, even when an existing pill stops the method early.
     */
    @Override
    public final void onListLoaded(final List items) {
        // nav-view.
        hasDownloads = items.size() > 0;
        final BottomNavigationView nav = this.bottomNav;
        if ( nav != null ) {
            final ViewGroup more = (ViewGroup) nav.findViewById(R.id.action_more);
            // An existing pill keeps its status here. An empty list never removes the pill; only
            // updateMorePill removes it.
            if ( more != null && more.findViewById(R.id.more_pill) != null ) {
                return;
            }
        }

        if ( hasDownloads ) {
            // add the more-pill
            showMorePill(3);
        }
    }

    /** refreshes the more-pill when the page is resumed. */
    @Override
    public final void onReady() {
        updateMorePill();
    }
}
