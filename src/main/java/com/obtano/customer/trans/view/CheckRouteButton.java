/*
 * A button that asks the server whether a route can be viewed and opens the matching screen. A
 * click calls getRentStatus, which cancels any request still running, shows a blocking progress
 * dialog and starts an EndpointClient. The client's background step sends the order number when an
 * order was set. Its post-execute step dismisses the dialog, then shows an error toast or an
 * alert, or starts an activity. setOrder must be called before a click for the order-specific
 * paths to apply.
 */
package com.obtano.customer.trans.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.obtano.customer.R;
import com.obtano.customer.common.util.CommonUtil;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.trans.activity.CheckCarryRouteActivity;
import com.obtano.customer.trans.activity.CheckPickupRouteActivity;
import com.obtano.customer.ui.MainTab;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CheckRouteButton extends Button {

	/**
	 * Read on the background thread and in the result handler; when it is null the request is sent
	 * without orderNo.
	 */
	private Map<String, Object> order;
	
	private ProgressDialog progressDialog;
	private EndpointClient endpointClient;
	private Context context;
	
	public CheckRouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getRentStatus();
			}
		});
	}
	
	public void setOrder(Map<String, Object> order) {
		this.order = order;
	}
	
	protected void getRentStatus() {
		if (endpointClient != null) {
			endpointClient.cancel(true);
		}
		// Indeterminate and not cancelable, so it stays up until the post-execute step dismisses
		// it.
		progressDialog = ProgressDialog.show(context, null,
				context.getString(R.string.loading), true, false);
		endpointClient = new EndpointClient(context) {
			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				if (CheckRouteButton.this.order != null) {
					Map<String, String> params = new HashMap<String, String>();
					String orderNo = (String) CheckRouteButton.this.order.get("orderNo");
					params.put("orderNo", orderNo);
					// Inside the anonymous client these calls resolve to the client's own
					// getRentStatus overloads, not to the button's method of the same name.
					return getRentStatus(params);
				} else {
					return getRentStatus();
				}
			}

			@Override
			protected void onEndpointClientPostExecute(
					Map<String, Object> result) {
				CheckRouteButton.this.progressDialog.dismiss();
				if (result != null) {
					String statusCode = (String) result.get("statusCode");
					// Any status other than "0000" counts as a failure; a null statusMessage falls
					// back to the request_fail string.
					if (!"0000".equals(statusCode)) {
						Object statusMessage = result.get("statusMessage");
						String msg = statusMessage == null ? null : statusMessage.toString();
						if (msg == null) {
							msg = getContext().getString(R.string.request_fail);
						}
						CommonUtil.shortToast(CheckRouteButton.this.context, msg);
					} else {
						Integer rent = (Integer) result.get("rent");
						// A rent value of 0 or 1 only shows an alert. 2 opens a route screen
						// depending on the order status when an order was set. Any other case
						// returns to MainTab.
						if(rent == 0 || rent == 1) {
							CommonUtil.showAlertDialog(CheckRouteButton.this.context,  R.string.main_not_check_route);
						} else if (rent == 2 && CheckRouteButton.this.order != null) {
							Integer orderStatus = (Integer) CheckRouteButton.this.order.get("orderStatus");
							// Status 3 opens the pickup route and 4 the carry route; any other
							// status starts nothing.
							if (orderStatus == 3) {
								CheckRouteButton.this.context.startActivity(new Intent(CheckRouteButton.this.context, CheckPickupRouteActivity.class)
										.putExtra("order", (Serializable) CheckRouteButton.this.order));
							} else if (orderStatus == 4) {
								CheckRouteButton.this.context.startActivity(new Intent(CheckRouteButton.this.context, CheckCarryRouteActivity.class)
										.putExtra("order", (Serializable) CheckRouteButton.this.order));
							}
						} else {
							Intent intent = new Intent(CheckRouteButton.this.context, MainTab.class);
							CheckRouteButton.this.context.startActivity(intent);
						}
					}
				}
			}
		};
		endpointClient.execute();
	}

}
