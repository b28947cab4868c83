/*
 * Adapter for a list of question sets that shows each set's name as a single text row, with the
 * row whose set equals selectedItem drawn in a highlight colour. selectedItem is assigned from
 * outside and is read only in getView, so a new selection shows only when rows are bound again.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.List;

import app.content.QuestionSet;

final public class FaqListAdapter extends BaseAdapter {

    public final Context context;
    /**
     * This is the caller's list itself, so later changes to that list change what the adapter
     * reports.
     */
    public final List<QuestionSet> items;
    /**
     * Compared with equals in getView; a change here shows only on rows that are bound again
     * afterwards.
     */
    public QuestionSet selectedItem;

    public FaqListAdapter(Context context, ArrayList<QuestionSet> questionSets) {
        AppUtil.describeObject(this);
        this.context = context;
        items = questionSets;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id belongs to whichever set sits at that position.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        QuestionSet set = items.get(i);
        LayoutInflater inflater = LayoutInflater.from(context);
        // A recycled row is reused as is, and a new one is inflated without a parent.
        if (view == null) {
            view = inflater.inflate(R.layout.faq_list_item, null);
        }
        TextView title = (TextView)view.findViewById(R.id.faq_title);

        // the selected question set is highlighted
        if ( set != null ) {
            title.setText(set.name);
            if(set.equals(selectedItem)) {
                title.setTextColor(context.getResources().getColor(R.color.c07));
            } else {
                title.setTextColor(context.getResources().getColor(R.color.c03));
            }
        }

        return view;
    }
}
