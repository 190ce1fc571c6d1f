/*
 * Shows an MProgressDialog over a plain activity and sends it a left-to-right swipe of 300 px
 * within 40 ms. The dialog must close and finish its activity along with it.
 */
package ac.mm.android.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MProgressDialogTest {

	@Test
	public void horizontalFlingDismissesDialogAndClosesItsActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialog dialog = MProgressDialog.show(activity, null, "加载中", true, true, null);
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t, and x goes from 10 to 160 to 310 at a fixed y of
		// 100, so the gesture is purely horizontal.
		dialog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		dialog.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 100, 0));
		dialog.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 310, 100, 0));
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}
}
