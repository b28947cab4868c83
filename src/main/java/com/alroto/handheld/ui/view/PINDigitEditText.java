/*
 * An EditText that catches the back key before the input method sees it. Back is consumed whether
 * or not a listener is set; with a listener, the listener is cast to PinDigitListener and its PIN
 * dialog is told about the key.
 */
package com.alroto.handheld.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import app.dialogs.PinDigitListener;

public class PINDigitEditText extends AppCompatEditText
{
	public OnBackPressedListener backPressedListener;

	public interface OnBackPressedListener
	{
	}

	public void setOnBackPressedListener(final OnBackPressedListener OnBackPressedListener)
	{
		this.backPressedListener = OnBackPressedListener;
	}

	public PINDigitEditText(final Context context, final AttributeSet attrs)
	{
		super(context,attrs);
	}
	@Override
	public final boolean onKeyPreIme(final int keyCode,final KeyEvent event)
	{
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			if(backPressedListener !=null)
			{
				// Any listener that is not a PinDigitListener throws ClassCastException here.
				PinDigitListener pinDigitListener=(PinDigitListener)backPressedListener;
				pinDigitListener.pinDialog.onBackKey();
			}
			// Returning true stops the input method from acting on back, even when no listener is
			// set.
			return true;
		} else
			return super.onKeyPreIme(keyCode, event);
	}
}
