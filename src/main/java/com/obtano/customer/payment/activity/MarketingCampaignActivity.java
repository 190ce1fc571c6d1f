/*
 * Shows marketing campaigns in three tabs, one per campaign type sent to getAllCampaign. Four
 * parallel arrays, indexed the same way, tie each tab id to its label, its content view and its
 * paging list. Each time a tab becomes current, loadTab builds a fresh footer and adapter for that
 * tab's list. That adapter's single request fetches the whole list and marks it finished, so
 * revisiting a tab fetches it again.
 */
package com.obtano.customer.payment.activity;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.util.download.image.ImageDownloader;
import ac.mm.android.util.graphics.ViewUtil;
import ac.mm.android.view.ScrollPagingListView;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.BackOnlyActivity;
import com.obtano.customer.common.domain.StatusCode;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Campaigns in three tabs: current, expired and coming (getAllCampaign type 0, 1, 2; one page).
 */
public class MarketingCampaignActivity extends BackOnlyActivity {
	/**
	 * Tab ids double as the "type" param; position i in TABS must match position i in LABELS,
	 * CONTENTS and LISTS.
	 */
	private static final String[] TABS = {"0", "1", "2"};
	private static final int[] LABELS = {R.string.now_campaign, R.string.expired_campaign, R.string.advance_campaign};
	private static final int[] CONTENTS = {R.id.now_campaign, R.id.expired_campaign, R.id.advance_campaign};
	private static final int[] LISTS = {R.id.now_campaign_list, R.id.expired_campaign_list, R.id.advance_campaign_list};

	private EndpointClient endpointClient;
	private ImageDownloader imageDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.marketing_campaign);
		initNavTopBar(R.string.marketing_campaign);
		// App-wide image downloader shared by all rows of every tab.
		imageDownloader = ((ExpandApplication) getApplication()).getImageDownloader();
		// Never executed: the list adapters call getAllCampaign on it from their own tasks.
		endpointClient = new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
			}
		};
		TabHost tabHost = (TabHost) findViewById(R.id.order_tabhost);
		// A TabHost found by id must be set up before tabs are added to it.
		tabHost.setup();
		for (int i = 0; i < TABS.length; i++) {
			tabHost.addTab(tabHost.newTabSpec(TABS[i]).setIndicator(getString(LABELS[i])).setContent(CONTENTS[i]));
		}
		ViewUtil.textCentered(tabHost.getTabWidget());
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				loadTab(tabId);
			}
		});
		// The first tab is already current when the listener is attached, so it is loaded directly
		// rather than through onTabChanged.
		loadTab(TABS[0]);
	}

	private void loadTab(final String type) {
		// Maps the tab id back to its list by position: type "1" is index 1, the expired campaign
		// list.
		final ScrollPagingListView campaignListView = (ScrollPagingListView) findViewById(LISTS[Arrays.asList(TABS).indexOf(type)]);
		TextView blankPageAlertView = new TextView(this);
		blankPageAlertView.setText(R.string.main_no_campaign);
		blankPageAlertView.setTextSize(16);
		blankPageAlertView.setGravity(Gravity.CENTER);
		blankPageAlertView.setTextColor(Color.BLACK);
		campaignListView.setBlankPageAlertFooterView(blankPageAlertView);
		campaignListView.setAdapter(new ScrollPagingListView.Adapter<Map<String, ?>>() {
			@Override
			protected List<Map<String, ?>> getNextPageItemDataList(int lastVisibleItem, int pageNo) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("type", type);
				Map<String, Object> result = endpointClient.getAllCampaign(params);
				// On a missing reply or a non-success status the page returns null and the list is
				// not marked as finished.
				if (result == null || !StatusCode.SUCCESS.equals(result.get("statusCode"))) {
					return null;
				}
				// The whole list comes in one reply.
				campaignListView.notifyIsLastPage();
				return (List<Map<String, ?>>) result.get("result");
			}

			@Override
			protected View getView(int position, Map<String, ?> campaign, View convertView, ViewGroup parent) {
				View item = getLayoutInflater().inflate(R.layout.campaign_item, null);
				// Hands imageUrl and the row's logo view to the downloader; the row text is set
				// without waiting for the image.
				imageDownloader.download((String) campaign.get("imageUrl"), (ImageView) item.findViewById(R.id.logo));
				((TextView) item.findViewById(R.id.name)).setText((String) campaign.get("name"));
				((TextView) item.findViewById(R.id.description)).setText((String) campaign.get("description"));
				((TextView) item.findViewById(R.id.start_time)).setText(campaign.get("beginDate") + " - " + campaign.get("endDate"));
				return item;
			}

			@Override
			protected void onPageChanged(List<Map<String, ?>> newItemDataList) {
			}
		});
	}
}
