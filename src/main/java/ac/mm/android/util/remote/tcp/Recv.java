/*
 * Read side of the channel operator pair. io reads from the channel into the buffer and returns
 * the channel's count, which is -1 at end of stream. operate hands OP_READ, the key, the buffer,
 * the timeout and the shared instance to Operation.operate.
 */
package ac.mm.android.util.remote.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

class Recv implements Operator {
   
    public static final Recv operator = new Recv();
    
    /**
     * 执行IO读操作
     */
    public int io(SocketChannel channel, ByteBuffer buffer) throws IOException {
        return channel.read(buffer);
    }

    /**
     * 执行IO读操作
     * 
     * @param key
     * @param buffer
     * @param timeout
     * @throws IOException
     */
    public static final void operate(SelectionKey key, ByteBuffer buffer, long timeout) throws IOException {
        Operation.operate(SelectionKey.OP_READ, key, buffer, timeout, operator);
    }

}
