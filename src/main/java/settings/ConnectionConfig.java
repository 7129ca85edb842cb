/*
 * Plain holder read by a connection at construction; StreamConnection also writes state back on
 * every setState.
 */
package settings;

/**
 * 连接配置，保存地址（蓝牙为地址字符串，USB 为 UsbDevice）、监听器与状态。
 */
public final class ConnectionConfig {
    public Object address;
    public Object listener;
    public int state;
}
