/*
 * An EditText that can show a custom error look and tells one listener when it thinks the keyboard
 * has been shown or hidden. setState stores an int and refreshes the drawable state, and
 * onCreateDrawableState adds state_error while that int is positive. Gaining or losing focus and
 * releasing the back key drive the listener. On back release it also drops its own focus, but
 * unlike the auto-complete field it makes no call to hide the keyboard.
 */
package com.selvomex.readyapp.utils.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import com.selvomex.readyapp.R;

public class SelvomexEditText extends AppCompatEditText {
	private static final int[] ERROR_STATE_SET = {R.attr.state_error};
	
	private int errorState = 0;
	OnKeyboardListener keyboardListener;
	
	public interface OnKeyboardListener {
		/**
		 * Called when the keyboard's visibility changes.
		 * 
		 * @param view The SelvomexEditText that was listened.
		 * @param visible Are we open yet?
		 */
		void onKeyboardVisibilityChanged(SelvomexEditText view, boolean visible);
	}

	public SelvomexEditText(Context context) {
		super(context);
	}

	public SelvomexEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelvomexEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean hasErrorState() {
		// True only when the state is exactly 1, while the error look shows for any positive
		// value; a state of 2, for example, shows the error look but returns false here.
		return errorState == 1;
	}

	@Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (errorState == 0) {
            return super.onCreateDrawableState(extraSpace);
        }

        // One extra slot is reserved for the error attribute merged in below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (errorState > 0) {
        	EditText.mergeDrawableStates(drawableState, ERROR_STATE_SET);
        }

        return drawableState;
    }

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Fires with the new focus state on both gaining and losing focus.
		if (keyboardListener != null) keyboardListener.onKeyboardVisibilityChanged(this, focused);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key release is handled, so one back press notifies the listener once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
		  if (keyboardListener != null) keyboardListener.onKeyboardVisibilityChanged(this, false);
          // Toggle focusability to clear focus from this view.
          setFocusable(false);
          setFocusable(true);
          setFocusableInTouchMode(true);
		}
		// The event is still passed on, so the back key keeps its normal handling.
		return super.onKeyPreIme(keyCode, event);
	}
	
	public void setOnKeyboardListener(OnKeyboardListener k) {
		keyboardListener = k;
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		super.setOnTouchListener(l);
	}
	
	/**
	 * Pass 0 to clear the error look; refreshDrawableState makes the change show at once.
	 */
	public void setState(int state) {
		errorState = state;
		refreshDrawableState();
	}
}
