/*
 * Robolectric tests of the main screen. They cover the schedule button's label and what it does,
 * the drawer items by position, the help menu, the limit on free macros, the full-version dialogs
 * and the first start. Each test sets stored flags or macros first, opens MainActivity, and checks
 * started intents, dialog texts, toasts, shared-preference flags, the macro folders and scheduled
 * alarms.
 */
package com.dalrevio.wallpaperplanner;

import static com.dalrevio.wallpaperplanner.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.dalrevio.wallpaperplanner.other.FAQs;
import com.dalrevio.wallpaperplanner.other.Tutorial;
import com.dalrevio.wallpaperplanner.other.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so that the first-start behaviour, tested on its own below, does not
     * get in the way.
     */
    @Before
    public void seenBefore() {
        notFirstStart(app);
    }

    /**
     * idle runs what the activity posted while starting up, so drawer, list and dialogs are ready.
     */
    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns and removes the oldest intent not yet checked, so consecutive calls check
     * consecutive actions.
     */
    private Intent started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The button's label follows the stored active flag when the screen opens, and the drawer
     * holds 16 items, which is why the later tests can address items by index.
     */
    @Test
    public void opensWithTheDrawerAndTheLabelOfTheStoredFlag() {
        Utilities.setActive(app, true);
        MainActivity activity = open();
        assertEquals("Stop schedule", ((Button) activity.findViewById(R.id.startButton)).getText().toString());
        RecyclerView drawer = (RecyclerView) activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        assertEquals(16, drawer.getAdapter().getItemCount());
    }

    /**
     * Drawer item 2 starts SettingsActivity. Unticking its delete preference writes false under
     * the key that Utilities.getDelete reads, so deleting a row afterwards removes the macro and
     * its image without a confirmation dialog.
     */
    @Test
    public void settingsItemOpensTheSettingsWhoseDeleteSwitchDropsTheConfirmation() {
        String image = macro(app, "8", "0", "mon", 0xff336699);
        MainActivity activity = open();
        clickDrawer(activity, 2);
        Intent settings = started(activity);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((CheckBoxPreference) screen.findPreference("delete")).setChecked(false);
        assertFalse(Utilities.getDelete(app));

        clickRow(activity, 0);
        pickItem(1);
        assertEquals(0, Utilities.getMacrosList(app, "temp").length());
        assertFalse(new java.io.File(image).exists());
    }

    /**
     * Opening drawer item 4 stores the pro flag as false even though it was true, and shows the
     * explanation. Confirming leads to the no_purchase dialog, since no billing service answers in
     * the test.
     */
    @Test
    public void fullVersionItemStoresUnpaidAndOffersThePurchaseThatNoServiceServes() {
        Utilities.setPro(app, true);
        MainActivity activity = open();
        clickDrawer(activity, 4);
        assertFalse(Utilities.getPro(app));
        assertEquals(app.getString(R.string.full_version_explanation), dialogText());
        press(DialogAction.POSITIVE);
        assertEquals(app.getString(R.string.no_purchase), dialogText());
    }

    /**
     * Stores numFree macros with minutes 0, 1 and 2, so the next addition is one over the free
     * limit. Without pro nothing is started and the explanation shows; with pro, AddMacro starts.
     */
    @Test
    public void theFourthMacroNeedsTheFullVersion() {
        for (int i = 0; i < Utilities.numFree; i++) {
            macro(app, "8", "" + i, "mon", 0xff336699);
        }
        MainActivity activity = open();
        activity.addMacro(null);
        assertEquals(null, started(activity));
        assertEquals(app.getString(R.string.full_version_explanation), dialogText());

        Utilities.setPro(app, true);
        activity.addMacro(null);
        assertEquals(AddMacro.class.getName(), started(activity).getComponent().getClassName());
    }

    /**
     * The what_is dialog leads to FAQs with its negative button and to Tutorial with its neutral
     * one. Drawer items 5, 6, 7 and 15 open the tutorial, the FAQs, the change log dialog and the
     * licences.
     */
    @Test
    public void helpOpensTheExplanationTutorialFaqsChangelogAndLicences() {
        MainActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_what_is);
        idle();
        assertEquals(app.getString(R.string.app_explanation), dialogText());
        press(DialogAction.NEGATIVE);
        assertEquals(FAQs.class.getName(), started(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_what_is);
        idle();
        press(DialogAction.NEUTRAL);
        assertEquals(Tutorial.class.getName(), started(activity).getComponent().getClassName());

        clickDrawer(activity, 5);
        assertEquals(Tutorial.class.getName(), started(activity).getComponent().getClassName());
        clickDrawer(activity, 6);
        assertEquals(FAQs.class.getName(), started(activity).getComponent().getClassName());
        clickDrawer(activity, 7);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        clickDrawer(activity, 15);
        assertEquals(app.getString(R.string.licenses_text), dialogText());
    }

    /**
     * Clearing every preference makes the next start a first start: the change log dialog shows,
     * and the Tutorial intent turns up later, so the test polls up to 100 times at 50 ms
     * intervals.
     */
    @Test
    public void firstStartShowsTheChangeLogAndOpensTheTutorial() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().apply();
        MainActivity activity = open();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        Intent tutorial = null;
        for (int i = 0; i < 100 && tutorial == null; i++) {
            Thread.sleep(50);
            tutorial = started(activity);
        }
        assertEquals(Tutorial.class.getName(), tutorial.getComponent().getClassName());
    }

    /**
     * Drawer items 9 to 14 in order: mail, two view addresses, the store page, a share chooser
     * whose inner intent ends with the store page, and the other-apps page.
     */
    @Test
    public void contactAndShareItemsStartTheirIntents() {
        MainActivity activity = open();
        clickDrawer(activity, 9);
        assertEquals("mailto:" + app.getString(R.string.contact_email), started(activity).getDataString());
        clickDrawer(activity, 10);
        assertEquals(app.getString(R.string.google_plus_url), started(activity).getDataString());
        clickDrawer(activity, 11);
        assertEquals(app.getString(R.string.community_url), started(activity).getDataString());
        String store = app.getString(R.string.store_url) + app.getPackageName();
        clickDrawer(activity, 12);
        assertEquals(store, started(activity).getDataString());
        clickDrawer(activity, 13);
        Intent share = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(store));
        clickDrawer(activity, 14);
        assertEquals(app.getString(R.string.other_apps_url), started(activity).getDataString());
    }

    /**
     * One macro runs every day at 7:05 and another on weekdays at 22:30. Starting the schedule
     * leaves three scheduled alarms, exactly one of them repeating daily. It also copies both
     * macros into current, sets the active flag, and changes the label and toast.
     */
    @Test
    public void startSetsOneAlarmPerMacroDayAndStopCancelsThem() {
        macro(app, "7", "5", "mon-tue-wed-thu-fri-sat-sun", 0xff336699);
        macro(app, "22", "30", "mon-fri", 0xff996633);
        MainActivity activity = open();
        Button button = (Button) activity.findViewById(R.id.startButton);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));

        click(button);
        press(DialogAction.POSITIVE);
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals(1, alarms.getScheduledAlarms().stream().filter(a -> a.interval == AlarmManager.INTERVAL_DAY).count());
        assertEquals(2, Utilities.getMacrosList(app, "current").length());
        assertTrue(Utilities.getActive(app));
        assertEquals("Stop schedule", button.getText().toString());
        assertEquals(app.getString(R.string.schedule_started), ShadowToast.getTextOfLatestToast());

        // Stopping asks for confirmation first, then cancels every alarm, clears the flag and
        // restores the start label.
        click(button);
        assertEquals(app.getString(R.string.confirm_stop_description), dialogText());
        press(DialogAction.POSITIVE);
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertFalse(Utilities.getActive(app));
        assertEquals("Start schedule", button.getText().toString());
        assertEquals(app.getString(R.string.schedule_stopped), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With no macros, starting only shows the empty_list notice: the flag stays false and no
     * macros.json is written in current.
     */
    @Test
    public void startWithAnEmptyListOnlyShowsTheNotice() {
        MainActivity activity = open();
        click(activity.findViewById(R.id.startButton));
        assertEquals(app.getString(R.string.empty_list), dialogText());
        press(DialogAction.POSITIVE);
        assertFalse(Utilities.getActive(app));
        assertFalse(new java.io.File(app.getFilesDir(), "current/macros.json").exists());
    }
}
