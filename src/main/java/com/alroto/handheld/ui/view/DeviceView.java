/*
 * Item view showing one device's service name. update stores the row and shows the name when given
 * a DeviceRow. Any other data clears the text but keeps the earlier model, so getModel can still
 * return it. Clicks, selection and refresh do nothing.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.android.starzcommon.util.ui.PresenterFactory;
import com.alroto.starzplay.android.R;

import app.cards2.DeviceRow;

public class DeviceView extends BaseItemView implements View.OnClickListener {

    /**
     * Null until a DeviceRow arrives through update.
     */
    protected DeviceRow model;

    public DeviceView(Context context) {
        super(context);
    }

    @Override
    public BaseItemView init() {
        inflate(getContext(), R.layout.device_item, this);
        return this;
    }

    @Override
    public PresenterFactory getModel() {
        return model;
    }

    @Override
    public void update(PresenterFactory data) {
        // Looked up on every update, since no reference to it is kept.
        TextView name_text = (TextView) findViewById(R.id.name);
        if (data instanceof DeviceRow) {
            model = (DeviceRow) data;
            name_text.setText(model.service.getServiceName());
        } else
            name_text.setText("");

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void select(boolean showAnimation) {

    }

    @Override
    public void unselect(boolean showAnimation) {

    }

    @Override
    public void refresh() {

    }

    public DeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
