/*
 * Holds the inputs for one SMS verification code request: the calling context, the button that
 * triggers it and a mutable params map.
 */
package com.obtano.customer.security.manager;

import android.content.Context;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

/**
 * What GetVerificationSmsManager needs for one SMS code request: the screen, its button and the
 * request params (including "url", the path to post to).
 */
public class GetVerificationSmsBusinessContext {
	private Context context;
	private Button getVerificationSmsButton;
	/**
	 * Created with the object and never replaced; callers add entries to the map returned by
	 * getParams.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Button getGetVerificationSmsButton() {
		return getVerificationSmsButton;
	}

	public void setGetVerificationSmsButton(Button getVerificationSmsButton) {
		this.getVerificationSmsButton = getVerificationSmsButton;
	}

	public Map<String, String> getParams() {
		return params;
	}
}
