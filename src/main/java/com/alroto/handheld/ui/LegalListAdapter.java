/*
 * List adapter over (title, fragment id) pairs for the legal menu: each row shows the pair's
 * title, and the id is exposed through getItemId.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class LegalListAdapter
        extends BaseAdapter {

    public final Context context;
    public final List<Pair<String, Integer>> items;
    public LegalListAdapter(Context context, ArrayList<Pair<String, Integer>> items) {
        AppUtil.describeObject(this);
        this.context = context;
        this.items = items;

        Objects.toString(context);
        Objects.toString(items);
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The id is the row's fragment id, not its position; terms of use, for example, gives 120
        // wherever it sits.
        return (long)((Integer)((Pair)getItem(position)).second).intValue();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Pair<String, Integer> item = items.get(position);

        LayoutInflater li = LayoutInflater.from(context);

        // A recycled row view is reused with only its title reset; a new one is inflated only when
        // none is passed in.
        if (convertView == null)
            convertView = li.inflate(R.layout.legal_list_item, null);
        TextView title_tv = convertView.findViewById(R.id.title);
        title_tv.setText((CharSequence) item.first);
        return convertView;
    }

    @Override
    public final boolean isEmpty()
    {
        // A null list counts as empty here, as does a list with no rows.
        return items == null || items.isEmpty();
    }
}
