/*
 * Callbacks a connection's listener receives; the task classes call them on the main thread.
 */
package events;

/**
 * 连接监听器，在主线程接收状态、错误与数据回调。
 */
public interface ConnectionListener {
    void onStateChanged();

    void onError();

    void onDataReceived(byte[] data);
}
