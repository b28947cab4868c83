package com.alroto.handheld.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alroto.android.starzcommon.util.ui.ListenedFragment;
import com.alroto.handheld.ui.view.ListCardView;
import com.alroto.starzplay.android.R;

import app.content.JsonEntity;
import app.imageloading.ClassParcelable;

/**
 * Holds the item, context and fragment manager passed in. position starts at 0 and is not set by
 * the constructor.
 */
public final class PagerItemAdapter extends FragmentStatePagerAdapter {
    /**
     * Sort of each page, in tab order: popular (most popular first), A-Z (title), release year
     * (latest first). The modes are the ones SortableContentFragment.filterItems knows: 110 sorts
     * on the timestamp, which Content reads from "popularity", 120 on the count, which it reads
     * from "releaseYear", highest first.
     */
    public static final int[] SORT_MODES = {110, 100, 120};
    public static final int[] PAGE_TITLES = {R.string.popular, R.string.a_z, R.string.release_year};

    public final Context context;
    public final FragmentManager fragmentManager;
    public final JsonEntity item;
    public int position;

    public PagerItemAdapter(JsonEntity jsonEntity, FragmentManager fragmentManager, FragmentActivity activity) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.context = activity;
        this.item = jsonEntity;
    }

    @Override
    public int getCount() {
        return SORT_MODES.length;
    }

    /**
     * One grid per sort of the same group. position (the header height measured by the view-all
     * behaviour) is passed on as the page's top padding.
     */
    @Override
    public Fragment getItem(int page) {
        SortableContentFragment fragment = ListenedFragment.create(SortableContentFragment.class, SortableContentFragment.Host.class);
        Bundle args = fragment.getArguments();
        args.putInt("TopPadding", position);
        args.putParcelable("GROUP", item);
        args.putInt("SpanCount", R.integer.grid_view_all_col_span);
        args.putInt("CardVertSpan", R.dimen.grid_view_all_vertical_spacing);
        args.putParcelable("ListItemView", new ClassParcelable(ListCardView.class));
        args.putInt("SortByMode", SORT_MODES[page]);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int page) {
        return context.getString(PAGE_TITLES[page]);
    }
}
