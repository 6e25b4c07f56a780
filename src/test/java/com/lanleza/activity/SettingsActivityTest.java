/*
 * Checks that the settings screen stores each choice where the app's readers look for it. The
 * choices are a ringtone picked through the system picker, a navigator that is not installed, and
 * two seek-bar values. choose() follows the preference framework's own order: it asks the change
 * listener first and stores the value only if the listener accepts it. So a listener that returns
 * false leaves the stored setting untouched.
 */
package com.lanleza.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SeekBarPreference;

import com.lanleza.AppTestBase;
import com.lanleza.taxi.IQRingtoneCenter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class SettingsActivityTest extends AppTestBase {

    /** What the preference does when the user picks a value: asks the listener, then stores it. */
    static boolean choose(Preference preference, Object value) {
        boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        // Only list and seek-bar preferences are expected here; any other accepted preference
        // fails the cast.
        if (accepted && preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String) value);
        } else if (accepted) {
            ((SeekBarPreference) preference).setProgress((Integer) value);
        }
        return accepted;
    }

    @Test
    public void settingsAreStoredAsTheirReadersReadThem() {
        ProfileActivityTest.menu(DriversMapTest.logIn(device), "Настройки");
        SettingsActivity settings = device.waitFor(SettingsActivity.class, 5000);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(settings);

        assertTrue(choose(settings.findPreference("typeRingtone"), "ringtone"));
        Preference ringtone = settings.findPreference("ringtone");
        assertTrue(ringtone.isEnabled());
        // Clicking the ringtone entry must start the system ringtone picker, which is read back as
        // the last outside intent.
        ringtone.getOnPreferenceClickListener().onPreferenceClick(ringtone);
        device.run(100);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, AbstractActivityTest.lastOutside(device).getAction());
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // Activity.onActivityResult is protected, so Robolectric's reflection helper calls it. The
        // result carries the picked URI, which the app's ringtone reader must then return.
        ReflectionHelpers.callInstanceMethod(settings, "onActivityResult", ClassParameter.from(int.class, 999),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked)));
        assertEquals(picked, IQRingtoneCenter.getRingtoneUri(settings));

        // No navigator app is registered in the package manager, so the listener refuses the value
        // and offers to open its store page instead.
        assertFalse(choose(settings.findPreference("navigator"), "yandex"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.run(100);
        assertEquals("market://details?id=ru.yandex.yandexnavi", AbstractActivityTest.lastOutside(device).getDataString());
        // The refused choice leaves the stored navigator at google.
        assertEquals("google", sp.getString("navigator", "google"));

        assertTrue(choose(settings.findPreference("minTimeUpdateOnMap"), 5));
        assertTrue(choose(settings.findPreference("defaultzoom"), 15));
        // Gives the app 300 ms to act on the changes before the stored int and the summaries are
        // read.
        device.run(300);
        // The seek-bar value is stored as an int, which is how its reader reads it.
        assertEquals(5, sp.getInt("minTimeUpdateOnMap", -1));
        assertEquals("Через 5 сек.", settings.findPreference("minTimeUpdateOnMap").getSummary().toString());
        assertEquals("15", settings.findPreference("defaultzoom").getSummary().toString());
    }
}
