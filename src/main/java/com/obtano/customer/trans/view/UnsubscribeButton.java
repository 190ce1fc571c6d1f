/*
 * A button that runs a two-request unsubscribe flow for the order stored in its tag. A click shows
 * a progress dialog and asks the endpoint for a prompt; that prompt is offered with yes and no,
 * and yes sends the unsubscribe request under a second progress dialog. Every failure goes through
 * showFailure, and success ends in a dialog whose only button returns home.
 */
package com.obtano.customer.trans.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.obtano.customer.R;
import com.obtano.customer.common.util.CommonUtil;
import com.obtano.customer.endpoint.EndpointClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 退订按钮: the order map is its tag. A click fetches the prompt, asks yes/no, then unsubscribes;
 * 0000 and 1806 show the message and go home.
 */
public class UnsubscribeButton extends Button {

	private Context context;

	public UnsubscribeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showUnsubscribePrompt();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> orderInfo() {
		Map<String, String> info = new HashMap<String, String>();
		info.put("orderNo", (String) ((Map<String, Object>) getTag()).get("orderNo"));
		return info;
	}

	private void showFailure(Map<String, Object> result) {
		// A null result or a missing statusMessage falls back to the generic cancel-failed text.
		Object statusMessage = result == null ? null : result.get("statusMessage");
		CommonUtil.showAlertDialog(context, statusMessage == null
				? context.getString(R.string.main_pay_cancel_failed) : statusMessage.toString());
	}

	private void showUnsubscribePrompt() {
		final Map<String, String> info = orderInfo();
		// The progress dialogs can be cancelled, which only hides them; nothing ties them to the
		// request, so its reply is still handled.
		final ProgressDialog progressDialog = ProgressDialog.show(context, null,
				context.getString(R.string.waitting), true, true);
		new EndpointClient(context) {

			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return getUnsubscribePrompt(info);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();
				// Only 0000 counts as a usable prompt here; 1806 is accepted only in the
				// unsubscribe reply.
				if (result == null || !"0000".equals(result.get("statusCode"))) {
					showFailure(result);
					return;
				}
				new AlertDialog.Builder(context).setIcon(R.drawable.alert)
						.setTitle(R.string.main_alert_title)
						.setMessage(String.valueOf(result.get("statusMessage")))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								confirmUnsubscribe(info);
							}
						}).setNegativeButton(R.string.no, null).setCancelable(false).show();
			}
		}.execute();
	}

	private void confirmUnsubscribe(final Map<String, String> info) {
		final ProgressDialog progressDialog = ProgressDialog.show(context, null,
				context.getString(R.string.waitting), true, true);
		new EndpointClient(context) {

			@Override
			protected Map<String, Object> doInBackground(Void... params) {
				return unsubscribe(info);
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				progressDialog.dismiss();
				String statusCode = result == null ? null : (String) result.get("statusCode");
				// A null result gives a null code and so goes to showFailure, which means result
				// is never null in the success dialog below.
				if (!"0000".equals(statusCode) && !"1806".equals(statusCode)) {
					showFailure(result);
					return;
				}
				// The dialog can't be dismissed except by confirm, so this flow always ends on the
				// home screen.
				new AlertDialog.Builder(context).setIcon(R.drawable.alert)
						.setTitle(R.string.main_alert_title)
						.setMessage(String.valueOf(result.get("statusMessage")))
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								CommonUtil.goHome(context);
							}
						}).setCancelable(false).show();
			}
		}.execute();
	}
}
