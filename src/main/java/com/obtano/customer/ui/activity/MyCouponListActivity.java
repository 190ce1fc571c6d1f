/*
 * Shows the user's coupons in three tabs (not used, used, expired). Each tab's paging list fetches
 * pages of ten from the endpoint using a filter and sort order for that tab. setupTabHost builds
 * the tabs and creates a new adapter for a tab's list whenever that tab is selected;
 * couponsListAdapter points at the latest one. Rows are built in getView, where logos load through
 * the shared image downloader and are cached per URL after a ten-second check that substitutes a
 * default image. A RESULT_OK carrying a couponNo removes the matching row from the current
 * adapter.
 */
package com.obtano.customer.ui.activity;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.util.download.image.ImageDownloader;
import ac.mm.android.util.graphics.ViewUtil;
import ac.mm.android.view.ScrollPagingListView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.NavigationActivity;
import com.obtano.customer.common.domain.StatusCode;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User Coupon
 */
public class MyCouponListActivity extends NavigationActivity {

	public static String Tag = "MyCouponsActivity";
	private TabHost tabHost;
	/**
	 * Tab ids; the tab listener, the blank-page text and the query parameters all branch on these
	 * three strings.
	 */
	private String notUseTabString = "notUseTab";
	private String usedTabString = "usedTab";
	private String expiredTabString = "expiredTab";
	/**
	 * This client's own task callbacks do nothing; the adapter calls its getMyCoupons method
	 * directly from the paging callback.
	 */
	private EndpointClient endpointClient;
	private ScrollPagingListView.Adapter<Map<String, ?>> couponsListAdapter;
	private ImageDownloader imageDownloader;
	/**
	 * Holds the most recent page returned by any tab's adapter and is overwritten on each fetch.
	 */
	List<Map<String, ?>> couponList;
	/**
	 * Maps a logo URL to the drawable shown for it after the ten-second check; all three tabs
	 * share it for the activity's lifetime.
	 */
	Map<String, Object> couponImageCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_my_coupon_list);
		initNavTopBar(R.id.header_title, R.id.header_left, R.drawable.left_button, R.id.header_right, R.drawable.nav_right);
		
		imageDownloader = ((ExpandApplication)getApplication()).getImageDownloader();
		
		endpointClient = new EndpointClient(this) {
			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return null;
			}
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
			}
		};
		
		couponImageCache = new HashMap<>();
		setupTabHost();		
	}

	/**
	 * Initialize the tabs
	 */
	private void setupTabHost() {
		tabHost = (TabHost) findViewById(R.id.order_tabhost);
		// setup() must be called before tabs are added, because this TabHost is found by id rather
		// than hosted by a TabActivity.
		tabHost.setup();

		// Not used tab
		TabHost.TabSpec notUsedTab = tabHost.newTabSpec(notUseTabString).setIndicator(getString(R.string.not_use)).setContent(R.id.not_used_coupon);

		tabHost.addTab(notUsedTab);

		// Used tab
		TabHost.TabSpec usedTab = tabHost.newTabSpec(usedTabString).setIndicator(getString(R.string.used)).setContent(R.id.used_coupon);

		tabHost.addTab(usedTab);

		// Expired tab
		TabHost.TabSpec expiredTab = tabHost.newTabSpec(expiredTabString).setIndicator(getString(R.string.expired)).setContent(R.id.expired_coupon);

		tabHost.addTab(expiredTab);

		ViewUtil.textCentered(tabHost.getTabWidget());

		// Each tab switch builds a fresh adapter, attaches it to that tab's list, and makes it the
		// one onActivityResult edits.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {

				if (notUseTabString.equals(tabId)) {
					couponsListAdapter = setupCouponListViewAdapter((ScrollPagingListView) findViewById(R.id.not_used_coupon_list), tabId);
				} else if (usedTabString.equals(tabId)) {
					couponsListAdapter = setupCouponListViewAdapter((ScrollPagingListView) findViewById(R.id.used_coupon_list), tabId);
				} else if (expiredTabString.equals(tabId)) {
					couponsListAdapter = setupCouponListViewAdapter((ScrollPagingListView) findViewById(R.id.expired_coupon_list), tabId);
				}
			}
		});

		// The listener is set after the tabs are added, so the not-used tab shown at start gets
		// its adapter here.
		couponsListAdapter = setupCouponListViewAdapter((ScrollPagingListView) findViewById(R.id.not_used_coupon_list), notUseTabString);
	}


	/**
	 * To set up Coupon list
	 * @param couponsListView List
	 * @param tabId tabId
	 * @return Adapter
	 */
	private ScrollPagingListView.Adapter<Map<String, ?>> setupCouponListViewAdapter(ScrollPagingListView couponsListView, final String tabId) {

		// Footer text the list shows when it has no rows; the format string is filled with the
		// tab's status label.
		TextView blankPageAlertView = new TextView(this);

		if (notUseTabString.equals(tabId)) {
			blankPageAlertView.setText(getString(R.string.main_no_coupon, getString(R.string.main_coupon_not_use)));
		} else if (usedTabString.equals(tabId)) {
			blankPageAlertView.setText(getString(R.string.main_no_coupon, getString(R.string.main_coupon_used)));
		} else if (expiredTabString.equals(tabId)) {
			blankPageAlertView.setText(getString(R.string.main_no_coupon, getString(R.string.main_coupon_expired)));
		}

		blankPageAlertView.setTextSize(16);
		blankPageAlertView.setGravity(Gravity.LEFT);
		blankPageAlertView.setTextColor(Color.BLACK);
		couponsListView.setBlankPageAlertFooterView(blankPageAlertView);

		ScrollPagingListView.Adapter<Map<String, ?>> adapter = new ScrollPagingListView.Adapter<Map<String, ?>>() {
			@Override
			protected List<Map<String, ?>> getNextPageItemDataList(int lastVisibleItem, int pageNo) {

				// pageNo comes from the list and is sent as page_pageNo, with a fixed page size of
				// 10.
				Map<String, String> listMyCouponsInfo = new HashMap<>();
				listMyCouponsInfo.put("page_pageNo", String.valueOf(pageNo));
				listMyCouponsInfo.put("page_pageSize", "10");

				Map<String, ?> result = null;

				if (notUseTabString.equals(tabId)) {

					// Not-used coupons match one status exactly and are sorted newest received
					// first.
					listMyCouponsInfo.put("page_orderBy", "getTime_desc");
					listMyCouponsInfo.put("search_EQI_status", String.valueOf(StatusCode.COUPONS_NOT_USE));
					result = endpointClient.getMyCoupons(listMyCouponsInfo);
				} else if (usedTabString.equals(tabId)) {

					// The used tab filters on a set of two status values, sorted by use time and
					// then transfer time, newest first.
					listMyCouponsInfo.put("page_orderBy", "useTime_desc,transferTime_desc");
					listMyCouponsInfo.put("search_INI_status", "2,4");
					result = endpointClient.getMyCoupons(listMyCouponsInfo);
				} else if (expiredTabString.equals(tabId)) {

					listMyCouponsInfo.put("page_orderBy", "couponItem_endDate_desc");
					listMyCouponsInfo.put("search_EQI_status", String.valueOf(StatusCode.COUPONS_EXPIRED));
					result = endpointClient.getMyCoupons(listMyCouponsInfo);
				}

				// A null result, a status other than 0000, or a missing totalPage returns null to
				// the list.
				if (result != null && "0000".equals(result.get("statusCode"))) {

					if (result.get("totalPage") == null) {
						return null;
					} else {

						int totalPage = (Integer) result.get("totalPage");
						// Reaching the last page tells the list to stop requesting more. With
						// totalPage 3, pageNo 3 marks the end but pageNo 2 does not.
						if (pageNo >= totalPage) {
							couponsListView.notifyIsLastPage();
						}

						couponList = (List<Map<String, ?>>) result.get("result");
						Log.d(Tag, "totalPage=" + totalPage + ", nextPageCount=" + pageNo + ", couponList=" + couponList);

						return couponList;
					}
				} else {
					return null;
				}
			}

			@Override
			protected void onPageChanged(List<Map<String, ?>> pageItems) {

			}

			@Override
			protected View getView(int position, final Map<String, ?> coupon, View convertView, ViewGroup parent) {

				// A new row is inflated on every call and convertView is ignored, so the image,
				// texts and click listener below start from the layout each time.
				LinearLayout couponsItem = (LinearLayout) getLayoutInflater().inflate(R.layout.main_my_coupon_item, null);

				Integer couponsStatus = (Integer) coupon.get("couponStatus");

				final ImageView couponImage = (ImageView) couponsItem.findViewById(R.id.coupon_image);

				couponImage.setImageDrawable(null);
				final String imageLink = (String) coupon.get("logoUrl");

				// A cached drawable means this URL has already been through the ten-second check,
				// so it is shown at once without a download.
				Drawable drawable = (Drawable)couponImageCache.get(imageLink);

				if (drawable == null) {

					imageDownloader.download(imageLink, couponImage);
					// Fall back to the default image if the download has not produced one after 10 seconds
					new Handler().postDelayed(new Runnable() {
						public void run() {
							boolean needDefaultImage = false;

							Drawable couponDrawable = couponImage.getDrawable();

							if (couponDrawable == null) {
								needDefaultImage = true;
							} else {
								if (BitmapDrawable.class.getName().equals(couponDrawable.getClass().getName())) {

									Bitmap bitmap = ((BitmapDrawable)couponDrawable).getBitmap();

									if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
										needDefaultImage = true;
									}
								}
							}

							if (needDefaultImage) {
								Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.coupon);

								couponImage.setImageBitmap(defaultBitmap);
							}

							couponImageCache.put(imageLink, couponImage.getDrawable());
						}
					}, 10000);
				} else {
					couponImage.setImageDrawable(drawable);
				}

				TextView nameTextView = (TextView) couponsItem.findViewById(R.id.name);
				nameTextView.setText((String) coupon.get("name"));

				TextView infoTextView = (TextView) couponsItem.findViewById(R.id.info);
				infoTextView.setText((String) coupon.get("description"));

				TextView couponIdTextView = (TextView) couponsItem.findViewById(R.id.coupon_id);
				couponIdTextView.setText("        \u7f16\u53f7\uff1a" + coupon.get("couponItemId"));

				TextView timeTextView = (TextView) couponsItem.findViewById(R.id.time);
				TextView endTimeTextView = (TextView) couponsItem.findViewById(R.id.end_time);

				TextView contentTextView = (TextView) couponsItem.findViewById(R.id.content);

				// The row's contents depend on couponStatus; a status matching none of the four
				// branches leaves the text views as the layout defines them.
				if (couponsStatus == StatusCode.COUPONS_NOT_USE) {

					timeTextView.setText("\u5f00\u59cb\u65f6\u95f4\uff1a" + coupon.get("beginDate"));
					endTimeTextView.setText("\u8fc7\u671f\u65f6\u95f4\uff1a" + coupon.get("endDate"));
					endTimeTextView.setVisibility(View.VISIBLE);
					contentTextView.setText("\u4f7f\u7528\u8bf4\u660e\uff1a" + coupon.get("useDesc"));

				} else if (couponsStatus == StatusCode.COUPONS_USED) {
					timeTextView.setText("\u4f7f\u7528\u65f6\u95f4\uff1a" + coupon.get("useDate"));

					SpannableString sp = new SpannableString("\u8ba2\u5355\u53f7\uff1a" + coupon.get("orderNo") + "\n\u70b9\u6b64\u67e5\u770b\u8be6\u60c5");
					// Colours the last seven characters red, which are the line break and the six
					// characters after it.
					sp.setSpan(new ForegroundColorSpan(Color.RED), sp.length() - 7, sp.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					contentTextView.setText(sp);
					contentTextView.setVisibility(View.VISIBLE);

					// Tapping that text opens the order detail for this coupon's orderNo.
					contentTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MyCouponListActivity.this, MyOrderDetailActivity.class);
							intent.putExtra("orderNo", (String) coupon.get("orderNo"));
							startActivity(intent);
						}
					});

				} else if (couponsStatus == StatusCode.COUPONS_TRANSFER) {
					// Transferred coupons hide the content line and show the receiver in the
					// end-time view instead.
					contentTextView.setVisibility(View.GONE);
					timeTextView.setText("\u8f6c\u8ba9\u65f6\u95f4\uff1a" + coupon.get("useDate"));
					endTimeTextView.setText("\u8f6c\u8ba9\u7ed9\uff1a" + coupon.get("receiverName") + "\n");
					endTimeTextView.setVisibility(View.VISIBLE);
				} else if (couponsStatus == StatusCode.COUPONS_EXPIRED) {
					timeTextView.setText("\u8fc7\u671f\u65f6\u95f4\uff1a" + coupon.get("endDate"));
					contentTextView.setText("\u4f7f\u7528\u8bf4\u660e\uff1a" + coupon.get("useDesc"));
				}

				return couponsItem;
			}
		};

		couponsListView.setAdapter(adapter);

		return adapter;
	}

	/**
	 * Remove item in the list of coupons
	 * @param requestCode the request code
	 * @param resultCode the result code
	 * @param data Data
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled; couponNo picks which row to drop from the adapter of the tab
		// shown last.
		switch (resultCode) {
			case Activity.RESULT_OK:

				String couponNo = data.getStringExtra("couponNo");

				if (couponNo != null && couponNo.length() != 0) {

					// Found and remove this item
					List<Map<String, ?>> myCouponsList = couponsListAdapter.getItemDataList();

					// The loop stops at the first match, so iteration ends right after the list is
					// modified and only one row is removed.
					for (Map<String, ?> coupons : myCouponsList) {
						if (couponNo.equals(coupons.get("couponNo"))) {
							myCouponsList.remove(coupons);

							couponsListAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
				break;
			}
	}

	protected void onDestroy() {
		super.onDestroy();
	}
}
