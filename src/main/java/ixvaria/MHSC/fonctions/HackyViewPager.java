/*
 * Swallows the IllegalArgumentException that ViewPager can throw while deciding whether to take
 * over a multi-finger touch.
 */
package ixvaria.MHSC.fonctions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager de la galerie : le zoom des photos (plusieurs doigts) peut faire lever une
 * IllegalArgumentException au ViewPager, qui est ignorée.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Answering false leaves the event with the page view, so the photo's zoom gesture
			// carries on.
			return false;
		}
	}
}
