/*
 * Checks the selector-based Send and Recv helpers over a real loopback TCP pair. A send must
 * deliver its whole buffer. A receive must keep waiting until its buffer is full, even when the
 * bytes arrive in two separate writes. A receive that gets no data must end in
 * SocketTimeoutException.
 */
package ac.mm.android.util.remote.tcp;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

public class RecvSendTest {

	@Test
	public void sendsAndReceivesWholeBuffersThenTimesOut() throws Exception {
		ServerSocketChannel server = ServerSocketChannel.open();
		// Port 0 lets the system choose a free port, so the test never clashes with a port already
		// in use.
		server.bind(new InetSocketAddress("127.0.0.1", 0));
		SocketChannel client = SocketChannel.open(server.getLocalAddress());
		SocketChannel peer = server.accept();
		// The client must be non-blocking before register, which throws
		// IllegalBlockingModeException on a blocking channel; interest 0 registers it without
		// waiting for any event yet.
		client.configureBlocking(false);
		Selector selector = Selector.open();
		SelectionKey key = client.register(selector, 0);
		try {
			Send.operate(key, ByteBuffer.wrap("ping".getBytes()), 1000);
			ByteBuffer got = ByteBuffer.allocate(4);
			while (got.hasRemaining())
				peer.read(got);
			assertEquals("ping", new String(got.array()));

			peer.write(ByteBuffer.wrap("po".getBytes()));
			ByteBuffer reply = ByteBuffer.allocate(4);
			// When Recv starts, only "po" is available; the second half arrives 100 ms later from
			// another thread, so a receive that returned early would leave two zero bytes and fail
			// the assert.
			new Thread(() -> {
				try {
					Thread.sleep(100);
					peer.write(ByteBuffer.wrap("ng".getBytes()));
				} catch (Exception e) {
				}
			}).start();
			Recv.operate(key, reply, 2000);
			assertEquals("pong", new String(reply.array()));

			try {
				// Nothing more is written, so a 1-byte receive with a 200 ms limit has to time
				// out.
				Recv.operate(key, ByteBuffer.allocate(1), 200);
				fail();
			} catch (SocketTimeoutException e) {
			}
		} finally {
			client.close();
			peer.close();
			server.close();
			selector.close();
		}
	}
}
