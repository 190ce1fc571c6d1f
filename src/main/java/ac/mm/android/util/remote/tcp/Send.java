/*
 * Write side of the channel operator pair. io writes the buffer's remaining bytes to the channel
 * and returns how many were written, which can be fewer than remained. operate hands OP_WRITE and
 * the shared instance to Operation.operate.
 */
package ac.mm.android.util.remote.tcp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

class Send implements Operator {
    
    public static final Send operator = new Send();
    
    /**
     * 执行IO写操作
     */
    public int io(SocketChannel channel, ByteBuffer buffer) throws IOException {
        return channel.write(buffer);
    }
    
    /**
     * 执行IO写操作
     * 
     * @param key
     * @param buffer
     * @param timeout
     * @throws IOException
     */
    public static final void operate(SelectionKey key, ByteBuffer buffer, long timeout) throws IOException {
        Operation.operate(SelectionKey.OP_WRITE, key, buffer, timeout, operator);
    }

}
