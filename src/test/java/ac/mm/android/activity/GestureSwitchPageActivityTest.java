/*
 * Checks that SetRentTimeActivity finishes only after a mostly horizontal swipe to the right.
 * swipe sends a down, a midpoint move and an up event starting at (200, 300), spread over 40 ms.
 */
package ac.mm.android.activity;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.obtano.customer.trans.activity.SetRentTimeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureSwitchPageActivityTest {

	static void swipe(Activity a, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx / 2, 300 + dy / 2, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 + dx, 300 + dy, 0));
	}

	@Test
	public void onlyRightwardHorizontalFlingClosesScreen() {
		SetRentTimeActivity page = Robolectric.buildActivity(SetRentTimeActivity.class).setup().get();
		// A swipe to the left and a mostly vertical one must leave the screen open.
		swipe(page, -300, 0);
		swipe(page, 100, 400);
		assertFalse(page.isFinishing());
		// Moving 300 right and 20 down counts as a rightward fling and closes the screen.
		swipe(page, 300, 20);
		assertTrue(page.isFinishing());
	}
}
