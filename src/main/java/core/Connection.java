/*
 * Base for all connections, with subclasses implementing send and close. StreamConnection fills
 * the two stream fields; UsbConnection leaves them null.
 */
package core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 连接抽象基类，持有输入输出流，子类实现发送与关闭。
 */
public abstract class Connection {
    public InputStream inputStream;  // 输入流
    public OutputStream outputStream;  // 输出流

    public abstract boolean close();

    public abstract boolean sendImmediately(byte[] data) throws IOException;
}
