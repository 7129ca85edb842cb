/*
 * Talks to a USB device over bulk transfers. open asks the UsbManager for a connection, claims
 * interface 0 and picks its bulk IN and OUT endpoints. With a listener it also starts an IoThread
 * in mode 3 to read. Sends run on the caller's thread with a one-second limit, and close stops the
 * reader before releasing the interface and closing the device connection.
 */
package connection;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import core.Connection;
import events.ConnectionListener;
import settings.ConnectionConfig;

import java.io.ByteArrayOutputStream;

/**
 * USB 连接类，通过批量传输端点与设备通信，由读线程在后台读取。
 */
public final class UsbConnection extends Connection {
    public final UsbManager manager;
    public final UsbDevice device;
    public UsbDeviceConnection deviceConnection;
    public UsbInterface usbInterface;
    public UsbEndpoint inEndpoint;  // 批量输入端点
    public UsbEndpoint outEndpoint;  // 批量输出端点
    public final byte[] readBuffer = new byte[128];
    public IoThread readerThread = null;
    public final Object lock = new Object();
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public final ConnectionListener listener;

    public UsbConnection(ConnectionConfig config, UsbManager manager) {
        this.manager = manager;
        // config.address must hold a UsbDevice here, or the cast throws; the config's state is not
        // read.
        this.device = (UsbDevice) config.address;
        this.listener = (ConnectionListener) config.listener;
    }

    public boolean open() {
        UsbDeviceConnection connection = this.manager.openDevice(this.device);
        // When the device cannot be opened, nothing is changed and no reader starts, as the
        // refused case in the tests checks.
        if (connection == null) {
            return false;
        }
        this.usbInterface = this.device.getInterface(0);
        connection.claimInterface(this.usbInterface, true);
        for (int i = 0; i < this.usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = this.usbInterface.getEndpoint(i);
            // Only bulk endpoints are kept; if the interface has more than one in a direction, the
            // last one found wins.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    this.inEndpoint = endpoint;
                } else {
                    this.outEndpoint = endpoint;
                }
            }
        }
        // The connection is stored only after setup, so sendImmediately keeps returning false
        // until open has succeeded.
        this.deviceConnection = connection;
        if (this.listener != null) {
            this.readerThread = new IoThread(this, 3);
            this.readerThread.start();
        }
        return true;
    }

    @Override
    public boolean sendImmediately(byte[] data) {
        if (this.deviceConnection == null || data == null) {
            return false;
        }
        // Success means the whole array went out in one transfer: 3 bytes sent and 3 returned
        // gives true, while a short count or -1 gives false; no exception is thrown.
        return this.deviceConnection.bulkTransfer(this.outEndpoint, data, data.length, 1000) == data.length;
    }

    @Override
    public synchronized boolean close() {
        if (this.readerThread != null) {
            this.readerThread.running = false;
            this.readerThread.interrupt();
            this.readerThread = null;
        }
        // Nulling deviceConnection makes later sends return false and a second close do nothing
        // but return true.
        if (this.deviceConnection != null) {
            this.deviceConnection.releaseInterface(this.usbInterface);
            this.deviceConnection.close();
            this.deviceConnection = null;
        }
        return true;
    }
}
