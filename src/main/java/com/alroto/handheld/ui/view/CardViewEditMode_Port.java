/*
 * A portrait card in edit mode: it inflates the same edit-mode card layout into itself and then
 * runs the shared card initialisation.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.starzplay.android.R;

public class CardViewEditMode_Port extends BaseCardView {
    public CardViewEditMode_Port(Context context) {
        super(context);
    }

    @Override
    public BaseItemView init() {
        // Inflating comes first so that the layout's children already exist when the base init
        // runs.
        View.inflate(getContext(), R.layout.card_view_editmode, this);
        return super.init();
    }

    public CardViewEditMode_Port(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardViewEditMode_Port(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
