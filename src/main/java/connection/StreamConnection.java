/*
 * Talks to a device through caller-supplied streams. open starts an IoThread in readMode only when
 * a listener exists; sends write and flush on the caller's thread; listener notices are always
 * posted to the main thread. State is kept both here and in the ConnectionConfig. Subclasses
 * change only the read mode and gate the send, and close stops the reader before closing the
 * streams.
 */
package connection;

import android.util.Log;

import core.Connection;
import events.ConnectionListener;
import logging.Logger;
import settings.ConnectionConfig;
import threading.MainThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 流连接类，通过调用方给出的输入输出流与设备通信，由读线程在后台读取。
 */
public class StreamConnection extends Connection {
    public int state;  // 连接状态
    public int bytesRead = -1;  // 读取到的字节数
    public final byte[] readBuffer = new byte[128];  // 读缓冲区
    public IoThread readerThread = null;  // 读线程
    public final Object lock = new Object();  // 线程同步锁
    public final ConnectionConfig config;
    /**
     * Received bytes collect here as well as going to the listener; the tests expect the same
     * bytes in both.
     */
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();  // 收到的数据
    public final ConnectionListener listener;

    public StreamConnection(ConnectionConfig config, InputStream input, OutputStream output) {
        this.config = config;
        this.listener = (ConnectionListener) config.listener;
        // The starting state comes from the config, for example 2 in the tests, and setState keeps
        // the two in step afterwards.
        this.state = config.state;
        this.inputStream = input;
        this.outputStream = output;
    }

    int readMode() {  // IoThread 的读取模式
        return 1;
    }

    public final void open() {  // 有监听器时启动读线程
        // Without a listener no reader runs, so received bytes stay in the input stream for the
        // caller to read.
        if (this.listener != null) {
            this.readerThread = new IoThread(this, this.readMode());
            this.readerThread.start();
        }
    }

    @Override
    public boolean sendImmediately(byte[] data) throws IOException {
        // A null stream or null data fails quietly with false and sends no listener notice.
        if (this.outputStream == null || data == null) {
            return false;
        }
        try {
            this.outputStream.write(data);
            this.outputStream.flush();
            return true;
        } catch (IOException e) {
            if (this.listener != null) {
                MainThread.post(new HandlerTask(this, 4));  // 通知发送失败
            }
            // The exception is rethrown after the notice is queued, so the caller still sees the
            // failure.
            throw e;
        }
    }

    public final void setState(int newState) {
        this.state = newState;
        this.config.state = newState;
        if (this.listener != null) {
            MainThread.post(new HandlerTask(this, 2));
        }
    }

    @Override
    public final synchronized boolean close() {
        // Clearing running and then interrupting stops the reader; nulling the field makes a
        // second close skip this step.
        if (this.readerThread != null) {
            this.readerThread.running = false;
            this.readerThread.interrupt();
            this.readerThread = null;
        }
        try {
            this.inputStream.close();
            this.outputStream.close();
            return true;
        } catch (IOException e) {
            // A failure closing either stream is logged as a warning with an empty tag and
            // reported as false.
            Logger.log("", Log.WARN, "close error" + e);
            return false;
        }
    }
}
