/*
 * Drives HandleErrorActivity through the splash screen's update check. SplashActivityTest.splash
 * runs the splash screen, nextStarted returns the intent it started, and the error screen is built
 * from that intent. Buttons are found by their visible text with a depth-first search of the view
 * tree, and BackendServer decides whether the check can succeed. The tests cover a retry that
 * reaches the server, the offline case with its network-settings button and cancel, and a second
 * intent that changes which component the button opens.
 */
package ac.mm.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obtano.customer.R;
import com.obtano.customer.common.activity.DistributorActivity;
import com.obtano.customer.common.activity.SplashActivity;
import com.obtano.customer.common.activity.SplashActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.server.BackendServer;

/** The calling screen is the splash screen's update check, which waits on the error screen's answer. */
@RunWith(RobolectricTestRunner.class)
public class HandleErrorActivityTest {

	@After
	public void tearDown() {
		// Stopped after each test so that a server started by one test does not carry into the
		// next.
		BackendServer.stop();
	}

	/**
	 * Fails with the label as its message when no button shows that text; otherwise clicks the
	 * button.
	 */
	public static void press(Activity activity, String text) {
		Button button = find(activity.getWindow().getDecorView(), text);
		assertNotNull(text, button);
		button.performClick();
	}

	private static Button find(View view, String text) {
		// Labels are trimmed, so whitespace around the button text still matches.
		if (view instanceof Button && text.equals(((Button) view).getText().toString().trim()))
			return (Button) view;
		// Depth-first search in child order; the first matching button wins.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void retryAfterTheServerIsBackGivesTheCallerItsReply() throws Exception {
		SplashActivityTest.splash();
		HandleErrorActivity error = Robolectric.buildActivity(HandleErrorActivity.class, SplashActivityTest.nextStarted()).setup().get();
		// While online, the error screen offers no network-settings button.
		assertNull(find(error.getWindow().getDecorView(), "设置网络"));

		// The stub backend starts only now, after the splash check has already failed, so it is
		// the retry that reaches it.
		BackendServer.start(18080);
		press(error, "重试");

		assertTrue(error.isFinishing());
		// Once the retry succeeds, the splash flow goes on to start DistributorActivity.
		assertEquals(DistributorActivity.class.getName(), SplashActivityTest.nextStarted().getComponent().getClassName());
	}

	@Test
	public void offlineOffersTheNetworkSettingsAndCancelGivesUp() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashActivity splash = SplashActivityTest.splash();
		HandleErrorActivity error = Robolectric.buildActivity(HandleErrorActivity.class, SplashActivityTest.nextStarted()).setup().get();

		// The message is read from the first TextView three levels under the content view, so this
		// depends on the error screen's view nesting.
		assertEquals("\n没有连接互联网，请设置网络\n", ((android.widget.TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) error
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildAt(0)).getText().toString());
		press(error, "设置网络");
		// The settings button opens the wireless settings.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(error).getNextStartedActivity().getAction());
		press(error, "取消");

		assertTrue(error.isFinishing());
		// Cancel gives up the check, and the splash screen then shows the server_busy text in a
		// dialog.
		SplashActivityTest.dialog(splash.getString(R.string.server_busy));
	}

	private static Intent settingsError(String component) {
		HandleErrorActivity.Button button = new HandleErrorActivity.Button();
		button.text = "设置网络";
		button.action = Settings.ACTION_DATA_ROAMING_SETTINGS;
		// buttonComponent names the exact component the button's intent should open.
		return new Intent(RuntimeEnvironment.getApplication(), HandleErrorActivity.class).putExtra(HandleErrorActivity.BUTTON, button)
				.putExtra(HandleErrorActivity.CONTENT, "连接服务器超时").putExtra("buttonComponent", new ComponentName("com.android.phone", component));
	}

	@Test
	public void aNewIntentsButtonOpensItsOwnComponent() {
		ActivityController<HandleErrorActivity> error = Robolectric.buildActivity(HandleErrorActivity.class, settingsError("com.android.phone.Settings")).setup();
		// newIntent delivers a second intent to the running screen; the click must use the
		// component from this later intent.
		error.newIntent(settingsError("com.android.phone.MobileNetworkSettings"));
		press(error.get(), "设置网络");
		assertEquals("com.android.phone.MobileNetworkSettings", shadowOf(error.get()).getNextStartedActivity().getComponent().getClassName());
	}
}
