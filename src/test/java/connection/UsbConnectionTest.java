/*
 * Tests UsbConnection against UsbDeviceStub, which queues the bytes the device sends, records the
 * bytes it receives, and tracks interface claims and closing. The cases cover endpoint discovery,
 * a device that cannot be opened, delivery of received bytes, sending, and close.
 */
package connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.ConnectionConfig;
import usbstub.UsbDeviceStub;

@RunWith(RobolectricTestRunner.class)
public class UsbConnectionTest {
    private final RecordingListener listener = new RecordingListener();
    private final ConnectionConfig config = new ConnectionConfig();
    private UsbDeviceStub device;
    private UsbConnection connection;

    @Before
    public void setUp() {
        // config.address and the stub's own device are separate objects built the same way; the
        // stub manager hands out its connection for any device.
        config.address = UsbDeviceStub.newDevice();
        config.listener = listener;
        device = new UsbDeviceStub(UsbDeviceStub.newDevice());
        connection = new UsbConnection(config, new UsbDeviceStub.Manager(RuntimeEnvironment.getApplication(), device));
    }

    @Test
    public void openFindsBulkEndpoints() {
        assertTrue(connection.open());
        // The stub device lists bulk IN 0x81 before bulk OUT 0x01, and open must assign them by
        // direction.
        assertEquals(UsbConstants.USB_DIR_IN, connection.inEndpoint.getDirection());
        assertEquals(UsbConstants.USB_DIR_OUT, connection.outEndpoint.getDirection());
        assertEquals(connection.usbInterface, device.claimed);
        connection.close();

        // A manager holding null makes openDevice fail, so open must return false and start no
        // reader.
        UsbConnection refused = new UsbConnection(config, new UsbDeviceStub.Manager(RuntimeEnvironment.getApplication(), null));
        assertFalse(refused.open());
        assertNull(refused.readerThread);
    }

    @Test
    public void receivedBytesReachListenerAndBuffer() throws Exception {
        connection.open();
        // Bytes queued on the stub are returned by its bulk IN transfer to the reader thread, then
        // reach the listener and the buffer.
        device.send(new byte[]{7, 8, 9});
        RecordingListener.await(() -> listener.data.size() == 3);
        assertArrayEquals(new byte[]{7, 8, 9}, listener.data.toByteArray());
        assertArrayEquals(new byte[]{7, 8, 9}, connection.buffer.toByteArray());
        assertTrue(listener.onMainThread);
        connection.close();
    }

    @Test
    public void sendReachesTheDevice() {
        connection.open();
        // The stub records OUT transfers, so the device must hold exactly these three bytes.
        assertTrue(connection.sendImmediately(new byte[]{0x10, 0x04, 1}));
        assertArrayEquals(new byte[]{0x10, 0x04, 1}, device.received.toByteArray());
        connection.close();
    }

    @Test
    public void closeStopsReaderAndReleasesDevice() throws Exception {
        connection.open();
        IoThread reader = connection.readerThread;
        assertTrue(connection.close());
        reader.join(2000);
        assertFalse(reader.isAlive());
        // close must have released the claimed interface and closed the device connection.
        assertNull(device.claimed);
        assertTrue(device.closed);
        // With the device connection gone, send returns false instead of throwing.
        assertFalse(connection.sendImmediately(new byte[]{1}));
    }
}
