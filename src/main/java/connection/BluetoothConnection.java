/*
 * Manages one RFCOMM Bluetooth link to the device whose address comes from the config. open
 * connects and, only when a listener was supplied, starts an IoThread in mode 0. That thread
 * appends incoming bytes to buffer while holding lock. readWithTimeout clears that buffer and
 * sends a request, then either waits on lock for the reader thread or polls the input stream
 * itself, handing the bytes to ResponseParser. Failures and state changes reach the listener as
 * ConnectionTask objects posted to the main thread, and close stops the reader before releasing
 * the socket and streams.
 */
package connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import core.Connection;
import events.ConnectionListener;
import logging.Logger;
import protocol.ResponseParser;
import settings.ConnectionConfig;
import threading.MainThread;
import util.Enums;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 蓝牙连接类，处理与蓝牙设备的连接、数据通信和状态管理。
 * 该类继承自 Connection，并实现了具体的蓝牙连接逻辑。
 */
public final class BluetoothConnection extends Connection {  // 继承自 Connection 类
    public BluetoothAdapter adapter = null;  // 蓝牙适配器
    ArrayList<BluetoothDevice> pairedDevices = new ArrayList<>();  // 存储蓝牙设备的列表
    /**
     * Kept equal to config.state by setState; close resets it to 0 without notifying the listener.
     */
    public int state = 0;  // 连接状态
    public BluetoothDevice device;  // 目标蓝牙设备
    public BluetoothSocket socket;  // 蓝牙套接字
    public String address;  // 蓝牙设备地址
    /**
     * Written by the mode-0 IoThread with the byte count of its latest read into readBuffer, so
     * each read brings in at most 128 bytes.
     */
    public int bytesRead = -1;  // 读取到的字节数
    public final byte[] readBuffer = new byte[128];  // 用于读取数据的缓冲区
    public IoThread readerThread = null;  // 读线程
    public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");  // 串口服务 (SPP) UUID
    /**
     * Guards buffer between the reader thread, which appends to it and calls notifyAll, and
     * readWithTimeout, which clears it, waits on it and copies it.
     */
    public final Object lock = new Object();  // 用于线程同步的锁对象
    public ConnectionConfig config;  // 配置对象
    public final ByteArrayOutputStream buffer;  // 数据缓冲区输出流
    public final ConnectionListener listener;  // 监听器，用于处理连接相关事件

    public BluetoothConnection(ConnectionConfig config) {  // 构造函数，初始化配置
        this.buffer = new ByteArrayOutputStream();  // 初始化字节数组输出流
        this.config = config;  // 设置配置
        // Because of these casts, config.address must hold a String and config.listener a
        // ConnectionListener or null, otherwise construction fails with ClassCastException.
        this.address = (String) config.address;  // 从配置中获取设备地址
        this.listener = (ConnectionListener) config.listener;  // 获取监听器
        this.state = config.state;  // 从配置中获取连接状态
    }

    public final boolean open() {  // 打开蓝牙连接，有监听器时启动读线程
        try {
            this.adapter = BluetoothAdapter.getDefaultAdapter();
            this.device = this.adapter.getRemoteDevice(this.address);
            this.socket = this.device.createRfcommSocketToServiceRecord(sppUuid);
            this.socket.connect();
            this.inputStream = this.socket.getInputStream();
            this.outputStream = this.socket.getOutputStream();
            // Without a listener no reader thread exists, so readWithTimeout falls back to polling
            // inputStream directly.
            if (this.listener != null) {
                this.readerThread = new IoThread(this, 0);
                this.readerThread.start();
            }
            return true;
        } catch (IOException e) {
            // Any connect or stream failure is logged and reported as false, and fields assigned
            // before the failure stay assigned.
            Logger.log("", Log.WARN, "open error" + e);
            return false;
        }
    }

    @Override
    public final synchronized boolean close() {  // 关闭蓝牙连接
        // 清理资源并重置状态
        this.config = null;  // 清空配置
        this.state = 0;  // 重置状态
        if (this.adapter != null) {  // 如果蓝牙适配器不为空
            this.adapter = null;  // 清空适配器
        }

        // The reader is flagged and interrupted first, but its blocking read only returns once the
        // socket below is closed. Closing makes that read throw, and the thread ends through its
        // exception path.
        if (this.readerThread != null) {  // 如果读线程不为空
            this.readerThread.running = false;  // 设置读线程为非运行状态
            this.readerThread.interrupt();  // 中断读线程
            this.readerThread = null;  // 清空读线程引用
        }

        // If any close in this block throws, the later streams stay open, address is kept and
        // false is returned.
        try {
            if (this.socket != null) {  // 如果套接字不为空
                this.socket.close();  // 关闭套接字
            }

            if (this.device != null) {  // 如果设备不为空
                this.device = null;  // 清空设备引用
            }

            if (this.inputStream != null) {  // 如果输入流不为空
                this.inputStream.close();  // 关闭输入流
            }

            if (this.outputStream != null) {  // 如果输出流不为空
                this.outputStream.close();  // 关闭输出流
            }

            if (this.buffer != null) {  // 如果缓冲区不为空
                this.buffer.close();  // 关闭缓冲区
            }

            this.address = null;  // 清空地址
            Logger.log("", Log.WARN, "close success");  // 打印关闭成功信息
            return true;
        } catch (IOException e) {  // 捕获 IO 异常
            Logger.log("", Log.WARN, "close error" + e);  // 打印关闭错误信息
            return false;  // 返回关闭失败
        }
    }

    @Override
    public final boolean sendImmediately(byte[] data) throws IOException {  // 立即发送数据
        // A null socket, stream or data is reported as false rather than as an exception.
        if (this.socket != null && this.outputStream != null && data != null) {  // 确保套接字、输出流和数据都不为空
            try {
                this.outputStream.write(data, 0, data.length);  // 将数据写入输出流
                this.outputStream.flush();  // 刷新输出流，确保数据发送完成
                return true;  // 返回发送成功
            } catch (IOException e) {  // 捕获 IO 异常
                Log.e("", "Exception occur while sending data immediately: ", e);  // 打印异常信息
                if (this.listener != null) {  // 如果监听器不为空
                    // Kind 4 falls to the default branch of ConnectionTask.run, which calls
                    // listener.onError on the main thread; the exception is still rethrown to the
                    // caller.
                    MainThread.post(new ConnectionTask(this, 4));  // 通知任务处理
                }

                throw e;  // 抛出异常
            }
        } else {
            return false;  // 返回发送失败
        }
    }

    public final int readWithTimeout(int type) throws IOException {  // 发送请求并读取数据
        int readlen = -1;  // 初始化读取长度
        // Type 0 skips both sending and reading and returns -1.
        if (type != 0) {  // 如果 type 不为 0
            synchronized (this.lock) {  // 为线程安全，锁定对象
                // Discarding bytes left over from earlier traffic keeps them from being parsed as
                // the reply to this request.
                if (this.buffer.size() > 0) {  // 如果缓冲区大小大于 0
                    this.buffer.reset();  // 重置缓冲区
                }
            }

            // 发送读取请求
            switch (Enums.ordinal(type)) {  // 根据 type 的序号发送不同请求
                case 0:
                    this.sendImmediately(new byte[]{});  // 发送空数据
                    break;
                case 1:
                    this.sendImmediately(new byte[]{});  // 发送空数据
                    break;
                case 2:
                    this.sendImmediately(new byte[]{});  // 发送空数据
                    break;
                case 3:
                    this.sendImmediately("".getBytes());  // 发送字符串数据
            }

            byte[] iobuff = null;  // 初始化缓冲区
            // elapsedRealtime is monotonic, so wall clock changes do not stretch or shorten the
            // 2000 ms window.
            long deadline = SystemClock.elapsedRealtime() + 2000L;  // 设置截止时间
            if (this.readerThread == null) {  // 如果读线程为空
                do {
                    // Example: if 5 bytes become available after about 300 ms, iobuff is sized 5
                    // on that pass and read fills it. readlen becomes positive and the loop ends;
                    // otherwise the loop sleeps 100 ms and retries until the deadline.
                    if (this.inputStream != null && this.inputStream.available() > 0) {  // 如果输入流有可读取数据
                        if (iobuff == null) {  // 如果缓冲区为空
                            iobuff = new byte[this.inputStream.available()];  // 创建缓冲区
                        }

                        readlen = this.inputStream.read(iobuff);  // 读取数据
                    }

                    if (readlen > 0) {  // 如果读取成功
                        break;  // 跳出循环
                    }

                    try {
                        Thread.sleep(100L);  // 线程休眠 100 毫秒
                    } catch (InterruptedException e) {  // 捕获中断异常
                    }
                } while(deadline > SystemClock.elapsedRealtime());  // 循环直到超时
            } else {
                synchronized (this.lock) {  // 锁定对象以保证线程安全
                    // Type 4 always waits out the whole window, so every chunk the reader appends
                    // in those 2 seconds is collected. wait releases lock, which lets the reader
                    // thread write in the meantime.
                    if (type == 4) {  // 如果 type 为 4，等待到截止时间
                        while(deadline > SystemClock.elapsedRealtime()) {  // 循环直到超时
                            try {
                                this.lock.wait(1000L);  // 等待 1 秒
                            } catch (InterruptedException e) {  // 捕获中断异常
                            }
                        }
                    } else {
                        // Other types stop at the first data, woken by the reader's notifyAll or
                        // rechecking every 500 ms.
                        while(this.buffer.size() == 0 && deadline > SystemClock.elapsedRealtime()) {  // 如果缓冲区为空并且未超时
                            try {
                                this.lock.wait(500L);  // 等待 0.5 秒
                            } catch (InterruptedException e) {  // 捕获中断异常
                            }
                        }
                    }

                    if (this.buffer != null && this.buffer.size() > 0) {  // 如果缓冲区有数据
                        readlen = this.buffer.size();  // 获取缓冲区大小
                        iobuff = this.buffer.toByteArray();  // 获取缓冲区数据
                    }
                }
            }

            // The parser's result is returned only when some bytes arrived; otherwise -1 signals
            // that nothing came before the deadline.
            if (readlen > 0) {
                return ResponseParser.parse(type, iobuff);  // 处理读取的数据
            }
        }
        return -1;  // 未读取到数据
    }

    public final void notifyConnectionLost() {  // 通知连接丢失
        if (this.listener != null) {  // 如果监听器不为空
            // Posted as kind 3, which ConnectionTask.run handles by touching the listener without
            // invoking any of its callbacks.
            MainThread.post(new ConnectionTask(this, 3));  // 通知任务处理
        }
    }

    public final void setState(int newState) {  // 设置连接状态
        this.state = newState;  // 更新状态
        // close sets config to null, so this call relies on the connection not having been closed
        // yet.
        this.config.state = newState;  // 更新配置中的状态

        if (this.listener != null) {  // 如果监听器不为空
            // Kind 2 makes ConnectionTask call listener.onStateChanged on the main thread.
            MainThread.post(new ConnectionTask(this, 2));  // 通知任务处理
        }
    }
}
