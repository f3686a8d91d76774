/*
 * Robolectric tests for readerService and IDReader's USB handling: the foreground notification,
 * the receiver and polling thread, and the static descriptors IDReader keeps for the HID, SDT and
 * OCR camera readers. Devices go into the shadow UsbManager with or without permission. The
 * service's debug log shows which devices it asked permission for. A ServiceController starts the
 * service and @After destroys it, and descriptors are reset before each test because that static
 * state outlives tests.
 */
package com.pritanor.readerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Log;

import com.pritanor.IDReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReaderServiceTest {

    /**
     * Three supported reader classes, plus one device whose ids no reader class accepts; the
     * device names are what the log lines report back.
     */
    static final UsbDevice HID = device("/dev/bus/usb/001/002", 0x0102, 0x0001);
    static final UsbDevice SDT = device("/dev/bus/usb/001/003", 0x0400, 0xC35A);
    static final UsbDevice OCR_CAMERA = device("/dev/bus/usb/001/004", 0x2207, 0x19);
    static final UsbDevice MOUSE = device("/dev/bus/usb/001/005", 0x046D, 0xC077);

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<readerService> controller;

    /**
     * Builds a device with no configurations; build needs a serial reader, so a stub that ignores
     * the package name is passed.
     */
    static UsbDevice device(String name, int vendorId, int productId) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
    }

    @Before
    public void forgetDevices() {
        // The library outlives each test.
        IDReader.SetHidFD(-1);
        IDReader.SetSdtFD(-1);
        IDReader.SetOcrCameraFD(-1);
    }

    @After
    public void stopService() {
        // Destroying stops the polling thread and unregisters the receiver so they cannot act
        // during the next test.
        if (controller != null) controller.destroy();
    }

    private readerService start() {
        // Runs onCreate, then onStartCommand with no flags and start id 1.
        controller = Robolectric.buildService(readerService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private void attach(UsbDevice device, boolean permitted) {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
    }

    private void broadcastAttached(UsbDevice device) {
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Receivers run on the main looper, so idling it delivers the broadcast before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The devices that readerService asked permission for, from its log. */
    private static List<String> requested() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("id_reader")) {
            if (item.type == Log.DEBUG && item.msg.startsWith("Reader found: ")) {
                // Messages look like "Reader found: <name>, ...". The prefix is 14 characters, so
                // the name runs from index 14 to the first comma, which every matched message must
                // contain.
                names.add(item.msg.substring(14, item.msg.indexOf(',')));
            }
        }
        return names;
    }

    private CharSequence notificationText() {
        Notification notification = shadowOf(notificationManager).getNotification(1);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about five seconds, for work done on the service's own
        // thread, then asserts once more so that a timeout fails the test.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startPutsServiceInForegroundAndStartsLibraryAndThreadOnce() {
        readerService service = start();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("身份证阅读服务", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("运行中", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("身份证阅读服务",
                notificationManager.getNotificationChannel("id_reader_service").getName().toString());
        assertTrue(new IDReader().WebSocketAPI("{}")
                .contains("\"service_running\":true,\"base_path\":\"" + app.getFilesDir() + "\""));

        Thread thread = service.thd;
        controller.startCommand(0, 2);
        // A second start command reuses the running thread instead of creating another.
        assertSame(thread, service.thd);
        assertTrue(thread.isAlive());

        // The second start replaces the receiver's registration, so a broadcast is handled once.
        broadcastAttached(HID);
        assertEquals(List.of(HID.getDeviceName()), requested());
    }

    @Test
    public void startAsksPermissionOnlyForSupportedDevicesLackingIt() {
        attach(HID, false);
        attach(SDT, true);
        attach(OCR_CAMERA, false);
        attach(MOUSE, false);

        start();

        // SDT is skipped because it already has permission, and MOUSE because its ids match no
        // reader, which leaves HID and OCR_CAMERA.
        List<String> asked = requested();
        assertEquals(2, asked.size());
        assertTrue(asked.contains(HID.getDeviceName()));
        assertTrue(asked.contains(OCR_CAMERA.getDeviceName()));
    }

    @Test
    public void pollingThreadConnectsPermittedReader() throws InterruptedException {
        attach(HID, true);

        start();

        // Once the notification reports the connection, the HID descriptor must already be open.
        await(() -> "阅读器已连接！".contentEquals(notificationText()));
        assertTrue(IDReader.CheckHidFD() >= 0);
    }

    @Test
    public void pollingThreadHandsOnOcrCamera() throws InterruptedException {
        attach(OCR_CAMERA, true);

        start();

        await(() -> IDReader.CheckOcrCameraFD() >= 0);
    }

    @Test
    public void broadcastsAskPermission() {
        attach(HID, false);
        attach(SDT, false);
        start();
        // Clearing drops the requests made by start, so only those the broadcasts trigger are
        // counted.
        ShadowLog.clear();

        // A permission answer rescans: both readers still lack permission.
        app.sendBroadcast(new Intent("com.android.usb.USB_PERMISSION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, requested().size());

        ShadowLog.clear();
        attach(OCR_CAMERA, false);
        broadcastAttached(OCR_CAMERA);
        // Only the attached device is asked for, though HID and SDT still lack permission, so an
        // attach broadcast does not rescan the way a permission answer does.
        assertEquals(List.of(OCR_CAMERA.getDeviceName()), requested());
    }

    @Test
    public void tappingNotificationOpensMainActivity() {
        readerService service = start();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void destroyLeavesForegroundAndReleasesReceiverThreadAndLibrary() throws InterruptedException {
        readerService service = start();

        controller.destroy();
        // Cleared so that @After does not destroy the service a second time.
        controller = null;

        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notificationManager).getNotification(1));
        service.thd.join(2000);
        assertFalse(service.thd.isAlive());
        assertTrue(new IDReader().WebSocketAPI("{}").contains("\"service_running\":false"));
        broadcastAttached(HID);
        // No log lines after the broadcast show that the receiver is unregistered.
        assertTrue(requested().isEmpty());
    }

    @Test
    public void compareReaderIdAcceptsEachClassOnlyWithItsOwnProductIds() {
        // Vendor 0x0102 accepts product 0x0101, 0x0400 accepts 0xC35A, and 0x2207 accepts 0x19;
        // another class's product id is refused.
        assertTrue(IDReader.CompareReaderID(0x0102, 0x0101));
        assertTrue(IDReader.CompareReaderID(0x0400, 0xC35A));
        assertTrue(IDReader.CompareReaderID(0x2207, 0x19));

        assertFalse(IDReader.CompareReaderID(0x0102, 0xC35A));
        assertFalse(IDReader.CompareReaderID(0x0400, 0x0001));
        assertFalse(IDReader.CompareReaderID(0x2207, 0x0101));
    }

    @Test
    public void connectedOpensHidBeforeSdtAndSdtWithoutHid() {
        attach(HID, true);
        attach(SDT, true);
        // With both readers permitted, Connected opens only HID and leaves SDT at -1. SDT is
        // opened only once the HID device is gone and its descriptor is reset.
        assertTrue(new IDReader().Connected(usbManager));
        assertTrue(IDReader.CheckHidFD() >= 0);
        assertEquals(-1, IDReader.CheckSdtFD());

        shadowOf(usbManager).removeUsbDevice(HID);
        IDReader.SetHidFD(-1);
        assertTrue(new IDReader().Connected(usbManager));
        assertTrue(IDReader.CheckSdtFD() >= 0);
    }

    @Test
    public void deviceWithoutPermissionIsSkipped() {
        attach(HID, false);

        // Without permission, the HID device is not opened, Connected reports false and the
        // descriptor stays -1.
        assertFalse(new IDReader().Connected(usbManager));
        assertEquals(-1, IDReader.CheckHidFD());
    }
}
