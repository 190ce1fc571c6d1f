/*
 * Requests an SMS verification code. It first starts CountDownService, so the button count down
 * begins at once, then asks the server in the background through EndpointClient. Only a failed
 * request is handled here: the service is stopped, a toast explains why, and the button label is
 * restored.
 */
package com.obtano.customer.security.manager;

import ac.mm.core.manager.Manager;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.obtano.customer.R;
import com.obtano.customer.common.util.CommonUtil;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.service.CountDownService;

import java.util.Map;

public class GetVerificationSmsManager implements Manager<GetVerificationSmsBusinessContext, Void> {
	@Override
	public Void execute(final GetVerificationSmsBusinessContext businessContext) {
		businessContext.getContext().startService(new Intent(businessContext.getContext(), CountDownService.class));
		getSmsCode(businessContext);
		return null;
	}

	private void getSmsCode(final GetVerificationSmsBusinessContext businessContext) {
		new EndpointClient(businessContext.getContext()) {
			@Override
			protected Map<String, Object> doInBackground(Void... arg0) {
				return getSmsVerifyCode(businessContext.getParams());
			}

			@Override
			protected void onEndpointClientPostExecute(Map<String, Object> result) {
				// A null result or success false counts as failure; on success nothing is done and
				// the count down keeps running.
				if(result==null||!((Boolean)result.get("success"))){
					// Request failed: stop the count down and restore the button label shortly after
					businessContext.getContext().stopService(new Intent(businessContext.getContext(), CountDownService.class));
					if(result == null){
						CommonUtil.longToast(getContext(), R.string.main_sms_code_later);
					} else {
						String message = (String)result.get("message");
						// An empty or missing server message falls back to the generic try-later
						// text.
						if(TextUtils.isEmpty(message)) {
							CommonUtil.longToast(getContext(), R.string.main_sms_code_later);
						} else {
							CommonUtil.longToast(getContext(), message);
						}
					}
					// Restoring the label matters because the click handler only sends a new
					// request while the button shows exactly that label.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							businessContext.getGetVerificationSmsButton().setText(R.string.get_sms_code);
						}
					}, 2000);
				}
			}
		}.execute();
	}
}
