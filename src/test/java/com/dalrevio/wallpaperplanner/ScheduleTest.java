/*
 * Robolectric tests of the planner's schedule, driven as a user through the Ui helpers. Each test
 * stores macros with Ui.macro, starts the schedule from the main screen's start button and its
 * confirming dialog, then fires or counts alarms through the AlarmManager shadow kept in the
 * alarms field. The checks cover the wallpaper bitmaps, vibration and toasts after an alarm fires,
 * re-arming on boot, stepping through the preview and the running schedule's own copy of the list.
 * Macros must be stored before an activity is built, and the @Before step must run before any
 * activity opens.
 */
package com.dalrevio.wallpaperplanner;

import static com.dalrevio.wallpaperplanner.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.dalrevio.wallpaperplanner.alarm.BootReceiver;
import com.dalrevio.wallpaperplanner.data.Days;
import com.dalrevio.wallpaperplanner.other.Utilities;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ScheduleTest {

    /**
     * Robolectric gives each test a fresh application, so macros, preferences and alarms from one
     * test do not reach the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    /**
     * Marks the first start, the change log and storage access as done before any activity is
     * built, so no screen or dialog opens over the main screen and press() finds the start dialog
     * as the latest dialog.
     */
    @Before
    public void seenBefore() {
        notFirstStart(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Clicking start opens a dialog, and pressing its positive button confirms. The activity is
     * returned so that a test can click start again on the same screen.
     */
    private MainActivity started() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.startButton));
        press(DialogAction.POSITIVE);
        return main;
    }

    @Test
    public void theAlarmSetsItsWallpaperWithTheSettingsChosen() throws Exception {
        // One macro for every day at 07:05 whose image is a plain red 8 by 8 bitmap, so any pixel
        // of the set wallpaper shows red.
        macro(app, "7", "5", "mon-tue-wed-thu-fri-sat-sun", Color.RED);
        started();
        // The settings change only after the schedule has started, so the alarm must read them
        // when it fires and not when it is set.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("lockscreen")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("vibrate")).setChecked(true);

        // Sends the first scheduled alarm's PendingIntent directly instead of waiting for its
        // time, and idle() then runs the work it queued on the main looper.
        alarms.getScheduledAlarms().get(0).operation.send();
        idle();
        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app));
        assertEquals(Color.RED, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
        // With lockscreen checked, the lock screen gets the same image as the home screen.
        assertEquals(Color.RED, wallpapers.getBitmap(WallpaperManager.FLAG_LOCK).getPixel(0, 0));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(app.getString(R.string.wallpaper_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withDefaultSettingsTheAlarmSetsOnlyTheHomeScreenQuietly() throws Exception {
        // A single Monday macro. Lockscreen and vibrate keep their default values here, and popup
        // is turned off below.
        macro(app, "7", "5", "mon", Color.BLUE);
        started();
        ((CheckBoxPreference) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findPreference("popup")).setChecked(false);
        alarms.getScheduledAlarms().get(0).operation.send();
        idle();
        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(app));
        assertEquals(Color.BLUE, wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
        // No lock screen bitmap and no vibration show that the unchecked defaults are honoured.
        assertNull(wallpapers.getBitmap(WallpaperManager.FLAG_LOCK));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The latest toast is still the one shown when the schedule started, so with popup off the
        // alarm shows no wallpaper_changed toast.
        assertEquals(app.getString(R.string.schedule_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootSetsTheAlarmsOfTheRunningScheduleAgainAndNothingElse() {
        macro(app, "7", "5", "mon-tue-wed-thu-fri-sat-sun", Color.RED);
        macro(app, "22", "30", "sat-sun", Color.BLUE);
        // Moves the stored list from "temp" into "current", which makes it the running list. The
        // later deletion in "temp" leaves both macros in "current".
        Utilities.moveFolder(app, "temp", "current");
        Utilities.deleteMacro(app, 0);

        // The schedule is not yet marked active, so a boot sets no alarms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(0, alarms.getScheduledAlarms().size());

        Utilities.setActive(app, true);
        // Even when active, a package-replaced broadcast sent to BootReceiver sets no alarms. Only
        // a boot re-arms the schedule.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(app, BootReceiver.class));
        idle();
        assertEquals(0, alarms.getScheduledAlarms().size());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Three alarms: one for the every-day macro, and one each for Saturday and Sunday of the
        // weekend macro.
        assertEquals(3, alarms.getScheduledAlarms().size());
        // The Saturday and Sunday alarms repeat every 7 days. The every-day macro's alarm has some
        // other interval.
        assertEquals(2, alarms.getScheduledAlarms().stream().filter(a -> a.interval == 7 * AlarmManager.INTERVAL_DAY).count());
    }

    @Test
    public void previewStepsThroughTheMacrosOfTheList() {
        macro(app, "7", "5", "mon-tue-wed-thu-fri-sat-sun", Color.RED);
        macro(app, "22", "30", "mon-fri", Color.BLUE);
        macro(app, "9", "0", "sun", Color.GREEN);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_preview_schedule);
        Preview preview = Robolectric.buildActivity(Preview.class, shadowOf(main).getNextStartedActivity()).setup().get();
        android.view.View prev = preview.findViewById(R.id.button), next = preview.findViewById(R.id.button2);
        // The first of three macros: prev is disabled and next enabled. A macro set for all seven
        // days shows the all_days text, while "mon-fri" shows "Monday-Friday".
        assertShows(preview, "07:05", app.getString(R.string.all_days), Color.RED);
        assertFalse(prev.isEnabled());
        assertTrue(next.isEnabled());
        click(next);
        assertShows(preview, "22:30", "Monday-Friday", Color.BLUE);
        assertTrue(prev.isEnabled());
        click(next);
        assertShows(preview, "09:00", "Sunday", Color.GREEN);
        // At the last macro, next is disabled. Going back one step enables it again.
        assertFalse(next.isEnabled());
        click(prev);
        assertShows(preview, "22:30", "Monday-Friday", Color.BLUE);
        assertTrue(next.isEnabled());
    }

    /**
     * Checks the time text, the day text and the corner pixel of the layout's background bitmap,
     * which is one plain colour from Ui.image.
     */
    private static void assertShows(Preview preview, String time, String days, int color) {
        assertEquals(time, ((TextView) preview.findViewById(R.id.text_time)).getText().toString());
        assertEquals(days, ((TextView) preview.findViewById(R.id.text_days)).getText().toString());
        BitmapDrawable background = (BitmapDrawable) preview.findViewById(R.id.rel_layout).getBackground();
        assertEquals(color, background.getBitmap().getPixel(0, 0));
    }

    @Test
    public void theRunningScheduleKeepsItsOwnCopyOfTheList() throws Exception {
        String image = macro(app, "7", "5", "mon", Color.RED);
        MainActivity main = started();
        // Deleting the macro from the edited list removes its image file, while the running list
        // in "current" points to its own copy, which still exists.
        Utilities.deleteMacro(app, 0);
        String copy = Utilities.getMacrosList(app, "current").getJSONObject(0).getString("wallpaper");
        assertFalse(new File(image).exists());
        assertTrue(new File(copy).exists());

        // With a schedule running, start and confirm again stops it and leaves no alarms.
        click(main.findViewById(R.id.startButton));
        press(DialogAction.POSITIVE);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void dayNamesAndModelNamesConvertBothWays() {
        // fromStringToModel accepts both day names and model names. The dash separates days, so no
        // single model name may contain one.
        Days days = new Days(app);
        assertEquals("mon-wed-sun", days.fromStringToModel("Monday-Wednesday-Sunday"));
        assertEquals("mon-wed-sun", days.fromStringToModel("mon-wed-sun"));
        assertEquals("Monday-Wednesday-Sunday", days.fromModelToString("mon-wed-sun"));
        for (String model : new String[]{days.Mon_model(), days.Tue_model(), days.Wed_model(), days.Thu_model(),
                days.Fri_model(), days.Sat_model(), days.Sun_model()}) {
            assertFalse(model.contains("-"));
        }
    }
}
