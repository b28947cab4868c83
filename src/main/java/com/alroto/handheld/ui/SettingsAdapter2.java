/*
 * A list adapter for the settings menu. inject fills it with SettingsItem rows taken from a mixed
 * list, and getView binds each row's title with a fixed color and transparent background. For the
 * row with id 104 a pill is also shown: the count of unseen downloads when there are any,
 * otherwise a warning pill when hasWarning is set.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.imageloading.PreferencesHelper;
import app.scroll.ViewHelper;
import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.specialcomponent.MorePill;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.List;

public final class SettingsAdapter2 extends BaseAdapter {
    public final Context context;
    /**
     * Holds only SettingsItem instances; positions index this list directly.
     */
    public final ArrayList<SettingsItem> items = new ArrayList<>();
    /**
     * Read only while binding row 104 with no unseen downloads. Changing it shows up on screen
     * once the list is redrawn.
     */
    public boolean hasWarning = false;

    public SettingsAdapter2(FragmentActivity context) {
        AppUtil.describeObject(this);
        this.context = context;
    }

    @Override
    public final SettingsItem getItem(int position) {
        // Positions at or past the end give null rather than throwing.
        if (position >= getCount()) {
            return null;
        }
        return this.items.get(position);
    }

    /**
     * Linear scan returning the first matching position, or -1 when no row has that id.
     */
    public final int findPositionById(int id) {
        for (int position = 0; position < this.items.size(); position++) {
            if (id == this.items.get(position).id) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Replaces the rows with the SettingsItems among items, in their order, and redraws the list.
     * Callers hold the lock of items.
     */
    public final void inject(List<? extends PresenterFactory> items) {
        this.items.clear();
        // Entries of other types are dropped, so adapter positions can differ from input
        // positions. For [A, X, B] with X not a SettingsItem, A is at 0 and B at 1.
        for (PresenterFactory item : items) {
            if (item instanceof SettingsItem) {
                this.items.add((SettingsItem) item);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public final long getItemId(int position) {
        // Positions at or past the end give -1, matching the null from getItem.
        if (position >= getCount()) {
            return -1L;
        }
        return this.items.get(position).id;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        View row;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        boolean hasUnseen = true;
        // Recycled rows are reused as they are. A new row is inflated with no parent, so its root
        // layout parameters are not taken from the list.
        if (view == null) {
            row = inflater.inflate(R.layout.more_list_item, (ViewGroup) null);
        } else {
            row = view;
        }
        View button = row.findViewById(R.id.settings_bttn);
        TextView textView = (TextView) row.findViewById(R.id.setting_title);
        textView.setText(getItem(position).title);
        // Color, background and both pills are reset on every bind because a recycled row may
        // carry state from another item.
        textView.setTextColor(this.context.getResources().getColor(R.color.c07));
        button.setBackgroundColor(this.context.getResources().getColor(android.R.color.transparent));
        // For example, 3 unseen downloads show the more pill with 3 and hide the warning. A null
        // or empty list shows the warning pill only if hasWarning is set.
        if (getItemId(position) == 104) {
            row.findViewById(R.id.warning_pill).setVisibility(View.GONE);
            row.findViewById(R.id.more_pill).setVisibility(View.GONE);
            String[] unseenDownloads = PreferencesHelper.getUnseenDownloads(this.context);
            if (unseenDownloads == null || unseenDownloads.length <= 0) {
                hasUnseen = false;
            }
            if (hasUnseen) {
                MorePill morePill = (MorePill) row.findViewById(R.id.more_pill);
                morePill.setNumberStatus(unseenDownloads.length);
                morePill.setVisibility(View.VISIBLE);
            } else if (this.hasWarning) {
                row.findViewById(R.id.warning_pill).setVisibility(View.VISIBLE);
            } else {
                row.findViewById(R.id.warning_pill).setVisibility(View.GONE);
            }
        } else {
            row.findViewById(R.id.more_pill).setVisibility(View.GONE);
            row.findViewById(R.id.warning_pill).setVisibility(View.GONE);
        }
        return row;
    }

    /**
     * A row model with a display title and a numeric id; ids are what findPositionById and
     * getItemId work with.
     */
    public static final class SettingsItem extends PresenterFactory {
        public final String title;
        public final int id;

        public SettingsItem(String title, int id) {
            this.title = title;
            this.id = id;
        }

        @Override
        public final Class<? extends BaseItemView> getPresenterClass() {
            return null;
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder("SettingsItem[");
            sb.append(this.id);
            sb.append(",");
            return ViewHelper.joinStrings(sb, this.title, "]");
        }
    }
}
