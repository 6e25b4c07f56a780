/*
 * Checks whether a service with a given class name is running by scanning the ActivityManager's
 * list of running services.
 */
package com.lanleza.taxi;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceTools
{
	private static String LOG_TAG = ServiceTools.class.getName();
	
	public static boolean isServiceRunning(String serviceClassName, Context context)
	{
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		
		boolean isServiceRunning = false;
		
		for (ActivityManager.RunningServiceInfo runningServiceInfo : services)
		{
			if (runningServiceInfo.service.getClassName().equals(
				serviceClassName))
			{
				// Only the first entry with a matching name is checked; if its pid is 0, the
				// service counts as not running.
				isServiceRunning = (runningServiceInfo.pid != 0);
				break;
			}
		}
		
		return isServiceRunning;
	}
}
