/*
 * Edit-mode titled card for portrait: inflates the titled edit-mode layout, then lets
 * BaseCardView's init finish the setup over it.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.starzplay.android.R;

public class TitledCardViewEditMode_Port extends BaseCardView {
    public TitledCardViewEditMode_Port(Context context) {
        super(context);
    }

    public TitledCardViewEditMode_Port(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitledCardViewEditMode_Port(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public BaseItemView init() {
        // The landscape variant inflates this same layout; only the class differs.
        inflate(getContext(), R.layout.card_view_titled_editmode, this);
        return super.init();
    }

}
