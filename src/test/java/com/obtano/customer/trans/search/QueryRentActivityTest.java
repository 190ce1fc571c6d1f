/*
 * Robolectric tests for the address search that the booking tabs share, run on the general tab
 * against the backend from BackendServer. One test pages through hits up to a fixed count and
 * picks one; the other checks the three outcomes of a search: a suggestion list, a not-found
 * toast, and refusal of empty text.
 */
package com.obtano.customer.trans.search;

import static com.obtano.customer.trans.search.SearchSteps.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;

/** The address search shared by the booking tabs (shown on the general tab). */
@RunWith(RobolectricTestRunner.class)
public class QueryRentActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void hitsArriveInPagesAsTheListScrolls() throws Exception {
		TestBackend.startAndLogin();
		GeneralRentActivity a = open(GeneralRentActivity.class, null);
		final ListView list = search(a, R.id.end_address, "区");
		TestBackend.await(() -> {
			// Each poll scrolls to the last row so the list asks for its next page, until the
			// adapter holds 21 rows.
			list.setSelection(list.getCount() - 1);
			return list.getAdapter().getCount() == 21;
		});
		tap(list, "上海动物园");
		// A picked hit fills the field with its name and its address, joined by a space.
		assertEquals("上海动物园 长宁区虹桥路2381号", ((EditText) a.findViewById(R.id.end_address)).getText().toString());
	}

	@Test
	public void missOffersSuggestionsElseNotFoundAndEmptyIsRefused() throws Exception {
		TestBackend.startAndLogin();
		final GeneralRentActivity a = open(GeneralRentActivity.class, null);
		final EditText start = (EditText) a.findViewById(R.id.start_address);
		start.setText("浦西");
		start.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestBackend.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d.getListView() != null && d.isShowing();
		});
		// A miss is expected to show an alert whose list offers suggestions, the first one being
		// checked.
		assertEquals("浦东国际机场", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));

		start.setText("xyz");
		start.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestBackend.await(() -> a.getString(R.string.not_find_place).equals(toast()));

		start.setText("");
		start.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Empty text is refused synchronously: the toast is read without waiting.
		assertEquals(a.getString(R.string.input_search_address), toast());
	}
}
