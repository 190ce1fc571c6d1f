/*
 * Exercises the address search screen for both route ends, each launched with a rent-car status
 * and the city 上海. A text or voice query is answered by a results dialog that pages ten rows at a
 * time, and the picked row goes back to the caller as a SerializablePoiItem. A miss leads to a
 * suggestion dialog or a toast instead. The common and history tabs are driven through a per-row
 * popup of actions backed by AddressDao, so rows a test inserts show up in the lists. Dialogs and
 * list pages appear asynchronously, so the helpers poll for them before touching anything.
 */
package com.obtano.customer.trans.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.map.SerializablePoiItem;
import ac.mm.android.view.ScrollPagingListView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.trans.database.dao.AddressDao;
import com.obtano.customer.trans.database.entity.Address;
import com.obtano.customer.trans.domain.RentCarStatus;
import com.sydedex.mapapi.core.PoiItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchAddressWithSydeDexActivityTest {

	/**
	 * The status decides the title of the results dialog: chose_start_place for the start point
	 * and chose_end_place for the end.
	 */
	private SearchAddressWithSydeDexActivity start(RentCarStatus status) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchAddressWithSydeDexActivity.class)
				.putExtra("rentCarStatus", status).putExtra("city", "上海");
		return Robolectric.buildActivity(SearchAddressWithSydeDexActivity.class, i).setup().get();
	}

	private void search(SearchAddressWithSydeDexActivity a, String query) {
		((EditText) a.findViewById(R.id.searchbar)).setText(query);
		a.findViewById(R.id.search_button).performClick();
	}

	/** The latest dialog once it carries this title. */
	private AlertDialog dialog(final String title) throws Exception {
		// Matching the title also skips a dialog left from an earlier step that is still the
		// latest one but carries another title.
		TestBackend.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Row i of a paging list once its page has loaded. */
	private View row(final ListView list, final int i) throws Exception {
		// All three checks are needed, because the adapter can be set before the page arrives, and
		// a counted row may not have a child view yet.
		TestBackend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > i && list.getChildAt(i) != null);
		return list.getChildAt(i);
	}

	@Test
	public void searchedPlaceIsPickedFromThePagedResults() throws Exception {
		SearchAddressWithSydeDexActivity a = start(RentCarStatus.set_end_point_process);
		search(a, "区"); // every Shanghai place of the stand-in: 3 pages
		final ListView list = (ListView) shadowOf(dialog(a.getString(R.string.chose_end_place))).getView();
		// This waits for the first page, which holds 10 rows.
		row(list, 0);
		assertEquals(10, list.getAdapter().getCount());
		// Scrolling to the last row makes the paging list fetch the next page, which grows the
		// adapter from 10 to 20 rows.
		list.setSelection(list.getCount() - 1);
		TestBackend.await(() -> list.getAdapter().getCount() == 20);

		View picked = list.getChildAt(0);
		// The row's tag holds the PoiItem it shows, which is compared below with what the activity
		// returns.
		PoiItem poi = (PoiItem) picked.getTag();
		list.performItemClick(picked, list.getFirstVisiblePosition(), 0);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		SerializablePoiItem item = (SerializablePoiItem) shadowOf(a).getResultIntent().getSerializableExtra("SerializablePoiItem");
		// The returned title joins the place title and snippet with one space, so title A and
		// snippet B give "A B"; the coordinates pass through unchanged.
		assertEquals(poi.getTitle() + " " + poi.getSnippet(), item.getTitle());
		assertEquals(poi.getPoint().getLatitudeE6(), item.getLatitudeE6());
		assertEquals(poi.getPoint().getLongitudeE6(), item.getLongitudeE6());
	}

	@Test
	public void aMissOffersSuggestionsThatRefillTheSearchBar() throws Exception {
		SearchAddressWithSydeDexActivity a = start(RentCarStatus.set_start_point_process);
		// This query finds no direct match, so the screen offers near matches instead of a results
		// list.
		search(a, "广场站");
		AlertDialog suggestions = dialog("您是不是要找：");
		shadowOf(suggestions).clickOnItem(0);
		// Picking a suggestion only refills the search bar; it neither searches nor returns a
		// result.
		assertEquals("浦东国际机场", ((EditText) a.findViewById(R.id.searchbar)).getText().toString());
	}

	@Test
	public void emptyOrUnknownQueriesFindNothing() throws Exception {
		SearchAddressWithSydeDexActivity a = start(RentCarStatus.set_start_point_process);
		// A whitespace-only query counts as empty and is refused at once, with no wait.
		search(a, "  ");
		assertEquals(a.getString(R.string.input_search_address), ShadowToast.getTextOfLatestToast());
		search(a, "xyz");
		// An unknown query goes to the backend, so its toast is awaited rather than read at once.
		TestBackend.await(() -> a.getString(R.string.not_find_place).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void voiceSearchNeedsARecogniserAndSearchesThePickedPhrase() throws Exception {
		// With activity checking on, intents resolve against the package manager, so with no
		// recogniser registered the voice button can only toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		SearchAddressWithSydeDexActivity a = start(RentCarStatus.set_start_point_process);
		a.findViewById(R.id.voice_button).performClick();
		assertEquals(a.getString(R.string.install_google_voice_prompt), ShadowToast.getTextOfLatestToast());

		// Registering any activity for ACTION_RECOGNIZE_SPEECH is enough for the next click to
		// launch the recogniser.
		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new android.content.pm.ActivityInfo();
		recogniser.activityInfo.packageName = "voice";
		recogniser.activityInfo.name = "voice.Recognise";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		a.findViewById(R.id.voice_button).performClick();
		Intent voice = shadowOf(a).getNextStartedActivity();
		assertEquals(a.getString(R.string.from_prompt), voice.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
		// Two phrases make the screen ask which one was meant, and item 0, 外滩, is then searched.
		shadowOf(a).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("外滩", "外婆家"))));
		shadowOf((ListView) shadowOf(dialog(a.getString(R.string.voice_chose_prompt))).getView()).performItemClick(0);
		ListView found = (ListView) shadowOf(dialog(a.getString(R.string.chose_start_place))).getView();
		shadowOf(found).performItemClick(0);
		// The title starts with the phrase because the snippet is appended after it.
		assertTrue(((SerializablePoiItem) shadowOf(a).getResultIntent().getSerializableExtra("SerializablePoiItem"))
				.getTitle().startsWith("外滩"));
	}

	/**
	 * Clicking a row opens a popup whose content view holds the use, delete and set-common buttons
	 * for that row.
	 */
	private View quickAction(ListView list, int i) throws Exception {
		row(list, i).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup.getContentView();
	}

	@Test
	public void seededAirportIsUsedButNotDeleted() throws Exception {
		SearchAddressWithSydeDexActivity a = start(RentCarStatus.set_start_point_process);
		// Row 0 of the common list is one of the seeded airports, whose popup hides delete and
		// set-common.
		ListView common = (ListView) a.findViewById(R.id.common_address_list);
		View actions = quickAction(common, 0);
		assertEquals(View.GONE, actions.findViewById(R.id.delete_address).getVisibility());
		assertEquals(View.GONE, actions.findViewById(R.id.set_common_address).getVisibility());
		actions.findViewById(R.id.use_address).performClick();
		SerializablePoiItem item = (SerializablePoiItem) shadowOf(a).getResultIntent().getSerializableExtra("SerializablePoiItem");
		assertEquals(((Address) common.getAdapter().getItem(0)).getTitle(), item.getTitle());
		// Using an address both returns it and finishes the screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void historyAddressIsMadeCommonThenDeletedFromBothTabs() throws Exception {
		// The DAO writes the same database the activity reads, so the row inserted here appears in
		// its history tab.
		AddressDao dao = new AddressDao(RuntimeEnvironment.getApplication());
		dao.insertHistoryAddress("上海", "外滩", 31240000, 121490000);
		SearchAddressWithSydeDexActivity a = start(RentCarStatus.set_end_point_process);
		((TabHost) a.findViewById(R.id.address_tabhost)).setCurrentTab(1);
		// Tab 1 holds history addresses and tab 0 holds common ones.
		ListView history = (ListView) a.findViewById(R.id.history_address_list);
		View actions = quickAction(history, 0);
		actions.findViewById(R.id.set_common_address).performClick();
		// Making the address common flags the same row with type 1 rather than copying it.
		assertEquals(1, dao.queryWithLatitudeE6AndLongitudeE6(31240000, 121490000).getCommonAddressType());

		// Delete asks for confirmation first, and idling the main looper runs whatever the
		// positive click posted before the database is read.
		quickAction(history, 0).findViewById(R.id.delete_address).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Address kept = dao.queryWithLatitudeE6AndLongitudeE6(31240000, 121490000);
		// The row survives with its history flag cleared because it is still common.
		assertEquals(0, kept.getHistoryAddressType());

		((TabHost) a.findViewById(R.id.address_tabhost)).setCurrentTab(0);
		ListView common = (ListView) a.findViewById(R.id.common_address_list);
		// Index 3 is the first row after the three seeded airports, which is the newly common 外滩.
		quickAction(common, 3).findViewById(R.id.delete_address).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Once neither flag remains, the row is removed, so the lookup by coordinates returns
		// null.
		assertNull(dao.queryWithLatitudeE6AndLongitudeE6(31240000, 121490000));
		dao.close();
	}
}
