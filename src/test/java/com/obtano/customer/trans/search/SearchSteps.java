/*
 * Static helpers shared by the booking search tests, all working through Robolectric shadows. Most
 * wait through TestBackend.await until the backend's answer has reached the UI: open waits for the
 * service ranges, search and list for a dialog with rows, and started for the next started screen.
 * text and find walk view trees depth first, and tap uses text to pick a list row by what it
 * shows.
 */
package com.obtano.customer.trans.search;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.view.ScrollPagingListView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps shared by the booking search tests: open a tab with its ranges loaded, search and pick addresses, follow started screens. */
class SearchSteps {

	static <T extends QueryRentActivity> T open(Class<T> c, Intent intent) throws Exception {
		// A null intent opens the class with a plain explicit intent; the wait ends once the
		// screen's isGetServiceRange flag is false.
		final T a = Robolectric.buildActivity(c, intent == null ? new Intent(RuntimeEnvironment.getApplication(), c) : intent).setup().get();
		TestBackend.await(() -> !a.isGetServiceRange);
		return a;
	}

	/** Types the text into the field, presses Search and waits for the list of hits (or of history) shown in a dialog. */
	static ListView search(Activity a, int field, String text) throws Exception {
		EditText f = (EditText) a.findViewById(field);
		f.setText(text);
		f.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return list();
	}

	/** Waits for a shown dialog holding a list with rows and returns that list. */
	static ListView list() throws Exception {
		// A one-slot array carries the found list out of the lambda, which cannot assign a local
		// variable.
		final ListView[] list = new ListView[1];
		TestBackend.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Only a dialog that is still showing counts, and its decor view is searched for the
			// paging list class.
			list[0] = d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), ScrollPagingListView.class);
			return list[0] != null && list[0].getChildCount() > 0 && list[0].getAdapter().getCount() > 0;
		});
		return list[0];
	}

	/** Taps the row showing this text. */
	static void tap(ListView list, String text) {
		// Only laid-out children are scanned, and the child index is passed as both position and
		// id.
		for (int i = 0; i < list.getChildCount(); i++)
			if (String.valueOf(text(list.getChildAt(i))).contains(text)) {
				list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		// When no row matches, the test fails with the missing text in the message.
		throw new AssertionError("no row " + text);
	}

	/**
	 * Gives a TextView's own text, or else the texts of all descendants each followed by a space;
	 * a view with neither gives an empty builder.
	 */
	static CharSequence text(View v) {
		if (v instanceof android.widget.TextView)
			return ((android.widget.TextView) v).getText();
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(text(((ViewGroup) v).getChildAt(i))).append(' ');
		return b;
	}

	@SuppressWarnings("unchecked")
	static <V extends View> V find(View v, Class<V> c) {
		if (c.isInstance(v))
			return (V) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				V f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Taps the time field and confirms the riding time screen it opens (the earliest time it allows). */
	static long confirmRidingTime(Activity a, int field) {
		a.findViewById(field).performClick();
		// The riding time screen is built from the request, confirmed as opened, and its result
		// handed back before the started queue is cleared.
		ShadowActivity.IntentForResult ride = shadowOf(a).getNextStartedActivityForResult();
		Activity s = Robolectric.buildActivity(SetupRidingTimeActivity.class, ride.intent).setup().get();
		s.findViewById(R.id.header_right).performClick();
		shadowOf(a).receiveResult(ride.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		shadowOf(a).clearNextStartedActivities();
		// Returns the pickupTime the screen sent back, or 0 if that extra is absent.
		return shadowOf(s).getResultIntent().getLongExtra("pickupTime", 0);
	}

	/** Waits for the next screen this one starts. */
	static Intent started(final Activity a) throws Exception {
		// Peeking first keeps the wait from consuming the intent; clearing afterwards stops later
		// calls from seeing older starts.
		TestBackend.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		shadowOf(a).clearNextStartedActivities();
		return next;
	}

	/** Message of the alert dialog shown last. */
	static String alert() {
		// Fails the test when no dialog has been shown; the cast fails if the latest dialog is not
		// an AlertDialog.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(d);
		return String.valueOf(shadowOf(d).getMessage());
	}

	/**
	 * Text of the latest toast, read after whatever waiting the caller did.
	 */
	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
