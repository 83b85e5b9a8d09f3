/*
 * Robolectric tests of the add and edit screen. Each test starts with a solid-colour device
 * wallpaper, opens AddMacro directly or through MainActivity's list, and checks the preview, the
 * dialogs and toasts, and what ends up in the temp folder's macros.json and image files. Image
 * edits are checked through the preview bitmap's pixels and the saved PNG. A content provider
 * registered under MediaStore's authority stands in for the gallery, and the package manager
 * shadow decides whether the modder app counts as installed.
 */
package com.dalrevio.wallpaperplanner;

import static com.dalrevio.wallpaperplanner.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.dalrevio.wallpaperplanner.other.Utilities;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers give every test the same 360 by 1400 dp device configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class AddMacroTest {

    /**
     * An opaque colour with red 0x80, green 0x40 and blue 0x20, so filter results can be worked
     * out channel by channel.
     */
    private static final int WALLPAPER = 0xff804020;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every test sees the folders in place and a device wallpaper that
     * AddMacro loads as its starting image.
     */
    @Before
    public void deviceWithAWallpaper() throws Exception {
        notFirstStart(app);
        Utilities.initializeFolders(app);
        WallpaperManager.getInstance(app).setBitmap(image(WALLPAPER));
    }

    /**
     * setup takes the activity through create, start and resume, and idle then runs the work it
     * posted, so its views and dialogs exist when the test looks at them.
     */
    private AddMacro open(Intent intent) {
        AddMacro activity = Robolectric.buildActivity(AddMacro.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads only pixel (0, 0) of the preview, which lies in the WALLPAPER-coloured part of every
     * test image.
     */
    private static int shown(AddMacro activity) {
        ImageView image = (ImageView) activity.findViewById(R.id.imageView);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Opens the day dialog, ticks the given boxes in its custom view, then confirms; boxes not
     * listed stay unticked.
     */
    private static void pickDays(AddMacro activity, int... boxes) {
        click(button(activity, R.string.select_days));
        for (int box : boxes) {
            ((CheckBox) dialog().getCustomView().findViewById(box)).setChecked(true);
        }
        press(DialogAction.POSITIVE);
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds, idling the main looper each
     * time until the completion toast appears. This waits for saving work that posts its toast
     * later; only then is the activity expected to be finishing.
     */
    private static void save(AddMacro activity) throws InterruptedException {
        click(button(activity, R.string.save_macro));
        String completed = activity.getString(R.string.add_macro_completed);
        for (int i = 0; i < 250 && !completed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * setProgress alone reports through onProgressChanged, so the test also calls
     * onStopTrackingTouch directly, the call a finger lifting off the bar would make, and that
     * call is what triggers the preview to be redrawn.
     */
    private static void release(AddMacro activity, int id, int progress) {
        SeekBar bar = (SeekBar) activity.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /**
     * Compares blue, green, red and alpha in turn, at shifts 0, 8, 16 and 24, each within 1, so
     * 0x40 against 0x41 passes. On failure the message shows the actual colour in hex.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xff, (actual >>> shift) & 0xff, 1);
        }
    }

    /**
     * Goes from MainActivity's add button to AddMacro, saves 7:05 on Monday and Friday, then
     * checks the stored entry and the list row that displays it.
     */
    @Test
    public void addedMacroIsStoredAndListed() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click(button(main.get(), R.string.add_macro));
        AddMacro add = open(shadowOf(main.get()).getNextStartedActivity());
        add.onTimeSet(null, 7, 5);
        pickDays(add, R.id.check_monday, R.id.check_friday);
        assertEquals("07:05", text(add, R.id.text_time));
        save(add);
        assertEquals(app.getString(R.string.add_macro_completed), ShadowToast.getTextOfLatestToast());

        JSONObject macro = Utilities.getMacrosList(app, "temp").getJSONObject(0);
        // The stored form is unpadded numbers and model day names; only the display pads the time
        // and uses full day names.
        assertEquals("7", macro.getString("time_hour"));
        assertEquals("5", macro.getString("time_minute"));
        assertEquals("mon-fri", macro.getString("days"));
        // With no edits, the saved image is pixel for pixel the device wallpaper.
        assertEquals(WALLPAPER, BitmapFactory.decodeFile(macro.getString("wallpaper")).getPixel(0, 0));

        // Pausing and resuming MainActivity makes it show the entry written while AddMacro was in
        // front.
        main.pause().resume();
        idle();
        android.widget.ListView list = (android.widget.ListView) main.get().findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("07:05", text(row, R.id.text_time));
        assertEquals("Monday-Friday", text(row, R.id.text_days));
        ImageView thumbnail = (ImageView) row.findViewById(R.id.wallpaper);
        // The thumbnail appears later than the row, so the test retries up to 100 times, each time
        // sleeping 20 ms and advancing the main looper by 50 ms.
        for (int i = 0; i < 100 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertNotNull(thumbnail.getDrawable());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A time without days is refused: the add_time_days toast is shown, the screen stays open and
     * nothing is written.
     */
    @Test
    public void savingWithoutTimeOrDaysSavesNothing() throws Exception {
        AddMacro add = open(null);
        add.onTimeSet(null, 7, 5);
        click(button(add, R.string.save_macro));
        assertEquals(app.getString(R.string.add_time_days), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(0, Utilities.getMacrosList(app, "temp").length());
    }

    /**
     * Editing the second of two macros must replace index 1 and leave index 0 as it was. It must
     * also keep the days it was loaded with and delete the replaced image file, while the new file
     * still holds the red picture.
     */
    @Test
    public void editReplacesTheMacroAtItsPositionAndDeletesItsOldImage() throws Exception {
        macro(app, "6", "0", "sat-sun", Color.BLUE);
        String old = macro(app, "8", "0", "mon-fri", Color.RED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow(main, 1);
        // Item 0 of the row's menu opens the editor, filled in from the stored macro.
        pickItem(0);
        AddMacro edit = open(shadowOf(main).getNextStartedActivity());
        assertEquals("08:00", text(edit, R.id.text_time));
        assertEquals("Monday-Friday", text(edit, R.id.text_days));
        assertEquals(Color.RED, shown(edit));

        edit.onTimeSet(null, 9, 30);
        save(edit);
        assertEquals(2, Utilities.getMacrosList(app, "temp").length());
        assertEquals("6", Utilities.getMacrosList(app, "temp").getJSONObject(0).getString("time_hour"));
        JSONObject macro = Utilities.getMacrosList(app, "temp").getJSONObject(1);
        assertEquals("9", macro.getString("time_hour"));
        assertEquals("30", macro.getString("time_minute"));
        assertEquals("mon-fri", macro.getString("days"));
        assertFalse(new File(old).exists());
        assertEquals(Color.RED, BitmapFactory.decodeFile(macro.getString("wallpaper")).getPixel(0, 0));
    }

    /**
     * The delete setting is on by default, so a confirmation dialog comes first and the list still
     * has its macro until the positive button is pressed.
     */
    @Test
    public void deleteAsksFirstThenRemovesTheMacroAndItsImage() {
        String image = macro(app, "8", "0", "mon", Color.RED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickRow(main, 0);
        pickItem(1);
        assertEquals(app.getString(R.string.confirm_delete), dialogText());
        assertEquals(1, Utilities.getMacrosList(app, "temp").length());
        press(DialogAction.POSITIVE);
        assertEquals(0, Utilities.getMacrosList(app, "temp").length());
        assertFalse(new File(image).exists());
    }

    /**
     * The test image is split in two: columns 0 to 7 are WALLPAPER and columns 8 to 15 are black,
     * so the blur has an edge to work on. Each slider is released on its own edit and then set
     * back to its neutral value before the next one.
     */
    @Test
    public void eachSliderAndInvertRedrawWithTheirFilterAndTheSavedImageHoldsTheEdit() throws Exception {
        Bitmap halves = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        halves.eraseColor(WALLPAPER);
        for (int x = 8; x < 16; x++) for (int y = 0; y < 16; y++) halves.setPixel(x, y, Color.BLACK);
        WallpaperManager.getInstance(app).setBitmap(halves);
        AddMacro add = open(null);

        // Brightness 50 halves each channel: 0x80, 0x40, 0x20 become 0x40, 0x20, 0x10.
        release(add, R.id.seekBar_brightness, 50);
        assertColor(0xff402010, shown(add));
        release(add, R.id.seekBar_brightness, 100);
        // Contrast 200 keeps red at 0x80 and brings green and blue to zero.
        release(add, R.id.seekBar_contrast, 200);
        assertColor(0xff800000, shown(add));
        release(add, R.id.seekBar_contrast, 100);
        // Saturation 0 leaves a grey, with red, green and blue equal to within 1.
        release(add, R.id.seekBar_saturation, 0);
        int grey = shown(add);
        assertEquals(Color.red(grey), Color.green(grey), 1);
        assertEquals(Color.green(grey), Color.blue(grey), 1);
        release(add, R.id.seekBar_saturation, 100);
        // Inversion gives 255 minus each channel: 0x80, 0x40, 0x20 become 0x7f, 0xbf, 0xdf. A
        // second click brings back the original.
        click(add.findViewById(R.id.check_invert_colors));
        assertColor(0xff7fbfdf, shown(add));
        click(add.findViewById(R.id.check_invert_colors));
        assertColor(WALLPAPER, shown(add));
        // At 360 red must differ from the original by more than 30, while 180 gives back the
        // original colour, so 180 is the hue slider's neutral setting.
        release(add, R.id.seekBar_hue, 360);
        assertNotEquals(Color.red(WALLPAPER), Color.red(shown(add)), 30);
        release(add, R.id.seekBar_hue, 180);
        assertColor(WALLPAPER, shown(add));

        release(add, R.id.seekBar_blur, 6);
        Bitmap blurred = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // Pixel (7, 8) is the last WALLPAPER column next to the black half; after blurring, its
        // red must fall strictly between zero and the red of the unmixed pixel (0, 0).
        int edge = blurred.getPixel(7, 8);
        assertTrue(Integer.toHexString(edge), Color.red(edge) < Color.red(shown(add)) && Color.red(edge) > 0);

        add.onTimeSet(null, 7, 5);
        pickDays(add, R.id.check_sunday);
        save(add);
        Bitmap saved = BitmapFactory.decodeFile(Utilities.getMacrosList(app, "temp").getJSONObject(0).getString("wallpaper"));
        // The saved file matches the blurred preview both at the unmixed pixel and at the edge
        // pixel, so the edit is saved, not only shown.
        assertEquals(blurred.getPixel(0, 0), saved.getPixel(0, 0));
        assertEquals(edge, saved.getPixel(7, 8));
    }

    /** The gallery as MediaStore serves it: each picked image's file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test can change which file the next query returns after the provider has
         * been created.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query, whatever the URI or selection, with a one-row cursor holding the
         * current path in the DATA column.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Covers both choices of the load dialog. The positive button leads to a gallery pick, handled
     * by feeding a result back to the activity. The negative button reloads the current device
     * wallpaper. An image that cannot be read, on either path, brings up the load_image_error
     * dialog.
     */
    @Test
    public void loadImagePicksFromTheGalleryOrReloadsTheWallpaperAndReportsUnreadableImages() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        AddMacro add = open(null);
        // The green picture is written to a real file, so that the path the provider returns can
        // be decoded.
        Gallery.path = Utilities.saveWallpaper(app, "temp", image(Color.GREEN));
        click(button(add, R.string.load_image));
        press(DialogAction.POSITIVE);
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals(Color.GREEN, shown(add));

        // A path to a file that does not exist must produce the error dialog, not a preview
        // change.
        Gallery.path = new File(app.getFilesDir(), "missing.png").getPath();
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        assertEquals(app.getString(R.string.load_image_error), dialogText());

        WallpaperManager.getInstance(app).setBitmap(image(Color.YELLOW));
        click(button(add, R.string.load_image));
        press(DialogAction.NEGATIVE);
        assertEquals(Color.YELLOW, shown(add));

        // With no device wallpaper to read, the error appears and the preview keeps the yellow
        // image loaded before.
        WallpaperManager.getInstance(app).setBitmap(null);
        click(button(add, R.string.load_image));
        press(DialogAction.NEGATIVE);
        assertEquals(app.getString(R.string.load_image_error), dialogText());
        assertEquals(Color.YELLOW, shown(add));
    }

    /**
     * When no wallpaper can be read on opening, the live_wallpaper_error dialog appears, and
     * confirming it closes the screen.
     */
    @Test
    public void anUnreadableWallpaperShowsTheErrorThatClosesTheScreen() throws Exception {
        WallpaperManager.getInstance(app).setBitmap(null);
        AddMacro add = open(null);
        assertEquals(app.getString(R.string.live_wallpaper_error), dialogText());
        press(DialogAction.POSITIVE);
        assertTrue(add.isFinishing());
    }

    /**
     * The same menu action leads to the store page while the modder package is missing, and to its
     * launcher activity once that package is installed.
     */
    @Test
    public void wallpaperModderOpensTheInstalledAppElseItsStorePage() {
        AddMacro add = open(null);
        shadowOf(add).clickMenuItem(R.id.menu_wallpaper_modder);
        idle();
        press(DialogAction.POSITIVE);
        Intent store = shadowOf(add).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.dalrevio.wallpapermodder"));

        String modder = "com.dalrevio.wallpapermodder";
        android.content.ComponentName launcher = new android.content.ComponentName(modder, modder + ".Main");
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(app.getPackageManager());
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = modder;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = modder;
        // The package, its activity and a MAIN/LAUNCHER intent filter are all registered, so that
        // a search for the package's launch intent finds this activity.
        packages.installPackage(info);
        packages.addActivityIfNotPresent(launcher);
        android.content.IntentFilter main = new android.content.IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
        shadowOf(add).clickMenuItem(R.id.menu_wallpaper_modder);
        idle();
        press(DialogAction.POSITIVE);
        assertEquals(launcher, shadowOf(add).getNextStartedActivity().getComponent());
    }
}
