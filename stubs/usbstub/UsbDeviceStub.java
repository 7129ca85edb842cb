/*
 * Imitates a USB device connection and manager for tests. IN bulk transfers return bytes queued by
 * send within the timeout, OUT transfers are recorded, and newDevice builds one interface with one
 * bulk IN and one bulk OUT endpoint.
 */
package usbstub;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 替身：USB 设备（不是真实设备）。一个接口、一个批量 IN 与一个批量 OUT 端点；
 * IN 传输在超时内答出排队给它的字节，OUT 传输保存发给它的字节。
 * Robolectric 的 UsbDeviceConnection 影子不分方向，无法扮演会应答的设备，故用此替身。
 */
public final class UsbDeviceStub extends UsbDeviceConnection {
    public final LinkedBlockingQueue<Byte> incoming = new LinkedBlockingQueue<>();  // 设备待发出的字节
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();  // 设备收到的字节
    public UsbInterface claimed;  // 已占用的接口
    public boolean closed = false;

    public UsbDeviceStub(UsbDevice device) {
        super(device);
    }

    public static UsbDevice newDevice() {  // 一个接口，端点 0x81 批量 IN、0x01 批量 OUT
        UsbInterface usbInterface = new UsbInterface(0, 0, "", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 1, 0, 0, 0, "", "", "1.0",
                new UsbConfiguration[]{configuration}, "", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    public void send(byte[] data) {  // 设备发出数据
        for (byte b : data) {
            this.incoming.add(b);
        }
    }

    @Override
    public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (this.closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (this.received) {
                this.received.write(buffer, 0, length);
            }
            return length;
        }
        try {
            Byte first = this.incoming.poll(timeout, TimeUnit.MILLISECONDS);
            if (first == null) {
                return -1;  // 超时
            }
            buffer[0] = first;
            int count = 1;
            Byte next;
            while (count < length && (next = this.incoming.poll()) != null) {
                buffer[count++] = next;
            }
            return count;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Override
    public boolean claimInterface(UsbInterface usbInterface, boolean force) {
        this.claimed = usbInterface;
        return true;
    }

    @Override
    public boolean releaseInterface(UsbInterface usbInterface) {
        if (this.claimed != usbInterface) {
            return false;
        }
        this.claimed = null;
        return true;
    }

    @Override
    public void close() {
        this.closed = true;
    }

    /** 替身：交出该设备连接的 UsbManager；connection 为 null 时表示设备打不开。 */
    public static final class Manager extends UsbManager {
        public final UsbDeviceConnection connection;

        public Manager(Context context, UsbDeviceConnection connection) {
            super(context, null);
            this.connection = connection;
        }

        @Override
        public UsbDeviceConnection openDevice(UsbDevice device) {
            return this.connection;
        }
    }
}
