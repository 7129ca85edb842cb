/*
 * Tells the listener of a reader thread's connection about a read failure on the main thread,
 * choosing the connection class by kind.
 */
package dispatch;

import connection.BluetoothConnection;
import connection.FlowControlConnection;
import connection.IoThread;
import connection.UsbConnection;

/**
 * 读异常任务，在主线程通知读线程所属连接的监听器出错。
 */
public final class DispatchTask implements Runnable {
    public final IoThread thread;
    public final int kind;

    public DispatchTask(IoThread thread, int kind) {
        this.thread = thread;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 24:  // 蓝牙
                ((BluetoothConnection) this.thread.connection).listener.onError();
                break;
            case 25:  // 流控
                ((FlowControlConnection) this.thread.connection).listener.onError();
                break;
            // Any kind other than 24 or 25 is treated as USB, so the thread's connection must then
            // be a UsbConnection or the cast throws.
            default:  // USB
                ((UsbConnection) this.thread.connection).listener.onError();
        }
    }
}
