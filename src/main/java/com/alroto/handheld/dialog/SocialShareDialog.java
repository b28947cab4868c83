/*
 * Shows a dialog that lists apps able to share plain text, for one piece of content. show() sends
 * the share analytics events and stores the content in the fragment arguments. onCreateView reads
 * the content back, wires the close areas and the list, and builds the targets from the installed
 * apps that handle a text/plain SEND. Facebook and Twitter entries are added when no such app is
 * found. One click listener serves the close areas and the rows: a row click reports the share,
 * calls the ShareActions listener and dismisses.
 */
package com.alroto.handheld.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.content.Content;
import com.alroto.android.starzcommon.reporting.fabric.BaseFabricReporter;
import com.alroto.android.starzcommon.reporting.firebase.BaseFirebase;
import com.alroto.android.starzcommon.reporting.googleAnalytics.AnalyticsScreen;
import com.alroto.android.starzcommon.reporting.googleAnalytics.BaseGoogleAnalytics;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.SocialShareUtils;
import com.alroto.android.starzcommon.util.ui.BaseDialogFragment;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.android.starzcommon.util.ui.RowAdapter;
import com.alroto.handheld.reporting.EventStream;
import com.alroto.starzplay.android.R;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Objects;

public class SocialShareDialog extends BaseDialogFragment<SocialShareDialog, SocialShareDialog.ShareActions> {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Read from the arguments in onCreateView; the click listener uses it for the events and for
     * onShare.
     */
    public Content content;
    public RowAdapter adapter;
    /** Set when a share target was tapped (as opposed to closing the dialog). */
    public boolean actionTaken;
    /**
     * The same listener is given to the three close views and to the row adapter, so it tells them
     * apart by view id and by view type.
     */
    public final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            int id = view.getId();
            SocialShareDialog socialShareDialog = SocialShareDialog.this;
            // These three views only dismiss, so actionTaken stays false.
            if (id == R.id.dialog_window || view.getId() == R.id.dialog_root || view.getId() == R.id.dialog_close) {
                socialShareDialog.dismiss();
            } else if (view instanceof ShareView) {
                SocialShareUtils.ShareTarget shareTarget = ((ShareView) view).model;
                // If the row has no target yet or no listener is set, the events and the onShare
                // call are skipped, but the row still sets actionTaken and dismisses.
                if (!(shareTarget == null || socialShareDialog.listener == null)) {
                    EventStream.getInstance().sendCompletedShareEvent(SocialShareDialog.this.content, shareTarget.getLabel());
                    BaseFabricReporter.getInstance().sendShareEvent(SocialShareDialog.this.content.getName(), shareTarget.getLabel());
                    socialShareDialog.listener.onShare(shareTarget, SocialShareDialog.this.content);
                }
                socialShareDialog.actionTaken = true;
                socialShareDialog.dismiss();
            }
        }
    };

    public interface ShareActions extends BaseDialogFragment.DismissListener<SocialShareDialog> {
        void onShare(SocialShareUtils.ShareTarget shareTarget, Content content);
    }

    public static void show(Fragment fragment, Content content) {
        EventStream.getInstance().sendStartedShareEvent(content);
        EventStream.getInstance().sendViewedScreenEvent(EventStreamScreen.share_screen);
        BaseFirebase.getInstance().sendCustomTagNameEvent(content, "_Share");
        BaseGoogleAnalytics.getInstance().sendScreenViewEvent(AnalyticsScreen.share_screen, false, content);
        // The dialog uses content.title as its title, ShareActions as its listener type and the
        // TOAST_DIALOG style.
        SocialShareDialog socialShareDialog = BaseDialogFragment.create(SocialShareDialog.class, ShareActions.class, content.title, null, R.style.TOAST_DIALOG);
        // The "SocialShareDialog" key must match the one onCreateView reads; the same string also
        // serves as the fragment tag.
        socialShareDialog.getArguments().putParcelable("SocialShareDialog", content);
        BaseDialogFragment.show(socialShareDialog, "SocialShareDialog", fragment, null);
    }

    @Override
    public final View createContentView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.share_dialog, null, false);
    }

    @Override
    public final int getBackgroundResId() {
        return R.color.c05_80;
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = super.onCreateView(layoutInflater, viewGroup, bundle);
        // The content comes from the arguments written in show(), so show() must be the way the
        // dialog is created.
        this.content = (Content) getArguments().getParcelable("SocialShareDialog");
        Objects.toString(getActivity());
        Objects.toString(this.content);
        view.findViewById(R.id.dialog_window).setOnClickListener(this.shareClickListener);
        view.findViewById(R.id.dialog_root).setOnClickListener(this.shareClickListener);
        view.findViewById(R.id.dialog_close).setOnClickListener(this.shareClickListener);
        ((RecyclerView) view.findViewById(R.id.list)).setAdapter(this.adapter = new RowAdapter(getActivity(), this.shareClickListener, ShareView.class));
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        getActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        RowAdapter rowAdapter = this.adapter;
        Context activity = getActivity();
        ArrayList targets = new ArrayList();
        ArrayList labels = new ArrayList();
        PackageManager packageManager = activity.getPackageManager();
        // A probe SEND intent of type text/plain finds the activities that accept text shares. Its
        // dummy text is never sent.
        Intent intent = new Intent("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", "dummy");
        intent.setType("text/plain");
        boolean hasFacebook = false;
        boolean hasTwitter = false;
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            try {
                String packageName = resolveInfo.activityInfo.packageName;
                boolean installed;
                try {
                    // getPackageInfo throws for a package that is not installed; any exception
                    // there marks the package as not installed.
                    packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    installed = true;
                } catch (Exception e) {
                    packageManager.toString();
                    installed = false;
                }
                // Only apps that are installed and can be launched are offered
                if (!installed || packageManager.getLaunchIntentForPackage(packageName) == null) {
                    continue;
                }
                SocialShareUtils.ShareTarget shareTarget = new SocialShareUtils.ShareTarget(packageName, activity.getPackageManager());
                String label = shareTarget.getLabel();
                // Packages containing "com.lge.smarttext", starting with "com.android", or with an
                // empty label are left out.
                if (!packageName.contains("com.lge.smarttext") && !packageName.startsWith("com.android") && !TextUtils.isEmpty(label)) {
                    // Targets are deduplicated by label, so when two activities of one app give
                    // the same label, only the first is listed. The Facebook and Twitter flags are
                    // still set for a duplicate.
                    if (!labels.contains(label)) {
                        labels.add(label);
                        targets.add(shareTarget);
                    }
                    if (packageName.contains("com.facebook.katana")) {
                        hasFacebook = true;
                    }
                    if (packageName.contains("com.twitter.android")) {
                        hasTwitter = true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                activity.toString();
            }
        }
        // When no matching app was found, a one-argument ShareTarget for Facebook or Twitter is
        // appended after the discovered targets.
        if (!hasFacebook) {
            targets.add(new SocialShareUtils.ShareTarget("com.facebook.katana"));
        }
        if (!hasTwitter) {
            targets.add(new SocialShareUtils.ShareTarget("com.twitter.android"));
        }
        activity.toString();
        targets.size();
        rowAdapter.setItems(targets, null);
        return view;
    }

    public static class ShareView extends BaseItemView {
        private ImageView imgIcon;
        /**
         * Set by update() and read directly by the outer click listener; it is null until the row
         * is first bound.
         */
        private SocialShareUtils.ShareTarget model;
        private TextView vTxt;

        @Override
        public PresenterFactory getModel() {
            return this.model;
        }

        @Override
        public void refresh() {
        }

        @Override
        public void select(boolean tvNudge) {
        }

        @Override
        public void unselect(boolean tvNudge) {
        }

        public ShareView(Context context) {
            super(context);
        }

        /**
         * Clipping is turned off so the inflated children may draw outside this view's bounds.
         */
        @Override
        public BaseItemView init() {
            View.inflate(getContext(), R.layout.social_share_item, this);
            setClipChildren(false);
            setClipToPadding(false);
            this.imgIcon = (ImageView) findViewById(R.id.image);
            this.vTxt = (TextView) findViewById(R.id.txt);
            return this;
        }

        @Override
        public void update(PresenterFactory presenterFactory) {
            // Any model that is not a ShareTarget throws a ClassCastException here.
            this.model = (SocialShareUtils.ShareTarget) presenterFactory;
            ImageView imageView = this.imgIcon;
            Context context = getContext();
            // The icon is cached on the target, so it is loaded only on the first bind of each
            // target.
            if (this.model.getIcon() == null) {
                try {
                    boolean builtIn = this.model.getBuiltIn();
                    String packageName = this.model.getPackageName();
                    // Installed apps use their own icon. Built-in targets get bundled drawables by
                    // case-insensitive package name, and any other built-in package keeps a null
                    // icon.
                    if (!builtIn) {
                        PackageManager packageManager = context.getPackageManager();
                        this.model.setIcon(packageManager.getApplicationInfo(packageName, 0).loadIcon(packageManager));
                    } else if (packageName.equalsIgnoreCase("com.facebook.katana")) {
                        this.model.setIcon(ResourcesCompat.getDrawable(context.getResources(), R.drawable.facebook_icon2, null));
                    } else if (packageName.equalsIgnoreCase("com.twitter.android")) {
                        this.model.setIcon(ResourcesCompat.getDrawable(context.getResources(), R.drawable.twitter_icon, null));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    context.toString();
                }
            }
            // A null icon clears the image view.
            imageView.setImageDrawable(this.model.getIcon());
            this.vTxt.setText(this.model.getLabel());
        }

        public ShareView(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        public ShareView(Context context, AttributeSet attributeSet, int defStyleAttr) {
            super(context, attributeSet, defStyleAttr);
        }
    }
}
