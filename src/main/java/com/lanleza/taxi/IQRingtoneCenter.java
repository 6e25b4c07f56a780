/*
 * Picks the sound URI for order notifications from the default shared preferences, falling back to
 * the audio bundled in res/raw when no usable choice is stored. getRingtoneUri decides which
 * source applies and uses the two builder methods to turn a raw resource id into an
 * android.resource URI under a fixed package name.
 */
package com.lanleza.taxi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;

public class IQRingtoneCenter
{
	public static final int VIBRATE_ONCE = -1;
	public static final int VIBRATE_LOOP = 0;
	private static String PACKAGE_NAME;
	
	static
	{
		PACKAGE_NAME = "com.lanleza.taxi";
	}
	
	public static Uri getRingtoneUri(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String typeRingtone = prefs.getString("typeRingtone", "default");
		
		Uri result;
		
		if (typeRingtone.equals("default"))
		{
			result = IQRingtoneCenter.getUrlFromRawResource(R.raw.audio);
		}
		else if (typeRingtone.equals("defaultSystem"))
		{
			result = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		else
		{
			String ringtone = prefs.getString("ringtone", "");
			result = ringtone.isEmpty() ? null : Uri.parse(ringtone);
		}
		
		// A stored custom type with an empty "ringtone" string gives null here, as can the system
		// default lookup, so both end on the bundled audio.
		if (result == null)
		{
			result = IQRingtoneCenter.getUrlFromRawResource(R.raw.audio);
		}
		
		return result;
	}
	
	public static Uri getUrlFromRawResource(int resourceId)
	{
		return Uri.parse(getStringUriFromRawResource(resourceId));
	}
	
	public static String getStringUriFromRawResource(int resourceId)
	{
		return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + PACKAGE_NAME + "/" + resourceId;
	}
}
