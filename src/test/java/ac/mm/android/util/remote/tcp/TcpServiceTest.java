/*
 * Drives a logged-in PassengerTcpService against TcpServer to check two recovery paths, and that
 * both stop once the service is destroyed. In the first, a server that goes silent brings up
 * TcpHandleErrorActivity, which closes itself when the server is back. In the second, a stream
 * closed under the reader makes the link send 0x0101 again at once. After each test the shared
 * static TcpServer and BackendServer are stopped, and the service controller is destroyed unless
 * the test already did so and set it to null.
 */
package ac.mm.android.util.remote.tcp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.activity.TcpHandleErrorActivity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obtano.customer.TestBackend;
import com.obtano.customer.common.activity.MBaseActivity;
import com.obtano.customer.common.service.PassengerTcpService;
import com.obtano.customer.common.service.TcpLinkTest;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.server.BackendServer;
import stub.server.TcpServer;

@RunWith(RobolectricTestRunner.class)
public class TcpServiceTest {
	private ServiceController<PassengerTcpService> link;

	@After
	public void tearDown() {
		if (link != null) link.destroy();
		TcpServer.stop();
		BackendServer.stop();
	}

	/**
	 * Polls the started-activity queue until an Intent for cls appears; getNextStartedActivity
	 * removes what it returns, so Intents for other classes are dropped on the way.
	 */
	private static Intent nextStarted(Class<?> cls) throws Exception {
		final Intent[] next = new Intent[1];
		Application app = RuntimeEnvironment.getApplication();
		TestBackend.await(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent().getClassName().equals(cls.getName()));
		return next[0];
	}

	@Test
	public void silentServerShowsTheTimeoutScreenUntilTheLinkIsBackAndNotAfterTheServiceEnds() throws Exception {
		link = TcpLinkTest.login();
		Application app = RuntimeEnvironment.getApplication();
		// The fake task list puts an MBaseActivity on top of the front task, so ActivityManager
		// reports one of the app's screens as showing.
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(app, MBaseActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));
		TcpService.PULSE_INTERVAL = 1; // the watchdog counts 2 s from the next frame: the pulse reply
		((TcpService) link.get()).sendPulse();
		// Waits until the server has received 0x0102, then stops the server so the link hears
		// nothing more and its watchdog runs out.
		TestBackend.await(() -> TcpServer.received().contains(0x0102));
		TcpServer.stop();

		Intent error = nextStarted(TcpHandleErrorActivity.class);
		assertTrue(error.getStringExtra("content").startsWith("连接服务器超时"));
		// The error screen is built from the very Intent the service started; it must stay open
		// while the server is down.
		Activity screen = Robolectric.buildActivity(TcpHandleErrorActivity.class, error).setup().get();
		assertFalse(screen.isFinishing());
		TcpServer.start(18081);
		// Restarting the server on 18081 must bring the link back, and the error screen must then
		// finish itself.
		TestBackend.await(screen::isFinishing);

		link.destroy();
		link = null;
		while (shadowOf(app).getNextStartedActivity() != null);
		Thread.sleep(2500);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aClosedStreamReconnectsAtOnceButNotAfterTheServiceEnds() throws Exception {
		link = TcpLinkTest.login();
		((TcpService) link.get()).serverReader.close();
		// Waits until the server has received 0x0101 twice, the second one sent after the reader
		// was closed.
		TestBackend.await(() -> Collections.frequency(TcpServer.received(), 0x0101) == 2);

		TcpServer.stop(); // the link retries every RECONNECT_INTERVAL seconds
		Thread.sleep(1000); // its first retry has been refused
		link.destroy();
		link = null;
		TcpServer.start(18081);
		// With the server back up, waits one full RECONNECT_INTERVAL plus one second; the
		// destroyed service must not reconnect and send 0x0101.
		Thread.sleep((TcpService.RECONNECT_INTERVAL + 1) * 1000);
		assertFalse(TcpServer.received().contains(0x0101));
	}
}
