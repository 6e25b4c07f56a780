package com.lanleza.alarm;

import static com.lanleza.alarm.SleepOrderNotifyServiceTest.alarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanleza.Device;
import com.lanleza.LanleZaTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

@RunWith(LanleZaTestRunner.class)
public class SleepOrderAlarmReceiverTest {

    private static final long MIN = 60000;

    /** Sets the reminders of order 77 for a start given in minutes from now on a clock ahead of the server's by skewSec. */
    private static String set(int minutes, int skewSec) {
        long now = System.currentTimeMillis();
        return new SleepOrderAlarmReceiver().setAlarm(Device.app(), 77, new Date(now + minutes * MIN), (int) (now / 1000) - skewSec);
    }

    private static long at(String state) {
        return alarm("com.lanleza.taxi." + state).triggerAtTime;
    }

    @Test
    public void remindersAreAnHourHalfAndAQuarterBeforeTheStartOnTheServersClock() {
        long start = System.currentTimeMillis() + 180 * MIN + 150000;
        assertEquals("Будьте внимательны. Ваши часы спешат от серверных на 2 минут", set(180, 150));
        assertEquals(start - 60 * MIN, at("HOUR"), 2000);
        assertEquals(start - 30 * MIN, at("HALF_HOUR"), 2000);
        assertEquals(start - 15 * MIN, at("FIFTEEN_MINUTES"), 2000);
        Intent fired = shadowOf(alarm("com.lanleza.taxi.HALF_HOUR").operation).getSavedIntent();
        assertEquals(77, fired.getLongExtra("orderId", -1));
        assertEquals("half_hour", fired.getStringExtra("notifyState"));

        // a new start 40 minutes away replaces them: the hour reminder has passed
        start = System.currentTimeMillis() + 40 * MIN;
        assertEquals("", set(40, 0));
        assertNull(alarm("com.lanleza.taxi.HOUR"));
        assertEquals(start - 30 * MIN, at("HALF_HOUR"), 2000);
        assertEquals(start - 15 * MIN, at("FIFTEEN_MINUTES"), 2000);

        // within the quarter hour a single fifteen-minute reminder goes off 5 s from now
        long now = System.currentTimeMillis();
        assertEquals("", set(10, -30));
        assertNull(alarm("com.lanleza.taxi.HALF_HOUR"));
        assertTrue(at("FIFTEEN_MINUTES") - now >= 5000 && at("FIFTEEN_MINUTES") - now < 7000);
    }
}
