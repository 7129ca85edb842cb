/*
 * Test listener shared by the connection tests: it counts state and error callbacks, collects
 * received bytes, and notes whether every callback ran on the main looper. The static helpers
 * drive Robolectric's main looper until a condition holds, and make a pipe's writer thread vanish.
 */
package connection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import events.ConnectionListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

/** 测试用监听器：记录在主线程听到的回调。 */
final class RecordingListener implements ConnectionListener {
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    int stateChanges;
    int errors;
    boolean onMainThread = true;

    @Override
    public void onStateChanged() {
        check();
        stateChanges++;
    }

    @Override
    public void onError() {
        check();
        errors++;
    }

    @Override
    public void onDataReceived(byte[] bytes) {
        check();
        data.write(bytes, 0, bytes.length);
    }

    private void check() {
        // The &= keeps the flag false for good once any callback runs off the main thread.
        onMainThread &= Looper.myLooper() == Looper.getMainLooper();
    }

    /** 运行主线程任务，直到条件成立（至多 5 秒）。 */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The 5-second limit is wall-clock time; each pass runs queued main-thread tasks and then
        // sleeps 10 ms.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checking again makes a timed-out wait fail the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** 设备从随即结束的线程发一个字节，之后的读会失败（管道的写端已死）。 */
    static void writeAndVanish(OutputStream device, int b) throws InterruptedException {
        Thread gone = new Thread(() -> {
            try {
                device.write(b);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        gone.start();
        // join ensures the writer thread is dead before the caller goes on, so a read that finds
        // the pipe empty after this byte fails.
        gone.join();
    }
}
