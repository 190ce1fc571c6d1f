/*
 * Lets the user pick a car type for a trip and places the order. The route comes in the intent as
 * two POI items plus pickup time and mileage. selectLeaseCar sends these with the coordinates to
 * fetch the car types, and a tap on a type asks for confirmation. requestLeaseCar then sends the
 * route, the addresses and the carGradeId. Both requests share routeParams for time and mileage
 * and the progressDialog field, and both treat "0000" as success. On a successful order the screen
 * is replaced by the route screen.
 */
package com.obtano.customer.trans.activity;

import ac.mm.android.map.SerializablePoiItem;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.MBaseActivity;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择车型 for the rent-now order: lists the car types for the route (selectLeaseCar), requests
 * the chosen one (requestLeaseCar) and then shows the route screen.
 */
public class ChoseCarActivity extends MBaseActivity {

	private SerializablePoiItem startPoiItem;
	private SerializablePoiItem endPoiItem;
	private long pickupTime;
	private int mileage;
	/**
	 * Filled only by a successful selectLeaseCar reply. The click listener and CarTypeAdapter both
	 * read it, and rows exist only once it is non-empty.
	 */
	private List<Map<String, Object>> carTypeList;
	private ListView carTypeListView;
	/**
	 * Shared by both requests; onDestroy dismisses whichever one is showing.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chose_car_type);
		Intent intent = getIntent();
		startPoiItem = (SerializablePoiItem) intent.getSerializableExtra("startPoiItem");
		endPoiItem = (SerializablePoiItem) intent.getSerializableExtra("endPoiItem");
		// 0 = now
		pickupTime = intent.getLongExtra("pickupTime", 0);
		// 0 when the extra is absent.
		mileage = intent.getIntExtra("mileage", 0);
		carTypeListView = (ListView) findViewById(R.id.car_type_list);
		carTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				confirmCarType(carTypeList.get(position));
			}
		});
		selectLeaseCar();
	}

	/**
	 * Base params shared by both requests; each call returns a new map that the caller then
	 * extends.
	 */
	private Map<String, String> routeParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pickupTime", String.valueOf(pickupTime));
		params.put("mileage", String.valueOf(mileage));
		return params;
	}

	private void selectLeaseCar() {
		// Not cancelable, so the user waits for the car types before doing anything else.
		progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
		new EndpointClient(this) {

			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				Map<String, String> params = routeParams();
				// This endpoint takes pickupLongX/pickupLatY and dischargeLongX/dischargeLatY,
				// while requestLeaseCar uses pickupX/pickupY and unloadX/unloadY for the same
				// points.
				params.put("pickupLongX", String.valueOf(startPoiItem.getLongX()));
				params.put("pickupLatY", String.valueOf(startPoiItem.getLatY()));
				params.put("dischargeLongX", String.valueOf(endPoiItem.getLongX()));
				params.put("dischargeLatY", String.valueOf(endPoiItem.getLatY()));
				return selectLeaseCar(params);
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();
				if (result == null) {
					shortToast(R.string.request_fail);
				} else if (!"0000".equals(result.get("statusCode"))) {
					showAlertDialog(String.valueOf(result.get("statusMessage")));
				} else {
					carTypeList = (List<Map<String, Object>>) result.get("result");
					if (carTypeList == null || carTypeList.isEmpty()) {
						showAlertDialog(R.string.main_no_car);
					} else {
						carTypeListView.setAdapter(new CarTypeAdapter());
					}
				}
			}
		}.execute();
	}

	private void confirmCarType(final Map<String, Object> carType) {
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_menu_more)
				.setTitle(R.string.chose_car_type)
				.setMessage(carType.get("grade") + " " + carType.get("price") + getString(R.string.yuan))
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						requestLeaseCar(carType);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void requestLeaseCar(final Map<String, Object> carType) {
		progressDialog = ProgressDialog.show(this, null, getString(R.string.waitting), true, false);
		new EndpointClient(this) {

			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				Map<String, String> params = routeParams();
				params.put("pickupX", String.valueOf(startPoiItem.getLongX()));
				params.put("pickupY", String.valueOf(startPoiItem.getLatY()));
				params.put("pickupAddress", startPoiItem.getTitle());
				params.put("unloadX", String.valueOf(endPoiItem.getLongX()));
				params.put("unloadY", String.valueOf(endPoiItem.getLatY()));
				params.put("unloadAddress", endPoiItem.getTitle());
				// The chosen type travels only as its carGradeId.
				params.put("carGradeId", String.valueOf(carType.get("carGradeId")));
				return requestLeaseCar(params);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();
				if (result == null) {
					shortToast(R.string.request_fail);
				} else if (!"0000".equals(result.get("statusCode"))) {
					showAlertDialog(String.valueOf(result.get("statusMessage")));
				} else {
					// The route screen loads the current order itself.
					Intent intent = new Intent(ChoseCarActivity.this, CheckRouteWithSydeDexActivity.class);
					startActivity(intent);
					// Finishing removes this screen, so going back from the route screen does not
					// return to car selection.
					finish();
				}
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a dialog that is still showing if the screen goes away before a reply arrives.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	private class CarTypeAdapter extends BaseAdapter {

		public int getCount() {
			return carTypeList.size();
		}

		public Object getItem(int position) {
			return carTypeList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is given; inflating against the parent without
			// attaching keeps its layout params.
			View item = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.car_type_item, parent, false);
			Map<String, Object> carType = carTypeList.get(position);
			getApp().getImageDownloader().download((String) carType.get("image"),
					(ImageView) item.findViewById(R.id.car_type_icon));
			Object description = carType.get("description");
			((TextView) item.findViewById(R.id.car_type_name)).setText(carType.get("grade")
					+ (description == null ? "" : "\n" + description));
			((TextView) item.findViewById(R.id.car_type_price)).setText(carType.get("price")
					+ getString(R.string.yuan));
			return item;
		}
	}
}
