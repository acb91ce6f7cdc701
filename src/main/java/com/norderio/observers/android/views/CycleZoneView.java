/*
 * Shows a paging carousel, inflated from its layout with a pager and a line indicator, that moves
 * one page right every ANIM_DELAY milliseconds (20000, so 20 seconds) while attached and visible.
 * loadElements must run before the position and adapter helpers, since it looks up both children
 * and binds the adapter to the pager and the pager to the indicator. A Handler owned by the view
 * drives the cycle by re-posting its own tick. Attach, visibility and scroll-state callbacks
 * cancel or restart that tick, each removing it before posting, so at most one is pending. Touches
 * go to a gesture detector and then straight to the pager.
 */
package com.norderio.observers.android.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.CycleViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.android.toolbox.adapters.AbstractPagerAdapter;
import com.cycleviewpagerindicator.LinePageIndicator;
import com.norderio.observers.R;

/**
 * T is the item type held by the adapter and returned by getItem.
 */
public class CycleZoneView<T> extends LinearLayout implements GestureDetector.OnGestureListener, CycleViewPager.OnPageChangeListener {

	private static final String TAG = CycleZoneView.class.getSimpleName();
	/**
	 * Message codes for the handler; only their being distinct matters to the dispatch below.
	 */
	private static final int MSG_NEXT = 24482;
	private static final int MSG_PREVIOUS = 285935;

	// delay cycles du pager du CycleZoneView
	private static final int ANIM_DELAY = 20000;
	
	/**
	 * Both stay null until loadElements runs.
	 */
	private CycleViewPager mViewPager = null;
	private LinePageIndicator mLinePageIndicator = null;	
	private AbstractPagerAdapter<T> mPagerAdapter = null;
	
	private GestureDetector mGestureDetector = null;
	
	public CycleZoneView(Context context) {
		super(context);
		
		init();
		LayoutInflater.from(context).inflate(R.layout.view_cycle_zone,
				this, true);
	}

	public CycleZoneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
		LayoutInflater.from(context).inflate(R.layout.view_cycle_zone,
				this, true);
	}
	
    public void init() {
    	this.setOrientation(VERTICAL);
    	// Here, since a view built in code gets no onFinishInflate.
    	mGestureDetector = new GestureDetector(getContext(), this);
    }
    
    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// The listener logs this view's size and each child's size after the first layout pass,
		// then removes itself so it fires only once.
		ViewTreeObserver vto = this.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
			public void onGlobalLayout() {
            	Log.e(TAG, "width = " + getWidth() + " height = " + getHeight());
        		Log.e(TAG, "after onLayout width = " + getWidth() + " height = " + getHeight());
        		for (int i = 0; i < getChildCount(); i++) {
        			View child = CycleZoneView.this.getChildAt(i);
    				Log.e(TAG, "child at position " + i + " width = " + child.getWidth() + " height = " + child.getHeight());
        		}
        		ViewTreeObserver obs = CycleZoneView.this.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
            }
        });	
	}
    
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	
    	// Clearing before posting keeps at most one tick pending, even if a visibility change
    	// already queued one.
    	mHandler.removeMessages(MSG_NEXT);
    	mHandler.sendEmptyMessageDelayed(MSG_NEXT, ANIM_DELAY);
    	Log.e(TAG, "onAttachedToWindow");
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	
    	mHandler.removeMessages(MSG_NEXT);
    	Log.e(TAG, "onDetachedFromWindow");
    }
    
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
    	super.onVisibilityChanged(changedView, visibility);
    	Log.e(TAG, "onVisibilityChanged " + visibility);
    	// Both codes are cleared on any change; the cycle restarts with a full delay only on
    	// VISIBLE, so INVISIBLE or GONE stop it.
    	mHandler.removeMessages(MSG_NEXT);
    	mHandler.removeMessages(MSG_PREVIOUS);

    	if (visibility == View.VISIBLE) {
    		mHandler.sendEmptyMessageDelayed(MSG_NEXT, ANIM_DELAY);
    	}
    }
    
    public void loadElements(AbstractPagerAdapter<T> pagerAdapter) {

    	mViewPager = (CycleViewPager)findViewById(R.id.pager);
    	mLinePageIndicator = (LinePageIndicator)findViewById(R.id.indicator);
    	// The indicator, not the pager, gets this view as page-change listener, so the
    	// scroll-state callbacks below arrive through it.
    	mLinePageIndicator.setOnPageChangeListener(this);
    	mPagerAdapter = pagerAdapter; 
    	
    	// The adapter is set on the pager before the pager is handed to the indicator.
    	mViewPager.setAdapter(mPagerAdapter);
    	mLinePageIndicator.setViewPager(mViewPager);
    	
    	invalidate();
    	mPagerAdapter.notifyDataSetChanged();
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every event; the detector only reports gestures to the callbacks below.
		mGestureDetector.onTouchEvent(event);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent e) {		
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean intercept = false;
		// Mostly horizontal movement, for example distanceX 12 against distanceY 5, stops the
		// parent from taking over the swipe.
		if (Math.abs(distanceX) > Math.abs(distanceY)) {
			this.getParent().requestDisallowInterceptTouchEvent(true);
			intercept = true;
		}
		
		return intercept;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent e) {		
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap fires this view's click listener, since dispatchTouchEvent hands touches only to
		// the detector and the pager.
		this.performClick();
		
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// super is not called, so events reach only the detector and, after loadElements, the
		// pager; returning true claims the whole gesture.
		mGestureDetector.onTouchEvent(ev);
		
		if (mViewPager != null) {
			mViewPager.dispatchTouchEvent(ev);
		}
		
		return true;
	}
    
    
    public int getCurrentPosition() {
    	// Wraps the current item into 0..count-1: item 7 with 5 pages gives 2, and item -3 gives
    	// -3 then 2. A count of zero throws ArithmeticException.
    	int position = mViewPager.getCurrentItem() % mPagerAdapter.getCount();
    	if (position < 0) {
    		position += mPagerAdapter.getCount();
    	}
    	
    	Log.e(TAG, "getCurrentPosition | mViewPager.getCurrentItem = " +
    			mViewPager.getCurrentItem() +
    			" % " + mPagerAdapter.getCount() + " = " + position);
    	
    	return position;
    }
    
    public int getCyclePosition(int position){
    	
    	// Same wrap for any position: 12 with 5 pages gives 2, and -1 gives 4.
    	int cyclePosition = position % mPagerAdapter.getCount();
    	
    	if (cyclePosition < 0) {
    		cyclePosition += mPagerAdapter.getCount();
    	}
    	Log.e(TAG, "getCyclePosition | position = " + position +
    			" % " + mPagerAdapter.getCount() + " = " + cyclePosition);
    	
    	return cyclePosition;
    }
    
	public AbstractPagerAdapter<T> getAdapter() {
		
		// Throws instead of returning null when loadElements has not run.
		if (mPagerAdapter == null) {
			throw new IllegalArgumentException(this.getClass().getSimpleName() + " should have its adapter setted before access");
		}
		
		return mPagerAdapter;
	}
    
    public T getItem(int position) {
    	
    	T result = null;
    	// Returns null before loadElements; otherwise any int, negative included, is wrapped by
    	// getCyclePosition first.
    	if (mPagerAdapter != null) {
    		result = mPagerAdapter.getItemAtPosition(getCyclePosition(position));
    	}
    	
    	return result;
    }
    
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the view.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// With no adapter or only one page, the tick is dropped without re-posting, so cycling
			// resumes only when attach, visibility or an idle scroll state posts it again.
			if (mPagerAdapter != null && mPagerAdapter.getCount() > 1) {
				if (msg.what == MSG_NEXT) {
					if (mViewPager != null) {
						mViewPager.pageRight();
					}
					mHandler.removeMessages(MSG_NEXT);
					mHandler.sendEmptyMessageDelayed(MSG_NEXT, ANIM_DELAY);
				}
				else if (msg.what == MSG_PREVIOUS) {
					// Moves one page left; nothing is re-posted from here.
					mViewPager.pageLeft();
				}
			}
		}
	};
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		// Dragging cancels the tick and settling leaves it alone. Idle restarts the full delay, so
		// the next automatic move comes ANIM_DELAY after the pager comes to rest.
		if (state == CycleViewPager.SCROLL_STATE_DRAGGING) {
			mHandler.removeMessages(MSG_NEXT);
		}
		else if (state == CycleViewPager.SCROLL_STATE_IDLE) {
			mHandler.removeMessages(MSG_NEXT);
			mHandler.sendEmptyMessageDelayed(MSG_NEXT, ANIM_DELAY);		
		}
	}
}
