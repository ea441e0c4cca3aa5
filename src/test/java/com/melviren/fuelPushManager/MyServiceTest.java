/*
 * Robolectric tests that drive MyService against a fake installed game and the "TimeToNotify"
 * preferences, advancing the main looper in whole seconds and checking the six stored timers and
 * the notifications posted. The setup method installs the game package with a launcher activity,
 * store seeds the timers before a service is created, and stored reads them back afterwards. Each
 * test derives its expected values by counting ticks from the seeded numbers.
 */
package com.melviren.fuelPushManager;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	/**
	 * store and stored index by position, so the expected arrays in the assertions follow this
	 * order: the first value falls by 1000 per second, the others by 1.
	 */
	static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};
	static final String GAME = "com.gng.sniper.warrior.assassin";
	static final ComponentName LAUNCHER = new ComponentName(GAME, GAME + ".Main");
	/**
	 * A platform drawable used as the game's icon, so a test can tell whether a notification took
	 * its icon from the installed package.
	 */
	static final int GAME_ICON = android.R.drawable.star_on;

	Application context;
	SharedPreferences prefs;
	NotificationManager notifications;
	ShadowPackageManager packages;

	/**
	 * Registers the game package and an activity matching MAIN/LAUNCHER; the tests expect that
	 * component as the target of each notification's tap intent.
	 */
	@Before
	public void installGame() {
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		packages = shadowOf(context.getPackageManager());
		PackageInfo game = new PackageInfo();
		game.packageName = GAME;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = GAME;
		game.applicationInfo.icon = GAME_ICON;
		packages.installPackage(game);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addActivityIfNotPresent(LAUNCHER);
		packages.addIntentFilterForActivity(LAUNCHER, filter);
	}

	/**
	 * Needs at least KEYS.length values, or the loop throws ArrayIndexOutOfBoundsException; commit
	 * writes synchronously, so a service created right after reads these values.
	 */
	void store(int... timers) {
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < KEYS.length; i++) editor.putInt(KEYS[i], timers[i]);
		editor.commit();
	}

	int[] stored() {
		int[] timers = new int[KEYS.length];
		// The MIN_VALUE default keeps a missing key distinct from a stored zero.
		for (int i = 0; i < KEYS.length; i++) timers[i] = prefs.getInt(KEYS[i], Integer.MIN_VALUE);
		return timers;
	}

	/**
	 * Only create() runs, not onStartCommand, so these tests rely on creation alone to schedule
	 * the per-second ticks.
	 */
	MyService start() {
		return Robolectric.buildService(MyService.class, new Intent(context, MyService.class)).create().get();
	}

	@Test
	public void countsDownEverySecondAndResumesFromStoredValues() {
		assertEquals("com.melviren.fuelPushManager", context.getPackageName());
		Intent intent = new Intent(context, MyService.class);
		assertEquals(MyService.class.getName(), context.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		store(10000, 10, 20, 30, 40, 50);
		MyService service = start();
		assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1));
		idleMainLooper(3, SECONDS);
		// Three ticks have run: 10000 - 3*1000 = 7000, and 10 - 3 = 7.
		assertArrayEquals(new int[] {7000, 7, 17, 27, 37, 47}, stored());
		service.stopTimer();
		idleMainLooper(2, SECONDS);
		// After stopTimer, two more seconds leave the values unchanged.
		assertArrayEquals(new int[] {7000, 7, 17, 27, 37, 47}, stored());
		start();
		idleMainLooper(1, SECONDS);
		// A new instance resumes from the stored values, so one tick takes 7000 to 6000.
		assertArrayEquals(new int[] {6000, 6, 16, 26, 36, 46}, stored());
	}

	@Test
	public void energyFullPostsOnTheOneTickThatEntersTheWindow() {
		store(2500, 100, 100, 100, 100, 100);
		start();
		// With 2500 stored, the first two ticks store 1500 and then 500, and neither posts.
		idleMainLooper(2, SECONDS);
		assertNull(shadowOf(notifications).getNotification(1));
		// The third tick reaches -500 and posts notification id 1.
		idleMainLooper(1, SECONDS);
		Notification n = shadowOf(notifications).getNotification(1);
		assertEquals("Energy is Full", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your Energy is now Full!!  Come back and Kill some Enemies.",
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(GAME_ICON, n.icon);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		ShadowPendingIntent tap = shadowOf(n.contentIntent);
		assertTrue(tap.isActivityIntent());
		assertEquals(1, tap.getRequestCode());
		assertEquals(LAUNCHER, tap.getSavedIntent().getComponent());
		notifications.cancelAll();
		// The next tick (-1500) does not post again after the cancel.
		idleMainLooper(1, SECONDS);
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void comeBackPostsOnTheOneTickThatReachesMinusOne() {
		store(100000, 2, 100, 100, 100, 100);
		MyService service = start();
		// ReminderCallDuration goes 2, 1, 0 and nothing is posted under id 2.
		idleMainLooper(2, SECONDS);
		assertNull(shadowOf(notifications).getNotification(2));
		// The third tick reaches -1 and posts.
		idleMainLooper(1, SECONDS);
		Notification n = shadowOf(notifications).getNotification(2);
		assertEquals("Come Back!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(2, shadowOf(n.contentIntent).getRequestCode());
		assertEquals(LAUNCHER, shadowOf(n.contentIntent).getSavedIntent().getComponent());
		notifications.cancelAll();
		idleMainLooper(1, SECONDS);
		assertNull(shadowOf(notifications).getNotification(2));

		// Without the game's package the push still goes out, with the app_icon fallback.
		service.stopTimer();
		packages.removePackage(GAME);
		packages.removeActivity(LAUNCHER);
		// A stored 0 reaches -1 on the first tick of the new instance.
		store(100000, 0, 100, 100, 100, 100);
		start();
		idleMainLooper(1, SECONDS);
		n = shadowOf(notifications).getNotification(2);
		assertEquals(context.getResources().getIdentifier("app_icon", "drawable", GAME), n.icon);
	}

	@Test
	public void stopRequestZeroesTheTimersAndEndsTheLoop() {
		store(10000, 10, 20, 30, 40, 50);
		MyService service = start();
		idleMainLooper(1, SECONDS);
		MyService.StopService = true;
		idleMainLooper(1, SECONDS);
		// new int[KEYS.length] is all zeros, so every timer must be zeroed on the tick after the
		// flag is set.
		assertArrayEquals(new int[KEYS.length], stored());
		assertFalse(MyService.isServiceActive);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// A zero next-task time means nothing is left queued on the main looper.
		assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
	}

	@Test
	public void stopsItselfOnlyOnceEveryTimerIsPastItsTick() {
		// Only the fourth timer is positive: 3 falls to -1 after four ticks and the service keeps
		// running, then falls to -2 on the fifth tick and the service stops itself.
		store(-5000, -5, -5, -5, 3, -5);
		MyService service = start();
		idleMainLooper(4, SECONDS);
		assertFalse(shadowOf(service).isStoppedBySelf());
		idleMainLooper(1, SECONDS);
		assertEquals(-2, stored()[4]);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());

		// Starting every timer at -5 means no value passes 0 or -1, so the service stops after one
		// tick without posting.
		store(-5000, -5, -5, -5, -5, -5);
		service = start();
		idleMainLooper(1, SECONDS);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
