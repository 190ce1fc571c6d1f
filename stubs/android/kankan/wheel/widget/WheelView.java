// Stand-in for the wheel widget library's WheelView: shows the adapter's current item between its neighbours; a tap on a
// row reports that item to the click listeners, a fling (or an animated setCurrentItem) scrolls, reported to the scroll
// listeners. A cyclic wheel wraps around, otherwise it stops at its ends.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {
	private static final int ROWS = 3;
	private WheelViewAdapter adapter;
	private int current;
	private boolean cyclic;
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final GestureDetector gestures;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int item = -1;
				for (int i = 0; i < getChildCount(); i++)
					if (e.getY() >= getChildAt(i).getTop() && e.getY() < getChildAt(i).getBottom())
						item = index(current + i - ROWS / 2);
				if (item >= 0)
					for (OnWheelClickedListener l : new ArrayList<OnWheelClickedListener>(clickingListeners))
						l.onItemClicked(WheelView.this, item);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				int rows = Math.max(1, Math.round(Math.abs(e2.getY() - e1.getY()) * ROWS / Math.max(1, getHeight())));
				int target = current + (vy > 0 ? -rows : rows);
				scrollTo(cyclic ? target : Math.max(0, Math.min(count() - 1, target)));
				return true;
			}
		});
	}

	private int count() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/** The item shown at position i: wrapped if cyclic, -1 if there is none. */
	private int index(int i) {
		int n = count();
		if (n == 0)
			return -1;
		if (cyclic)
			return (i % n + n) % n;
		return i >= 0 && i < n ? i : -1;
	}

	private void rebuild() {
		removeAllViews();
		if (index(current) < 0)
			return;
		for (int i = current - ROWS / 2; i <= current + ROWS / 2; i++) {
			int item = index(i);
			View row = adapter.getItem(item < 0 ? index(current) : item, null, this);
			row.setVisibility(item < 0 ? INVISIBLE : VISIBLE);
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Jumps straight to the item, so scrolling-started and scrolling-finished fire back to back
	 * with nothing in between, where the library's WheelView animates the move and reports the
	 * start and the end around that animation.
	 */
	private void scrollTo(int index) {
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners))
			l.onScrollingStarted(this);
		setCurrentItem(index, false);
		for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners))
			l.onScrollingFinished(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		this.adapter = adapter;
		rebuild();
	}

	public WheelViewAdapter getViewAdapter() {
		return adapter;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		rebuild();
	}

	public int getCurrentItem() {
		return current;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/** Ignored when out of range, unless cyclic (then wrapped); animated moves are reported as a scroll. */
	public void setCurrentItem(int index, boolean animated) {
		int item = index(index);
		if (item < 0)
			return;
		if (animated) {
			scrollTo(item);
			return;
		}
		current = item;
		rebuild();
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}
}
