/*
 * Starts MainTab under Robolectric and checks that its TabHost opens on the airport-rent tab, and
 * that each of four tabs launches the activity its tag names with the same city extra.
 */
package com.obtano.customer.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;

import com.obtano.customer.trans.search.AirportRentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

	@Test
	public void homeOpensOnAirportRentWithTheCityForEachTab() {
		TabHost host = Robolectric.buildActivity(MainTab.class).setup().get().getTabHost();
		assertEquals(AirportRentActivity.class.getSimpleName(), host.getCurrentTabTag());
		for (String tag : new String[] { "AirportRentActivity", "GeneralRentActivity", "ProductSearchActivity", "MoreMenuActivity" }) {
			// Each tab's content is read back as the Intent registered in its spec, so nothing is
			// launched or rendered.
			Intent content = shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
			assertTrue(content.getComponent().getClassName().endsWith("." + tag));
			assertEquals("上海", content.getStringExtra("city"));
		}
	}
}
