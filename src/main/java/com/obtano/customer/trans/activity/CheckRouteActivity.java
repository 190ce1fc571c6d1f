/*
 * Shared base for order route screens. It builds the map and reads the order passed in the
 * launching intent. On each start it takes the driver and car details from the order, places the
 * car marker and asks a directions endpoint for the driving time from getRouteStart to
 * getRouteEnd. Subclasses supply the layout and both route ends, and show the time in
 * afterPlanRoute. Later car positions arrive as broadcasts from the TCP service and redraw the car
 * marker without replanning. The receiver is registered once and released in onDestroy.
 */
package com.obtano.customer.trans.activity;

import ac.mm.android.util.communication.PhoneUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.PoiItem;
import com.sydedex.mapapi.map.MapController;
import com.sydedex.mapapi.map.MapView;
import com.obtano.customer.R;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.activity.MapNavigationActivity;
import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.trans.view.MyPoiOverlayWithSydeDex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class CheckRouteActivity extends MapNavigationActivity{
	
	public static String Tag = "CheckRouteActivity";
	
	//底部的地址显示
	protected TextView addressTextView;

	//显示预计到达
	protected TextView arriveTimeTextView;

	//司机手机号码
	private String driverPhone;

	//车牌号
	private String carNumber;

	//车型
	private String carName;
	
	//车位置覆盖标识
	protected MyPoiOverlayWithSydeDex carPoiOverlay;
	
	//车图标
	protected Drawable carMarker;

	//车的当前点
	protected GeoPoint carPoint = null;

	//订单信息
	protected Map<String, Object> order;

	//地图
	protected MapView mapView;

	//地图控制器
	protected MapController mapController;

	//TCP服务广播接收器
	protected TcpReceiver tcpReceiver;

	protected ProgressDialog progressDialog;
	
	private PhoneUtil phoneUtil;
	
	/**
	 * -1 means no estimate yet: planRoute passes on the first result, and after that only smaller
	 * ones. The Integer type lets subclasses count digits with toString().
	 */
	protected volatile Integer arriveTime = -1;
	
	protected abstract int getContentResource();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//设置矢量地图模式
		setMapMode(MAP_MODE_VECTOR);
		
		super.onCreate(savedInstanceState);
		// The subclass layout must contain every id looked up below: arrive_time, address, map and
		// the button ids.
		setContentView(getContentResource());

		arriveTimeTextView = (TextView) findViewById(R.id.arrive_time);
		addressTextView = (TextView) findViewById(R.id.address);
		
		mapView = (MapView) findViewById(R.id.map);
		mapView.setBuiltInZoomControls(true);
		mapController = mapView.getController();
		mapController.setZoom(13);
		
		// The order must come as a serializable Map under the "order" extra, because viewMapDetail
		// and checkStatus read its fields directly.
		order = (Map<String, Object>) getIntent().getSerializableExtra("order");
		
		setupCheckStatusButton();
		
		//设置电话各司机和客服
		setupCallButton();
		
		//找到司机
		setupCarButton();
		
		//使能点击地图停止移动地图
		touchStopAnimation();
	}

	@Override
	protected void onStart() {
		// Running viewMapDetail on every start refreshes the car, driver details and route each
		// time the screen becomes visible.
		super.onStart();
		//计算路线，地图和图标显示
		viewMapDetail();
	}

	@Override
	protected void leftButtonClicked() {
		//回到主页而不是调用父类程序
		goHome();
	}

	/**
	 * Back does nothing, so the header's left button, which goes home, is the way out of this
	 * screen.
	 */
	@Override
	public void onBackPressed() {}
	
	@Override
	public void exit(Boolean isDisconnect) {
		super.exit(isDisconnect);
	}
	
	private void setupCheckStatusButton() {
		ImageButton checkStatusButton = (ImageButton) findViewById(R.id.check_status);
		checkStatusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkStatus();
			}
		});
	}
	
	//计划路线
	protected void planRoute() {
		EndpointClient endpointClient = new EndpointClient(CheckRouteActivity.this) {
			@Override
			protected Map<String, Object> doInBackground(Void... args) {
				// GeoPoints hold micro-degrees, so dividing by 1E6 gives decimal degrees, e.g.
				// 31230400 becomes 31.2304. In the request, latitude comes before longitude in
				// each pair.
				double originX = getRouteStart().getLongitudeE6() / 1E6;
				double originY = getRouteStart().getLatitudeE6() / 1E6;
				double destX = getRouteEnd().getLongitudeE6() / 1E6;
				double destY = getRouteEnd().getLatitudeE6() / 1E6;
				String language = "zh";
				
				String params = "origin=" + originY + "," + originX + "&destination=" + destY + "," + destX +"&mode=driving&alternatives=false&units=metric&sensor=true&language=" + language;
			    return requestDirections(params);
			}
			
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				
				//当路线正确的执行下列函数
				if (result != null && "OK".equals(result.get("status"))) {
					
					List<Map<String, Object>> routes = (List<Map<String, Object>>) (result.get("routes"));
					// Only the first route and its first leg are read; the request sets
					// alternatives=false.
					List<Map<String, Object>> legs = (List<Map<String, Object>>) (routes.get(0).get("legs"));
					
					//到达目的地时间（分钟）
					int minute = (Integer.valueOf(((Map) legs.get(0).get("duration")).get("value").toString()) + 59) / 60;
					
					// Only the first result, or one with fewer minutes than the stored arriveTime,
					// is handed to the subclass.
					if (minute < arriveTime || arriveTime == -1) {
						afterPlanRoute(minute);
					}
				} else if (!isFinishing()) {
					// A null result or any status other than OK offers a retry while the screen is
					// still open. Confirming and cancelling both replan, so closing the dialog always
					// starts another request.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CheckRouteActivity.this)
					.setIcon(R.drawable.alert)
					.setTitle(R.string.server_busy)
					.setMessage(R.string.confirm_retry)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							planRoute();
						}
					})
					.setCancelable(true);
					
					alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							planRoute();
				        }
					});
					
					alertDialogBuilder.show();
				}
			}
		};
		endpointClient.execute();
	}
	
	protected abstract void afterPlanRoute(int minute);
	
	protected abstract GeoPoint getRouteStart();
	
	protected abstract GeoPoint getRouteEnd();
	
	protected void setupCallButton() {
		phoneUtil = new PhoneUtil(this);
		ImageButton callServiceButton = (ImageButton) findViewById(R.id.call_for_service);
		callServiceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The two arrays line up by index: the first item dials the service number from
				// resources, and the second dials the driver number read from the order in
				// viewMapDetail.
				final String[] phoneNameArray = { getString(R.string.customer_service), getString(R.string.contact_driver) };
				final String[] phoneNoArray = { getString(R.string.service_phone), driverPhone };
				// Passing -1 starts the list with nothing checked, so a single tap on a name dials
				// at once and closes the dialog.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CheckRouteActivity.this).setIcon(R.drawable.ic_menu_more).setTitle(R.string.main_call_dialog_title).setSingleChoiceItems(phoneNameArray, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						phoneUtil.call(phoneNoArray[whichButton]);
						dialog.dismiss();
					}
				});
				alertDialogBuilder.setCancelable(true).show();
			}
		});
	}
	
	//显示地址详情，计算路线，显示图标和地图
	protected void viewMapDetail() {
		
		//广播接收器在被初始化
		if (tcpReceiver == null) {
			// The receiver is created and registered only once, even though viewMapDetail runs on
			// every start, and onDestroy unregisters it.
			tcpReceiver = new TcpReceiver();
			registerReceiver(tcpReceiver, new IntentFilter(PassengerTcpService.class.getName()));
		}
		
		//获取司机电话号码
		driverPhone = (String) order.get("driverMobileNo");
		
		//获取车型车牌
		carName = (String) order.get("carModel");
		carNumber = (String) order.get("licenseNo");
		
		//显示车点
		if (order.get("carX") != null && order.get("carY") != null) {
			// The car is drawn from the order only when both coordinates are present. Otherwise
			// carPoint keeps its earlier value, which is null until a position has been set.
			setCarPoint((Double) order.get("carX"), (Double) order.get("carY"));
		}
		
		//显示司机路线
		if (carPoint != null) {
			// The route is planned only with a known car point, because both subclasses return
			// carPoint as the route start.
			planRoute();
		}
	}
	
	protected void touchStopAnimation() {
		mapView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				mapController.stopAnimation(false);
				// Returning false leaves the touch to the map, so it still pans and zooms after
				// any running animation is stopped.
				return false;
			}
		});
	}

	protected void setupCarButton() {
		carMarker = getResources().getDrawable(R.drawable.car_marker);
		
		carMarker.setBounds(0, 0, carMarker.getIntrinsicWidth(), carMarker.getIntrinsicHeight());
		ImageButton carButton = (ImageButton) findViewById(R.id.car_point);
		carButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//当客车点是激活的
				if (carPoiOverlay != null) {
					mapController.animateTo(carPoiOverlay.getItem(0).getPoint());
					carPoiOverlay.showPopupWindow(0);
				} else {
					Toast.makeText(CheckRouteActivity.this, "暂时没有获取到车辆位置", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// tcpReceiver is null only if viewMapDetail never ran, so the check skips unregistering a
		// receiver that was never registered.
		if (tcpReceiver != null) {
			unregisterReceiver(tcpReceiver);
		}
		
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		carMarker = null;
		carPoiOverlay = null;
		
		mapController = null;
		mapView = null;
		
		super.onDestroy();
	}

	protected void setCarPoint(double carX, double carY) {
		try{
			// carY is passed first and carX second, with the map key from resources. If the
			// constructor throws, the method returns and the previous car point and marker stay as
			// they were.
			carPoint = new GeoPoint(carY, carX, this, getString(R.string.sydedex_key));
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}

		// The old overlay is removed before the new one is added, so only one car marker shows at
		// a time.
		if (carPoiOverlay != null && mapView != null) {
			carPoiOverlay.removeFromMap();
		}
		List<PoiItem> poiItemList = new ArrayList<PoiItem>();
		PoiItem carItem = new PoiItem("car", carPoint, carName, "");
		carItem.setTypeDes(carNumber);
		poiItemList.add(carItem);
		carPoiOverlay = new MyPoiOverlayWithSydeDex(this, carMarker, poiItemList);
		carPoiOverlay.setPopupLayout(R.layout.overlay_popup_simple);
		carPoiOverlay.addToMap(mapView);
		
		//自动显示状泡
		carPoiOverlay.showPopupWindow(0);
	}
	
	//查看状态
	private void checkStatus() {
		Intent intent = new Intent(CheckRouteActivity.this, DistributorActivity.class);
		// The status screen receives only the order number. CLEAR_TOP with NEW_TASK means that if
		// that screen is already in the task, the screens above it are removed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("orderNo", (String) order.get("orderNo"));
		startActivity(intent);
	}
	
	private class TcpReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(Tag, "BroadcastReceiver Action:" + intent.getAction());
			if (intent.getAction().equals(PassengerTcpService.class.getName())) {
				// A missing extra defaults to 0, which setupCarPoiItem treats as no position.
				setupCarPoiItem(intent.getDoubleExtra("carX", 0), intent.getDoubleExtra("carY", 0));
			} 
		}
		
		private void setupCarPoiItem(double x, double y) {
			// A zero on either axis is ignored as no fix, so the last car marker stays on the map.
			if(x == 0.0 || y == 0.0) return ;

			setCarPoint(x, y);
		}

	}
	
}
