/*
 * Shows the FAQ web page in a WebView under a top bar titled main_more_faq, with the back-only
 * navigation that BackOnlyActivity provides.
 */
package com.obtano.customer.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.BackOnlyActivity;

public class FaqActivity extends BackOnlyActivity {
	private static final String tag = "QR_" + FaqActivity.class.getSimpleName();
	WebView faqWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		
		setContentView(R.layout.main_faq);
		
		initNavTopBar(R.string.main_more_faq);
		
		initContent();
	}
	
	void initContent() {
		
		faqWebView = (WebView)findViewById(R.id.main_faq_webview); 
		// The page address is the domain string followed by the FAQ path, both taken from
		// resources.
		faqWebView.loadUrl(getString(R.string.domain) + getString(R.string.get_faq_url));
	}


}
