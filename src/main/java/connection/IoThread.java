/*
 * Runs the background read loop for one connection, choosing the loop by mode: 0 for
 * BluetoothConnection, 1 for StreamConnection, 2 for FlowControlConnection and any other value for
 * UsbConnection. Each loop reads into the connection's readBuffer and copies the bytes read into a
 * fresh array. While holding the connection's lock it appends that array to the connection's
 * buffer and calls notifyAll so a waiter such as readWithTimeout wakes, then posts the copy to the
 * main thread. The loops recheck running only between reads, and an exception ends them, posting a
 * task when a listener exists.
 */
package connection;

import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import core.Connection;
import dispatch.DispatchTask;
import dispatch.PayloadTask;
import logging.Logger;
import threading.MainThread;

/**
 * I/O 线程类，负责从连接中读取数据并进行处理。
 * 根据操作模式处理不同类型的连接（蓝牙、流、带流控字符的连接以及 USB），并回调监听器。
 */
public final class IoThread extends Thread {  // 继承自 Thread 类

    public final int mode;  // 操作模式，确定该线程处理的连接类型
    public final Connection connection;  // 连接对象
    /**
     * volatile so that a clear made by close on another thread is seen at the next loop check; it
     * does not end a read that is already blocked.
     */
    public volatile boolean running = true;  // 线程运行状态标记，由其他线程置 false

    public IoThread(Connection connection, int mode) {  // 构造函数，初始化连接对象
        this.mode = mode;  // 设置操作模式
        this.connection = connection;  // 设置连接对象
    }

    @Override
    public final void run() {  // 线程的执行方法，处理数据读取
        switch (this.mode) {  // 根据操作模式进行不同的处理
            case 0:
                try {
                    while (this.running) {  // 当线程正在运行时，持续读取数据
                        Logger.log("", Log.WARN, "");  // 记录调试信息
                        // The cast assumes that mode 0 was paired with a BluetoothConnection.
                        BluetoothConnection bluetooth = (BluetoothConnection) this.connection;
                        bluetooth.bytesRead = bluetooth.inputStream.read(bluetooth.readBuffer);  // 从连接中读取字节数据到缓冲区
                        Logger.log("", Log.WARN, "len..." + bluetooth.bytesRead);  // 记录读取的字节数
                        if (bluetooth.bytesRead > 0) {  // 确保读取的数据有效
                            synchronized (bluetooth.lock) {  // 对锁进行同步，避免并发问题
                                // 将读取到的字节数组复制到 rdBuff 中
                                byte[] rdBuff = new byte[bluetooth.bytesRead];  // 创建一个新的字节数组
                                // The copy is needed because the posted task keeps rdBuff, while
                                // readBuffer is overwritten by the next read.
                                System.arraycopy(bluetooth.readBuffer, 0, rdBuff, 0, bluetooth.bytesRead);  // 复制数据到 rdBuff
                                bluetooth.buffer.write(rdBuff);  // 将数据写入输出流
                                // The sleep and the post below run while the lock is still held,
                                // so a waiter woken here resumes only after both, once the block
                                // exits.
                                bluetooth.lock.notifyAll();  // 通知所有等待的线程

                                // 短暂延迟
                                Thread.sleep(10);  // 休眠 10 毫秒
                                MainThread.post(new PayloadTask(this, rdBuff, 29, false));  // 投递收到的数据

                            }
                        }
                    }
                } catch (Exception e) {  // 捕获异常并处理
                    // Any exception ends the mode-0 loop, including the IOException raised when
                    // close shuts the socket; the listener hears of it through a DispatchTask with
                    // code 24.
                    if (((BluetoothConnection) this.connection).listener != null) {  // 如果监听器不为空
                        MainThread.post(new DispatchTask(this, 24));  // 通知读取异常
                    }
                }

                break;  // 退出 switch 语句

            case 1:
                try {
                    while (this.running) {  // 当线程在运行时，进行循环
                        Logger.log("", Log.WARN, "IoReader thread run...");  // 记录调试信息
                        StreamConnection stream = (StreamConnection) this.connection;
                        // A read that returns 0 is skipped and the loop reads again.
                        stream.bytesRead = stream.inputStream.read(stream.readBuffer);  // 从连接中读取字节数据
                        if (stream.bytesRead > 0) {  // 如果读取成功
                            Logger.log("", Log.WARN, "rend " + stream.bytesRead + " bytes");  // 记录读取的字节数
                            synchronized (stream.lock) {  // 对锁进行同步
                                byte[] rdBuff = new byte[stream.bytesRead];  // 创建一个新的字节数组
                                System.arraycopy(stream.readBuffer, 0, rdBuff, 0, stream.bytesRead);  // 复制数据到 rdBuff
                                stream.buffer.write(rdBuff);  // 将数据写入输出流
                                stream.lock.notifyAll();  // 通知所有等待的线程

                                // 短暂延迟
                                Thread.sleep(10);
                                MainThread.post(new DataReceivedTask(this, 0, rdBuff));  // 通知监听器接收到数据
                            }

                            continue;  // 继续下一次循环
                        }

                        // At end of stream with a listener, ReaderEventTask 0 is posted and the
                        // loop ends. The finally block then also posts ReaderEventTask 1, so the
                        // listener receives both, in that order.
                        if (stream.bytesRead == -1 && stream.listener != null) {  // 读到流结束且监听器不为空
                            MainThread.post(new ReaderEventTask(this, 0));  // 通知监听器流已结束
                            break;  // 流已结束，停止读取
                        }
                    }
                } catch (Exception e) {  // 捕获异常并处理
                    e.printStackTrace();  // 打印异常信息
                    // This break leaves the switch, but the finally block still runs first.
                    break;  // 退出 switch 语句
                } finally {
                    // Runs on every exit from mode 1, normal or exceptional, so the end event is
                    // posted whenever a listener exists.
                    if (((StreamConnection) this.connection).listener != null) {  // 如果监听器不为空
                        MainThread.post(new ReaderEventTask(this, 1));  // 通知监听器读取结束
                    }
                }

                return;

            case 2:
                try {
                    while (this.running) {  // 当线程正在运行时，持续读取数据
                        FlowControlConnection flow = (FlowControlConnection) this.connection;
                        flow.bytesRead = flow.inputStream.read(flow.readBuffer);  // 从连接中读取数据到字节数组
                        if (flow.bytesRead > 0) {  // 如果读取到的数据长度大于0
                            synchronized (flow.lock) {  // 为了线程安全，使用同步块锁定该对象
                                for (int i = 0; i < flow.bytesRead; ++i) {  // 遍历读取的字节数据
                                    // Example: a chunk of 19, 65, 17 first sets paused to true and
                                    // then back to false, so whichever of these two values comes
                                    // last in a chunk decides the flag. The control bytes
                                    // themselves are still copied into buffer.
                                    if (flow.readBuffer[i] == 19) {  // 如果读取的字节为控制符 19
                                        flow.paused = true;  // 设置发送暂时禁用标志
                                    }

                                    if (flow.readBuffer[i] == 17) {  // 如果读取的字节为控制符 17
                                        flow.paused = false;  // 设置发送暂时启用标志，最后一个控制符为准
                                    }
                                }

                                // 处理收到的数据字节
                                byte[] rdBuff = new byte[flow.bytesRead];  // 创建新字节数组以存储接收的数据
                                System.arraycopy(flow.readBuffer, 0, rdBuff, 0, flow.bytesRead);  // 复制数据到新字节数组
                                flow.buffer.write(rdBuff);  // 将数据写入输出流
                                flow.lock.notifyAll();  // 通知所有等待的线程

                                // 短暂延迟
                                Thread.sleep(10);

                                MainThread.post(new DataReceivedTask(this, 1, rdBuff));  // 通知相关监听器进行后续处理
                            }
                        } else if (flow.bytesRead == -1) {  // 流已结束，停止读取
                            break;
                        }
                    }
                } catch (Exception e) {  // 捕获异常并处理
                    if (((FlowControlConnection) this.connection).listener != null) {  // 如果监听器不为空
                        // Mode 2 reports its failures with code 25.
                        MainThread.post(new DispatchTask(this, 25));  // 通知读取异常
                    }
                }

                break;  // 退出 switch 语句

            default:
                try {
                    while (this.running) {  // 当线程正在运行时，持续读取数据
                        UsbConnection usb = (UsbConnection) this.connection;  // 将连接对象转换为 USB 连接类型
                        UsbDeviceConnection deviceConnection = usb.deviceConnection;
                        if (deviceConnection != null) {  // 检查 USB 连接是否存在
                            // bulkTransfer waits at most 200 ms and returns the byte count, or a
                            // negative value on failure or timeout. The check below skips a
                            // negative count, so the loop simply polls again.
                            int byteNum = deviceConnection.bulkTransfer(usb.inEndpoint, usb.readBuffer, usb.readBuffer.length, 200);  // 从 USB 连接读取数据
                            Logger.debug("" + byteNum);  // 打印读取的字节数

                            if (byteNum > 0) {  // 如果读取到数据
                                synchronized (usb.lock) {  // 为了线程安全，使用同步块锁定
                                    byte[] bytes = new byte[byteNum];  // 创建新字节数组以存储接收的数据
                                    System.arraycopy(usb.readBuffer, 0, bytes, 0, byteNum);  // 复制数据到新字节数组
                                    usb.buffer.write(bytes);  // 将数据写入输出流
                                    Logger.log("", Log.WARN, "byteArrayOutputStream write size:" + usb.buffer.size());  // 打印输出流的大小
                                    usb.lock.notifyAll();  // 通知所有等待的线程
                                    // Unlike the other modes, no sleep precedes this post.
                                    MainThread.post(new DataReceivedTask(this, 2, bytes));  // 通知相关监听器进行后续处理
                                }
                            }
                        }
                    }
                } catch (Exception e) {  // 捕获异常并处理
                    // Failures end the USB loop with DispatchTask code 26.
                    if (((UsbConnection) this.connection).listener != null) {  // 如果监听器不为空
                        MainThread.post(new DispatchTask(this, 26));  // 通知读取异常
                    }
                }
        }
    }
}
