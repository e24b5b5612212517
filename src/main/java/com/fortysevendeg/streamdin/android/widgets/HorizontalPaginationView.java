package com.fortysevendeg.streamdin.android.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class HorizontalPaginationView extends AdapterView<ListAdapter> {

	private static final int NO_PAGE = Integer.MIN_VALUE;
	private int auxPage = NO_PAGE;
	public boolean mAlwaysOverrideTouch = true;
	private ListAdapter mAdapter;
	private ArrayList<Integer> mChildPositions = new ArrayList<Integer>();
	private Queue<View> mRemovedViewQueue = new LinkedList<View>();
	private boolean mBlockLayoutRequests = false;
	
	private boolean mLoopScroll = false;
	private int mPageItems = 4;
	private int mCurrentPage = 0;
	private int mStartedPage = 0;
	private int page_on_id = 0;
	private LinearLayout llPagination;
	
	public OnChangePageListener onChangePageListener;
	
	float x = 0;
	float y = 0;
	
	public static interface OnChangePageListener {
		public void OnChangePage();
	}

	private DataSetObserver mDataObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			super.onChanged();
			reset();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			reset();
		}
	};

	/**
	 * Returns to page 0 at offset 0 and drops all children. The next layout rebuilds them from the
	 * adapter.
	 */
	private void reset() {
		mCurrentPage = 0;
		mCurrentX = 0;
		mScroller.setFinalX(0);
		mScroller.forceFinished(true);
		scrollTo(0, 0);
		removeAllViewsInLayout();
		requestLayout();
	}
	
	public void setOnChangePageListener(OnChangePageListener onChangePageListener) {
		this.onChangePageListener = onChangePageListener;
	}

	public void setPageItems(int items) {
		this.mPageItems = items;
		reset();
	}
	
	public void setLoopScroll(boolean enabled) {
		mLoopScroll = enabled;
		reset();
	}
	
	public int getCurrentPage() {
		return mCurrentPage;
	}
	
	public void setPaginationDrawables(int drawable_id) {
		
		if (llPagination == null) {
			llPagination = new LinearLayout(getContext());
			llPagination.setGravity(Gravity.CENTER);
			llPagination.setPadding(4, 4, 4, 4);
		}
		
		this.page_on_id = drawable_id;
		reset();
	}
	
	private void resetPagination() {
		
		if (llPagination != null) {
		
			removeViewInLayout(llPagination);
			
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			addViewInLayout(llPagination, -1, lp);
			
			int total = getTotalScreens();
			llPagination.removeAllViews();
			for (int i = 0; i < total; i++) {
				ImageView imgPag = new ImageView(getContext());
				imgPag.setImageResource(page_on_id);
				llPagination.addView(imgPag);
			}
			
			int widthMeasurespec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
			int heightMeasurespec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
			measureChild(llPagination, widthMeasurespec, heightMeasurespec);
			// The strip is measured to the full width and pinned to the bottom edge, in this view's
			// own coordinates.
			llPagination.layout(0, getHeight() - llPagination.getMeasuredHeight(), getWidth(), getHeight());
			
			setPagination();
		}
	}
	
	private void setPagination() {
		
		int total = getTotalScreens();
		int current = mCurrentPage;
		// Wraps the page into 0..total-1 for the indicator. With total 3, page 5 gives 2 and page
		// -4 gives 3 - 1 = 2.
		if (mLoopScroll && total > 1) {
			if (current >= total) {
				current = current % total;
			}
			if (current < 0) {
				int resto = Math.abs(current % total);
				if (resto == 0) {
					current = 0;
				} else {
					current = total - resto;
				}
			}
		}
		
		// auxPage holds the page at touch-down, which can be negative in loop mode. The listener
		// fires once, when the settled page differs from it, and is then disarmed with NO_PAGE.
		if (auxPage != NO_PAGE && auxPage != mCurrentPage) {
			auxPage = NO_PAGE;
			if (onChangePageListener != null) {
				onChangePageListener.OnChangePage();
			}
		}

		if (page_on_id != 0 && llPagination != null) {
			for (int i = 0; i < llPagination.getChildCount(); i++) {
				if (i == current) {
					((ImageView)llPagination.getChildAt(i)).getDrawable().mutate().setAlpha(255);
				} else {
					((ImageView)llPagination.getChildAt(i)).getDrawable().mutate().setAlpha(100);
				}
				llPagination.getChildAt(i).postInvalidate();
			}
			llPagination.postInvalidate();
		}
	}
	
	public int getTotalScreens() {
		int total = 0;
		if (mAdapter == null) {
			total = 0;
		} else {
			// Ceiling division: 10 items at 4 per page gives 3 screens. No adapter gives 0.
			total = mAdapter.getCount() / mPageItems;
			if (mAdapter.getCount() % mPageItems > 0) {
				total++;
			}
		}
		return total;
	}

	/**
	 * Scroller use to animate the scroll of views
	 */
	protected Scroller mScroller;
	/**
	 * Current horizontal scroll offset
	 */
	protected int mCurrentX;
	private GestureDetector mGesture;

	public HorizontalPaginationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context, new DecelerateInterpolator(1f));
		mGesture = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}

		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}

		reset();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter != null) {
			resetPagination();
			layoutChildren();
			postInvalidate();
		}
	}

	protected void layoutChildren() {

		// addViewInLayout, measure and layout below must not trigger another layout request while
		// children are rebuilt.
		mBlockLayoutRequests = true;

		if (mAdapter != null && mAdapter.getCount() > 0 && getWidth() > 0  && getHeight() > 0) {

			// Remove all views from layout
			int i;
			int currentPos;
			{
				final int childcount = getChildCount();
				// Adapter children go to the recycle queue for getView. The pagination strip is
				// re-added instead of recycled.
				for (i = 0; i < childcount; i++) {
					if (!getChildAt(i).equals(llPagination)) {
						mRemovedViewQueue.offer(getChildAt(i));
					}
				}
				removeAllViewsInLayout();
				mChildPositions.clear();
			}
			
			if (page_on_id != 0) {
				addViewInLayout(llPagination, 0, llPagination.getLayoutParams(), true);
			}

			// Found pagination positioning
			final int numChildren = mPageItems;
			final int childW = getWidth() / numChildren;
			// Starts one cell left of the first visible cell. pixelOffset shifts every cell left
			// by the part of a cell already scrolled past.
			currentPos = (mCurrentX / childW) - 1;
			int pixelOffset = mCurrentX % childW;

			int widthMeasurespec = MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY);
			// Cells get the view height minus the pagination strip, so they do not overlap it.
			int heightMeasurespec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - (llPagination != null ? llPagination.getMeasuredHeight() : 0), MeasureSpec.AT_MOST);

			// Lays out one extra cell on each side (i = -1 and i = numChildren), so cells partly
			// scrolled into view are still drawn.
			for (i = -1; i <= numChildren; i++, currentPos++) {

				// In loop mode, positions are wrapped over the count padded to whole pages. With
				// 10 items and 4 per page, pageResto is 2 and the cycle is 12. Positions 10 and 11
				// are blank, and currentPos -3 maps to 9. With 8 items pageResto is 0.
				int pageResto = (mPageItems - (mAdapter.getCount() % mPageItems)) % mPageItems;
				int resto = (currentPos) % (mAdapter.getCount() + pageResto);
				
				int realPos = currentPos;
				if (mLoopScroll && getTotalScreens() > 1) {
					if (currentPos >= mAdapter.getCount() + pageResto) {
						realPos = resto;
					} else if (currentPos < 0) {
						if (resto == 0) {
							realPos = 0;
						} else {
							realPos = mAdapter.getCount() + pageResto + resto;
						}
					}
				}
				
				if (realPos >= 0 && realPos < mAdapter.getCount()) {
					
					// Get cell.
					View child = mAdapter.getView(realPos,
							mRemovedViewQueue.poll(), this);

					// The adapter may return a view without layout params
					ViewGroup.LayoutParams lp = child.getLayoutParams();
					if (lp == null) {
						lp = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
					}

					addViewInLayout(child, -1, lp);
					mChildPositions.add(realPos);

					// Measurement (based on width item per numChild)
					int currentLeft = i * childW - pixelOffset;
					child.measure(widthMeasurespec, heightMeasurespec);
					child.layout(currentLeft, 0, currentLeft + childW, child.getMeasuredHeight());
				}
				
			}
		}

		mBlockLayoutRequests = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);

		// the values we should change (width/height)
		int preferredHeight = 0;
		int preferredWidth = 0;
		// The size of the width/height in pixels.
		int widthSize;
		int heightSize;

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();

		boolean needsMeasuring = true;

		// Check if there are views to be measured
		if (mAdapter != null && mAdapter.getCount() > 0) {

			// This will only layout first element to find out how much space
			// will it take.

			View view = mAdapter.getView(0, null, this);
			if (view != null) {

				// If the layout params haven't been set, let's set some right
				// now
				if (view.getLayoutParams() == null) {
					// Setting layout params would otherwise request a layout during measure.
					mBlockLayoutRequests = true;
					view.setLayoutParams(generateDefaultLayoutParams());
					mBlockLayoutRequests = false;
				}

				measureChild(view, widthMeasureSpec, heightMeasureSpec);

				preferredHeight = getChildHeight(view) + paddingTop
						+ paddingBottom;
				preferredWidth = getChildWidth(view) + paddingLeft
						+ paddingRight;

				needsMeasuring = false;

			}
		}

		if (needsMeasuring) {
			// No child views, let the super find out our height and width from
			// layout params.
			preferredHeight = paddingTop + paddingBottom;
			if (widthMode == MeasureSpec.UNSPECIFIED) {
				preferredWidth = paddingLeft + paddingRight;
			}
		}
		
		int paginationSize = 0;
		if (page_on_id != 0) {
			Drawable d = getResources().getDrawable(page_on_id);
			// Reserves twice the indicator drawable's height below the cells for the pagination
			// strip.
			paginationSize = d.getIntrinsicHeight() * 2;
		}
		
		preferredHeight = Math.max(preferredHeight, getSuggestedMinimumHeight()) + paginationSize;
		preferredWidth = Math.max(preferredWidth, getSuggestedMinimumWidth());

		heightSize = resolveSize(preferredHeight, heightMeasureSpec);
		widthSize = resolveSize(preferredWidth, widthMeasureSpec);

		setMeasuredDimension(widthSize, heightSize);

	}

	/**
	 * <p>
	 * Get the height of the supplied child view.
	 * </p>
	 * <p>
	 * By default this will use the measured height of the view, but you can
	 * override this method if needed.
	 * </p>
	 * 
	 * @param child
	 *            Object to measure height for.
	 * @return Height in pixels.
	 */
	int getChildHeight(View child) {
		return child.getMeasuredHeight();
	}

	/**
	 * <p>
	 * Get the width of the supplied child view.
	 * </p>
	 * <p>
	 * By default this will use the measured width of the view, but you can
	 * override this method if needed.
	 * </p>
	 * 
	 * @param child
	 *            Object to measure width for.
	 * @return Width in pixels.
	 */
	int getChildWidth(View child) {
		return child.getMeasuredWidth();
	}

	@Override
	public void requestLayout() {
		if (!mBlockLayoutRequests) {
			super.requestLayout();
		}
	}

	/**
	 * <p>
	 * Figure out which screen we should be on, then snap to that screen. This
	 * will make the scrolling view to quit using fling, and use scroll method
	 * which will imitate the ViewPager behavior.
	 * </p>
	 * 
	 * @param velocity
	 *            With which velocity should the scroller approach filing it's
	 *            place and snapping to the screen.
	 */
	void snapToScreen(float velocity) {

		// Integer division can make pageWidth narrower than the view: width 1000 with 3 items
		// gives cells of 333 and pages of 999.
		final int childW = getWidth() / mPageItems;
		final int pageWidth = mPageItems * childW;

		// Not on right page?
		if (mCurrentX % pageWidth != 0) {

			int currentScreen = mCurrentPage;
			int screen;
			// A negative velocity (fling left) moves to the next page, a positive one to the
			// previous page, and zero stays put.
			if (velocity == 0) {
				screen = currentScreen;
			} else if (velocity < 0) {
				screen = currentScreen + 1;
			} else {
				screen = currentScreen - 1;
			}

			// If the page already changed during the drag since touch-down, the fling does not add
			// another page.
			if (currentScreen != mStartedPage) {
				screen = mCurrentPage;
			}
			
			int total = getTotalScreens();
			// Without looping, or with one screen, the target is clamped to 0..total-1.
			if (!mLoopScroll || total <= 1) {
				screen = Math.max(Math.min(screen, total - 1), 0);
			}

			// Actual velocity
			velocity = Math.abs(velocity);

			// Ah, it seems we have to scroll.
			final int newX = screen * (pageWidth);
			// Lets scroll to new location
			final int delta = newX - mCurrentX;

			final int durationOffset = 400;
			// 400 ms plus 300 ms per page travelled: half a page takes 550 ms.
			final int duration = durationOffset + 
					((int) (300 * (Math.abs(delta) / (float) (pageWidth))));

			mScroller.startScroll(mCurrentX, 0, delta, 0, duration);

			layoutChildren();
			postInvalidate();
		}
	}

	@Override
	public void computeScroll() {

		// While no animation runs, this recomputes mCurrentPage from mCurrentX. snapToScreen and
		// setPagination rely on it during drags.
		setPagination();
		if (mScroller.computeScrollOffset()) {
			// Scrolling still goes
			mCurrentX = mScroller.getCurrX();

			layoutChildren();
			postInvalidate();
		} else {

			// This scrolling has just ended
			final int childW = getWidth() / mPageItems;
			final int pageWidth = mPageItems * childW;

			mCurrentPage = mCurrentX / (pageWidth);
			final int diff = mCurrentX % pageWidth;
			// Rounds to the nearest page. With pageWidth 1000, x 1600 gives page 2 and x -1600
			// gives page -2, since Java division and remainder keep the sign.
			if (Math.abs(diff) > (pageWidth / 2)) {
				if (diff > 0) {
					mCurrentPage++;
				} else if (diff < 0) {
					mCurrentPage--;
				} else {
					mCurrentPage = 0;
				}
			}
			
			setPagination();
		}
	}

	/**
	 * Moves view to the specified coordinate.
	 * 
	 * @param x
	 *            Target horizontal scroll offset.
	 */
	public synchronized void scrollTo(int x) {
		mScroller.startScroll(mCurrentX, 0, x - mCurrentX, 0);
		layoutChildren();
		postInvalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = mGesture.onTouchEvent(ev);

		// A release or cancel the detector did not consume still snaps to the nearest page.
		if (!handled && ((ev.getAction() == MotionEvent.ACTION_UP) || (ev
				.getAction() == MotionEvent.ACTION_CANCEL))) {
			// Could not handle with gesture detector. Lets snap to screen if
			// needed.
			snapToScreen(0);
		}

		return super.dispatchTouchEvent(ev);
	}

	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Stops any running animation and records the page where this touch began, for fling
			// and change detection.
			auxPage = mCurrentPage;
			mScroller.forceFinished(true);
			
			final int childW = getWidth() / mPageItems;
			final int pageWidth = mPageItems * childW;
			mCurrentPage = mCurrentX / (pageWidth);
			final int diff = mCurrentX % pageWidth;
			if (Math.abs(diff) > (pageWidth / 2)) {
				if (diff > 0) {
					mCurrentPage++;
				} else {
					mCurrentPage--;
				}
			}
			mStartedPage = mCurrentPage;
			
			View child = HorizontalPaginationView.this.getChildAt((int)e.getX(), (int)e.getY());
			
			// Pressed state is shown only on children with no focusable content.
			if (child != null && !child.hasFocusable()) {
				child.setPressed(true);
				HorizontalPaginationView.this.postInvalidate();
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return HorizontalPaginationView.this.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			synchronized (HorizontalPaginationView.this) {
				// Scrolling (distance from the previous event)
				mCurrentX += (int) distanceX;
			}

			unselectViews();
			layoutChildren();
			postInvalidate();
			
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			unselectViews();
			return false;
		}

		@Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {
	        unselectViews();
	    	
	    	View child = HorizontalPaginationView.this.getChildAt((int)e.getX(), (int)e.getY());
	    	if (child != null) {
	    		performItemClick(child, mSelectedPosition, getItemIdAtPosition(mSelectedPosition));
	    	}
	    	return true;
	    }

		@Override
		public void onLongPress(MotionEvent e) {
			getSelectedItem();
			unselectViews();
		}

	};
	
	protected boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		
		synchronized (HorizontalPaginationView.this) {
			// React to the fling!
			unselectViews();
			snapToScreen(velocityX);
			return true;
		}
	}
	
	
	/**
	 * Hit test over adapter children only. The selection is the adapter position the hit child was
	 * laid out for; in loop mode these wrap, so they need not follow on from the first one.
	 */
	private View getChildAt(int x, int y) {
		Rect viewRect = new Rect();
		int count = getChildCount();

		int childPos = 0;
		for (int i = 0; i < count; i++) {
			View childAt = getChildAt(i);
			if (!childAt.equals(llPagination)) {

				int left = childAt.getLeft();
				int right = childAt.getRight();
				int top = childAt.getTop();
				int bottom = childAt.getBottom();
				
				int fudge = 0;
				viewRect.set(left - fudge, top - fudge, right + fudge, bottom+ fudge);
	            
	            if (viewRect.contains(x, y)) {
	            	this.setSelection(mChildPositions.get(childPos));
	                return childAt;
	            }
	            
	            childPos ++;
	        }
		}
		return null;
	}
	
	private void unselectViews() {
        for (int i = 0; i < getChildCount(); i ++) {
            getChildAt(i).setPressed(false);
        }
        setSelection(-1);
        postInvalidate();
    }
	
	
	private int mSelectedPosition = -1;
    
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        mSelectedPosition = position;
    }

    @Override
    public Object getSelectedItem() {
        Object item = null;
        if (mAdapter != null && mSelectedPosition != INVALID_POSITION) {
            item = mAdapter.getItem(mSelectedPosition);
        }
        return item;

    }

    @Override
    public long getSelectedItemId() {
        long itemId = Long.MIN_VALUE;
        if (mAdapter != null && mSelectedPosition != INVALID_POSITION) {
            itemId = mAdapter.getItemId(mSelectedPosition);
        }
        return itemId;
    }

    @Override
    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }
}
