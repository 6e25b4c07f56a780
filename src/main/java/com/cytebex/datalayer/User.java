/*
 * Keeps the signed-in user's state in SharedPreferences. A Gson-serialized AuthInfo, the country
 * id, last coordinates, the version-check time and the review-prompt state share the "auth" file,
 * while a serialized Instrument lives in a separate "instrument" file. Every member is static
 * except getAuthToken, which builds an id and token JSON from the stored AuthInfo for
 * IAuthTokenGetter. The review prompt moves through the GP_MODAL_STATE codes: the two
 * changeGooglePlayReviewAutoRemindState overloads write the state, and isNeedShowGooglePlayReview
 * reads it. Every write uses commit, so it finishes before the method returns.
 */
package com.cytebex.datalayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.gson.Gson;
import com.cytebex.datalayer.entity.AuthInfo;
import com.cytebex.datalayer.entity.Instrument;
import com.cytebex.datalayer.service.IAuthTokenGetter;
import com.cytebex.google.api.models.Locality;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements IAuthTokenGetter {

    public static final short GP_MODAL_STATE_INITIAL = 0;
    public static final short GP_MODAL_STATE_HAS_DONE_BUT_NO_SHOWING = 1;
    public static final short GP_MODAL_STATE_GOING_TO_GOOGLE_PLAY = 2;
    public static final short GP_MODAL_STATE_REMIND_LATER = 3;
    public static final short GP_MODAL_STATE_NO_REMIND_LATER = 4;
    /**
     * 12 hours, 43,200,000 ms, which fits in an int.
     */
    public static final int HALF_DAY_MS = 1000 * 60 * 60 * 12;

    public static final String INSTRUMENT_INFO_NAME_ITEM = "instrument_info";
    protected static String AUTH_INFO_NAME_ITEM = "auth_info";
    public static String NAME_SHARED_PREF = "auth";
    public static Integer ACCESS_LVL = Context.MODE_PRIVATE;

    protected static final String LAST_TIME_CHECK_NEW_VERSION = "lastTimeCheckNewVersion";
    /**
     * 24 hours, 86,400,000 ms; the int product is widened to long.
     */
    protected static final long VALID_DIFFERENT_TIME_FOR_NO_CHECK = 1000 * 60 * 60 * 24;
    protected static final String NAME_LAT = "lastLat";
    protected static final String NAME_LNG = "lastLng";

    public static final int NEEDLE_COUNT_WITH_MAX_MARK_FOR_PROB = 3;

    /**
     * All five checks must pass, so an AuthInfo left by clearPassword, with its id and token still
     * set, counts as absent.
     */
    public static boolean isExists(final Context context) {
        final AuthInfo authInfo = get(context);
        return (
                authInfo != null
                        && authInfo.phone != null
                        && authInfo.getPassword() != null
                        && authInfo.id > 0
                        && authInfo.auth_token != null
        );
    }

    /**
     * Also records the time when it returns true, so true comes back on the first call and then
     * only once more than 24 hours have passed. For example, with the last check at 86,400,000 ms
     * before now, the difference is not greater than the limit, so it returns false and keeps the
     * old time.
     */
    public static boolean isNeedCheckNewVersion(final Context context) {
        final Date date = new Date();
        final long current = date.getTime();
        final SharedPreferences settings = context.getSharedPreferences(
                NAME_SHARED_PREF, ACCESS_LVL
        );
        final long lastCheckTime =
                settings.getLong(LAST_TIME_CHECK_NEW_VERSION, -1);
        boolean result;
        if (lastCheckTime == -1) {
            saveNewTime(settings, current);
            result = true;
        } else if (current - lastCheckTime > VALID_DIFFERENT_TIME_FOR_NO_CHECK) {
            saveNewTime(settings, current);
            result = true;
        } else
            result = false;
        return result;
    }

    protected static void saveNewTime(SharedPreferences sp, final long time) {
        final Editor editor = sp.edit();
        editor.putLong(LAST_TIME_CHECK_NEW_VERSION, time);
        editor.commit();
    }

    /**
     * Saved as strings because SharedPreferences has no double type, and storing a float would
     * lose precision.
     */
    public static void saveLastLatLng(final Context context, final double lat, final double lng) {
        final SharedPreferences settings = context.getSharedPreferences(
                NAME_SHARED_PREF, ACCESS_LVL
        );
        final Editor editor = settings.edit();
        editor.putString(NAME_LAT, String.valueOf(lat));
        editor.putString(NAME_LNG, String.valueOf(lng));
        editor.commit();
    }

    public static double getLastLat(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences(
                NAME_SHARED_PREF, ACCESS_LVL
        );
        // Returns -360.0 when nothing is saved, which is outside any valid latitude; a stored
        // string that is not a number throws NumberFormatException.
        return Double.parseDouble(settings.getString(NAME_LAT, String.valueOf(-360.0)));
    }

    public static double getLastLng(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences(
                NAME_SHARED_PREF, ACCESS_LVL
        );
        return Double.parseDouble(settings.getString(NAME_LNG, String.valueOf(-360.0)));
    }

    /**
     * Gives 2 when no id is stored, so it cannot tell an unset id from a stored 2; isHasCountryID
     * uses -1 for that.
     */
    public static int getCountryId(final Context context) {
        return getCountryId(context, 2);
    }

    public static int getCountryId(final Context context, final int defaultValue) {
        return
                context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL)
                        .getInt("COUNTRY_ID", defaultValue);
    }

    public static void setCountryId(final Context context, final int id) {
        final SharedPreferences settings =
                context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
        settings.edit().putInt("COUNTRY_ID", id).commit();
    }

    /**
     * The separate "instrument" file lets clearInstrumentInfo remove this entry without touching
     * the auth data.
     */
    public static void saveInstrument(Instrument instrument, Context context) {
        final SharedPreferences settings =
                context.getSharedPreferences("instrument", ACCESS_LVL);
        Gson gson = new Gson();
        final String json = gson.toJson(instrument, Instrument.class);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(INSTRUMENT_INFO_NAME_ITEM, json);
        edit.commit();
    }

    /**
     * Returns null for a null context or when nothing is stored.
     */
    public static Instrument getInstrument(Context context) {
        Instrument result = null;
        if (context != null) {
            SharedPreferences settings = context
                    .getSharedPreferences("instrument", ACCESS_LVL);
            String json = settings.getString(INSTRUMENT_INFO_NAME_ITEM, null);
            if (json != null) {
                Gson gson = new Gson();
                result = gson.fromJson(json, Instrument.class);
            }
        }
        return result;
    }

    public static void save(AuthInfo authInfo, Context context) {
        final SharedPreferences settings =
                context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
        Gson gson = new Gson();
        final String json = gson.toJson(authInfo, AuthInfo.class);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(AUTH_INFO_NAME_ITEM, json);
        edit.commit();
    }

    /**
     * Returns null for a null context or when no entry is stored; otherwise gives a new object
     * from Gson on each call.
     */
    public static AuthInfo get(Context context) {
        AuthInfo result = null;
        if (context != null) {
            SharedPreferences settings =
                    context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
            String json = settings.getString(AUTH_INFO_NAME_ITEM, null);
            if (json != null) {
                Gson gson = new Gson();
                result = gson.fromJson(json, AuthInfo.class);
            }
        }
        return result;
    }

    /**
     * Removes only the AuthInfo and the Instrument; the country id, coordinates, version-check
     * time and review state stay in the "auth" file.
     */
    public static void clearSharedPref(Context context) {
        SharedPreferences settings =
                context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
        settings.edit()
                .remove(AUTH_INFO_NAME_ITEM)
                .commit();
        clearInstrumentInfo(context);
    }

    public static void clearInstrumentInfo(Context context) {
        SharedPreferences settings =
                context.getSharedPreferences("instrument", ACCESS_LVL);
        settings.edit()
                .remove(INSTRUMENT_INFO_NAME_ITEM)
                .commit();
    }

    /**
     * Keeps the rest of the AuthInfo. Afterwards isExists returns false, while getAuthToken still
     * returns the id and token.
     */
    public static void clearPassword(Context context) {
        final AuthInfo authInfo = get(context);
        if (authInfo != null) {
            authInfo.setPassword(null);
            save(authInfo, context);
        }
    }

    /**
     * Returns null when no AuthInfo is stored; otherwise returns an object with only "id" and
     * "auth_token".
     */
    @Override
    public JSONObject getAuthToken(Context context) {
        assert context != null;
        JSONObject result = new JSONObject();
        final AuthInfo authInfo = get(context);
        if (authInfo != null) {
            try {
                result.put("id", authInfo.id);
                result.put("auth_token", authInfo.auth_token);
            } catch (JSONException e) {
            }
        } else {
            result = null;
        }
        return result;
    }

    public static boolean isHasCountryID(final Context context) {
        final SharedPreferences sp =
                context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
        return sp.getInt("COUNTRY_ID", -1) > 0;
    }

    /**
     * Returns null without stored AuthInfo. A null locality coordinate makes parseDouble throw
     * NullPointerException, and a non-numeric one throws NumberFormatException.
     */
    public static Locality getLocality(final Context context) {
        final AuthInfo authInfo = get(context);
        Locality result;
        if (authInfo == null) {
            result = null;
        } else {
            result = new Locality();
            result.latitude = Double.parseDouble(authInfo.locality_latitude);
            result.longitude = Double.parseDouble(authInfo.locality_longitude);
            result.name = authInfo.locality;
            result.adminArea = authInfo.locality_admin;
            result.id = -1;
        }
        return result;
    }

    /**
     * Only moves the state forward: it writes when the stored code is lower than flag, and stamps
     * the time that the REMIND_LATER wait is measured from. For example, a stored 3 with flag 1 is
     * ignored. The GP_MODAL_STATE constants are short, so passing one picks this overload, while a
     * plain int picks the rating overload.
     */
    public static void changeGooglePlayReviewAutoRemindState(final Context context, final short flag) {
        final SharedPreferences sp =
                context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
        final Editor editor = sp.edit();
        final int cFlag = sp.getInt("GooglePlayReviewAutoRemindState", GP_MODAL_STATE_INITIAL);
        if (cFlag < flag) {
            editor.putInt("GooglePlayReviewAutoRemindState", flag);
            editor.putLong("GooglePlayReviewAutoRemindStateUpdateAt", System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * A mark of 5 in state INITIAL raises the count of top marks, and the third
     * (NEEDLE_COUNT_WITH_MAX_MARK_FOR_PROB) sets state 1 with no update time. Marks 5, 5, 5 give
     * counts 1, 2, 3 and then state 1. A 5 in any other state changes nothing. Any other mark
     * resets the count to 0 and moves states 1 and 3 back to INITIAL, while states 2 and 4 stay.
     */
    public static void changeGooglePlayReviewAutoRemindState(
            final Context context,
            final int lastMark
    ) {
        final SharedPreferences sp =
                context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
        final Editor editor = sp.edit();
        int countWithMaxMark = sp.getInt("GooglePlayReviewCountWithMaxMark", 0);
        final int cRemindState = sp.getInt(
                "GooglePlayReviewAutoRemindState", GP_MODAL_STATE_INITIAL
        );
        if (lastMark == 5) {
            if (cRemindState == GP_MODAL_STATE_INITIAL) {
                countWithMaxMark++;
                editor.putInt("GooglePlayReviewCountWithMaxMark", countWithMaxMark);
                if (countWithMaxMark >= NEEDLE_COUNT_WITH_MAX_MARK_FOR_PROB)
                    editor.putInt(
                            "GooglePlayReviewAutoRemindState",
                            GP_MODAL_STATE_HAS_DONE_BUT_NO_SHOWING
                    );
                editor.commit();
            }
        } else {
            if (cRemindState == GP_MODAL_STATE_HAS_DONE_BUT_NO_SHOWING
                    || cRemindState == GP_MODAL_STATE_REMIND_LATER)
                editor.putInt(
                        "GooglePlayReviewAutoRemindState", GP_MODAL_STATE_INITIAL
                );
            editor.putInt("GooglePlayReviewCountWithMaxMark", 0);
            editor.commit();
        }
    }

    /**
     * State 1 shows the prompt at once. State 3 shows it only when more than 12 hours have passed
     * since the time stamped by the short overload, so the prompt returns 43,200,001 ms after that
     * write. A missing time or any other state gives false.
     */
    public static boolean isNeedShowGooglePlayReview(final Context context) {
        final SharedPreferences sp =
                context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
        final int remindState = sp.getInt(
                "GooglePlayReviewAutoRemindState", GP_MODAL_STATE_INITIAL
        );
        boolean result;
        switch (remindState) {
            case GP_MODAL_STATE_HAS_DONE_BUT_NO_SHOWING:
                result = true;
                break;
            case GP_MODAL_STATE_REMIND_LATER:
                final long update_at = sp.getLong(
                        "GooglePlayReviewAutoRemindStateUpdateAt", -1
                );
                if (update_at == -1) result = false;
                else if (System.currentTimeMillis() - update_at > HALF_DAY_MS) result = true;
                else result = false;
                break;
            case GP_MODAL_STATE_GOING_TO_GOOGLE_PLAY:
            case GP_MODAL_STATE_NO_REMIND_LATER:
            case GP_MODAL_STATE_INITIAL:
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * False until setTrueShowClientDidNotComeOutWithdrawalMessage runs; no code here sets it back.
     */
    public static boolean isShowClientDidNotComeOutWithdrawalMessage(
            final Context context
    ) {
        final SharedPreferences sp =
                context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
        return sp.getBoolean(
                "isShowClientDidNotComeOutWithdrawalMessage", false
        );
    }

    /**
     * Returns the result of commit, so false means the flag was not written.
     */
    public static boolean setTrueShowClientDidNotComeOutWithdrawalMessage(final Context context) {
        final SharedPreferences sp =
                context.getSharedPreferences(NAME_SHARED_PREF, ACCESS_LVL);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isShowClientDidNotComeOutWithdrawalMessage", true);
        return editor.commit();
    }
}
