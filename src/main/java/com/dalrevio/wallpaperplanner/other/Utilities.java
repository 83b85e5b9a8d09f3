/*
 * Keeps macros as a JSON array in one file per folder, with their PNG images beside it, stores
 * boolean flags in the default shared preferences, and starts the drawer's help, contact and store
 * actions. Editing works on the temp folder: getMacrosList reads the array, addToJson and
 * deleteMacro change it, and saveMacrosList rewrites the whole file. moveFolder then copies temp
 * into current and points each entry at its copied image. saveWallpaper writes through a
 * FileOutputStream, which needs its folder to exist, and initializeFolders provides that folder.
 */
package com.dalrevio.wallpaperplanner.other;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dalrevio.wallpaperplanner.R;

import de.cketti.library.changelog.ChangeLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Macro storage, stored flags and the drawer's actions. Each macro folder ("temp" for the list being
 * edited, "current" for the running schedule) holds macros.json and the macros' images.
 */
public class Utilities {

    // Placeholder, not a licence key: the app owner's key goes here. The billing library refuses
    // every purchase signature checked against it.
    public static final String key = "PLACEHOLDER_NOT_A_LICENSE_KEY";
    public static final String product_id = "full_version";
    /**
     * Number of macros allowed without the full version: once three are stored, MainActivityTest
     * shows that a fourth is refused until the pro flag is set.
     */
    public static final int numFree = 3;

    private static final String MACROS_FILE = "macros.json";

    /**
     * mkdirs leaves a folder that already exists as it is, so this can run on every start.
     */
    public static void initializeFolders(Context context) {
        folder(context, "temp").mkdirs();
        folder(context, "current").mkdirs();
    }

    private static File folder(Context context, String folder) {
        return new File(context.getFilesDir(), folder);
    }

    /**
     * A missing file, a read error or text that is not a JSON array all give an empty array, so
     * callers never receive null.
     */
    public static JSONArray getMacrosList(Context context, String folder) {
        File file = new File(folder(context, folder), MACROS_FILE);
        try {
            if (file.exists()) {
                return new JSONArray(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Replaces the whole file with the array's compact JSON text; a write failure is only printed.
     */
    private static void saveMacrosList(Context context, String folder, JSONArray macros) {
        try {
            FileUtils.writeStringToFile(new File(folder(context, folder), MACROS_FILE), macros.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The name includes System.nanoTime, so two saves in a row go to different files. PNG is
     * lossless, so the stored pixels equal the bitmap's. Macros keep the returned absolute path in
     * their wallpaper field.
     */
    public static String saveWallpaper(Context context, String folder, Bitmap bitmap) {
        File file = new File(folder(context, folder), "wallpaper_" + System.nanoTime() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    /**
     * Hour and minute are stored as given, without padding, so 7:05 is stored as 7 and 5; the
     * tests store days in model form such as mon-fri.
     */
    public static void addToJson(Context context, String hour, String minute, String days, String wallpaper, int position) {
        JSONArray macros = getMacrosList(context, "temp");
        try {
            JSONObject macro = new JSONObject();
            macro.put("wallpaper", wallpaper);
            macro.put("time_hour", hour);
            macro.put("time_minute", minute);
            macro.put("days", days);
            // With position -1 the macro is appended at index length(), which is index 2 for a
            // two-macro list. Any other position replaces the entry at that index, which is how an
            // edited macro keeps its place.
            macros.put(position == -1 ? macros.length() : position, macro);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveMacrosList(context, "temp", macros);
    }

    /**
     * Deletes the entry's image file, then drops the entry and rewrites the list; every later
     * macro's index moves down by one.
     */
    public static void deleteMacro(Context context, int position) {
        JSONArray macros = getMacrosList(context, "temp");
        FileUtils.deleteQuietly(new File(macros.optJSONObject(position).optString("wallpaper")));
        macros.remove(position);
        saveMacrosList(context, "temp", macros);
    }

    /**
     * Replaces folder "to" with a full copy of folder "from", whose entries point at the copied
     * images.
     */
    public static void moveFolder(Context context, String from, String to) {
        File target = folder(context, to);
        JSONArray macros = getMacrosList(context, from);
        try {
            // The target is emptied first, so images of macros no longer listed do not remain
            // there. The list was already read from the source, and the source folder is not
            // touched.
            FileUtils.deleteDirectory(target);
            target.mkdirs();
            for (int i = 0; i < macros.length(); i++) {
                JSONObject macro = macros.getJSONObject(i);
                File image = new File(macro.getString("wallpaper"));
                // Each copy keeps its source file name, so wallpaper_N.png in temp becomes
                // wallpaper_N.png in current. The entry is repointed at the copy, so the target's
                // list does not depend on the source's images.
                File copy = new File(target, image.getName());
                FileUtils.copyFile(image, copy);
                macro.put("wallpaper", copy.getAbsolutePath());
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // The list is saved only after the loop, so the target's file holds the rewritten paths.
        saveMacrosList(context, to, macros);
    }

    /**
     * Pads a one-character hour or minute for display: 7 becomes 07, while 30 is returned
     * unchanged.
     */
    public static String correctTime(String time) {
        return time.length() == 1 ? "0" + time : time;
    }

    /**
     * Flags live in the default shared preferences, the same store the settings screen writes to,
     * so a switch changed there is read here under the same key.
     */
    private static boolean getFlag(Context context, String name, boolean byDefault) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, byDefault);
    }

    private static void setFlag(Context context, String name, boolean value) {
        // apply writes to disk asynchronously, but reads in this process already see the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(name, value).apply();
    }

    public static boolean getActive(Context context) {
        return getFlag(context, "active", false);
    }

    public static void setActive(Context context, boolean active) {
        setFlag(context, "active", active);
    }

    public static boolean getPro(Context context) {
        return getFlag(context, "pro", false);
    }

    public static void setPro(Context context, boolean pro) {
        setFlag(context, "pro", pro);
    }

    // The defaults match res/xml/preferences.xml, the settings screen.
    public static boolean getDelete(Context context) {
        return getFlag(context, "delete", true);
    }

    public static boolean getVibrate(Context context) {
        return getFlag(context, "vibrate", false);
    }

    public static boolean getPopup(Context context) {
        return getFlag(context, "popup", true);
    }

    public static boolean getLockscreen(Context context) {
        return getFlag(context, "lockscreen", false);
    }

    public static void tutorial(Context context) {
        context.startActivity(new Intent(context, Tutorial.class));
    }

    public static void faqs(Context context) {
        context.startActivity(new Intent(context, FAQs.class));
    }

    public static void changelog(Context context) {
        new ChangeLog(context).getFullLogDialog().show();
    }

    public static void licenses(Context context) {
        new MaterialDialog.Builder(context)
                .title(R.string.licenses)
                .content(R.string.licenses_text)
                .positiveText(R.string.close)
                .show();
    }

    /**
     * ACTION_SENDTO with a mailto URI is offered only to mail apps; the subject comes from a
     * string resource.
     */
    public static void contact(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.contact_subject));
        context.startActivity(intent);
    }

    private static void view(Context context, String address) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    }

    public static void googleplus(Context context) {
        view(context, context.getString(R.string.google_plus_url));
    }

    public static void googlepluscommunity(Context context) {
        view(context, context.getString(R.string.community_url));
    }

    public static void otherApps(Context context) {
        view(context, context.getString(R.string.other_apps_url));
    }

    /**
     * The store page address is the store_url resource followed by this package name. rateapp and
     * shareApp both use it, so they point at the same page.
     */
    private static String storePage(Context context) {
        return context.getString(R.string.store_url) + context.getPackageName();
    }

    public static void rateapp(Context context) {
        view(context, storePage(context));
    }

    /**
     * Shares share_text followed directly by the store page as plain text, inside a chooser titled
     * share_app.
     */
    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text) + storePage(context));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_app)));
    }
}
