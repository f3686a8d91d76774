/*
 * Robolectric test that drives MainActivity through create, start and resume, clicks its button,
 * and checks that the intent recorded as the next started service targets readerService.
 */
package com.pritanor.readerservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void buttonStartsReaderService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.button).performClick();

        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(new ComponentName(activity, readerService.class), started.getComponent());
    }
}
