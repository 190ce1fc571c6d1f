/*
 * Unit tests of how the passenger TCP service reads server frames, with no socket involved.
 * frame() builds one frame. receiving() plants the bytes as the service's reader by reflection.
 * writeTo() plants an output stream so the service's reply can be decoded with AppMessage. Each
 * receiveServerMessage call consumes one frame.
 */
package com.obtano.customer.common.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ac.mm.android.util.remote.tcp.TcpService;

import android.content.Intent;

import com.obtano.customer.CustomerApplication;
import com.obtano.customer.common.domain.AppMessage;
import com.obtano.customer.trans.activity.SentCarNotificationActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PassengerTcpServiceTest {

	/** Header: length, cmd, status, seqNo, 32-byte session id (AppMessage). */
	private static byte[] frame(int cmd, int seqNo, byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is 2 length + 2 cmd + 4 status + 4 seqNo + 32 session = 44 bytes. A 2-byte
		// body therefore gives 46, written high byte first as 0x00 0x2E.
		int length = 44 + body.length;
		out.write(length >> 8);
		out.write(length);
		out.write(cmd >> 8);
		out.write(cmd);
		out.writeBytes("0000".getBytes(StandardCharsets.US_ASCII));
		// seqNo takes four big-endian bytes, of which only the low 16 bits are filled. For
		// example, 300 becomes 00 00 01 2C.
		out.writeBytes(new byte[] {0, 0, (byte) (seqNo >> 8), (byte) seqNo});
		// Thirty-two spaces fill the session id field.
		out.writeBytes("                                ".getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(body);
		return out.toByteArray();
	}

	/** Feeds the frames to a service that is not started (no socket, no timers). */
	private PassengerTcpService receiving(byte[]... frames) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] f : frames) all.writeBytes(f);
		PassengerTcpService service = Robolectric.buildService(PassengerTcpService.class).get();
		// serverReader is declared in the superclass TcpService, so the field must be looked up on
		// that class rather than on PassengerTcpService.
		Field reader = TcpService.class.getDeclaredField("serverReader");
		reader.setAccessible(true);
		reader.set(service, new ByteArrayInputStream(all.toByteArray()));
		return service;
	}

	/** Logs the app on and has the service, not started, write its frames to out. */
	public static void writeTo(PassengerTcpService service, OutputStream out) throws Exception {
		CustomerApplication app = (CustomerApplication) RuntimeEnvironment.getApplication();
		app.setLogon(true);
		// The service was only built, never created, so its app field is set by hand before a
		// reply is written.
		Field field = PassengerTcpService.class.getDeclaredField("app");
		field.setAccessible(true);
		field.set(service, app);
		field = TcpService.class.getDeclaredField("writer");
		field.setAccessible(true);
		field.set(service, new PrintStream(out));
	}

	@Test
	public void dispatchPushOpensTheNotificationWithTextAndSeqNo() throws Exception {
		byte[] text = "车已派出".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The body is a 2-byte big-endian text length followed by the UTF-8 text. Four characters
		// of 3 bytes each give 12, making a 14-byte body and a frame length of 58.
		body.write(0);
		body.write(text.length);
		body.writeBytes(text);
		PassengerTcpService service = receiving(frame(0x8202, 300, body.toByteArray()));

		assertEquals(0, service.receiveServerMessage());

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SentCarNotificationActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("车已派出", intent.getStringExtra("content"));
		assertEquals(300, intent.getIntExtra("seqNo", 0));
	}

	@Test
	public void loadPushCarriesItsSeqNoAndTheAckEchoesIt() throws Exception {
		// Only the command and seqNo matter for this push, so a 2-byte zero body is enough.
		PassengerTcpService service = receiving(frame(0x8204, 300, new byte[2]));
		assertEquals(0, service.receiveServerMessage());
		int seqNo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("seqNo", 0);

		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		writeTo(service, sent);
		service.respondNofityLoad(seqNo);
		// The ack bytes are parsed back as an AppMessage to show they carry the pushed seqNo 300.
		assertEquals(300, new AppMessage(sent.toByteArray()).getSeqNo());
	}

	@Test
	public void unknownCommandIsSkippedAndTheNextFrameStillRead() throws Exception {
		PassengerTcpService service = receiving(frame(0x7777, 1, new byte[3]), frame(0x8102, 2, new byte[0]));

		assertEquals(0, service.receiveServerMessage());
		assertEquals(0, service.receiveServerMessage());
		// After both frames the stream is empty, and receiveServerMessage returns -1.
		assertEquals(-1, service.receiveServerMessage());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
