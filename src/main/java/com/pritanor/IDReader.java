/*
 * Finds supported USB ID-card readers and an OCR camera, opens them through Android's UsbManager,
 * and passes their file descriptors to the native "idreader" library. Each private
 * Check...Description method first asks native code whether it already holds a descriptor for its
 * device class. Only if it does not, the method scans the USB device list for matching
 * vendor/product IDs, opens the first device that has permission, and hands its descriptor to the
 * matching Set...FD call. The opened connection is kept in a field per device class and is closed
 * before a replacement is opened. Connected tries the HID class before the Sdt class, and
 * OcrCameraConnected handles the camera on its own.
 */
package com.pritanor;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;

public class IDReader {
    /**
     * Holds the open connection whose descriptor was passed to SetHidFD; it is replaced only when
     * a later scan opens a HID device again.
     */
    private UsbDeviceConnection HidConnection;
    private UsbDeviceConnection OcrCameraConnection;
    private UsbDeviceConnection SdtConnection;

    /**
     * The Check...FD calls return a value of 0 or more when native code already holds a descriptor
     * for that class; the Java scanners treat a negative value as the signal to rescan.
     */
    public static native int SetHidFD(int fd);
    public static native int SetSdtFD(int fd);
    public static native int SetOcrCameraFD(int fd);
    public static native int CheckHidFD();
    public static native int CheckSdtFD();
    public static native int CheckOcrCameraFD();

    public static native int ServiceStart(String path);
    public static native int ServiceStop();

    /**
     * Lets WebView script call the native library with a JSON string and get its string reply.
     */
    @JavascriptInterface
    public native String WebSocketAPI(String jsonString);

    /**
     * Accepts exactly the IDs the three private scanners look for, so readerService only requests
     * permission for devices this class can open; the lists here and in the scanners must stay
     * equal. Example: VID 0x0400 with PID 0xC35A matches the second test and returns true.
     */
    public static boolean CompareReaderID(int VendorID, int ProductID) {
        if (VendorID == 0x0102 && (ProductID == 0x0001 || ProductID == 0x0002 || ProductID == 0x0101)) {
            //Hid类设备
            return true;
        }
        if (VendorID == 0x0400 && ProductID == 0xC35A) {
            //Sdt类设备
            return true;
        }
        if (VendorID == 0x2207 && ProductID == 0x19) {
            //OcrCamera类设备
            return true;
        }
        return false;
    }

    //Hid类设备的处理
    private int CheckHidDescription(UsbManager usbManager) {
        //判断是否已经自动连接了读卡器
        int fd = CheckHidFD();
        // When native code already holds a descriptor, no scan runs and HidConnection is left as
        // it is.
        if (fd >= 0) return fd;

        // CheckHidFD may return any negative value, so fd is reset to give callers -1 when no
        // device opens.
        fd = -1;
        //扫描当前usb列表中VID/PID匹配的设备
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == 0x0102 && (device.getProductId() == 0x0001 || device.getProductId() == 0x0002 || device.getProductId() == 0x0101)) {
                //检查权限是否授予
                if (!usbManager.hasPermission(device)) {
                    Log.e("id_reader", "No Permission! Name: " + device.getDeviceName() + "," + "VID: " + device.getVendorId() + "," + "PID: " + device.getProductId());
                    // A device without permission is only logged and skipped here; readerService
                    // sends the permission requests.
                    continue;
                }

                //连接上设备
                if (null != HidConnection) {
                    // Closes the previous connection, which is reached only once native code no
                    // longer reports a valid descriptor.
                    HidConnection.close();
                }
                HidConnection = usbManager.openDevice(device);
                if (null == HidConnection) {
                    // A failed open moves on to the next matching device; if none opens, fd stays
                    // -1.
                    continue;
                }

                //获取设备的文件描述符
                fd = HidConnection.getFileDescriptor();
                SetHidFD(fd);

                Log.d("id_reader", "Reader found!");
                Log.d("id_reader", "Name: " + device.getDeviceName() + "," + "VID: " + device.getVendorId() + "," + "PID: " + device.getProductId());
                // Only the first matching device that opens is used.
                break;
            }
        }
        return fd;
    }

    //Sdt类设备的处理
    private int CheckSdtDescription(UsbManager usbManager) {

        //判断是否已经自动连接了读卡器
        int fd = CheckSdtFD();
        // Same flow as CheckHidDescription, but for the single Sdt ID and the SdtConnection field.
        if (fd >= 0) return fd;

        fd = -1;
        //扫描当前usb列表中VID/PID匹配的设备
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == 0x0400 && device.getProductId() == 0xC35A) {
                //检查权限是否授予
                if (!usbManager.hasPermission(device)) {
                    Log.e("id_reader", "No Permission! Name: " + device.getDeviceName() + "," + "VID: " + device.getVendorId() + "," + "PID: " + device.getProductId());
                    continue;
                }

                //连接上设备
                if (null != SdtConnection) {
                    SdtConnection.close();
                }
                SdtConnection = usbManager.openDevice(device);
                if (null == SdtConnection) {
                    continue;
                }

                //获取设备的文件描述符
                fd = SdtConnection.getFileDescriptor();
                SetSdtFD(fd);

                Log.d("id_reader", "Reader found!");
                Log.d("id_reader", "Name: " + device.getDeviceName() + "," + "VID: " + device.getVendorId() + "," + "PID: " + device.getProductId());
                break;
            }
        }
        return fd;
    }

    //OcrCamera类设备的处理
    private int CheckOcrCameraDescription(UsbManager usbManager) {

        //判断是否已经自动连接了OCR相机
        int fd = CheckOcrCameraFD();
        // Same flow as CheckHidDescription, for the OCR camera ID and OcrCameraConnection.
        if (fd >= 0) return fd;

        fd = -1;
        //扫描当前usb列表中VID/PID匹配的设备
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == 0x2207 && device.getProductId() == 0x19) {
                //检查权限是否授予
                if (!usbManager.hasPermission(device)) {
                    Log.e("id_reader", "No Permission! Name: " + device.getDeviceName() + "," + "VID: " + device.getVendorId() + "," + "PID: " + device.getProductId());
                    continue;
                }

                //连接上设备
                if (null != OcrCameraConnection) {
                    OcrCameraConnection.close();
                }
                OcrCameraConnection = usbManager.openDevice(device);
                if (null == OcrCameraConnection) {
                    continue;
                }

                //获取设备的文件描述符
                fd = OcrCameraConnection.getFileDescriptor();
                SetOcrCameraFD(fd);

                Log.d("id_reader", "Ocr Camera found!");
                Log.d("id_reader", "Name: " + device.getDeviceName() + "," + "VID: " + device.getVendorId() + "," + "PID: " + device.getProductId());
                break;
            }
        }
        return fd;
    }

    public boolean Connected(UsbManager usbManager) {
        int fd = CheckHidDescription(usbManager);
        // When a HID reader is available the Sdt scan is skipped, so in that call only one reader
        // class is opened.
        if (fd >= 0) return true;

        fd = CheckSdtDescription(usbManager);
        return (fd >= 0);
    }

    public boolean OcrCameraConnected(UsbManager usbManager) {
        // Independent of Connected; the service's polling thread calls it before Connected on
        // every pass.
        int fd = CheckOcrCameraDescription(usbManager);
        return (fd >= 0);
    }

    static {
        // Loads the native library when the class is first used, before any native method here can
        // run.
        System.loadLibrary("idreader");
    }
}
