/*
 * Passes bytes that a Bluetooth reader thread received to the connection's listener on the main
 * thread.
 */
package dispatch;

import connection.BluetoothConnection;
import connection.IoThread;

/**
 * 数据投递任务，在主线程把蓝牙读线程收到的数据交给监听器。
 */
public final class PayloadTask implements Runnable {
    public final IoThread thread;
    public final byte[] data;
    public final int kind;
    public final boolean flag;

    public PayloadTask(IoThread thread, byte[] data, int kind, boolean flag) {
        this.thread = thread;
        this.data = data;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // For any kind other than 29, run does nothing.
        if (this.kind == 29) {  // 蓝牙读线程收到数据
            ((BluetoothConnection) this.thread.connection).listener.onDataReceived(this.data);
        }
    }
}
