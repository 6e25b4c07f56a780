/*
 * Application base class that, on each process start, clears stored instrument info, sets up
 * silent JSON crash reporting sent by HTTP PUT unless the build is the client type, then loads the
 * bundled typefaces into the static Fonts holders and records the application context. The static
 * typeProject value drives getProjectType, getApiControllerName and isDriverProjectType, and
 * through them whether crash reporting is enabled and what goes into the user-agent string.
 * Subclasses supply notification settings through getNotificationConfigurable.
 */
package com.cytebex;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;

import com.cytebex.datalayer.User;
import com.cytebex.google.api.models.Country;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formKey = "",
        formUri = "http://reports.example/report-crashes/index/report_id",
        mode = ReportingInteractionMode.SILENT,
        reportType = HttpSender.Type.JSON,
        httpMethod = HttpSender.Method.PUT)
public abstract class AbstractApplication extends Application {

    public static final boolean DEBUG = false;

    public static final boolean BMBANK_LOGIC_CORE = true;

    public static String REPORT_USER_FIELD = "authUserId";

    public static String USER_AGENT = null;

    public static Context APP_CONTEXT;

    /**
     * Defaults to GENERAL; its value when onCreate runs decides crash reporting, and its value at
     * the first getUserAgent call is frozen into the cached string.
     */
    public static TypeProject typeProject = TypeProject.GENERAL;

    static public enum TypeProject {
        GENERAL,
        DRIVER,
        CLIENT
    }

    /**
     * Settings a concrete application returns from getNotificationConfigurable: two icon resource
     * ids, a title and the activity class to start.
     */
    public interface GcmNotificationConfig {

        int getSmallIconResource();

        int getIconResource();

        String getNotificationTitle();

        Class<?> getStartActivityClass();

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first, before crash-reporter setup and font loading.
        User.clearInstrumentInfo(getApplicationContext());

        // getProjectType returns null for GENERAL, so this test is true for both GENERAL and
        // DRIVER and only CLIENT skips crash reporting; calling equals on the literal avoids a
        // NullPointerException on that null.
        if (!"Client".equals(getProjectType())) {
            // The text resources go onto a fresh default config, which is installed with setConfig
            // before ACRA.init is called.
            ACRAConfiguration config = ACRA.getNewDefaultConfig(this);
            config.setResToastText(R.string.crash_toast_text);
            config.setResDialogText(R.string.crash_dialog_text);
            config.setResDialogTitle(R.string.crash_dialog_title);
            config.setResDialogCommentPrompt(R.string.crash_dialog_comment_prompt);
            config.setResDialogOkToast(R.string.crash_dialog_ok_toast);
            ACRA.setConfig(config);

            ACRA.init(this);

            // Reports are tagged with the stored user's id only when a user already exists at
            // startup; a user who signs in later is not tagged here.
            if (User.isExists(getApplicationContext())) {
                String userField = String.valueOf(User.get(getApplicationContext()).id);
                ErrorReporter errorReporter = ACRA.getErrorReporter();
                errorReporter.putCustomData(REPORT_USER_FIELD, userField);
            }
        }

        initializeTypefaces();

    }

    private void initializeTypefaces() {
        Fonts.ROBOTO_BOLD = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        Fonts.ARIAL = Typeface.createFromAsset(getAssets(), "fonts/arial_bold.ttf");
        Fonts.ROBOTO_THIN = Typeface.createFromAsset(getAssets(), "fonts/roboto_thin.ttf");
        Fonts.ROBOTO_THIN_ITALIC = Typeface.createFromAsset(getAssets(), "fonts/RobotoThinItalic.ttf");
        Fonts.ROBOTO_REQUAL = Typeface.createFromAsset(getAssets(), "fonts/roboto_regular.ttf");
        Fonts.ROBOTO_ITALIC = Typeface.createFromAsset(getAssets(), "fonts/roboto_italic.ttf");
        Fonts.ROBOTO_LIGHT = Typeface.createFromAsset(getAssets(), "fonts/roboto_light.ttf");

        Fonts.DS_CRYSTAL = Typeface.createFromAsset(getAssets(), "fonts/roboto_regular.ttf");

        // Only this load is guarded: a failure is printed and ROUBLE_TYPEFACE stays null, while a
        // failure in any load above propagates out of onCreate.
        try {
            Fonts.ROUBLE_TYPEFACE = Typeface.createFromAsset(getAssets(), "fonts/rouble2.ttf");
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Assigned last, so APP_CONTEXT stays null if a font load above throws, and code reading
        // it before Application.onCreate also sees null.
        APP_CONTEXT = getApplicationContext();
    }

    public abstract GcmNotificationConfig getNotificationConfigurable();

    /**
     * Returns null for GENERAL, so callers must null-check; isDriverProjectType and onCreate do.
     */
    public static String getProjectType() {
        if (typeProject == TypeProject.DRIVER)
            return "Driver";
        else if (typeProject == TypeProject.CLIENT) {
            return "Client";
        }

        return null;
    }

    /**
     * Unlike getProjectType, every type maps to a non-null lowercase name, GENERAL giving
     * "general".
     */
    public static String getApiControllerName() {
        if (typeProject == TypeProject.DRIVER) {
            return "driver";
        }
        if (typeProject == TypeProject.CLIENT) {
            return "client";
        }
        return "general";
    }

    public static boolean isDriverProjectType() {
        // True only for DRIVER; the null check covers GENERAL.
        return getProjectType() != null && getProjectType().contains("Driver");
    }

    /**
     * Built once from the app version name, getProjectType and the system http.agent property,
     * then cached in USER_AGENT; later calls return the cached string even if typeProject has
     * changed.
     */
    public static String getUserAgent(Context context) {
        if (USER_AGENT == null) {
            String agent = System.getProperty("http.agent");
            String version = getVersion(context);

            USER_AGENT = String.format("LanleZa/%s %s %s", version, getProjectType(), agent);
        }
        return USER_AGENT;
    }

    /**
     * Returns the installed versionName, or null when the package lookup throws
     * NameNotFoundException.
     */
    public static String getVersion(Context context) {
        String packageName = context.getPackageName();
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {

        }
        return versionName;
    }

    /**
     * Process-wide typeface holders, each null until initializeTypefaces runs from onCreate.
     */
    public static class Fonts {
        public static Typeface ROBOTO_BOLD = null;
        public static Typeface ARIAL = null;
        public static Typeface ROBOTO_THIN = null;
        public static Typeface ROBOTO_THIN_ITALIC = null;
        public static Typeface ROBOTO_REQUAL = null;
        public static Typeface ROBOTO_ITALIC = null;
        public static Typeface ROBOTO_LIGHT = null;
        public static Typeface DS_CRYSTAL = null;
        public static Typeface CALIBRI = null;
        public static Typeface ROUBLE_TYPEFACE = null;
    }

    /**
     * Reads the country stored in shared preferences; for id 1 it builds a new Location with
     * provider "gps" and fixed coordinates, otherwise it returns the capital location of that
     * country's default city.
     */
    public static Location GetFaikEnterLocationObj(Context context) {
        Location loc;
        Country country = Country.getCountryBySharedPref(context);
        if (country.id == 1) {
            loc = new Location("gps");
            loc.setLatitude(49.1019);
            loc.setLongitude(33.4261);
        } else {
            loc = country.defaultCity.getCapitalLocation();
        }
        return loc;
    }
}
