package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.alroto.android.starzcommon.util.ui.BaseItemView;
import com.alroto.starzplay.android.R;

@Deprecated()
public class CopyrightView extends LabelView {
    public CopyrightView(Context context) {
        super(context);
    }

    @Override
    public BaseItemView init() {
        // Returns after inflating without running the superclass init.
        inflate(getContext(), R.layout.copyright_view, this);
        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup.LayoutParams params = getLayoutParams();
        // Applied on every attach, replacing whatever width the parent assigned.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        setLayoutParams(params);
       
    }

    public CopyrightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CopyrightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
