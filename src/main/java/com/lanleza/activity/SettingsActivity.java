/*
 * Lets the user edit app preferences loaded from R.xml.settings and keeps each preference's
 * summary in step with its stored value. One listener handles every edited preference. For the
 * navigator key it can veto the change, and for the signal-type key it reconfigures the shared
 * "ringtone" row. Each picker flow writes its chosen URI under the RINGTONE key in
 * onActivityResult, and the row's summary is then rebuilt from that key. onStart looks up the row,
 * restores its mode from stored preferences, attaches the listener and fills every summary.
 */
package com.lanleza.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;

import com.lanleza.taxi.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends PreferenceActivity {

    private static final int REQUEST_OPEN_RINGTONE = 999;
    private static final int REQUEST_OPEN_AUDIO_MP3 = 900;
    public static final String TYPE_RINGTONE = "typeRingtone";
    public static final String VAL_MUSIC = "music";
    public static final String VAL_RINGTONE = "ringtone";
    public static final String VAL_DEFAULT_IQ = "default";
    public static final String VAL_DEFAULT_SYSTEM = "defaultSystem";
    public static final String RINGTONE = "ringtone";


    /**
     * Attached in onStart to seven preferences. Only "navigator" and "typeRingtone" get special
     * handling; for the others it just schedules the delayed summary refresh and accepts the
     * value.
     */
    private Preference.OnPreferenceChangeListener numberCheckListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String key = preference.getKey();
                    // Choosing the "yandex" navigator value is only allowed if some activity
                    // answers the navigator package's BUILD_ROUTE_ON_MAP action;
                    // queryIntentActivities with that package set is how the installation is
                    // detected.
                    if (key.equalsIgnoreCase("navigator")) {
                        if (newValue.toString().equalsIgnoreCase("yandex")) {
                            Intent yandexIntent = new Intent(
                                    "ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
                            yandexIntent.setPackage("ru.yandex.yandexnavi");
                            PackageManager manager = getPackageManager();
                            List<ResolveInfo> infos = manager
                                    .queryIntentActivities(yandexIntent, 0);
                            // With no matching activity, a dialog offers to open the store page
                            // for the package.
                            if (infos == null || infos.size() == 0) {

                                AlertDialog.Builder alertCustomDialog = new AlertDialog.Builder(SettingsActivity.this);
                                alertCustomDialog.setTitle("IQ Taxi");
                                alertCustomDialog.setMessage(Html
                                        .fromHtml("Яндекс навигатор не установлен в Вашем телефоне. Желаете установить?"
                                                + "<br/>Примечание: пожалуйста, после установки запустите Яндекс Навигатор, из-за ошибки в ихней программе"));
                                alertCustomDialog.setPositiveButton("Установить",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                AbstractActivity.goToMarketActionView(SettingsActivity.this, "ru.yandex.yandexnavi");
                                            }
                                        });
                                alertCustomDialog.setNegativeButton("Нет, спасибо",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertCustomDialog.show();
                                // Returning false rejects the change, so the stored navigator
                                // value stays what it was.
                                return false;
                            }
                        }
                    } else if (key.equalsIgnoreCase("typeRingtone")) {
                        // The row is first reset to a disabled placeholder; only the "ringtone"
                        // and "music" values re-enable it below, so any other type leaves it
                        // disabled.
                        removeRingtonePreference();
                        // The summary is set from newValue directly, because the new value has not
                        // been stored yet.
                        refreshTypeRingtone(newValue);
                        if (newValue.toString().equalsIgnoreCase("ringtone")) {
                            createRingtonePreference();
                        } else if (newValue.toString().equalsIgnoreCase("music")) {
                            createMusicPreference();
                        }


                    }

                    // refresh summaries after the new value has been stored
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's own thread, so the preference views
                            // are updated back on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshAllSummary();
                                }
                            });
                            // The timer is cancelled after its single run so its thread ends.
                            timer.cancel();
                        }
                    };
                    // The 100 ms delay lets the returned true take effect first, so
                    // refreshAllSummary reads the new value from SharedPreferences.
                    timer.schedule(task, 100);
                    return true;
                }
            };
    /**
     * The one row reused by both the ringtone and music pickers; set in onStart and needed by
     * every method that changes it.
     */
    Preference ringtonePref = null;

    protected void refreshTypeRingtone(Object setValue) {
        refreshSummary("typeRingtone", setValue, R.array.typeRingtoneArray, R.array.typeRingtoneValues);
    }

    /**
     * Treats the two resource arrays as parallel: if setValue matches index i of the values array
     * (ignoring case), the preference summary becomes label i. For example, a value found at index
     * 1 shows entry 1 of resArray. If nothing matches, the summary is left unchanged.
     */
    protected void refreshSummary(String keyPref, Object setValue, int resArray, int resValueArray) {
        String[] array = getResources().getStringArray(resArray);
        String[] arrayValues = getResources().getStringArray(resValueArray);


        for (int i = 0; i < arrayValues.length; i++) {
            if (arrayValues[i].equalsIgnoreCase(setValue.toString())) {
                if (findPreference(keyPref) != null) {
                    findPreference(keyPref).setSummary(array[i]);
                }
            }
        }


    }

    /**
     * Clears the row and disables it while no valid signal type is chosen.
     */
    protected void removeRingtonePreference() {
        ringtonePref.setSummary("");
        ringtonePref.setTitle("Выберите тип сигнала");
        ringtonePref.setEnabled(false);


    }

    /**
     * Opens the system ringtone picker with silent hidden and a "default" entry shown.
     */
    protected void showSelectRingtone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Выберите сигнал для нотификации:");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String sourceLocation;
        sourceLocation = prefs.getString(RINGTONE, "");
        // An empty stored value means nothing was picked, so no URI is preselected.
        if (!sourceLocation.equals("")) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(sourceLocation));
        }


        // The type is a bitmask, so the picker lists both ringtones and notification sounds.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_NOTIFICATION);
        startActivityForResult(intent, REQUEST_OPEN_RINGTONE);


    }

    /**
     * Opens any app that can supply an audio/mp3 item, through a chooser.
     */
    protected void showSelectMusic() {

        Intent intent = new Intent();
        intent.setType("audio/mp3");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String sourceLocation;
        sourceLocation = prefs.getString(RINGTONE, "");

        if (!sourceLocation.equals("")) {
            // setDataAndType also sets the type, so the MIME filter is kept while the current
            // choice is passed as data.
            intent.setDataAndType(Uri.parse(sourceLocation), "audio/mp3");
        }
        startActivityForResult(Intent.createChooser(intent,
                "Open Audio (mp3) file"), REQUEST_OPEN_AUDIO_MP3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker changes nothing.
        if (resultCode == RESULT_OK) {
            Uri sourceLocation = null;
            if (requestCode == REQUEST_OPEN_RINGTONE) {
                // The ringtone picker returns its choice as an extra, while the content chooser
                // returns it as the intent data; either may be null, and a null choice is not
                // stored.
                sourceLocation = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            }
            if (requestCode == REQUEST_OPEN_AUDIO_MP3) {
                sourceLocation = data.getData();
            }
            if (sourceLocation != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(RINGTONE, sourceLocation.toString());
                // commit writes synchronously, so refreshRingtoneSummary on the next line reads
                // the new URI.
                editor.commit();
                refreshRingtoneSummary();

            }
        }

    }

    /**
     * Shows the title of the stored signal. With nothing stored, the row keeps its placeholder
     * summary from createRingtonePreference or createMusicPreference.
     */
    public void refreshRingtoneSummary() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String resultStr = sp.getString(RINGTONE, "");
        if (!resultStr.equals("")) {
            ringtonePref.setSummary(getRingtoneName(Uri.parse(resultStr)));
        }


    }

    /**
     * Returns the error text when the URI cannot be resolved: a null title or any exception,
     * including a null Ringtone, ends up there.
     */
    protected String getRingtoneName(Uri uri) {
        String errorMessage = "Ошибка. Файл не найден";
        String text = "";
        try {
            Ringtone r = RingtoneManager.getRingtone(getBaseContext(), uri);
            text = r.getTitle(getBaseContext());
            if (text == null) {
                text = errorMessage;

            }
        } catch (Exception e) {
            text = errorMessage;
        }
        return text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);


    }


    @Override
    public void onStart() {
        super.onStart();


        // Looked up on every start, before any method below that uses ringtonePref.
        ringtonePref = (Preference) findPreference("ringtone");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // With no stored type, "default" is used, which enables neither picker.
        String val = prefs.getString("typeRingtone", "default");
        refreshTypeRingtone(val);
        if (val.equals("ringtone")) {
            createRingtonePreference();
        } else if (val.equals("music")) {
            createMusicPreference();

        }


        findPreference("typeRingtone").setOnPreferenceChangeListener(numberCheckListener);
        findPreference("navigator").setOnPreferenceChangeListener(numberCheckListener);
        findPreference("defaultzoom").setOnPreferenceChangeListener(numberCheckListener);
        findPreference("minTimeUpdateOnMap").setOnPreferenceChangeListener(numberCheckListener);
        findPreference("minDistanceUpdateOnMap").setOnPreferenceChangeListener(numberCheckListener);
        findPreference("minTimeUpdate").setOnPreferenceChangeListener(numberCheckListener);
        findPreference("minDistanceUpdate").setOnPreferenceChangeListener(numberCheckListener);

        // Fills the numeric and navigator summaries once at start; afterwards the listener
        // refreshes them.
        refreshAllSummary();
    }

    /**
     * Switches the shared row to system-ringtone mode. The placeholder summary is overwritten by
     * refreshRingtoneSummary if a URI is already stored; both modes share the same RINGTONE key.
     */
    protected void createRingtonePreference() {

        ringtonePref.setEnabled(true);
        ringtonePref.setTitle("Выберите сигнал");
        ringtonePref.setSummary("Сигнал не выбран");
        ringtonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                showSelectRingtone();
                return true;
            }
        });

        refreshRingtoneSummary();

    }

    /**
     * Music-file mode of the same row; clicks now open the content chooser, and the URI stored by
     * either picker is shown.
     */
    protected void createMusicPreference() {

        ringtonePref.setEnabled(true);
        ringtonePref.setTitle("Выберите мелодию");
        ringtonePref.setSummary("Мелодия не выбрана");

        ringtonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
                showSelectMusic();
                return true;
            }
        });

        refreshRingtoneSummary();
    }


    /**
     * Rebuilds the summaries from stored values. The defaults used when a key is absent are 2
     * seconds, 20 meters and zoom 18, and the numeric keys are read as ints.
     */
    protected void refreshAllSummary() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        findPreference("minTimeUpdate").setSummary(String.format("Через %d сек.", prefs.getInt("minTimeUpdate", 2)));
        findPreference("minTimeUpdateOnMap").setSummary(String.format("Через %d сек.", prefs.getInt("minTimeUpdateOnMap", 2)));
        findPreference("minDistanceUpdate").setSummary(String.format("Через %d м.", prefs.getInt("minDistanceUpdate", 20)));
        findPreference("minDistanceUpdateOnMap").setSummary(String.format("Через %d м.", prefs.getInt("minDistanceUpdateOnMap", 20)));
        findPreference("defaultzoom").setSummary(String.valueOf(prefs.getInt("defaultzoom", 18)));
        // The navigator summary comes from the label matching the stored value in the parallel
        // navigator arrays.
        refreshSummary("navigator", prefs.getString("navigator", "google"), R.array.navigatorArray, R.array.navigatorValues);
    }

}
