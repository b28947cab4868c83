package com.alroto.handheld.ui;

import android.content.Context;

import app.content.JsonEntity;

/**
 * Holds the item, context and fragment manager passed in. position starts at 0 and is not set by
 * the constructor.
 */
public final class PagerItemAdapter extends androidx.fragment.app.b0_2 {
    public final Context context;
    public final androidx.fragment.app.w_2 fragmentManager;
    public final JsonEntity item;
    public int position;

    public PagerItemAdapter(JsonEntity jsonEntity, androidx.fragment.app.w_2 fragmentManager, androidx.fragment.app.o_2 activity) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.context = activity;
        this.item = jsonEntity;
    }
}
