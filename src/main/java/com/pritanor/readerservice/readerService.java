/*
 * Runs a foreground Android service that keeps USB ID-card readers and an OCR camera connected
 * through IDReader. onCreate builds the reader, the notification channel and builder, and the
 * polling thread. onStartCommand requests USB permission for supported devices, registers a
 * receiver for attach and permission broadcasts, and moves the service to the foreground. On its
 * first run it also starts the native service and the thread. The thread polls every 500 ms and
 * updates the ongoing notification whenever the reader's connected state changes.
 */
package com.pritanor.readerservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pritanor.IDReader;

import java.util.HashMap;

public class readerService extends Service {

    /**
     * PendingIntent action used by InitUsbPermission's requests; when the receiver sees it, it
     * rescans the device list.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    private static final String CHANNEL_ID = "id_reader_service";

    public UsbManager usbManager;
    public IDReader reader;

    Thread thd;
    String basePath;

    NotificationCompat.Builder builder;
    NotificationManager NotiManager;
    /**
     * Set true only after startForeground, so the thread posts updates only while the service is
     * in the foreground; onDestroy clears it.
     */
    boolean service_started;

    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // After a permission answer, every supported device still lacking permission is asked
            // again; granted devices are left for the polling thread to open.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    InitUsbPermission(usbManager);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (null == device) return;

                RequestUsbPermission(usbManager, device, "com.pritanor.usb.USB_PERMISSION.2");
            }
        }
    };

    /**
     * Returns true only when a request was actually sent. Non-reader IDs and devices that already
     * have permission return false; for example, a permitted 0x0400/0xC35A reader is not counted
     * by InitUsbPermission.
     */
    public boolean RequestUsbPermission(UsbManager usbManager, UsbDevice device, String action) {
        //检查是否是对应VID/PID设备
        if (!IDReader.CompareReaderID(device.getVendorId(), device.getProductId())) {
            return false;
        }

        //检查权限是否授予
        if (usbManager.hasPermission(device)) {
            return false;
        } else {
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
            usbManager.requestPermission(device, pi);
            Log.d("id_reader", "Reader found: " + device.getDeviceName() + ", " +
                    device.getManufacturerName() + ", " + device.getProductName() +
                    ", VID: " + device.getVendorId() + ",PID: " + device.getProductId());
            return true;
        }
    }

    /**
     * Counts the new requests sent; 0 means every attached supported device already had
     * permission, or none was attached.
     */
    public int InitUsbPermission(UsbManager usbManager) {
        int found = 0;
        //扫描USB设备列表找到指定ID的设备
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (RequestUsbPermission(usbManager, device, ACTION_USB_PERMISSION)) {
                ++found;
            }
        }
        return found;
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            boolean prev = false, now;
            builder.build();

            while (true) {
                try {
                    reader.OcrCameraConnected(usbManager);
                    now = reader.Connected(usbManager);

                    // The notification changes only on transitions. With prev starting false, the
                    // first pass that finds a reader posts the connected text, and later passes
                    // that still find it post nothing.
                    if (prev != now) {
                        prev = now;

                        builder.setContentText((now) ? "阅读器已连接！" : "阅读器已断开！");
                        Notification notification = builder.build();
                        if (service_started) {
                            NotiManager.notify(1, notification);
                        }
                    }
                    // If any call throws, the loop logs it and starts the next pass, so the thread
                    // never ends on its own.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // onDestroy interrupts the thread to end it.
                    return;
                } catch (Exception e) {
                    Log.e("id_reader", e.toString());
                }
            }
        }
    };

    @Override
    public void onCreate() {
        reader = new IDReader();
        service_started = false;

        // Stored here and passed to IDReader.ServiceStart when the thread is first started.
        basePath = getFilesDir().toString();

        NotiManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions the builder is given the
        // channel id but creates no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "身份证阅读服务";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            NotiManager.createNotificationChannel(mChannel);
        }
        // Tapping the notification opens MainActivity.
        Intent activityIntent = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);

        builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle("身份证阅读服务");
        builder.setContentText("运行中");
        builder.setContentIntent(pi);
        builder.setOngoing(true);

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // The thread is only created here; onStartCommand starts it.
        thd = new Thread(runnable);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Notification notification = builder.build();

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        //遍历USB设备，确定权限
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        if (InitUsbPermission(usbManager) > 1) {
            filter.addAction(ACTION_USB_PERMISSION);
        }
        // A later start replaces the earlier registration instead of adding a second one.
        if (service_started) {
            unregisterReceiver(mUsbReceiver);
        }
        registerReceiver(mUsbReceiver, filter);
        // Uses id 1, the same id the thread passes to notify, so its updates replace this
        // notification instead of adding another.
        startForeground(1, notification);
        service_started = true;

        // onStartCommand can run several times for one service instance; this check makes
        // ServiceStart and thd.start run only once.
        if (!thd.isAlive()) {
            IDReader.ServiceStart(basePath);
            thd.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases what onStartCommand registered and started; a new start sets them up again.
        if (service_started) {
            unregisterReceiver(mUsbReceiver);
            thd.interrupt();
            IDReader.ServiceStop();
        }
        service_started = false;
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
