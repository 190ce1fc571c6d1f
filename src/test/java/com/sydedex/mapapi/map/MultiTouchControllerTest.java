/*
 * Robolectric tests that feed hand-built MotionEvents to MultiTouchController and keep the last
 * offset its callback reports through onTranslate in moved; the other callbacks are ignored. The
 * touch helper gives the listed fingers pointer ids 0 upward at the x, y pairs it is given.
 */
package com.sydedex.mapapi.map;

import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchControllerTest {
	private final PointF moved = new PointF();
	private final MultiTouchController controller = new MultiTouchController(RuntimeEnvironment.getApplication(),
			new MultiTouchController.TouchCallback() {
				public void onTranslate(float dx, float dy) {
					moved.set(dx, dy);
				}
				public void onZoomRotate(PointF point, float rotation) {
				}
				public void onPointChange(PointF point) {
				}
				public void onMatrixChange(float rotation, Matrix matrix) {
				}
			});

	/** Sends one event whose fingers stand at the given x, y pairs. */
	private void touch(int action, float... xy) {
		// A trailing odd value in xy is dropped by the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		controller.onTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void oneFingerDragMovesDown() {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 15, 40);
		// Dragging from (10, 10) to (15, 40) must report (15 - 10, 40 - 10) = (5, 30).
		assertEquals(new PointF(5, 30), moved);
	}

	@Test
	public void afterTwoFingerPanTheFingerLeftGoesOnWithoutAJump() {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		// The pointer index 1 is packed into the action bits, so the second finger, at (110, 10),
		// goes down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 110, 10);
		touch(MotionEvent.ACTION_MOVE, 10, 60, 110, 60);
		// The index bits are 0, so the finger at (10, 60) lifts; like a real pointer-up event,
		// this one still lists both fingers.
		touch(MotionEvent.ACTION_POINTER_UP, 10, 60, 110, 60);
		touch(MotionEvent.ACTION_MOVE, 110, 70);
		// The finger left behind went from (110, 60) to (110, 70), so (0, 10) is expected, not the
		// (100, 10) offset measured from the lifted finger's (10, 60).
		assertEquals(new PointF(0, 10), moved);
	}
}
