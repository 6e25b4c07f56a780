package com.lanleza.taxi;

import android.provider.Settings;

import com.cytebex.AbstractApplication;
import com.cytebex.db.DatabaseManager;
import com.lanleza.activity.IndexActivity;

import org.acra.ACRA;

/**
 * Application entry point for the driver build. It marks the project type, tags crash reports with
 * it and sets up the shared database manager.
 */
public class LanleZa extends AbstractApplication
{
	
	@Override
	public GcmNotificationConfig getNotificationConfigurable()
	{
		return new GcmNotificationConfig()
		{
			@Override
			public String getNotificationTitle()
			{
				return "LanleZa Водитель";
			}
			
			@Override
			public Class<?> getStartActivityClass()
			{
				return IndexActivity.class;
			}
			
			@Override
			public int getIconResource()
			{
				return R.drawable.ic_launcher;
			}
			
			@Override
			public int getSmallIconResource()
			{
				return R.drawable.ic_launcher_notification;
			}
		};
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		typeProject = TypeProject.DRIVER;
		
		// Runs after typeProject is assigned, so crash reports carry "DRIVER".
		ACRA.getErrorReporter().putCustomData("typeProject", typeProject.toString());
		
		// Remove databases left over from older versions of the app
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs on its own thread and may still be working after the manager below is set
				// up. The current file, "LanleZaDriver.sqlite", is not among these names.
				getApplicationContext().deleteDatabase("myDB");
				getApplicationContext().deleteDatabase("LanleZa.db");
				getApplicationContext().deleteDatabase("lanlezaDB");
			}
		}).start();
		
		DatabaseManager.initializeInstance(new LanleZaDbHelper(this.getApplicationContext()));
	}
	
	/**
	 * Values of the system "wifi_sleep_policy" setting.
	 */
	public static final String WIFI_SLEEP_POLICY = "wifi_sleep_policy";
	public static final int WIFI_SLEEP_POLICY_DEFAULT = 0;
	public static final int WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED = 1;
	public static final int WIFI_SLEEP_POLICY_NEVER = 2;
	
	private void setNeverSleepPolicy()
	{
		// Writing to Settings.System needs the permission to modify system settings.
		Settings.System.putInt(getApplicationContext().getContentResolver(), WIFI_SLEEP_POLICY, WIFI_SLEEP_POLICY_NEVER);
	}
}
