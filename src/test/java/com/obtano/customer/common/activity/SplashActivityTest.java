/*
 * Tests of the splash start-up: the version label, upload of a stored crash report, the SIM check,
 * optional and forced updates, and retry-or-exit when the server cannot be reached. Each test ends
 * by checking which activity is started next. The static helpers are public so other tests can
 * drive the same flow. splash() opens the screen and runs its delayed check. nextStarted() and
 * dialog() poll through TestBackend.await until an activity is started or a dialog with the given
 * title shows. click() presses a button and then drains the main looper. Most tests start the stub
 * backend on port 18080, and tearDown stops it.
 */
package com.obtano.customer.common.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.activity.HandleErrorActivity;
import ac.mm.android.activity.HandleErrorActivityTest;
import ac.mm.android.exception.MUncaughtExceptionHandler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.R;
import com.obtano.customer.TestBackend;
import com.obtano.customer.common.domain.AppMessage;
import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.endpoint.EndpointClient;
import com.obtano.customer.security.util.AutoLoginUtil;
import com.obtano.customer.ui.MainTab;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private CustomerApplication app;

	@Before
	public void setUp() {
		app = (CustomerApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		BackendServer.stop();
	}

	/** Opens the splash screen and lets its one-second SIM check run. */
	public static SplashActivity splash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advancing the main looper clock by one second runs the check that setup posted with a
		// delay. Without this, no dialog or next activity ever appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return splash;
	}

	public static Intent nextStarted() throws Exception {
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled, since a captured local
		// must be effectively final. getNextStartedActivity consumes the intent, so each one is
		// returned only once.
		TestBackend.await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	public static AlertDialog dialog(final String title) throws Exception {
		// The title is compared as well, because an earlier dialog can still be the latest one
		// when this is called.
		TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(((ShadowDialog) shadowOf(ShadowAlertDialog.getLatestAlertDialog())).getTitle())));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	public static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling after the click runs what the button's listener posted, such as starting the next
		// activity or showing the next dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void startUpSendsTheStoredCrashReportAndOpensTheDistributor() throws Exception {
		BackendServer.start(18080);
		// the app's handler records one uncaught exception (the singleton may still hold an earlier test's app)
		MUncaughtExceptionHandler handler = ReflectionHelpers.getField(app, "mUncaughtExceptionHandler");
		// Points the handler at this test's app before recording, so the report lands where this
		// app's splash looks for it.
		ReflectionHelpers.setField(handler, "mContext", app);
		// handleException is private, so it is called by reflection with a real throwable to
		// produce one stored report.
		ReflectionHelpers.callInstanceMethod(handler, "handleException", ClassParameter.from(Throwable.class, new IllegalStateException("boom")));

		SplashActivity splash = splash();

		assertEquals("版本:   1.0 ", ((TextView) splash.findViewById(R.id.version)).getText().toString());
		// Notification 0 is posted by start-up. The server-busy test later shows that confirming
		// exit cancels it.
		assertNotNull(shadowOf(notifications()).getNotification(0));
		Intent next = nextStarted();
		assertEquals(DistributorActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("showImage", false));
		assertTrue(splash.isFinishing());
		// The upload runs in the background. The app's stored report is empty only once the upload
		// is done, and the stub keeps the body, which names the exception class.
		TestBackend.await(() -> app.getCrashReport().isEmpty());
		assertTrue(BackendServer.crashReports().get(0).contains("java.lang.IllegalStateException"));
	}

	@Test
	public void autoLoginComesBackLoggedInAfterARestart() throws Exception {
		BackendServer.start(18080);
		EndpointClient client = TestBackend.client();
		client.getCaptcha();
		Map<String, String> login = new HashMap<String, String>();
		login.put("j_username", TestBackend.MOBILE);
		login.put("j_password", "123456");
		// The captcha is fetched first, and the login must send the exact value the stub issued.
		// The remember-me flag makes the login leave a remember-me cookie for the auto-login to
		// use.
		login.put("j_captcha_response", BackendServer.lastCaptcha());
		login.put("_spring_security_remember_me", "true");
		String sessionId = (String) ((Map<?, ?>) client.login(login).get("message")).get("sessionId");
		client.getHttpClient().afterSuccessLogin(sessionId);
		AutoLoginUtil.enableAutoLogin(app);
		// restart: the process keeps only its preferences
		app.setCookieStore(new BasicCookieStore());
		app.setLogon(false);
		// The static session id is also cleared, so an equal value read later can only have come
		// from the auto-login.
		AppMessage.setSESSION_ID("");

		splash();
		// The distributor is built from the intent the splash started, as the system would build
		// it. It then logs in by itself, starts the TCP service and opens MainTab.
		Robolectric.buildActivity(DistributorActivity.class, nextStarted()).setup();

		assertTrue(app.isLogon());
		// The restored session id, read from the private static field, equals the one the first
		// login returned.
		assertEquals(sessionId, ReflectionHelpers.getStaticField(AppMessage.class, "SESSION_ID"));
		assertEquals(PassengerTcpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(MainTab.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(TestBackend.MOBILE, ((Map<?, ?>) TestBackend.client().getUser().get("message")).get("mobile"));
	}

	@Test
	public void absentSimAsksFirstThenGoesOn() throws Exception {
		BackendServer.start(18080);
		// With no SIM present, the delayed check shows a dialog. Confirming it lets start-up go on
		// to the distributor.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);

		splash();
		click(dialog("没有找到sim卡"), AlertDialog.BUTTON_POSITIVE);

		assertEquals(DistributorActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void updateLaterGoesOnAndUpdateNowDownloadsAndInstalls() throws Exception {
		BackendServer.start(18080);
		// publishUpdate(false) offers an update that is not forced. It returns the bytes of the
		// package the stub will serve.
		byte[] apk = BackendServer.publishUpdate(false);

		splash();
		AlertDialog update = dialog("发现新版本");
		assertEquals("新版本：修正已知问题", shadowOf(update).getMessage().toString());
		// The negative button postpones the update, and start-up continues to the distributor.
		click(update, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(DistributorActivity.class.getName(), nextStarted().getComponent().getClassName());

		splash();
		// Second round: accepting shows a prompt first, because installs from outside the market
		// are off in settings. Confirming that prompt opens the security settings.
		click(dialog("发现新版本"), AlertDialog.BUTTON_POSITIVE);
		click(dialog("更新提示"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStarted().getAction());

		// Third round: the install setting is turned on and external storage mounted, so accepting
		// now starts the download.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		splash();
		update = dialog("发现新版本");
		click(update, AlertDialog.BUTTON_POSITIVE);
		// The update dialog stays showing while a progress dialog covers the download.
		assertTrue(update.isShowing());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("正在下载安装包...", String.valueOf(((ShadowDialog) shadowOf(progress)).getTitle()));
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file the install intent points at holds exactly the bytes the stub published, and it
		// is saved under the name customer.apk.
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertTrue(install.getData().getPath().endsWith("/customer.apk"));
	}

	@Test
	public void forcedUpdateOffersOnlyExit() throws Exception {
		BackendServer.start(18080);
		// A forced update turns the negative button into exit. Confirming exit finishes the splash
		// without starting any activity.
		BackendServer.publishUpdate(true);

		SplashActivity splash = splash();
		AlertDialog update = dialog("发现新版本");
		assertEquals(splash.getString(R.string.exit_app), update.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		click(update, AlertDialog.BUTTON_NEGATIVE);
		click(dialog(splash.getString(R.string.exit_app)), AlertDialog.BUTTON_POSITIVE);

		assertTrue(splash.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void serverBusyRetriesOrExitsAndExitCancelsTheRunningNotification() throws Exception {
		// No server is running yet, so start-up fails at its first request.
		SplashActivity splash = splash();
		// no server: the error screen comes first; giving up there gives the splash no reply
		Intent error = nextStarted();
		assertEquals(HandleErrorActivity.class.getName(), error.getComponent().getClassName());
		HandleErrorActivityTest.press(Robolectric.buildActivity(HandleErrorActivity.class, error).setup().get(), "取消");
		// After the error screen is cancelled, the splash shows the server-busy dialog. The server
		// is started only now, so the positive button retries and succeeds.
		AlertDialog busy = dialog(splash.getString(R.string.server_busy));

		BackendServer.start(18080);
		click(busy, AlertDialog.BUTTON_POSITIVE);
		assertEquals(DistributorActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Second round with the server stopped again: the negative button leads to an exit prompt.
		// Notification 0 is still showing until exit is confirmed.
		BackendServer.stop();
		splash = splash();
		HandleErrorActivityTest.press(Robolectric.buildActivity(HandleErrorActivity.class, nextStarted()).setup().get(), "取消");
		click(dialog(splash.getString(R.string.server_busy)), AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(shadowOf(notifications()).getNotification(0));
		click(dialog(splash.getString(R.string.exit_app)), AlertDialog.BUTTON_POSITIVE);

		assertTrue(splash.isFinishing());
		assertNull(shadowOf(notifications()).getNotification(0));
	}
}
