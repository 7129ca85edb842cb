/*
 * Walks through a Bluetooth connection, printing each result: open, send five bytes and read them
 * back from the shadow socket, ask for status on a helper thread while the shadow device answers
 * with one byte, run the queued main-thread callbacks, then close. The listener only prints what
 * it hears.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import connection.BluetoothConnection;
import events.ConnectionListener;
import settings.ConnectionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Arrays;

/** 示例：打开蓝牙连接，发送字节，查询状态，关闭。设备由 Robolectric 的蓝牙套接字影子扮演。 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {
    @Test
    public void run() throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        config.address = "00:11:22:33:AA:BB";
        config.listener = new ConnectionListener() {
            public void onStateChanged() { System.out.println("listener: state changed"); }
            public void onError() { System.out.println("listener: error"); }
            public void onDataReceived(byte[] data) { System.out.println("listener: data " + Arrays.toString(data)); }
        };
        BluetoothConnection connection = new BluetoothConnection(config);
        System.out.println("open: " + connection.open());
        // The shadow socket is the far end: its sink shows what was sent, and its feeder supplies
        // replies.
        ShadowBluetoothSocket printer = shadowOf(connection.socket);

        connection.sendImmediately(new byte[]{0x1B, 0x40, 'H', 'i', '\n'});
        byte[] got = new byte[5];
        // n is the count actually read, used to print only those bytes.
        int n = printer.getOutputStreamSink().read(got);
        System.out.println("printer received: " + Arrays.toString(Arrays.copyOf(got, n)));

        Thread asker = new Thread(() -> {
            try {
                System.out.println("status: " + connection.readWithTimeout(1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        asker.start();
        // The status byte is written only once readWithTimeout is waiting.
        while (asker.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        printer.getInputStreamFeeder().write(0x12);  // 打印机答一个状态字节
        asker.join();
        shadowOf(Looper.getMainLooper()).idle();  // 主线程回调
        System.out.println("close: " + connection.close());
    }
}
