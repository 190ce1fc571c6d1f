/*
 * Shows a paged list of airport pickup products that match the airport name, pickup time and car
 * grade passed in by the launching intent. Each page is fetched through the endpoint client's
 * getOrderProducts call, using filter and paging parameters built from those three values. Tapping
 * a row highlights it and opens ProductDetailActivity with the product and its begin time rounded
 * up to a whole minute. The bottom bar's earlier and later buttons move the pickup time by one day
 * and install a new adapter, so the list reloads for the new time.
 */
package com.obtano.customer.trans.search;

import ac.mm.android.app.ExpandApplication;
import ac.mm.android.util.download.image.ImageDownloader;
import ac.mm.android.view.ScrollPagingListView;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.NavigationActivity;
import com.obtano.customer.common.util.DateUtil;
import com.obtano.customer.endpoint.EndpointClient;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductListActivity extends NavigationActivity {
	private static final String tag = "OrderProductListActivity";

	private Map<String, Object> selectedCarGrade; // 选择的车型档次

	/**
	 * Index of the tapped row, or -1 when no row is chosen; getView compares each row's position
	 * against it to pick the highlighted row.
	 */
	private int selectedProduct = -1; // 当前选择的产品序号

	private EndpointClient endpointClient;

	private String airportName;// 机场名称
	private long pickupTime;// 接机时间

	/**
	 * Holds only the most recent page returned by getNextPageItemDataList, because each successful
	 * fetch overwrites it.
	 */
	private List<Map<String, Object>> productList;// 产品列表

	ScrollPagingListView productListView;
	private ScrollPagingListView.Adapter<Map<String, Object>> productListViewAdapter;

	/**
	 * Image bytes keyed by productImageUrl; getView decodes a hit into a bitmap and sends a miss
	 * to the downloader.
	 */
	Map<String, Object> productImageCache;
	private ImageDownloader imageDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_product_list);

		Intent intent = getIntent();
		airportName = intent.getStringExtra("airportName");
		// Defaults to -1 when the launching intent carries no pickupTime.
		pickupTime = intent.getLongExtra("pickupTime", -1);
		selectedCarGrade = (Map<String, Object>) intent
				.getSerializableExtra("selectedCarGrade");
		productImageCache = new HashMap<String, Object>();

		this.imageDownloader = ((ExpandApplication) getApplication())
				.getImageDownloader();

		productListView = (ScrollPagingListView) findViewById(R.id.product_list);
		productListViewAdapter = createProductListView(productListView);

		productListView.setAdapter(productListViewAdapter);
		initNavTopBar(R.id.header_title, R.id.header_left,
				R.drawable.bar_button, R.id.header_right,
				R.drawable.nav_right);
		initBottomBar();
		// Its own background task returns null and its post-execute step does nothing; the adapter
		// uses this instance only to call getOrderProducts.
		endpointClient = new EndpointClient(this) {
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
			}

			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return null;
			}
		};
	}

	/**
	 * Builds a new adapter that reads the current airportName, pickupTime and selectedCarGrade.
	 * The day buttons call this again so the list reloads for the shifted time, with no row
	 * selected.
	 */
	private ScrollPagingListView.Adapter<Map<String, Object>> createProductListView(
			ScrollPagingListView listView) {

		selectedProduct = -1;
		TextView blankPageAlertView = new TextView(this);
		blankPageAlertView.setText(R.string.main_no_product);
		blankPageAlertView.setTextSize(16f);
		blankPageAlertView.setGravity(Gravity.LEFT);
		blankPageAlertView.setTextColor(Color.BLACK);
		productListView.setBlankPageAlertFooterView(blankPageAlertView);

		productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is stored before notifyDataSetChanged so that the redraw paints the
				// tapped row in sky blue.
				selectedProduct = position;
				Map<String, Object> product = (Map<String, Object>) parent
						.getAdapter().getItem(position);
				productListViewAdapter.notifyDataSetChanged();
				Intent intent = new Intent(ProductListActivity.this,
						ProductDetailActivity.class);
				intent.putExtra("product", (Serializable) product);
				// Rounded the same way as in buildPickupTimeStr, so the detail screen gets the
				// same begin minute that the row displays.
				long beginTime = (Long) product.get("beginTime");
				intent.putExtra("beginTime", roundSeconds(beginTime));
				startActivity(intent);
			}
		});

		ScrollPagingListView.Adapter<Map<String, Object>> adapter = new ScrollPagingListView.Adapter<Map<String, Object>>() {

			@Override
			protected void onPageChanged(List<Map<String, Object>> pageItems) {
			}

			@Override
			protected List<Map<String, Object>> getNextPageItemDataList(
					int index, int pageNo) {
				// The airport is matched with LIKES and the pickup time is sent as a "yyyy-MM-dd
				// HH:mm:ss" string under the LEC key.
				Map<String, String> params = new HashMap<String, String>();
				params.put("search_LIKES_pickupAddress",
						ProductListActivity.this.airportName);
				String pickupTimeStr = DateUtil.getDateStr(
						ProductListActivity.this.pickupTime,
						"yyyy-MM-dd HH:mm:ss");
				params.put("search_LEC_pickupTime", pickupTimeStr);
				String carGradeName = (String) selectedCarGrade.get("name");
				// "不限" is the no-limit grade that the search screen creates; clearing it here
				// means no carGrade filter is sent, and an empty name is skipped the same way.
				if ("不限".equals(carGradeName)) {
					carGradeName = null;
				}
				if (!TextUtils.isEmpty(carGradeName)) {
					params.put("search_LIKES_carGrade", carGradeName);
				}
				params.put("page_pageNo", String.valueOf(pageNo));
				// Pages hold 10 products, ordered by isTop descending.
				params.put("page_pageSize", "10");
				params.put("page_orderBy", "isTop_desc");

				Map<String, Object> result = endpointClient
						.getOrderProducts(params);
				if (result != null) {
					String statusCode = (String) result.get("statusCode");
					// A page counts only when statusCode is "0000" and totalPage is present; any
					// other reply, including a null result, returns null.
					if ("0000".equals(statusCode)) {
						if (result.get("totalPage") != null) {
							int totalPage = (Integer) result.get("totalPage");
							// With totalPage 3, requesting pageNo 3 marks the list as finished, so
							// no page 4 is asked for.
							if (pageNo >= totalPage) {
								productListView.notifyIsLastPage();
							}
							productList = (List<Map<String, Object>>) result
									.get("products");
							return productList;
						}
					}
				}
				return null;
			}

			@Override
			protected View getView(int position, Map<String, Object> product,
					View convertView, ViewGroup parent) {

				// A new row is inflated on every call, and convertView is not reused.
				RelativeLayout itemLayout = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.main_order_product_item, null);

				ImageView imageView = (ImageView) itemLayout
						.findViewById(R.id.car_grade_image);
				String imageLink = (String) product.get("productImageUrl");

				// The cache is only consulted when the product has an image URL; a product without
				// one leaves the image view as the layout defines it.
				byte[] carTypeImageData = (byte[]) productImageCache
						.get(imageLink);
				if (imageLink != null) {
					if (carTypeImageData == null) {
						downloadImage(imageLink, imageView);
					} else {
						Bitmap bitmap = BitmapFactory.decodeByteArray(
								carTypeImageData, 0, carTypeImageData.length);
						imageView.setImageBitmap(bitmap);
					}
				}

				TextView typeNameView = (TextView) itemLayout
						.findViewById(R.id.car_grade_name);
				// Example: carGrade "A" and price 120 display as "A车" and "120元起".
				typeNameView.setText(product.get("carGrade") + "车");

				TextView priceView = (TextView) itemLayout
						.findViewById(R.id.car_grade_price);
				priceView.setText(product.get("price") + "元起");

				String description = (String) product.get("gradeDesc");
				TextView messageView = (TextView) itemLayout
						.findViewById(R.id.car_grade_message);
				if (description != null) {
					messageView.setText(description);
				}

				TextView productNameView = (TextView) itemLayout
						.findViewById(R.id.product_name);
				productNameView.setText((String) product.get("address")
						+ (String) product.get("name"));

				TextView pickupTimeView = (TextView) itemLayout
						.findViewById(R.id.pickup_time);
				pickupTimeView.setText(buildPickupTimeStr(product));
				// The selected row gets a sky-blue background, and all five of its text views turn
				// white.
				if (position == selectedProduct) {
					itemLayout.setBackgroundColor(getResources().getColor(
							R.color.skyblue));
					typeNameView.setTextColor(Color.WHITE);
					priceView.setTextColor(Color.WHITE);
					messageView.setTextColor(Color.WHITE);
					productNameView.setTextColor(Color.WHITE);
					pickupTimeView.setTextColor(Color.WHITE);
				}
				return itemLayout;
			}

		};
		return adapter;
	}

	/**
	 * Passes the URL and target view to the image downloader that the application object supplies.
	 */
	protected void downloadImage(String imageLink, ImageView imageView) {
		imageDownloader.download(imageLink, imageView);
	}

	/**
	 * 产生时间范围，格式如下：2013-01-01 12:36至2013-01-01 14:22
	 */
	protected String buildPickupTimeStr(Map<String, Object> product) {
		// Only the begin time is rounded up to the minute; the end time is formatted as it is
		// stored.
		long beginTime = (Long) product.get("beginTime");
		String beginTimeStr = DateUtil.getDateStr(roundSeconds(beginTime),
				"yyyy-MM-dd HH:mm");
		String endTimeStr = DateUtil.getDateStr((Long) product.get("endTime"),
				"yyyy-MM-dd HH:mm");
		return getString(R.string.main_pickup_time_colon) + beginTimeStr
				+ "至" + endTimeStr;
	}

	/**
	 * Adds the seconds still missing to reach the next whole minute and leaves milliseconds as
	 * they are. Example: 12:35:01.500 has second 1, so 59000 ms are added to give 12:36:00.500,
	 * which formats as 12:36. A time already at second 0 comes back unchanged.
	 */
	private long roundSeconds(long timeInMillis) {
		Calendar rawBeginCalendar = Calendar.getInstance();
		rawBeginCalendar.setTimeInMillis(timeInMillis);
		int second = rawBeginCalendar.get(Calendar.SECOND);
		if (second > 0) {
			// 1秒也要算一分钟
			timeInMillis += (60 - second) * 1000;
		}
		return timeInMillis;
	}

	/**
	 * Both buttons build a fresh adapter instead of reusing the old one, so paging starts over and
	 * the selection is cleared for the shifted time.
	 */
	private void initBottomBar() {
		Button earlierButton = (Button) findViewById(R.id.foot_left);
		earlierButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 1000 * 3600 * 24 is 86,400,000 ms, one day, which still fits in int arithmetic.
				ProductListActivity.this.pickupTime -= 1000 * 3600 * 24;
				productListViewAdapter = createProductListView(productListView);
				productListView.setAdapter(productListViewAdapter);
			}
		});
		Button laterButton = (Button) findViewById(R.id.foot_right);
		laterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProductListActivity.this.pickupTime += 1000 * 3600 * 24;
				productListViewAdapter = createProductListView(productListView);
				productListView.setAdapter(productListViewAdapter);
			}
		});
	}

	@Override
	protected void leftButtonClicked() {
		// The left header button closes this list and returns to the screen that opened it.
		finish();
	}
}
