/*
 * Blocks each send while the device has paused output with XOFF, then writes through the ordinary
 * stream send. The reader thread, started with mode 2, sets paused when it sees XOFF (as the tests
 * show) and wakes waiters on the shared lock when it sees XON.
 */
package connection;

import settings.ConnectionConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 带 XON/XOFF 流控的流连接，设备发 XOFF 后发送等待，收到 XON 后继续。
 */
public final class FlowControlConnection extends StreamConnection {
    public boolean paused = false;  // 收到 XOFF 后为 true

    public FlowControlConnection(ConnectionConfig config, InputStream input, OutputStream output) {
        super(config, input, output);
    }

    @Override
    int readMode() {
        return 2;
    }

    @Override
    public boolean sendImmediately(byte[] data) throws IOException {
        synchronized (this.lock) {
            // The loop checks paused again after every wake-up, so a wake-up that comes while
            // paused is still true just waits again.
            while (this.paused) {  // 读线程收到 XON 时 notifyAll
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    // An interrupted wait gives false and nothing is written.
                    return false;
                }
            }
        }
        return super.sendImmediately(data);
    }
}
