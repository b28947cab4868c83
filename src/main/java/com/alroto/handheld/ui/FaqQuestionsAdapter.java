/*
 * Adapts a list of FAQ question items to rows showing each question's text. The row equal to
 * selectedItem gets one colour, and every other row gets another.
 */
package com.alroto.handheld.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.content.QuestionSet;

import com.alroto.android.starzcommon.util.AppUtil;
import com.alroto.starzplay.android.R;

import java.util.ArrayList;
import java.util.List;

public final class FaqQuestionsAdapter extends BaseAdapter {

    /**
     * Compared with equals; while it is null, no row matches and every row uses the normal colour.
     */
    public QuestionSet.QuestionItem selectedItem;
    public final Context context;
    public final List<QuestionSet.QuestionItem> items;

    public FaqQuestionsAdapter(Context context, ArrayList<QuestionSet.QuestionItem> items) {
        AppUtil.describeObject(this);
        this.context = context;
        this.items = items;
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
        // The row position doubles as its id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        QuestionSet.QuestionItem currItem = items.get(i);

        View view = convertView;
        // Recycled rows are reused, which is why the colour below is set on both branches: a
        // reused row would otherwise keep the highlight from its previous item.
        if (convertView == null) {
            view = inflater.inflate(R.layout.questions_list_item, null);
        }

        TextView titleText = (TextView) view.findViewById(R.id.question_title);
        titleText.setText(currItem.question);

        if (items.get(i).equals(selectedItem)) {
            titleText.setTextColor(context.getResources().getColor(R.color.c07));
        } else {
            titleText.setTextColor(context.getResources().getColor(R.color.c03));
        }

        return view;
    }
}
