/*
 * Hands bytes read by a reader thread to that connection's listener when run on the main thread,
 * choosing the connection class by kind: 2 means UsbConnection, and any other kind means
 * StreamConnection, a cast that FlowControlConnection also passes.
 */
package connection;

/**
 * 数据接收任务，在主线程把读线程收到的数据交给连接的监听器。
 * kind 0 为流连接，1 为流控连接，2 为 USB 连接。
 */
public final class DataReceivedTask implements Runnable {
    public final IoThread thread;
    public final int kind;
    public final byte[] data;

    public DataReceivedTask(IoThread thread, int kind, byte[] data) {
        this.thread = thread;
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final void run() {
        if (this.kind == 2) {
            ((UsbConnection) this.thread.connection).listener.onDataReceived(this.data);
        } else {
            ((StreamConnection) this.thread.connection).listener.onDataReceived(this.data);
        }
    }
}
