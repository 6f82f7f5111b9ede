/*
 * Catches the back key before the soft keyboard handles it, hides the keyboard and gives the press
 * to Moai's back handling.
 */
package com.mirolia.moai;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

public class LinearLayoutIMETrap extends LinearLayout {

	/**
	 * Needed to reach the input method service; until setActivity is called, every key passes
	 * through unchanged.
	 */
	Activity activity;

	public LinearLayoutIMETrap(Context context) {
		super(context);
	}

	public LinearLayoutIMETrap(Context context, AttributeSet attrs) {
		super(context,attrs);
	}
	
	public final void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		
		if ( activity != null ) {
	
			InputMethodManager mgr = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
			
			// Only acts while the input method manager reports itself active.
			if ( mgr.isActive() ) {
				int keyCode = event.getKeyCode();
				
				// One press sends a down and an up event: only the down is taken as the press.
				if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
					MoaiLog.i ( "LinearLayoutIMETrap dispatchKeyEventPreIme, event: " + event );
					MoaiKeyboard.hideKeyboard();
					
					// The event is consumed only when Moai reports it handled the back press;
					// otherwise it goes on to normal dispatch.
					if ( Moai.backButtonPressed () ) {
						return true;
					}
				}
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}
}
