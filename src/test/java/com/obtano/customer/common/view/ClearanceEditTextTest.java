/*
 * Tests ClearanceEditText under Robolectric. A tap on the right end of the filled pickup-time
 * field clears its text without opening any screen. A second tap at the same point, on the
 * now-empty field, opens SetupRidingTimeActivity. Error text set on the field must carry a grey
 * foreground span.
 */
package com.obtano.customer.common.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obtano.customer.R;
import com.obtano.customer.trans.search.GeneralRentActivity;
import com.obtano.customer.trans.search.SetupRidingTimeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ClearanceEditTextTest {

	/**
	 * JUnit runs this even when a test fails, so the server started inside a test does not outlive
	 * it.
	 */
	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/** A finger tap at the right end of the field, as the window delivers it. */
	private static void tapRightEnd(View root, ClearanceEditText field) {
		Rect r = new Rect();
		// The rectangle is in window coordinates, which is what dispatching from the decor view
		// expects. The point r.right - 2 lands 2 px inside the right edge, where the compound
		// drawable sits, at the field's vertical middle.
		field.getGlobalVisibleRect(r);
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.right - 2, r.centerY(), 0));
		// The down and up share the same down time, so they form one gesture. The up comes 50 ms
		// later, well under the platform's long-press timeout.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.right - 2, r.centerY(), 0));
		// View posts its click to the main looper on ACTION_UP, so the looper must be drained
		// before the effects of the tap can be asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void onlyAShownIconClears() throws Exception {
		BackendServer.start(18080);
		GeneralRentActivity a = Robolectric.buildActivity(GeneralRentActivity.class).setup().get();
		View root = a.getWindow().getDecorView();
		ClearanceEditText time = (ClearanceEditText) a.findViewById(R.id.pickup_time);
		time.setText("2030-01-02 10:00");
		tapRightEnd(root, time);
		assertEquals("", time.getText().toString());
		// On a filled field the tap only clears the text; no activity may start.
		assertNull(shadowOf(a).getNextStartedActivity());

		// The field is empty now, so the tap at the same point must fall through to the field's
		// own click, which starts the riding-time screen.
		tapRightEnd(root, time);
		assertEquals(SetupRidingTimeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void errorTextIsGrey() {
		// Built directly with a null attribute set, so this test needs no backend.
		ClearanceEditText field = new ClearanceEditText(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
		field.setError("请输入手机号");
		android.text.Spanned error = (android.text.Spanned) field.getError();
		android.text.style.ForegroundColorSpan[] spans = error.getSpans(0, error.length(), android.text.style.ForegroundColorSpan.class);
		// This only passes if getError returns a Spanned whose first ForegroundColorSpan is
		// Color.GRAY; with no span, spans[0] throws.
		assertEquals(android.graphics.Color.GRAY, spans[0].getForegroundColor());
	}
}
