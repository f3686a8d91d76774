/*
 * Starts the app in Robolectric as its host, with a HID reader from ShadowUsbManager attached, and
 * prints what the app shows. Run by the README's start command; the default test run leaves it
 * out, and it asserts nothing.
 */
package com.pritanor.readerservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.Button;

import com.pritanor.BridgeTest;
import com.pritanor.IDReader;
import com.pritanor.TpNfc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // HID is added with permission, so the polling thread started below can connect it and
        // change the notification text.
        shadowOf(usbManager).addOrUpdateUsbDevice(ReaderServiceTest.HID, true);
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // setup runs the activity through create, start and resume, so its button exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = activity.findViewById(R.id.button);
        System.out.println("Launched " + activity.getLocalClassName() + ", button \"" + button.getText() + "\"");
        button.performClick();

        // The service is built from the intent the click recorded, since Robolectric does not
        // create started services by itself.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(readerService.class, intent).create().startCommand(0, 1);
        System.out.println("Notification: " + text(notificationManager));
        // Waits up to about five seconds while the text still shows the initial running message.
        // It then prints what the text changed to, or the same text if it never changed.
        for (int i = 0; i < 50 && "运行中".equals(text(notificationManager)); i++) {
            Thread.sleep(100);
        }
        System.out.println("Notification: " + text(notificationManager));

        Notification notification = shadowOf(notificationManager).getNotification(1);
        System.out.println("Tapping it opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // TpNfc is run with the same tag id the mock card below carries, so the saved record and
        // the last read refer to one tag.
        TpNfc nfc = new TpNfc();
        System.out.println("TpNfc.Init: " + TpNfc.Init(app.getFilesDir().toString()));
        System.out.println("ClientID: " + nfc.ClientID());
        System.out.println("SaveRecord: " + nfc.SaveRecord("04A1B2C3", "{\"name\":\"visitor\"}", "NfcB"));
        System.out.println("GetClientRecord: " + nfc.GetClientRecord("query", "04A1B2C3", 0));
        // Card id bytes 04 A1 B2 C3 read as "04A1B2C3", and application data 30 31 reads as
        // "3031".
        TpNfc.SetLastRead(nfc.LocalNfcRead(BridgeTest.card(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, new byte[] {0x30, 0x31})));
        System.out.println("GetLastRead: " + nfc.GetLastRead());
        System.out.println("WebSocketAPI: " + new IDReader().WebSocketAPI("{\"cmd\":\"status\"}"));
    }

    private static String text(NotificationManager notificationManager) {
        // Requires notification 1 to be posted; String.valueOf turns a missing text into "null".
        return String.valueOf(shadowOf(notificationManager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
