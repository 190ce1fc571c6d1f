/*
 * Robolectric tests for the menu grid that the menu key shows on the map booking screen, run
 * against a backend started without login. openMenu must come first in each test, since it starts
 * the server and builds the screen the menu belongs to; yes answers the latest confirmation and
 * idles so its posted work runs. Grid positions are fixed: 0 to 4 and 6 open screens, 5 asks
 * before placing a call, and 7 asks before exiting.
 */
package com.obtano.customer.trans.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.activity.MoreMenuActivity;
import com.obtano.customer.payment.activity.MarketingCampaignActivity;
import com.obtano.customer.payment.activity.MyCouponsActivity;
import com.obtano.customer.payment.activity.MyPointsActivity;
import com.obtano.customer.trans.activity.RentCarWithSydeDexActivity;
import com.obtano.customer.ui.activity.AccountActivity;
import com.obtano.customer.ui.activity.FaqActivity;
import com.obtano.customer.ui.activity.MyOrderListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MenuGridViewTest {

	@After
	public void tearDown() throws Exception {
		// the map screen asks for the service hours on create: let that request end before the server goes
		TestBackend.awaitQueuedTasks();
		BackendServer.stop();
	}

	/**
	 * Set by openMenu; tests read started screens and finishing state from it.
	 */
	private RentCarWithSydeDexActivity map;

	private GridView openMenu() throws Exception {
		// Started here on port 18080, not in a setup method, so only tests that open the menu
		// start the server.
		BackendServer.start(18080);
		map = Robolectric.buildActivity(RentCarWithSydeDexActivity.class).setup().get();
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (GridView) popup.getContentView();
	}

	private static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void itemsOpenTheirScreensAndCallTheServiceNumber() throws Exception {
		GridView grid = openMenu();
		// Indexed by grid position; the null at 5 skips the entry that asks first, which is tested
		// after the loop.
		Class<?>[] screens = { AccountActivity.class, MyOrderListActivity.class, MyPointsActivity.class, MyCouponsActivity.class,
				MarketingCampaignActivity.class, null, FaqActivity.class };
		assertEquals(8, grid.getAdapter().getCount());
		for (int n = 0; n < screens.length; n++)
			if (screens[n] != null) {
				grid.getAdapter().getView(n, null, grid).performClick();
				// Each click must start its screen at once, read from the map's started queue.
				assertEquals(screens[n].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
			}
		grid.getAdapter().getView(5, null, grid).performClick();
		yes();
		Intent call = shadowOf(map).getNextStartedActivity();
		// Confirming item 5 starts an ACTION_CALL intent whose tel: number is checked next.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008208820", call.getDataString());
	}

	@Test
	public void exitAsksThenClosesEveryScreen() throws Exception {
		// Opened first, so there is a second screen that exit must also finish.
		MoreMenuActivity tab = Robolectric.buildActivity(MoreMenuActivity.class).setup().get();
		GridView grid = openMenu();
		grid.getAdapter().getView(7, null, grid).performClick();
		assertEquals(map.getString(R.string.confirm_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();
		// Exiting must also dismiss the popup menu.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertTrue(map.isFinishing());
		assertTrue(tab.isFinishing());
	}
}
