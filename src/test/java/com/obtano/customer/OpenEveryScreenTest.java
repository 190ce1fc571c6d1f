/*
 * Logs in against BackendServer, then places an order through EndpointClient. It also fetches the
 * order detail, service range, car grades, coupons and products, and builds each declared activity
 * with extras made from those replies. Every screen's failure is caught with a shortened stack
 * trace, so one bad screen does not hide the others; the single assertion at the end reports them
 * all together. AsyncTasks run inline and the main looper is idled two seconds per screen, so work
 * started during setup runs, and can fail, inside the try.
 */
package com.obtano.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.activity.HandleErrorActivity;
import ac.mm.android.map.SerializablePoiItem;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;

import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.trans.domain.RentCarStatus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.BackendServer;

/** Opens every activity the manifest declares, logged in, with the extras its callers pass; lists those that fail. */
@RunWith(RobolectricTestRunner.class)
public class OpenEveryScreenTest {

	@After
	public void tearDown() {
		// Stops the server that TestBackend.startAndLogin started, so a later test can start its
		// own on the same port.
		BackendServer.stop();
	}

	/**
	 * Builds a parameter map from alternating keys and values. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
	 */
	private static Map<String, String> params(String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return p;
	}

	/**
	 * Returns the first element of the list stored under key. The cast is unchecked, so a wrong T
	 * only fails where the caller uses the value; a missing key throws NullPointerException, and
	 * an empty list throws IndexOutOfBoundsException.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T first(Map<String, Object> reply, String key) {
		return (T) ((List<Object>) reply.get(key)).get(0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyDeclaredScreenOpens() throws Exception {
		// Everything below depends on this logged-in client; its request methods return the parsed
		// reply maps directly.
		EndpointClient c = TestBackend.startAndLogin();
		// Makes AsyncTasks run at once on the calling thread, so requests a screen makes while it
		// is being set up finish inside the try below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The pickup time is 3 × 3600 × 1000 = 10,800,000 ms ahead of now, in epoch milliseconds;
		// it is shared by the order, the searches and the extras.
		long time = System.currentTimeMillis() + 3 * 3600 * 1000;
		String orderNo = (String) c.requestOrder(params("carGradeId", "1", "pickupX", "121.47", "pickupY", "31.23", "unloadX", "121.5",
				"unloadY", "31.25", "mileage", "5", "pickupTime", String.valueOf(time))).get("orderNo");
		// Every order-bound screen below needs this number, so the test stops here if ordering
		// failed.
		assertNotNull(orderNo);
		// The detail reply is passed whole as the "order" extra to the payment, detail and route
		// screens.
		Serializable order = (Serializable) c.viewOrderDetail(params("orderNo", orderNo));
		// The range map supplies the time, range, airport and advanceInterval values used by the
		// time, map and flight screens.
		Map<String, Object> range = (Map<String, Object>) c.getEnabledRange().get("message");
		Map<String, Object> grades = c.listCarGrade(params("pickupLongX", "121.47", "pickupLatY", "31.23", "dischargeLongX", "121.5",
				"dischargeLatY", "31.25", "pickupTime", String.valueOf(time), "mileage", "5", "productType", "0"));
		c.getCoupons(params("couponId", "1"));
		Map<String, Object> product = first(c.getOrderProducts(params("page_pageNo", "1", "page_pageSize", "10")), "products");
		// Coordinates are scaled by 10^6: 121470000 and 31230000 are 121.47 and 31.23, the pickup
		// point of the order request; the end point matches its unload point.
		SerializablePoiItem start = new SerializablePoiItem("", 121470000, 31230000, "人民广场", "上海");
		SerializablePoiItem end = new SerializablePoiItem("", 121500000, 31250000, "外滩", "上海");
		// One button, pointing at the wireless settings action, serves both error screens.
		HandleErrorActivity.Button button = new HandleErrorActivity.Button();
		button.action = Settings.ACTION_WIRELESS_SETTINGS;
		button.text = "设置网络";
		// A Bundle is Parcelable, so the loop below stores it with putParcelable.
		Bundle orderProduct = new Bundle();
		orderProduct.putString("productName", (String) product.get("name"));
		// The trip extras are shared by the car-type, order-info and submit screens, in the same
		// alternating key and value form as the map below: 9 pairs, 18 entries.
		Object[] trip = { "startPoiItem", start, "endPoiItem", end, "pickupTime", time, "myPoiItem", start, "mileage", 5,
				"dischargeMinute", 15, "productType", 0, "passengerName", "张三", "passengerMobile", TestBackend.MOBILE };
		// The noCouponAlert key holds null. Since null is never an instance of Parcelable, the
		// loop stores it with putSerializable, and the cast to Serializable succeeds.
		Object[] orderInfo = { "price", 100, "carTypeName", "经济型", "carGradeId", 1L, "productId", -1L, "noCouponAlert", null };

		// class (after com.obtano.customer.) -> the extras its callers put
		Map<String, Object[]> extras = new HashMap<String, Object[]>();
		// Keys are class names with the com.obtano.customer. prefix removed, so classes in
		// ac.mm.android keep their full names; the lookup below strips the same prefix.
		extras.put("ac.mm.android.activity.HandleErrorActivity", new Object[] { "content", "没有连接互联网，请设置网络", "button", button });
		extras.put("ac.mm.android.activity.TcpHandleErrorActivity", new Object[] { "content", "连接服务器超时", "button", button,
				"buttonComponent", new ComponentName("com.android.phone", "com.android.phone.Settings") });
		extras.put("common.activity.DistributorActivity", new Object[] { "showImage", true });
		// The four tab screens and QueryRentActivity all take only a city.
		for (String tab : new String[] { "trans.search.AirportRentActivity", "trans.search.GeneralRentActivity",
				"trans.search.ProductSearchActivity", "common.activity.MoreMenuActivity", "trans.search.QueryRentActivity" })
			extras.put(tab, new Object[] { "city", "上海" });
		extras.put("payment.activity.ChosePaymentTypeActivity", new Object[] { "order", order });
		// The first coupon of the user's own coupon list is passed on.
		extras.put("payment.activity.TransferCouponsActivity",
				new Object[] { "coupons", first(c.getMyCoupons(params("page_pageNo", "1", "page_pageSize", "10")), "result") });
		extras.put("report.activity.MyOrderDetailActivity", new Object[] { "orderNo", orderNo });
		extras.put("ui.activity.MyOrderDetailActivity", new Object[] { "order", order, "currentTab", "waitExecuteTab" });
		extras.put("trans.activity.CheckPickupRouteActivity", new Object[] { "order", order });
		extras.put("trans.activity.CheckCarryRouteActivity", new Object[] { "order", order });
		// The car-type screen gets the whole trip plus the carGrades list from the grade search.
		extras.put("trans.activity.ChooseCarTypeActivity", concat(trip, "carTypeList", grades.get("carGrades")));
		// The usable coupons are looked up for the same price, mileage, time and car grade as the
		// order-info extras.
		extras.put("trans.activity.ChooseCouponActivity", new Object[] { "dataList",
				c.getEnableCoupons(params("price", "100", "mileage", "5", "pickupTime", String.valueOf(time), "carGrade", "1")).get("result") });
		extras.put("trans.activity.ChoseCarActivity", new Object[] { "startPoiItem", start, "endPoiItem", end, "mileage", 5,
				"serviceTime", range.get("time"), "pickupTime", time });
		extras.put("trans.activity.SetRentTimeActivity", new Object[] { "startPoiItem", start, "endPoiItem", end, "mileage", 5,
				"serviceTime", range.get("time") });
		extras.put("trans.activity.SentCarNotificationActivity", new Object[] { "content", "已派车", "seqNo", 1 });
		extras.put("trans.activity.GetOnCarNotificationActivity", new Object[] { "content", "车已到达", "seqNo", 1 });
		extras.put("trans.activity.LoadCustomerNotificationActivity", new Object[] { "content", "已上车", "seqNo", 1 });
		extras.put("trans.activity.GetOffCarNotificationActivity", new Object[] { "content", "行程结束", "seqNo", 1, "orderNo", orderNo });
		extras.put("trans.activity.OrderInfoActivity", concat(trip, orderInfo));
		// The 18 trip entries, the 10 order-info entries and a coupon key holding null make 30
		// entries, that is 15 extras.
		extras.put("trans.activity.SubmitOrderActivity", concat(concat(trip, orderInfo), "coupon", null));
		extras.put("trans.activity.PaymentActivity", new Object[] { "orderNo", orderNo, "actualAmount", 100, "wholeBalance", 500,
				"payInfo", "订单" + orderNo });
		// The address search starts in the set_start_point_process state, as when the user is
		// choosing the pickup point.
		extras.put("trans.activity.SearchAddressWithSydeDexActivity", new Object[] { "city", "上海", "rentCarStatus",
				RentCarStatus.set_start_point_process });
		extras.put("trans.search.MapModelActivity", new Object[] { "ranges", range.get("range"), "isSetupStartPoint", true,
				"startPoiItem", start });
		extras.put("trans.search.ProductDetailActivity", new Object[] { "product", product, "beginTime", product.get("beginTime") });
		extras.put("trans.search.ProductFlightInfoActivity", new Object[] { "beginTime", product.get("beginTime"), "endTime",
				product.get("endTime"), "pickupTime", time, "airports", range.get("airport") });
		extras.put("trans.search.ProductListActivity", new Object[] { "airportName", "", "pickupTime", time, "selectedCarGrade",
				first(c.getCarGrades(params()), "result") });
		extras.put("trans.search.SetupFlightInfoActivity", new Object[] { "serviceTime", range.get("time"), "advanceInterval",
				range.get("advanceInterval"), "pickupTime", time, "airports", range.get("airport") });
		extras.put("trans.search.SetupRidingTimeActivity", new Object[] { "serviceTime", range.get("time"), "advanceInterval",
				range.get("advanceInterval"), "pickupTime", time, "ranges", range.get("range") });
		extras.put("ui.activity.MyCommentActivity", new Object[] { "orderNo", orderNo, "shouldGoComment", true });
		extras.put("ui.activity.MyInviteActivity", new Object[] { "fromBefore", true });
		extras.put("ui.activity.OrderServiceDetailsActivity", new Object[] { "orderProduct", orderProduct });
		extras.put("ui.activity.OrderInfoActivity_UI", new Object[] { "orderProduct", orderProduct });

		// Each entry is a class name followed by the start of its stack trace.
		List<String> failed = new ArrayList<String>();
		// The screen list comes from the package's manifest, so a newly declared activity is
		// opened without any change here; it gets no extras unless an entry is added above.
		ActivityInfo[] declared = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.obtano.customer", PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo info : declared) {
			Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), info.name);
			// A class with no entry gives null, the loop adds nothing, and the screen starts with
			// an empty Bundle.
			Object[] kv = extras.get(info.name.replace("com.obtano.customer.", ""));
			Bundle b = new Bundle();
			for (int i = 0; kv != null && i < kv.length; i += 2) {
				// Parcelable is checked first. Any other value must be Serializable, or the cast
				// throws ClassCastException before the try and aborts the whole test.
				if (kv[i + 1] instanceof Parcelable)
					b.putParcelable((String) kv[i], (Parcelable) kv[i + 1]);
				else
					b.putSerializable((String) kv[i], (Serializable) kv[i + 1]);
			}
			try {
				// setup runs the create, start, postCreate, resume and visible steps in order.
				Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent.putExtras(b)).setup();
				// Two seconds of main-looper time let posted callbacks and delayed messages run
				// while the screen is still inside the try.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			} catch (Throwable e) {
				StringWriter w = new StringWriter();
				e.printStackTrace(new PrintWriter(w));
				// Only the first 1500 characters of each trace are kept, which keeps the joined
				// failure message short.
				failed.add(info.name + ": " + w.toString().substring(0, Math.min(1500, w.toString().length())));
			}
		}
		// Guards against a missing or shortened activity list making the loop pass without opening
		// anything; at least 65 must be declared.
		assertTrue(declared.length >= 65);
		assertTrue(String.join("\n", failed), failed.isEmpty());
	}

	/**
	 * Appends b to a. An Object[] passed as b, as in concat(trip, orderInfo), is spread rather
	 * than nested, so 18 entries plus 10 give 28.
	 */
	private static Object[] concat(Object[] a, Object... b) {
		Object[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
