/*
 * Adds no members; it only bounds D to self-referencing subclasses of this class.
 */
package com.alroto.android.starzcommon.util.ui;

public abstract class TypedDialogFragment<
								D extends TypedDialogFragment<D,DL>,
								DL extends BaseDialogFragment.DismissListener<D>>
					extends BaseDialogFragment<D,DL> {
}
