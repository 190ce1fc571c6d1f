/*
 * Drives a non-blocking SocketChannel transfer: the Operator moves bytes while it can, and when it
 * stalls the loop waits on the key's selector, all within one overall deadline.
 */
package ac.mm.android.util.remote.tcp;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

final class Operation {

	/**
	 * Repeats the operator until the buffer has no room/data left, waiting on the key's selector
	 * for op whenever the channel is not ready.
	 * 
	 * @param timeout milliseconds for the whole transfer
	 * @throws SocketTimeoutException when the time runs out first
	 * @throws EOFException when the peer closes the stream first
	 */
	static void operate(int op, SelectionKey key, ByteBuffer buffer, long timeout,
			Operator operator) throws IOException {
		SocketChannel channel = (SocketChannel) key.channel();
		Selector selector = key.selector();
		long deadline = System.currentTimeMillis() + timeout;
		key.interestOps(op);
		try {
			while (buffer.hasRemaining()) {
				int n = operator.io(channel, buffer);
				if (n < 0) {
					throw new EOFException();
				}
				if (n > 0) {
					continue;
				}
				long left = deadline - System.currentTimeMillis();
				// Example: with a timeout of 5000 ms and a stall after 1200 ms, select gets left =
				// 3800; select returning 0 means no readiness arrived in time.
				if (left <= 0 || selector.select(left) == 0) {
					throw new SocketTimeoutException();
				}
				// Clearing the selected keys lets the next select report this key as newly ready.
				selector.selectedKeys().clear();
			}
		} finally {
			// Interest is reset even on failure, so an idle key doesn't keep waking the selector.
			key.interestOps(0);
		}
	}

}
