/*
 * Checks that each tab of MarketingCampaignActivity loads its own campaign list from the stub. The
 * current list fills on open; the expired list is checked only after the tab host is switched to
 * tag "1".
 */
package com.obtano.customer.payment.activity;

import static org.junit.Assert.*;

import ac.mm.android.view.ScrollPagingListView;

import android.widget.TabHost;

import com.obtano.customer.R;
import com.obtano.customer.TestBackend;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MarketingCampaignActivityTest {

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	private static Object firstName(MarketingCampaignActivity activity, int listId) throws Exception {
		final ScrollPagingListView list = (ScrollPagingListView) activity.findViewById(listId);
		// The adapter may still be null until the first load sets it, hence the null check before
		// counting. Each list must hold exactly one campaign.
		TestBackend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Items are maps, and the campaign name is read from key "name"; the cast is unchecked.
		return ((Map<String, ?>) list.getAdapter().getItem(0)).get("name");
	}

	@Test
	public void eachTabListsItsPhase() throws Exception {
		BackendServer.start(18080);
		MarketingCampaignActivity activity = Robolectric.buildActivity(MarketingCampaignActivity.class).setup().get();
		assertEquals("冬季特惠", firstName(activity, R.id.now_campaign_list));
		((TabHost) activity.findViewById(R.id.order_tabhost)).setCurrentTabByTag("1");
		assertEquals("国庆出行", firstName(activity, R.id.expired_campaign_list));
	}
}
