/*
 * Checks that FaqActivity points its WebView at the get_faq page on the stub server's local
 * address. No server is started because only the URL handed to the WebView is compared.
 */
package com.obtano.customer.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obtano.customer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {

	@Test
	public void loadsTheServersFaqPage() {
		FaqActivity a = Robolectric.buildActivity(FaqActivity.class).setup().get();
		WebView page = (WebView) a.findViewById(R.id.main_faq_webview);
		assertEquals("http://127.0.0.1:18080/get_faq", shadowOf(page).getLastLoadedUrl());
	}
}
