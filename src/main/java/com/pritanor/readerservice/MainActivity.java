/*
 * The app's start: shows a button that starts readerService. readerService's notification opens
 * this activity again when tapped.
 */
package com.pritanor.readerservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The button from activity_main starts readerService with an explicit intent, and each tap
        // sends another start request.
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, readerService.class);
                // From API 26, startForegroundService lets the service run from the background,
                // but the service must then call startForeground soon; older releases lack that
                // method, so they use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        });
    }
}
