package ac.mm.android.util.remote.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * One read or write step on a non-blocking channel, driven by Operation.operate.
 */
interface Operator {

	/**
	 * @return bytes moved, 0 when the channel is not ready, -1 at end of stream
	 */
	int io(SocketChannel channel, ByteBuffer buffer) throws IOException;

}
