/*
 * Builds a four-tab order screen in which position i of TABS, STATUS, LABELS, CONTENTS and LISTS
 * all describe the same tab, so the arrays must stay the same length and order. loadTab turns a
 * tab tag back into that index and installs a new paging adapter on the tab's
 * ScrollPagingListView. The adapter asks endpointClient.listOrders for pages of ten orders
 * filtered by the tab's status string and renders each order map as a row. A tapped row opens
 * MyOrderDetailActivity with the order and its tab tag, and onActivityResult uses the returned tag
 * to reload that tab.
 */
package com.obtano.customer.ui.activity;

import ac.mm.android.util.graphics.ViewUtil;
import ac.mm.android.view.ScrollPagingListView;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.BackOnlyActivity;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.endpoint.EndpointClient;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's orders in four tabs by state, paged. A row opens the order detail; a detail that
 * comes back with refresh=true (after a review) reopens its tab and reloads it.
 */
public class MyOrderListActivity extends BackOnlyActivity {
	/**
	 * Request code for the detail screen; onActivityResult acts only on results that carry it.
	 */
	private static final int ORDER_DETAIL_REQ = 1;
	/**
	 * Tab tags; loadTab looks the tag up here to find the index into the other arrays.
	 */
	private static final String[] TABS = {"waitExecuteTab", "inServiceTab", "finishedTab", "canceledTab"};
	// search_INI_orderStatus per tab: reserved; dispatched or serving; completed; unsubscribed, cancelled or breakdown
	private static final String[] STATUS = {"2", "3,4", "5", "6,7,8"};
	private static final int[] LABELS = {R.string.wait_execute, R.string.in_service, R.string.finished, R.string.canceled};
	private static final int[] CONTENTS = {R.id.wait_execute_order, R.id.in_service_order, R.id.finished_order, R.id.canceled_order};
	private static final int[] LISTS = {R.id.wait_execute_order_list, R.id.in_service_order_list, R.id.finished_order_list, R.id.canceled_order_list};

	/**
	 * Kept so onActivityResult can compare and switch the current tab by tag.
	 */
	private TabHost tabHost;
	/**
	 * One client shared by the adapters of all four tabs.
	 */
	private EndpointClient endpointClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_order_list);
		initNavTopBar(R.string.main_order_list_title);
		// Never executed: the paging adapters call listOrders on it from their own tasks.
		endpointClient = new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
			}
		};
		tabHost = (TabHost) findViewById(R.id.order_tabhost);
		// setup() is required before addTab for a TabHost found by id rather than hosted by a
		// TabActivity.
		tabHost.setup();
		for (int i = 0; i < TABS.length; i++) {
			// setContent takes the id of the view already in the layout that becomes this tab's
			// page.
			tabHost.addTab(tabHost.newTabSpec(TABS[i]).setIndicator(getString(LABELS[i])).setContent(CONTENTS[i]));
		}
		ViewUtil.textCentered(tabHost.getTabWidget());
		// Each switch builds a fresh adapter, so the chosen tab reloads from page 1.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				loadTab(tabId);
			}
		});
		// The listener was attached after the tabs were added and the first tab was already
		// current, so tab 0 is never reported and has to be loaded here.
		loadTab(TABS[0]);
	}

	private void loadTab(final String tabId) {
		// Tags come only from TABS here, so the index is 0 to 3; an unknown tag would give -1 and
		// STATUS[-1] would throw.
		int index = Arrays.asList(TABS).indexOf(tabId);
		final String status = STATUS[index];
		final ScrollPagingListView orderListView = (ScrollPagingListView) findViewById(LISTS[index]);

		// A new TextView is built on every load and handed to the list as its blank-page footer.
		TextView blankPageAlertView = new TextView(this);
		blankPageAlertView.setText(R.string.main_no_order);
		blankPageAlertView.setTextSize(16);
		blankPageAlertView.setGravity(Gravity.CENTER);
		blankPageAlertView.setTextColor(Color.BLACK);
		orderListView.setBlankPageAlertFooterView(blankPageAlertView);

		final ScrollPagingListView.Adapter<Map<String, ?>> adapter = new ScrollPagingListView.Adapter<Map<String, ?>>() {
			@Override
			protected List<Map<String, ?>> getNextPageItemDataList(int lastVisibleItem, int pageNo) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("page_pageNo", String.valueOf(pageNo));
				params.put("page_pageSize", "10");
				params.put("search_INI_orderStatus", status);
				Map<String, Object> result = endpointClient.listOrders(params);
				if (result == null || !"0000".equals(result.get("statusCode"))) {
					return null;
				}
				if (pageNo >= (Integer) result.get("totalPage")) {
					orderListView.notifyIsLastPage();
				}
				return (List<Map<String, ?>>) result.get("result");
			}

			@Override
			protected View getView(int position, Map<String, ?> order, View convertView, ViewGroup parent) {
				// convertView is not reused; every call inflates a fresh order_item row.
				View item = getLayoutInflater().inflate(R.layout.order_item, null);
				((TextView) item.findViewById(R.id.order_id)).setText(getString(R.string.order_id) + "\uff1a" + order.get("orderNo"));
				((TextView) item.findViewById(R.id.rent_car_status)).setText(
						MyOrderDetailActivity.getStatusString((Integer) order.get("orderStatus"), MyOrderListActivity.this));
				// pickupTime is epoch-ms text; 0 means "now".
				long pickupTime = Long.valueOf((String) order.get("pickupTime"));
				((TextView) item.findViewById(R.id.pickup_time)).setText(getString(R.string.get_on_car_time) + "\uff1a"
						+ (pickupTime == 0 ? getString(R.string.now) : DateUtil.getDateStr(pickupTime, "yyyy-MM-dd HH:mm")));
				((TextView) item.findViewById(R.id.pickup_address)).setText(getString(R.string.start_place) + "\uff1a" + order.get("pickupAddress"));
				((TextView) item.findViewById(R.id.getoff_address)).setText(getString(R.string.end_place) + "\uff1a" + order.get("unloadAddress"));
				return item;
			}

			@Override
			protected void onPageChanged(List<Map<String, ?>> newItemDataList) {
			}
		};
		// Setting a new adapter replaces the one from any earlier load of this tab.
		orderListView.setAdapter(adapter);
		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyOrderListActivity.this, MyOrderDetailActivity.class);
				// The order's map goes to the detail screen as a Serializable extra, together with
				// the tab tag, which comes back in the result.
				intent.putExtra("order", (Serializable) adapter.getItem(position));
				intent.putExtra("currentTab", tabId);
				startActivityForResult(intent, ORDER_DETAIL_REQ);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when the detail screen finished with RESULT_OK and set refresh to true; a
		// plain back press or a missing intent changes nothing.
		if (requestCode == ORDER_DETAIL_REQ && resultCode == RESULT_OK && data != null
				&& data.getBooleanExtra("refresh", false)) {
			String currentTab = data.getStringExtra("currentTab");
			// setCurrentTabByTag notifies the listener only when the tab actually changes.
			if (currentTab.equals(tabHost.getCurrentTabTag())) {
				loadTab(currentTab);
			} else {
				// Changing the tab fires the listener, which calls loadTab for the new tab.
				tabHost.setCurrentTabByTag(currentTab);
			}
		}
	}
}
