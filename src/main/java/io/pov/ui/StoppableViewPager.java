/*
 * View pager whose swiping can be switched off at runtime.
 */
package io.pov.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class StoppableViewPager extends ViewPager {
	private boolean isPagingEnabled = true; 
	
	public StoppableViewPager(Context context, AttributeSet attrs){
		super(context, attrs); 
	}

	/**
	 * While paging is disabled both touch hooks return false, so the pager neither intercepts nor
	 * consumes swipes and touches go to its children.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isPagingEnabled ? super.onTouchEvent(event) : false; 
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return isPagingEnabled ? super.onInterceptTouchEvent(event) : false;
	}

	public void setPagingEnabled(boolean isEnabled) {
		this.isPagingEnabled = isEnabled; 
	}
}
