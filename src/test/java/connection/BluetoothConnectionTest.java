/*
 * Exercises BluetoothConnection under Robolectric, with the shadow Bluetooth socket acting as the
 * device: its output sink shows what the connection wrote, and its input feeder supplies what the
 * connection reads. The tests cover exact sends, status queries with and without a reply or a
 * reader thread, delivery of received bytes and state changes to the listener on the main thread,
 * errors after a failed read or write, and close. RecordingListener.await runs the main-thread
 * callbacks by idling the main looper.
 */
package connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;

import settings.ConnectionConfig;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {
    private final RecordingListener listener = new RecordingListener();
    private ConnectionConfig config;

    @Before
    public void setUp() {
        config = new ConnectionConfig();
        // Every test gets a fresh config with a device address and the recording listener, so open
        // starts a reader unless a test clears the listener.
        config.address = "00:11:22:33:AA:BB";
        config.listener = listener;
    }

    private BluetoothConnection open() {
        BluetoothConnection connection = new BluetoothConnection(config);
        assertTrue(connection.open());
        return connection;
    }

    private static ShadowBluetoothSocket device(BluetoothConnection connection) {
        return shadowOf(connection.socket);
    }

    @Test
    public void sendsExactlyTheBytes() throws Exception {
        BluetoothConnection connection = open();
        assertTrue(connection.sendImmediately(new byte[]{0x1B, 0x40, 7}));
        byte[] got = new byte[3];
        // The sink must yield exactly the three bytes sent, in order.
        assertEquals(3, device(connection).getOutputStreamSink().read(got));
        assertArrayEquals(new byte[]{0x1B, 0x40, 7}, got);
        // A null payload is refused with false rather than an exception.
        assertFalse(connection.sendImmediately(null));
        connection.close();
    }

    /** 在另一线程查询状态，等它进入等待后由设备应答。 */
    private static int query(BluetoothConnection connection, int type, byte[] reply) throws Exception {
        // The starting value matches no expected result, so a query thread that died leaves a
        // value every assertion rejects.
        AtomicInteger status = new AtomicInteger(Integer.MIN_VALUE);
        Thread asker = new Thread(() -> {
            try {
                status.set(connection.readWithTimeout(type));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        asker.start();
        // Waiting for TIMED_WAITING makes sure readWithTimeout is already waiting before the reply
        // is written or the clock moves.
        while (asker.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        if (reply != null) {
            device(connection).getInputStreamFeeder().write(reply);
        } else {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3));  // Robolectric 的时钟不自己走
        }
        asker.join();
        return status.get();
    }

    @Test
    public void queryAnswersTheDeviceStatus() throws Exception {
        BluetoothConnection connection = open();
        // (byte) 0x92 is -110 as a signed byte, yet the query must give 146, the unsigned value of
        // the first reply byte; the second byte takes no part in the result.
        assertEquals(0x92, query(connection, 1, new byte[]{(byte) 0x92, 1}));
        assertEquals(-1, query(connection, 2, null));  // 2 秒内无应答
        // Type 0 must give -1 on the test thread without any clock advance, so no helper thread is
        // needed.
        assertEquals(-1, connection.readWithTimeout(0));
        connection.close();
    }

    @Test
    public void queryWithoutListenerPollsTheStream() throws Exception {
        config.listener = null;
        BluetoothConnection connection = open();
        // Without a listener, open starts no reader, so the byte written next stays in the stream;
        // it is written before the query, so the query can run on the test thread.
        assertNull(connection.readerThread);
        device(connection).getInputStreamFeeder().write(5);
        assertEquals(5, connection.readWithTimeout(3));
        connection.close();
    }

    @Test
    public void receivedBytesReachTheListener() throws Exception {
        BluetoothConnection connection = open();
        device(connection).getInputStreamFeeder().write(new byte[]{1, 2, 3});
        // await keeps idling the main looper until all three bytes have been delivered, whether
        // they arrive in one callback or several.
        RecordingListener.await(() -> listener.data.size() == 3);
        assertArrayEquals(new byte[]{1, 2, 3}, listener.data.toByteArray());
        assertTrue(listener.onMainThread);
        connection.close();
    }

    @Test
    public void setStateStoresAndNotifies() throws Exception {
        BluetoothConnection connection = open();
        connection.setState(3);
        assertEquals(3, connection.state);
        assertEquals(3, config.state);
        // Exactly one state notice is expected, posted by setState.
        RecordingListener.await(() -> listener.stateChanges == 1);
        connection.close();
    }

    @Test
    public void failedSendAndReadTellTheListener() throws Exception {
        BluetoothConnection connection = open();
        // The byte is delivered first; then the read against the dead writer fails, giving one
        // error and one byte of data.
        RecordingListener.writeAndVanish(device(connection).getInputStreamFeeder(), 9);
        RecordingListener.await(() -> listener.errors == 1);
        assertEquals(1, listener.data.size());

        // Closing the sink makes the next write fail, and sendImmediately must rethrow and still
        // report a second error to the listener.
        device(connection).getOutputStreamSink().close();
        assertThrows(IOException.class, () -> connection.sendImmediately(new byte[]{1}));
        RecordingListener.await(() -> listener.errors == 2);
        connection.close();
    }

    @Test
    public void closeStopsTheReaderAndClosesTheStreams() throws Exception {
        BluetoothConnection connection = open();
        IoThread reader = connection.readerThread;
        // The stream is kept before close so the test can check afterwards that reading it throws.
        InputStream input = connection.inputStream;
        assertTrue(connection.close());
        // The time limit on join keeps the test from hanging if the reader does not stop.
        reader.join(2000);
        assertFalse(reader.isAlive());
        assertNull(connection.readerThread);
        assertThrows(IOException.class, input::read);
    }
}
