/*
 * An EditText that catches the back key before the input method sees it and, once its app field is
 * set, asks that activity to hide its top bar.
 */
package com.galvera.spiritchat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {
	MainActivity app;

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		super.onKeyPreIme(keyCode, event);
		if (app != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				//exit keyboard
				app.hideTopBar();
			}
		}

		// Returning false leaves the event unconsumed, so the back press still reaches the input
		// method as usual.
		return false;
	}
}
