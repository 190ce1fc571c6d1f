/*
 * Turns raw MotionEvents into pan and pinch callbacks on a TouchCallback. Each event reads
 * pointers 0 and 1 through reflected MotionEvent accessors. A second finger going down records the
 * start points, span and midpoint, and later moves are compared against them, tracked by
 * touchState (finger count and whether moving) and touchMode (drag or zoom). One-finger moves
 * report translations; two-finger moves report the midpoint translation plus a scale matrix about
 * the start midpoint. Lifting one finger reports the log-scaled span ratio through onZoomRotate.
 */
package com.sydedex.mapapi.map;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

public class MultiTouchController {
	private boolean multiTouchSupported = false;
	TouchState touchState = TouchState.M_0;
	private enum TouchMode {
		NONE, CLICK, DRAG, ZOOM, ROTATE
	}
	private TouchMode touchMode = TouchMode.NONE;
	PointF startPoint, lastMidPoint;
	private float initialSpan = 100;
	private PointF point1 = new PointF();
	private PointF point2 = new PointF();
	private PointF lastPoint = new PointF();
	private Matrix savedMatrix = new Matrix();
	private Matrix matrix = new Matrix();
	private float rotation = 1.0f;
	PointF midPoint;
	private float scale = 1.0f;

	/**
	 * This field is static, so the latest pinch ratio is shared by every controller instance.
	 */
	static float zoomScale = 1.0f;

	protected Method pointerCountMethod, pointerIdMethod, getXMethod, getYMethod;
	Integer pointerCount = 0;

	enum TouchState {
		M_0, M_1, M_1_MOVING, M_2, M_2_MOVING
	}

	public static interface TouchCallback {

		public void onTranslate(float dx, float dy);

		public void onZoomRotate(PointF point, float rotation);

		public void onPointChange(PointF point);

		public void onMatrixChange(float rotation, Matrix matrix);
	}

	private final TouchCallback listener;
	private final Context context;

	public MultiTouchController(Context context, TouchCallback listener) {
		this.context = context;
		this.listener = listener;
		this.initMethods();
	}

	// The multi-touch accessors are looked up by reflection; without them multi-touch is off.
	private void initMethods() {
		try {
			pointerCountMethod = MotionEvent.class.getMethod("getPointerCount");
			pointerIdMethod = MotionEvent.class.getMethod("getPointerId",
					int.class);
			getXMethod = MotionEvent.class.getMethod("getX", int.class);
			getYMethod = MotionEvent.class.getMethod("getY", int.class);
			multiTouchSupported = true;
		} catch (Exception e) {
			multiTouchSupported = false;
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (!isMultiTouchSupported()) {
			return false;
		}

		// The mask strips the pointer index, so second-finger downs and ups arrive as
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		Float x1 = 0f;
		Float x2 = 0f;
		Float y1 = 0f;
		Float y2 = 0f;
		try {
			// Pointer 0 is read before pointer 1, so if the pointer-1 reads throw, x1 and y1 keep
			// their values while x2 and y2 stay 0.
			pointerCount = (Integer) pointerCountMethod.invoke(event);
			x1 = (Float) getXMethod.invoke(event, 0);
			y1 = (Float) getYMethod.invoke(event, 0);
			x2 = (Float) getXMethod.invoke(event, 1);
			y2 = (Float) getYMethod.invoke(event, 1);

		} catch (Exception ex) {
			Log.e("error", "multi touch error!");
		}
		float span = spacing(x1, y1, x2, y2);
		// This is the current finger distance divided by the span recorded at the last
		// ACTION_POINTER_DOWN, or by 100 before any.
		scale = span / initialSpan;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchState = TouchState.M_1;
			this.recordStart(x1, y1);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			zoomScale = 1.0f;
			matrix.reset();
			savedMatrix.reset();
			savedMatrix.set(matrix);
			this.setPoints(x1, y1, x2, y2);
			this.setFocus(span, this.midPoint(x1, x2, y1, y2));
			this.listener.onPointChange(this.point1);
			touchState = TouchState.M_2;
			// Only this case reports the event as consumed; every other path returns false.
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			touchState = TouchState.M_1;
			// One-finger moves go on from the finger left down.
			if ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) == 0)
				lastPoint.set(x2, y2);
			else
				lastPoint.set(x1, y1);
			// The value is the base-2 log of the span ratio times 1.5: doubling the span gives
			// 1.5, halving it gives -1.5, and an unchanged span gives 0.
			rotation = (float) (Math.log(scale) / Math.log(2) * 1.5);
			startPoint = midPoint(x1, x2, y1, y2);
			this.listener.onZoomRotate(startPoint, rotation);
			break;
		case MotionEvent.ACTION_MOVE: {
			// The first move after a second finger lands clears the mode so the two-finger branch
			// below can run.
			if (touchState == TouchState.M_2) {
				touchMode = TouchMode.NONE;
			}
			// A touchMode of ZOOM left over from a pinch keeps this branch from running until
			// ACTION_UP resets it.
			if (((touchState == TouchState.M_1) || (touchState == TouchState.M_1_MOVING))
					&& ((touchMode == TouchMode.NONE) || (touchMode == TouchMode.DRAG))) {
				// Deltas are per event, measured from the previous move rather than from the
				// gesture start.
				float dx = x1 - lastPoint.x;
				float dy = y1 - lastPoint.y;
				matrix.set(savedMatrix);
				matrix.postTranslate(dx, dy);
				this.listener.onTranslate(dx, dy);
				lastPoint.set(x1, y1);
				touchState = TouchState.M_1_MOVING;
				touchMode = TouchMode.DRAG;
			} else if (((touchState == TouchState.M_2) || (touchState == TouchState.M_2_MOVING))
					&& ((touchMode == TouchMode.NONE)
							|| (touchMode == TouchMode.ZOOM) || (touchMode == TouchMode.ROTATE))) {
				float newSpan = spacing(x1, y1, x2, y2);
				zoomScale = newSpan / initialSpan;
				matrix.set(savedMatrix);
				midPoint = midPoint(x1, x2, y1, y2);
				float deltaX = midPoint.x - lastMidPoint.x;
				float deltaY = midPoint.y - lastMidPoint.y;
				this.listener.onTranslate(deltaX, deltaY);
				lastMidPoint.set(midPoint);
				rotation = (float) (Math.log(scale) / Math.log(2) * 1.5);
				matrix.postScale(zoomScale, zoomScale, startPoint.x,
						startPoint.y);
				this.listener.onMatrixChange(rotation, matrix);
				touchState = TouchState.M_2_MOVING;
				touchMode = TouchMode.NONE;
				float startSpan = spacing(point1.x, point1.y, point2.x,
						point2.y);
				// The span is compared with the distance at ACTION_POINTER_DOWN; a change of 50 px
				// or more marks the gesture as a zoom.
				float spanChange = newSpan - startSpan;
				if (Math.abs(spanChange) >= 50.0f) {
					touchMode = TouchMode.ZOOM;
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			touchState = TouchState.M_0;
			touchMode = TouchMode.NONE;
			break;
		case MotionEvent.ACTION_OUTSIDE:
			touchState = TouchState.M_0;
			break;
		}
		return false;
	}

	private void recordStart(float x, float y) {
		savedMatrix.set(matrix);
		lastPoint.set(x, y);
	}

	private void setFocus(float span, PointF focusNew) {
		this.startPoint = focusNew;
		this.initialSpan = span;
		this.lastMidPoint = this.midPoint(point1.x, point2.x, point1.y,
				point2.y);
	}

	private void setPoints(float x1, float y1, float x2, float y2) {
		this.point1.set(x1, y1);
		this.point2.set(x2, y2);
	}

	/**
	 * This is the Euclidean distance, so (0,0) to (30,40) gives 50.
	 */
	private float spacing(float x1, float y1, float x2, float y2) {
		float x = x2 - x1;
		float y = y2 - y1;
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Arguments come in the order x1, x2, y1, y2, unlike the point-by-point order used by spacing.
	 */
	private PointF midPoint(float x1, float x2, float y1, float y2) {
		return new PointF((x1 + x2) / 2.0f, (y1 + y2) / 2.0f);
	}

	public boolean isMultiTouchSupported() {
		return this.multiTouchSupported;
	}
}
