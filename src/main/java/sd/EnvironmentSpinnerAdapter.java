/*
 * Spinner adapter over the list from LocaleManager.availableLanguages(). It shows each entry's
 * primaryTag() as red 14-size text in a new TextView. The closed view and the drop-down view are
 * built the same way and differ only in the view id they set.
 */
package sd;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.alroto.starzplay.android.R;

import java.util.ArrayList;

import app.player.LanguageTag;

import app.imageloading.LocaleManager;

/**
 * Spinner adapter that renders each entry as a plain red text row.
 */
public final class EnvironmentSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    public final Context context;
    /**
     * Raw list fetched once when the adapter is created; every element is cast to LanguageTag, so
     * an element of any other type would throw ClassCastException.
     */
    public final ArrayList items = LocaleManager.availableLanguages();

    public EnvironmentSpinnerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so each call builds a new view.
        TextView view = new TextView(context);

        view.setPadding(15, 8, 8, 8);

        view.setTextSize(14.0f);

        view.setText(((LanguageTag)items.get(position)).primaryTag());

        view.setTextColor(Color.RED);

        view.setId(R.id.environment_spinner_item_dropdown);

        return view;

    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return (LanguageTag)items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = new TextView(context);

        view.setPadding(15, 8, 8, 8);

        view.setTextSize(14.0f);

        view.setText(((LanguageTag)items.get(position)).primaryTag());

        view.setTextColor(Color.RED);

        view.setId(R.id.environment_spinner_item_selected);

        return view;
    }

}
