/*
 * Shared setup for the end-side filter drawer: it tints the scrim, creates a FilterDrawerToggle as
 * the layout's drawer listener, swaps the hamburger icon for an up arrow and locks the drawer
 * closed. With a null layout it returns early and leaves both fields null, which closeDrawerIfOpen
 * checks.
 */
package com.alroto.handheld.util;

import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

public abstract class FilterDrawerBase {

    public DrawerLayout drawerLayout;
    public FilterDrawerToggle drawerToggle;

    public FilterDrawerBase(AppCompatActivity activity, DrawerLayout drawerLayout) {
        AppUtil.describeObject(this);
        if (drawerLayout == null) {
            return;
        }
        this.drawerLayout = drawerLayout;
        int color = activity.getResources().getColor(R.color.c05_a6);
        drawerLayout.setScrimColor(color);
        // The cast requires the concrete object to be a FilterDrawer; any other subclass would
        // throw ClassCastException here.
        this.drawerToggle = new FilterDrawerToggle((FilterDrawer)this, activity, this.drawerLayout);
        drawerLayout.addDrawerListener(this.drawerToggle);
        Drawable upIndicator = activity.getResources().getDrawable(R.drawable.clone_abc_ic_ab_back_material, activity.getTheme());
        // Falls back to the theme's up indicator when the custom one is missing
        this.drawerToggle.setHomeAsUpIndicator(upIndicator);
        drawerToggle.syncState();
        // Show the up indicator instead of the drawer indicator
        drawerToggle.setDrawerIndicatorEnabled(false);
        // Locked closed, the drawer can't be swiped open by the user and opens only from code.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
}
