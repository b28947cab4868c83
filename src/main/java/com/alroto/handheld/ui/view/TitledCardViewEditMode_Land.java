/*
 * Edit-mode titled card for landscape: inflates the titled edit-mode layout, then lets
 * BaseCardView's init finish the setup over it.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.starzplay.android.R;

public class TitledCardViewEditMode_Land extends BaseCardView {
    public TitledCardViewEditMode_Land(Context context) {
        super(context);
    }

    public TitledCardViewEditMode_Land(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitledCardViewEditMode_Land(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BaseItemView init() {
        // The portrait variant inflates this same layout; only the class differs.
        inflate(getContext(), R.layout.card_view_titled_editmode, this);
        return super.init();
    }

}
