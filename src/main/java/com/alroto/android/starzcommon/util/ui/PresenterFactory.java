/*
 * Serializable recipe that builds a BaseItemView by reflection. instantiate() calls the presenter
 * class's Context constructor, then init(), then update with this factory. Any reflective failure
 * yields null. The nested interfaces declare single-value providers of ints.
 */
package com.alroto.android.starzcommon.util.ui;

import android.content.Context;

import com.alroto.android.starzcommon.util.AppUtil;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

/**
 * Serializable recipe for a BaseItemView. The presenter class needs a public constructor taking
 * a Context.
 */
public abstract class PresenterFactory implements Serializable {
	protected final String TAG = AppUtil.describeObject(this);

	/**
	 * Uses the object returned by init() as the presenter. A constructor that throws surfaces as
	 * InvocationTargetException, and the method then returns null.
	 */
	public final BaseItemView instantiate(Context context) {
		BaseItemView presenter = null;
		try {
			presenter = getPresenterClass().getConstructor(Context.class).newInstance(context).init();
			presenter.update(this);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		} catch (InvocationTargetException e) {
			return null;
		}
		return presenter;
	}

	protected abstract Class<? extends BaseItemView> getPresenterClass();

	public static interface LayoutIdProvider {
		public int getLayoutId();
	}

	public static interface ResIdProvider {
		public int getResId();
	}

	public static interface ResourceResolver {
		public int resolve(Context context);
	}

}
