package com.dalrevio.wallpaperplanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalrevio.wallpaperplanner.other.Utilities;

import org.robolectric.shadows.ShadowDialog;

/** What the tests do as a user: clicks on views, dialog buttons and list items, and macros to start from. */
final class Ui {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return dialog().getContentView().getText().toString();
    }

    static void press(DialogAction which) {
        dialog().getActionButton(which).performClick();
        idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void clickRow(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static View button(Activity activity, int text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static void pickItem(int position) {
        RecyclerView items = dialog().getRecyclerView();
        click(items.findViewHolderForAdapterPosition(position).itemView);
    }

    static void clickDrawer(Activity activity, int position) {
        RecyclerView drawer = (RecyclerView) activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        click(drawer.findViewHolderForAdapterPosition(position).itemView);
    }

    static Bitmap image(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Stores a macro in "temp" as AddMacro does, and gives its image's path. */
    static String macro(Context context, String hour, String minute, String days, int color) {
        Utilities.initializeFolders(context);
        String path = Utilities.saveWallpaper(context, "temp", image(color));
        Utilities.addToJson(context, hour, minute, days, path, -1);
        return path;
    }

    /**
     * Marks the first start and the change log as seen, so that neither opens a screen or dialog,
     * and grants storage access, so that no permission request opens.
     */
    static void notFirstStart(android.app.Application context) {
        shadowOf(context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("firstStart", false).putInt("ckChangeLog_last_version_code", Integer.MAX_VALUE).apply();
    }
}
