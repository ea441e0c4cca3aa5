/*
 * Runs a per-second countdown that reloads six timers from the "TimeToNotify" preferences,
 * decrements and writes them back on each tick, and posts a notification when the energy or
 * reminder timer crosses zero. onCreate schedules the first tick on mHandler, and each tick
 * reschedules the next one until the timers are exhausted or StopService is set. The static flags
 * are shared with any code that sets StopService or reads isServiceActive.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service
{
	/**
	 * False means the next tick reloads all six counters from preferences before decrementing.
	 */
	public static boolean isServiceActive = false;
	public static String EnergyText;
	public static String ReminderText;
	/**
	 * Read at the start of every tick; when true, the tick zeroes all stored timers and stops the
	 * service instead of counting.
	 */
	public static boolean StopService = false;
	/**
	 * Counted in milliseconds, minus 1000 per tick; the other five counters drop by one per tick.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;

	public final String PackageName = "com.gng.sniper.warrior.assassin";

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then resumes from the values saved in preferences.
		return START_STICKY;
	}

	/**
	 * Called by the system when the service is first created. Do not call this
	 * method directly.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Resetting the flag makes the first tick reload the timers that the previous run
		// persisted.
		isServiceActive = false;
		StopService = false;
		// Removes any pending tick before posting the first one.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);
	}

	private final Handler mHandler = new Handler();

	Runnable mUpdateTime = new Runnable() {
		public void run() {
			try {
				updateTime ();
			} catch (Exception e) {
				// A failed tick does not reschedule, so the countdown ends here.
				stopSelf ();
			}
		}
	};


	void updateTime()
	{
		Log.e("", " timer started ");

		if(StopService)
		{
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");

			// Every key is zeroed, so a later start counts from zero rather than resuming.
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();

			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();

			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();

			isServiceActive = false;
			stopSelf();
		}
		else
		{
			if(!isServiceActive)
			{
				isServiceActive = true;
				SharedPreferences settings = getSharedPreferences("TimeToNotify", MODE_PRIVATE);
				energyPushTimeLeft = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " +energyPushTimeLeft);
				reminderTimeLeft = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " +reminderTimeLeft);

				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);
			}

			// Each decremented value is committed at once, so a restart picks up from the latest
			// tick.
			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", ""+energyPushTimeLeft);
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();

			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			reminderTimeLeft = reminderTimeLeft - 1;
			Log.e("", ""+reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();

			healthTimeLeft = healthTimeLeft - 1;
			Log.e("", ""+healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();

			dailyTimeLeft = dailyTimeLeft - 1;
			Log.e("", ""+dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();

			weaklyTimeLeft = weaklyTimeLeft - 1;
			Log.e("", ""+weaklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();

			monthlyTimeLeft = monthlyTimeLeft - 1;
			Log.e("", ""+monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();

			// This window is one tick wide. For example, 2500 goes to 1500, then 500, then -500,
			// which fires; the next tick reaches -1500 and does not fire.
			if(energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000)
			{
				showPush("Energy is Full", "Your Energy is now Full!!  Come back and Kill some Enemies.", 1);
			}

			// Fires only on the tick where the counter equals -1. For example, 1 goes to 0, then
			// -1, which fires.
			if(reminderTimeLeft < 0 && reminderTimeLeft >= -1)
			{
				showPush("Come Back!", "Come Back! You are being missed Enemies are growing stronger.", 2);
			}

			// Stops only when every counter is past its firing window; until then the next tick is
			// posted.
			if(monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000)
			{
				Log.e("", " Stopping Service ");
				stopSelf();
			}
			else
			{
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}
	}

	void showPush(CharSequence title, CharSequence disc, int id)
	{
		Log.e("showPush", title.toString());

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon;

		try {
			// Icon and launch intent come from the package in PackageName, not from this app; if
			// that package is not found, a drawable named "app_icon" is looked up by that name
			// instead.
			icon = getPackageManager().getApplicationInfo(this.PackageName, 0).icon;
		} catch (PackageManager.NameNotFoundException e) {
			icon = getResources().getIdentifier("app_icon", "drawable", this.PackageName);
			e.printStackTrace();
		}

		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, title, when);

		Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(this.PackageName);
		// The notification id doubles as the request code, so energy (1) and reminder (2) keep
		// separate intents, and a repeat push replaces the earlier one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(this, title, disc, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		if (mNotificationManager != null)
		{
			mNotificationManager.notify(id, notification);
		}
	}

	public void stopTimer()
	{
		try
		{
			// Removes any pending tick so only one chain of ticks runs.
			mHandler.removeCallbacks(mUpdateTime);
		}
		catch (Exception e)
		{
		}
	}
}
