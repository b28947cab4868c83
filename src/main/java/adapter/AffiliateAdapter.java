/*
 * Builds its cells in code rather than from a layout. The constructor copies the given list, and
 * getView either reuses a recycled cell or builds a FrameLayout whose first child is the logo
 * ImageView and whose second is the name TextView. It then fills that cell from the item at the
 * position, switching which of the two children is visible.
 */
package adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.content.OrderedItem;

import com.alroto.android.starzcommon.util.ImageUrlHelper;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the affiliates (TV providers) on the provider sign-in screen (LoginAffiliateFragment).
 * Each cell shows the affiliate's logo, or its name when it has no logo; the cells are
 * affiliate_griditem_height high. The items are kept in the order given.
 */
public final class AffiliateAdapter extends BaseAdapter {
    public final Activity activity;
    public final ArrayList<OrderedItem> items = new ArrayList<>();

    public AffiliateAdapter(Activity activity, List<OrderedItem> items) {
        this.activity = activity;
        if (items != null) {
            // The items are copied into this adapter's own list, so later changes to the caller's
            // list are not seen; a null list gives an empty grid.
            this.items.addAll(items);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OrderedItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id follows the slot and not the affiliate.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout cell;
        ImageView logo;
        TextView name;
        // The child-count check guards the casts below: a recycled view is reused only when it is
        // a FrameLayout with exactly two children, as built in the else branch.
        if (convertView instanceof FrameLayout && ((FrameLayout) convertView).getChildCount() == 2) {
            cell = (FrameLayout) convertView;
            logo = (ImageView) cell.getChildAt(0);
            name = (TextView) cell.getChildAt(1);
        } else {
            cell = new FrameLayout(parent.getContext());
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    parent.getResources().getDimensionPixelSize(R.dimen.affiliate_griditem_height)));
            logo = new ImageView(parent.getContext());
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.addView(logo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            name = new TextView(parent.getContext());
            name.setGravity(Gravity.CENTER);
            cell.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        OrderedItem item = getItem(position);
        // The item's subtitle carries the logo URL; a null or empty one falls back to showing the
        // name.
        String logoUrl = item.getSubtitle();
        logo.setContentDescription(item.getName());
        if (TextUtils.isEmpty(logoUrl)) {
            // Clearing the recycled ImageView cancels a Glide load started for an earlier item, so
            // that logo cannot arrive later over this cell.
            Glide.with(activity).clear(logo);
            logo.setVisibility(View.GONE);
            name.setText(item.getName());
            name.setVisibility(View.VISIBLE);
        } else {
            name.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);
            // The name is hidden before the load starts, so a reused cell never shows both
            // children.
            ImageUrlHelper.loadImage(Glide.with(activity), logoUrl).into(logo);
        }
        return cell;
    }
}
