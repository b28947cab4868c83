/*
 * Abstract FrameLayout base for item views that carry a PresenterFactory model and are
 * initialised, refreshed, updated, and selected or unselected with an optional TV nudge flag.
 * Besides these abstract hooks, it finds two things from the view's surroundings. One is a Glide
 * RequestManager tied to the enclosing fragment, or else to the hosting activity. The other is a
 * Listener taken from the nearest ancestor item view, the enclosing fragment or the context, with
 * getFirstParent supplying the ancestor.
 */
package com.alroto.android.starzcommon.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.alroto.android.starzcommon.util.AppUtil;

abstract public class BaseItemView extends FrameLayout {
    protected final String TAG = AppUtil.describeObject(this);
    private RequestManager glide;

    public BaseItemView(Context context) {
        super(context);
    }

    public BaseItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts at the direct parent, so the view itself is never returned; yields null for a null
     * view or when no ancestor is a BaseItemView.
     */
    public static BaseItemView getFirstParent(View view) {
        if (view == null) {
            return null;
        }
        ViewParent parent = view.getParent();
        while (parent != null &&
                (parent instanceof BaseItemView) == false) {
            parent = parent.getParent();
        }
        return (BaseItemView) parent;
    }

    public abstract PresenterFactory getModel();

    public abstract BaseItemView init();

    public abstract void refresh();

    public abstract void select(boolean tvNudge);

    public abstract void unselect(boolean tvNudge);
    public abstract void update(PresenterFactory model);


    /**
     * Prefers the glide field when set; otherwise it uses the fragment found for this view, and
     * failing that the context, which the cast requires to be a FragmentActivity or it throws
     * ClassCastException.
     */
    public RequestManager getGlide() {
        RequestManager glide = this.glide;
        if (glide != null) {
            return glide;
        }
        Fragment fragment = AppUtil.findFragmentForView(this);
        if (fragment != null) {
            return Glide.with(fragment);
        }
        else {
            FragmentActivity activity = (FragmentActivity) getContext();
            return Glide.get(activity).getRequestManagerRetriever()
                    .get(activity);
        }
    }

    public interface Listener {
    }

    public  Listener getListener() {
        Fragment fragment = AppUtil.findFragmentForView(this);
        // -- order will always be view -> fragment -> activity
        BaseItemView parent = getFirstParent(this);
        if (parent instanceof Listener) {
            return  (Listener) parent;
        } else if (fragment instanceof Listener) {
            return  (Listener) fragment;
        } else if (getContext() instanceof Listener) {
            return (Listener) getContext();
        }
        return null;
    }

    /**
     * Uses the same candidate order as getListener(), but a candidate must be assignable to clasz,
     * which is what makes the unchecked cast hold; returns null when none matches.
     */
    public <T extends Listener> T getListener(Class<T> clasz) {
        Fragment fragment = AppUtil.findFragmentForView(this);

        // -- order will always be view -> fragment -> activity
        BaseItemView parent = getFirstParent(this);
        if (parent != null && clasz.isAssignableFrom(parent.getClass())) {
            return (T) parent;
        }
        if (fragment != null && clasz.isAssignableFrom(fragment.getClass())) {
            return (T) fragment;
        }
        if (getContext() != null && clasz.isAssignableFrom(getContext().getClass())) {
            return (T) getContext();
        }
        return null;
    }
}
