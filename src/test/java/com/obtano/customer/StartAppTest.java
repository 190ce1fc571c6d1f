/*
 * Walks the app's start path the way a user would. The launcher Intent opens the splash screen,
 * and each later screen is built from the Intent its predecessor started. The login form is filled
 * with the seeded mobile and the captcha the server last issued, and the login result is handed
 * back to the distributor by hand. On the main tab host the tab indicators are moved to where a
 * device puts them, and the current tab's content activity is opened. The four tab labels are then
 * checked, and the visible texts are printed and drawn.
 */
package com.obtano.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.activity.SplashActivity;
import com.obtano.customer.security.activity.LoginActivity;
import com.obtano.customer.trans.search.AirportRentActivity;
import com.obtano.customer.ui.MainTab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stub.server.BackendServer;

/**
 * The start command (README "Start"): runs the app from the manifest's launcher against the backend stand-in, following
 * each started Intent (logging in the seeded user where the login screen comes), prints the texts of the screen it
 * reaches and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
	@After
	public void tearDown() {
		BackendServer.stop();
	}

	@Test
	public void launcherGoesThroughSplashAndLoginToTheFourTabs() throws Exception {
		// This is the same port TestBackend.startAndLogin uses for the app.
		BackendServer.start(18080);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obtano.customer");
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
		Activity splash = follow(launch);
		// The version text must match exactly, including its spaces.
		assertEquals("版本:   1.0 ", ((TextView) splash.findViewById(R.id.version)).getText().toString());

		Activity distributor = follow(next());
		assertTrue(distributor instanceof DistributorActivity);
		LoginActivity login = (LoginActivity) follow(next());
		// The form can only be filled once the server has issued a captcha for the login screen.
		TestBackend.await(() -> BackendServer.lastCaptcha() != null);
		((EditText) login.findViewById(R.id.user_name)).setText(TestBackend.MOBILE);
		((EditText) login.findViewById(R.id.user_password)).setText("123456");
		((EditText) login.findViewById(R.id.verification_code)).setText(BackendServer.lastCaptcha());
		login.findViewById(R.id.login).performClick();
		// Login success is seen as the login activity finishing.
		TestBackend.await(login::isFinishing);
		// The two activities were built separately, so the login's result code and Intent are
		// passed to the distributor as if they came back from startActivityForResult.
		shadowOf(distributor).receiveResult(shadowOf(login).getResultIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

		MainTab home = (MainTab) follow(next());
		TabHost host = home.getTabHost();
		// Robolectric's TabHost adds the indicators to itself: move them to the TabWidget as the platform does
		for (String tag : new String[] { "AirportRentActivity", "GeneralRentActivity", "ProductSearchActivity", "MoreMenuActivity" }) {
			View indicator = shadowOf(shadowOf(host).getSpecByTag(tag)).getIndicatorAsView();
			host.removeView(indicator);
			// Zero width with weight 1 shares the widget's width equally among the four
			// indicators.
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			host.getTabWidget().addView(indicator);
		}
		// Setting the current tab on the widget again marks the moved indicator of that tab as
		// selected.
		host.getTabWidget().setCurrentTab(host.getCurrentTab());
		// The current tab's content is given as an Intent; building it yields the tab's own
		// activity, which must be AirportRentActivity.
		Activity tab = follow(shadowOf(shadowOf(host).getSpecByTag(host.getCurrentTabTag())).getContentAsIntent());
		assertTrue(tab instanceof AirportRentActivity);
		assertTrue(((CustomerApplication) home.getApplication()).isLogon());

		List<String> texts = new ArrayList<String>();
		// Texts come from the tab activity's own window and from the tab widget, because the
		// content activity was built apart from the host's window.
		texts(tab.getWindow().getDecorView(), texts);
		texts(host.getTabWidget(), texts);
		System.out.println("Screen " + home.getClass().getName() + " / " + tab.getClass().getName() + ":\n  " + String.join("\n  ", texts));
		assertTrue(texts.containsAll(java.util.Arrays.asList("接机送机", "查询预定", "特价优惠", "更多")));
		screenshot(home, tab, new File("target/screen.png"));
	}

	/** The next Intent the app started, waiting while its background requests finish. */
	private Intent next() throws Exception {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the Intent it returns, so each call to next yields a new
		// one.
		TestBackend.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	private Activity follow(Intent intent) throws Exception {
		// The Intent must name an explicit component; otherwise getComponent returns null and this
		// throws NullPointerException.
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
		return c.get();
	}

	/**
	 * Collects non-empty texts depth-first in child order; an invisible or gone view is skipped
	 * together with all its children.
	 */
	private static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/** Draws the tab host's window with the current tab's content drawn into its tabcontent area, as a device shows it. */
	private static void screenshot(Activity home, Activity tab, File file) throws Exception {
		View decor = home.getWindow().getDecorView();
		// Measures and lays out the decor at its current size, so the drawing uses settled bounds.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		View frame = home.findViewById(android.R.id.tabcontent);
		// The tab activity's layout root is the first child of its content frame.
		View content = ((ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0);
		content.measure(View.MeasureSpec.makeMeasureSpec(frame.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(frame.getHeight(), View.MeasureSpec.EXACTLY));
		content.layout(0, 0, frame.getWidth(), frame.getHeight());
		int[] at = new int[2];
		// The position of tabcontent in the home window; translating there and clipping to its
		// size draws the tab content inside that frame and nowhere else.
		frame.getLocationInWindow(at);
		canvas.translate(at[0], at[1]);
		canvas.clipRect(0, 0, frame.getWidth(), frame.getHeight());
		content.draw(canvas);
		// Creates the target folder if it is missing; the result is ignored because an existing
		// folder also gives false.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
