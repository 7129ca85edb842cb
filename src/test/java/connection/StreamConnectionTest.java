/*
 * Tests StreamConnection and FlowControlConnection over two Java pipes: bytes written to deviceOut
 * come out of the connection's input, and bytes the connection writes reach deviceIn. The cases
 * check delivery to the listener and buffer, end of stream, sending and send failure, holding
 * sends between XOFF and XON, and read failure under flow control.
 */
package connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import settings.ConnectionConfig;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StreamConnectionTest {
    private final RecordingListener listener = new RecordingListener();
    private final ConnectionConfig config = new ConnectionConfig();
    private final PipedOutputStream deviceOut = new PipedOutputStream();  // 设备发往连接
    private final PipedInputStream deviceIn = new PipedInputStream();  // 设备收到的
    private PipedInputStream input;
    private PipedOutputStream output;

    @Before
    public void setUp() throws IOException {
        config.listener = listener;
        // A non-zero starting state makes the reset to 0 at end of stream visible in both the
        // connection and the config.
        config.state = 2;
        // Connecting the pipes here pairs each device end with the connection end passed to the
        // constructor.
        input = new PipedInputStream(deviceOut);
        output = new PipedOutputStream(deviceIn);
    }

    @Test
    public void receivedBytesReachListenerAndBuffer() throws Exception {
        StreamConnection connection = new StreamConnection(config, input, output);
        connection.open();
        deviceOut.write(new byte[]{4, 5, 6});
        RecordingListener.await(() -> listener.data.size() == 3);
        assertArrayEquals(new byte[]{4, 5, 6}, listener.data.toByteArray());
        // The received bytes must appear both at the listener and in the connection's buffer.
        assertArrayEquals(new byte[]{4, 5, 6}, connection.buffer.toByteArray());
        assertTrue(listener.onMainThread);
        connection.close();
    }

    @Test
    public void endOfStreamStopsReaderAndResetsState() throws Exception {
        StreamConnection connection = new StreamConnection(config, input, output);
        connection.open();
        IoThread reader = connection.readerThread;
        // Closing the writer end makes the connection's input report end of stream.
        deviceOut.close();
        reader.join(2000);  // 不靠主线程也要停
        assertFalse(reader.isAlive());
        // The state notice arrives only once the main looper runs, so await is used here, and
        // exactly one notice is expected.
        RecordingListener.await(() -> listener.stateChanges == 1);
        assertEquals(0, connection.state);
        assertEquals(0, config.state);
    }

    @Test
    public void sendWritesAndFailedSendTellsListener() throws Exception {
        StreamConnection connection = new StreamConnection(config, input, output);
        // There is no open here, so no reader competes for the streams; the two bytes must reach
        // the device end in order.
        assertTrue(connection.sendImmediately(new byte[]{9, 8}));
        assertEquals(9, deviceIn.read());
        assertEquals(8, deviceIn.read());
        // Closing the reading end makes the next pipe write throw, which must reach the caller and
        // produce one listener error.
        deviceIn.close();
        assertThrows(IOException.class, () -> connection.sendImmediately(new byte[]{1}));
        RecordingListener.await(() -> listener.errors == 1);
    }

    @Test
    public void flowControlHoldsSendBetweenXoffAndXon() throws Exception {
        FlowControlConnection connection = new FlowControlConnection(config, input, output);
        connection.open();
        deviceOut.write(new byte[]{19});  // XOFF
        // Waiting on paused rather than on data ensures the reader has handled XOFF before the
        // send starts.
        RecordingListener.await(() -> connection.paused);
        Thread sender = new Thread(() -> {
            try {
                connection.sendImmediately(new byte[]{42});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        sender.start();
        // After 300 ms the sender must still be blocked, and the device must have received
        // nothing.
        sender.join(300);
        assertTrue(sender.isAlive());
        assertEquals(0, deviceIn.available());
        deviceOut.write(new byte[]{17});  // XON
        // XON wakes the sender, which then writes 42.
        sender.join(2000);
        assertEquals(42, deviceIn.read());
        RecordingListener.await(() -> listener.data.size() == 2);
        // The control bytes also reach the listener as ordinary data.
        assertArrayEquals(new byte[]{19, 17}, listener.data.toByteArray());
        IoThread reader = connection.readerThread;
        deviceOut.close();
        reader.join(2000);  // 流结束后读线程退出
        assertFalse(reader.isAlive());
    }

    @Test
    public void flowControlReadFailureTellsListener() throws Exception {
        FlowControlConnection connection = new FlowControlConnection(config, input, output);
        connection.open();
        // A read failure on a flow-controlled connection must still reach the listener as exactly
        // one error.
        RecordingListener.writeAndVanish(deviceOut, 1);
        RecordingListener.await(() -> listener.errors == 1);
    }
}
