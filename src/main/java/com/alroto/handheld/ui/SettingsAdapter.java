/*
 * Feeds settings rows to a ListView-style adapter from the items list, which callers fill
 * directly. getView inflates a row layout or reuses a recycled one, binds each item's title,
 * description, icon and focus marker, and handles a MorePill badge. For the row with id 104, the
 * badge shows the count of unseen downloads, is added when missing, is updated when present, and
 * is removed when that count is zero. Every other row removes any badge it finds, so a badge left
 * on a recycled view never appears on the wrong row.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.handheld.ui.specialcomponent.MorePill;
import com.alroto.starzplay.android.R;
import app.imageloading.PreferencesHelper;

import java.util.ArrayList;

public final class SettingsAdapter extends BaseAdapter {
    public final Context context;
    /**
     * Order in this list is the display order; positions and item ids are taken from it.
     */
    public final ArrayList<SettingsItem> items = new ArrayList<>();

    public SettingsAdapter(FragmentActivity context) {
        AppUtil.describeObject(this);
        this.context = context;
    }

    @Override
    public SettingsItem getItem(int position) {
        // Positions past the end give null; a negative position still reaches ArrayList.get and
        // throws.
        if (position >= getCount()) return null;
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions report -1 rather than an item id.
        if (position >= getCount()) return -1;
        return items.get(position).itemId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (convertView == null) {
            // Inflated with no parent, so the row layout's own root is the view returned and
            // reused.
            convertView = inflater.inflate(R.layout.settings_list_item, null);
        }
        TextView title = convertView.findViewById(R.id.setting_title);
        TextView description = convertView.findViewById(R.id.setting_description);
        ImageView iconView = convertView.findViewById(R.id.setting_icon);
        View focusView = convertView.findViewById(R.id.focus_view);
        // getItem is non-null here because the list only asks for positions below getCount.
        title.setText(getItem(position).title);
        description.setText(getItem(position).description);
        iconView.setImageDrawable(getItem(position).icon);
        focusView.setVisibility(getItem(position).focusVisible ? View.VISIBLE : View.GONE);
        // item 104 carries a MorePill badge with the count of pending entries
        if (getItemId(position) == 104L) {
            // A null or empty array counts as no unseen downloads, which removes the badge.
            String[] unseen = PreferencesHelper.getUnseenDownloads(context);
            if (unseen != null && unseen.length > 0) {
                if (convertView.findViewById(R.id.more_pill) == null) {
                    MorePill morePill = new MorePill(convertView.getContext());
                    morePill.setNumberStatus(unseen.length);
                    ((ViewGroup) convertView).addView(morePill);
                } else if (convertView.findViewById(R.id.more_pill) instanceof MorePill) {
                    ((MorePill) convertView.findViewById(R.id.more_pill)).setNumberStatus(unseen.length);
                }
            } else if (convertView.findViewById(R.id.more_pill) != null) {
                ((ViewGroup) convertView).removeView(convertView.findViewById(R.id.more_pill));
            }
        } else if (convertView.findViewById(R.id.more_pill) != null) {
            ((ViewGroup) convertView).removeView(convertView.findViewById(R.id.more_pill));
        }
        return convertView;
    }

    /**
     * One settings row. getPresenterClass returns null, and toString needs a non-null icon.
     */
    public static final class SettingsItem extends PresenterFactory {
        public final String title;
        public final String description;
        public final Drawable icon;
        public final int itemId;
        /**
         * Unlike the other fields, this one can change after construction; getView reads it on
         * each bind.
         */
        public boolean focusVisible = false;

        public SettingsItem(String title, String description, Drawable icon, boolean focusVisible, int itemId) {
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.itemId = itemId;
            this.focusVisible = focusVisible;
        }

        @Override
        public Class<? extends BaseItemView> getPresenterClass() {
            return null;
        }

        @Override
        public String toString() {
            return "SettingsItem[" + itemId + "," + title + "," + description + "," + icon.toString() + "]";
        }
    }
}
