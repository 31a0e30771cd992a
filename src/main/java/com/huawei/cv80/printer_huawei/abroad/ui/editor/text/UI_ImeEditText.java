/*
 * Edit text that catches the back key before the soft keyboard handles it and reports a full press
 * to a listener.
 */
package com.huawei.cv80.printer_huawei.abroad.ui.editor.text;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class UI_ImeEditText extends AppCompatEditText {
	OnBackKeyListener backKeyListener;

	public UI_ImeEditText(Context context) {
		super(context);
	}

	public UI_ImeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UI_ImeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			KeyEvent.DispatcherState state = getKeyDispatcherState();
			if (state != null) {
				// The first down press starts tracking and is consumed, so the matching up event
				// can be checked.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
					state.startTracking(event, this);
					return true;
				} else if (event.getAction() == KeyEvent.ACTION_UP
						&& !event.isCanceled() && state.isTracking(event)) {
					if (backKeyListener != null)
						backKeyListener.onBackKey();
					return true;
				}
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}

	void setOnBackKeyListener(OnBackKeyListener listener) {
		this.backKeyListener = listener;
	}

	interface OnBackKeyListener {
		void onBackKey();
	}
}
