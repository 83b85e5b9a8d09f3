/*
 * Main screen for a wallpaper schedule. It lists saved macros from the "temp" list, where each
 * macro holds a wallpaper, an hour, a minute and a dash-joined set of days, and it lets the user
 * edit or delete them and start or stop the schedule. Starting moves "temp" to "current" and
 * registers AlarmManager broadcasts to WallpaperAlarm, one per macro or one per chosen day.
 * Stopping rebuilds the same PendingIntents from "current" and cancels them. A BillingProcessor,
 * created in onCreate and released in onDestroy, keeps the stored pro flag in step, and that flag
 * caps how many macros can be added.
 */
package com.dalrevio.wallpaperplanner;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.Crashlytics;
import com.kobakei.ratethisapp.RateThisApp;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.dalrevio.wallpaperplanner.adapters.MacroAdapter;
import com.dalrevio.wallpaperplanner.alarm.WallpaperAlarm;
import com.dalrevio.wallpaperplanner.data.Days;
import com.dalrevio.wallpaperplanner.other.FAQs;
import com.dalrevio.wallpaperplanner.other.Tutorial;
import com.dalrevio.wallpaperplanner.other.Utilities;

import de.cketti.library.changelog.ChangeLog;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own billing handler, so the purchase callbacks further down are delivered to
 * this instance.
 */
public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Each setListView call gives this view a fresh adapter, and addMacro and startSchedule check
     * its count.
     */
    private ListView listView;
    private Button startButton;
    private Toolbar toolbar;
    private BillingProcessor billingProcessor;
    /**
     * Supplies the day labels that a macro's "days" string is split into; createPendingIntents
     * compares them to map each label to a Calendar weekday constant.
     */
    private Days daysConverter;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so the answer
     * to this request can be told apart from others.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be assigned before setDrawer runs, because the drawer builder is given
        // this field.
        setSupportActionBar(toolbar);

        // Created before setDrawer and appIntro, which both use this field; this activity is
        // passed as the handler that receives purchase and history callbacks.
        billingProcessor = new BillingProcessor(this, Utilities.key, this);

        // Runs before setListView, which reads the macro list stored under "temp".
        Utilities.initializeFolders(this);
        daysConverter = new Days(this);

        setDrawer();

        ChangeLog cl = new ChangeLog(this);
        // The changelog dialog appears only when the ChangeLog helper reports a first run.
        if (cl.isFirstRun()) {
            cl.getLogDialog().show();
        }

        setListView();

        startButton = (Button) findViewById(R.id.startButton);

        // The label follows the stored active flag, so a schedule started in an earlier session
        // shows the stop text after the app restarts.
        if(!Utilities.getActive(this)){
            startButton.setText(getResources().getString(R.string.startSchedule));
        } else {
            startButton.setText(getResources().getString(R.string.stopSchedule));
        }

        appIntro();

        // Runtime permission requests exist only from Android M; older versions rely on the grant
        // made at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }

        // RateThisApp records this launch first and then decides by itself whether the rating
        // dialog is due.
        RateThisApp.onCreate(this);
        RateThisApp.showRateDialogIfNeeded(this);
    }

    /**
     * Reads the editable "temp" macro list into an array for MacroAdapter and wires up the
     * item-click menu. An element that fails to parse is left null in the array. The click
     * handlers capture this snapshot `ar` and the clicked position, so edit and delete act on the
     * list as it was when it was built; every delete calls setListView again to take a new
     * snapshot.
     */
    private void setListView(){
        final JSONArray ar= Utilities.getMacrosList(this, "temp");
        JSONObject[] objs=new JSONObject[ar.length()];
        for(int i=0;i<ar.length();i++) {
            try {
                objs[i] = ar.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        MacroAdapter adapter=new MacroAdapter(this,objs);
        listView=(ListView)findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // The order matters, because the selection callback below treats index 0 as edit
                // and index 1 as delete.
                final CharSequence[] items={getResources().getString(R.string.edit),
                                            getResources().getString(R.string.delete)};
                MaterialDialog dialog = new MaterialDialog.Builder(MainActivity.this)
                        .title(getResources().getString(R.string.what_to_do))
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(final MaterialDialog dialog, View itemView, int pos, CharSequence text) {
                                if(pos==0){
                                    // Passes the macro's fields and its position to AddMacro. If a
                                    // field is missing, the exception is printed and the activity
                                    // still starts with the extras that were added before the
                                    // failure.
                                    Intent j=new Intent(MainActivity.this,AddMacro.class);
                                    try
                                    {
                                        j.putExtra("wallpaper",ar.getJSONObject(position).getString("wallpaper"));
                                        j.putExtra("time_hour",ar.getJSONObject(position).getString("time_hour"));
                                        j.putExtra("days", ar.getJSONObject(position).getString("days"));
                                        j.putExtra("time_minute",ar.getJSONObject(position).getString("time_minute"));
                                        j.putExtra("position",position);
                                    } catch(Exception ee){
                                        ee.printStackTrace();
                                    }
                                    startActivity(j);
                                } else if(pos==1){
                                    // When the delete-confirmation preference returns true, the
                                    // item menu is closed and a non-cancelable dialog asks first;
                                    // otherwise the macro is removed at once. Both paths rebuild
                                    // the list afterwards, so the positions match the stored data
                                    // again.
                                    if(Utilities.getDelete(MainActivity.this)){
                                        dialog.dismiss();
                                        new MaterialDialog.Builder(MainActivity.this)
                                                .content(R.string.confirm_delete)
                                                .cancelable(false)
                                                .positiveText(R.string.confirm_delete_button)
                                                .negativeText(R.string.cancel)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        Utilities.deleteMacro(MainActivity.this,position);
                                                        setListView();
                                                    }
                                                })
                                                .show();
                                    } else {
                                        Utilities.deleteMacro(MainActivity.this,position);
                                        setListView();
                                    }


                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Builds the navigation drawer and attaches it to the toolbar. The full-version entry takes
     * its label from the stored pro flag at this moment; setDrawer is only called from onCreate,
     * so the label is not refreshed later in this activity.
     */
    private void setDrawer(){
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(MainActivity.this)
                .withHeaderBackground(R.drawable.image)
                .build();

        PrimaryDrawerItem item1 = new PrimaryDrawerItem().withName(R.string.app_name).withSelectable(false).withIcon(R.mipmap.ic_launcher);
        PrimaryDrawerItem item2 = new PrimaryDrawerItem().withName(R.string.settings).withSelectable(false).withIcon(R.drawable.ic_settings);
        PrimaryDrawerItem item4;
        if(Utilities.getPro(MainActivity.this))
            item4 = new PrimaryDrawerItem().withName(R.string.full_version_installed).withSelectable(false).withIcon(R.drawable.ic_money);
        else
            item4 = new PrimaryDrawerItem().withName(R.string.full_version).withSelectable(false).withIcon(R.drawable.ic_money);
        PrimaryDrawerItem item5 = new PrimaryDrawerItem().withName(R.string.tutorial).withSelectable(false).withIcon(R.drawable.ic_tutorial);
        PrimaryDrawerItem item6 = new PrimaryDrawerItem().withName(R.string.faqs).withSelectable(false).withIcon(R.drawable.ic_faqs);
        PrimaryDrawerItem item7 = new PrimaryDrawerItem().withName(R.string.changelog).withSelectable(false).withIcon(R.drawable.ic_changelog);
        PrimaryDrawerItem item8 = new PrimaryDrawerItem().withName(R.string.contact_me).withSelectable(false).withIcon(R.drawable.ic_mail);
        PrimaryDrawerItem item9 = new PrimaryDrawerItem().withName(R.string.google_plus).withSelectable(false).withIcon(R.drawable.ic_plus);
        PrimaryDrawerItem item10 = new PrimaryDrawerItem().withName(R.string.community).withSelectable(false).withIcon(R.drawable.ic_community);
        PrimaryDrawerItem item11 = new PrimaryDrawerItem().withName(R.string.rate_app).withSelectable(false).withIcon(R.drawable.ic_rate);
        PrimaryDrawerItem item12 = new PrimaryDrawerItem().withName(R.string.share_app).withSelectable(false).withIcon(R.drawable.ic_share);
        PrimaryDrawerItem item13 = new PrimaryDrawerItem().withName(R.string.other_apps).withSelectable(false).withIcon(R.drawable.ic_play);
        PrimaryDrawerItem item14 = new PrimaryDrawerItem().withName(R.string.licenses).withSelectable(false).withIcon(R.drawable.ic_library);

        new DrawerBuilder().withActivity(MainActivity.this)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        item1, item2, new DividerDrawerItem(), item4,
                        item5, item6, item7,
                        new DividerDrawerItem(),
                        item8, item9, item10, item11, item12, item13,
                        item14)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem iDrawerItem) {
                        // Each case number is compared with the position the drawer reports for
                        // the click; a position with no matching case does nothing.
                        switch (i){
                            case 1:
                                break;
                            case 2:
                                Intent j = new Intent(MainActivity.this,SettingsActivity.class);
                                startActivity(j);
                                break;
                            case 4:
                                // Asks the billing library instead of relying on the stored flag,
                                // and writes the answer back, clearing it if needed, so the pro
                                // flag matches. It then shows the matching full-version dialog.
                                boolean isPro = billingProcessor.isPurchased(Utilities.product_id);
                                if(isPro){
                                    Utilities.setPro(MainActivity.this, true);
                                    fullVersion(true);
                                } else {
                                    Utilities.setPro(MainActivity.this, false);
                                    fullVersion(false);
                                }
                                break;
                            case 5:
                                Utilities.tutorial(MainActivity.this);
                                break;
                            case 6:
                                Utilities.faqs(MainActivity.this);
                                break;
                            case 7:
                                Utilities.changelog(MainActivity.this);
                                break;
                            case 9:
                                Utilities.contact(MainActivity.this);
                                break;
                            case 10:
                                Utilities.googleplus(MainActivity.this);
                                break;
                            case 11:
                                Utilities.googlepluscommunity(MainActivity.this);
                                break;
                            case 12:
                                Utilities.rateapp(MainActivity.this);
                                break;
                            case 13:
                                Utilities.shareApp(MainActivity.this);
                                break;
                            case 14:
                                Utilities.otherApps(MainActivity.this);
                                break;
                            case 15:
                                Utilities.licenses(MainActivity.this);
                                break;
                        }
                        // Returning false leaves the click unconsumed, so the drawer library still
                        // runs its own default handling.
                        return false;
                    }
                })
                .build();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The billing library sees the result first, and only results it does not claim are passed
        // to the superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProductPurchased(String productId,
                                   TransactionDetails details) {
        // Only the configured product sets the pro flag; any other product id leaves it unchanged.
        if(productId.equals(Utilities.product_id)){
            Utilities.setPro(this, true);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        if(billingProcessor.isPurchased(Utilities.product_id)){
            billingProcessor.purchase(MainActivity.this, Utilities.product_id);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onDestroy() {
        // Releases the billing connection before the superclass tears the activity down. The null
        // check covers a destroy that happens before the processor was assigned.
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }

    /**
     * Shows the upsell dialog when purchased is false, or a plain confirmation when it is true.
     * The purchase button checks that the in-app billing service is available before it starts a
     * purchase, and otherwise explains that buying isn't possible. A completed purchase then
     * arrives through onProductPurchased.
     */
    private void fullVersion(boolean purchased){
        if(!purchased){
            new MaterialDialog.Builder(MainActivity.this)
                    .content(R.string.full_version_explanation)
                    .cancelable(true)
                    .negativeText(R.string.cancel)
                    .positiveText(R.string.purchase_full)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            boolean isAvailable = BillingProcessor.isIabServiceAvailable(MainActivity.this);
                            if(isAvailable) {
                                billingProcessor.purchase(MainActivity.this, Utilities.product_id);
                            } else {
                                new MaterialDialog.Builder(MainActivity.this)
                                        .content(R.string.no_purchase)
                                        .cancelable(true)
                                        .positiveText("Ok")
                                        .show();
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            new MaterialDialog.Builder(MainActivity.this)
                    .content(R.string.full_version_installed_dialog)
                    .cancelable(true)
                    .positiveText("Ok")
                    .show();
        }
    }

    /**
     * Gates new macros. Once the list holds numFree or more entries and the pro flag is unset, the
     * upsell dialog appears instead of AddMacro. For example, if numFree were 3, adding a third
     * macro to a list of two would be allowed, but a fourth would be blocked at a count of 3.
     */
    public void addMacro(View v){
        if(listView.getCount()>= Utilities.numFree && !Utilities.getPro(this)){
            fullVersion(false);
        } else {
            startActivity(new Intent(this, AddMacro.class));
        }
    }

    @Override
    public void onResume() {
        // Reloads the list whenever the activity comes back to the front, which is how edits and
        // additions made in AddMacro show up here; on first launch this runs right after the call
        // in onCreate.
        super.onResume();
        setListView();
    }

    /**
     * Toggles the schedule behind a confirmation dialog. With no macros listed, it only shows the
     * empty-list notice. Otherwise the stored active flag chooses the start or stop dialog, and
     * only the positive button calls startAlarms or stopAlarms.
     */
    public void startSchedule(View v){
        if(listView.getAdapter().getCount()<=0){
            new MaterialDialog.Builder(MainActivity.this)
                    .content(R.string.empty_list)
                    .cancelable(true)
                    .positiveText("Ok")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        }
                    })
                    .show();
        } else {
            if(!Utilities.getActive(this)){
                new MaterialDialog.Builder(MainActivity.this)
                        .content(R.string.confirm_start_description)
                        .cancelable(true)
                        .positiveText(R.string.confirm_start_button)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                startAlarms();
                            }
                        })
                        .show();
            } else {
                new MaterialDialog.Builder(MainActivity.this)
                        .content(R.string.confirm_stop_description)
                        .cancelable(true)
                        .positiveText(R.string.confirm_stop_button)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                stopAlarms();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; unknown ids go to the superclass so its default handling
        // still runs.
        boolean result;
        switch (item.getItemId()){
            case R.id.menu_what_is:
                startExplanation();
                result = true;
                break;
            case R.id.menu_preview_schedule:
                result = true;
                startActivity(new Intent(this, Preview.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Explanation dialog with three buttons: one closes it, one opens the FAQs and one opens the
     * tutorial.
     */
    private void startExplanation(){
        new MaterialDialog.Builder(MainActivity.this)
                .content(R.string.app_explanation)
                .cancelable(true)
                .positiveText(R.string.close)
                .negativeText(R.string.faqs)
                .neutralText(R.string.tutorial)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startActivity(new Intent(MainActivity.this, FAQs.class));
                        dialog.dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startActivity(new Intent(MainActivity.this, Tutorial.class));
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Moves the edited "temp" list to "current" first, so the alarms are built from what the user
     * sees. The active flag and the button label change only when createPendingIntents returns
     * true. On false, the flag keeps its old value and a message is printed, but alarms registered
     * before the failure stay registered.
     */
    private void startAlarms(){
        Utilities.moveFolder(this, "temp", "current");

        boolean result = createPendingIntents(false);
        if(result){
            Utilities.setActive(this, true);
            startButton.setText(getResources().getString(R.string.stopSchedule));
            Toast.makeText(this, getResources().getString(R.string.schedule_started), Toast.LENGTH_LONG).show();
        } else {
            System.out.println("Error in starting alarm");
        }
    }

    /**
     * Cancels from the "current" list without moving "temp". The rebuilt PendingIntents therefore
     * match the ones startAlarms registered, even if the visible list was edited since.
     */
    private void stopAlarms(){
        boolean result = createPendingIntents(true);
        if(result){
            Utilities.setActive(this, false);
            startButton.setText(getResources().getString(R.string.startSchedule));
            Toast.makeText(this,getResources().getString(R.string.schedule_stopped), Toast.LENGTH_LONG).show();
        } else {
            System.out.println("Error in stopping alarm");
        }
    }

    /**
     * Shared by start and stop: for each macro in "current" it rebuilds the PendingIntents and
     * either registers them with AlarmManager or cancels them. Cancelling works only because the
     * target class, the action and the request code are rebuilt exactly as they were when
     * registering, since PendingIntents are matched on those. Any exception ends the loop and
     * returns false, and macros already handled stay as they are.
     */
    private boolean createPendingIntents(boolean cancel){
        boolean result = true;
        try {
            JSONArray ar= Utilities.getMacrosList(this, "current");
            for(int i=0;i<ar.length();i++){
                JSONObject o = ar.getJSONObject(i);
                String wallpaper = o.getString("wallpaper");
                String hour = o.getString("time_hour");
                String minute = o.getString("time_minute");
                String days = o.getString("days");
                String[] dayNames = days.split("-");
                if(dayNames.length==7){ // All days selected
                    Intent myIntent=new Intent(this, WallpaperAlarm.class);
                    // The action joins the wallpaper, hour, minute and the whole day set, so this
                    // PendingIntent can be found again by rebuilding the same action when
                    // cancelling.
                    myIntent.setAction(wallpaper + hour + minute + days);
                    myIntent.putExtra("wallpaper", wallpaper);
                    // The request code is the macro index i. Flags 0 means a matching existing
                    // PendingIntent is reused instead of duplicated.
                    PendingIntent pendingIntent=PendingIntent.getBroadcast(this, i, myIntent, 0);
                    AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
                    // If the chosen time has already passed today, the first run moves to
                    // tomorrow. At 09:00, a macro for 08:30 first fires at 08:30 the next day,
                    // while at 07:00 it fires today.
                    if ((System.currentTimeMillis() - calendar.getTimeInMillis()) > 0){
                        calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
                    }

                    if(!cancel){
                        manager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,pendingIntent);
                    } else {
                        manager.cancel(pendingIntent);
                    }
                } else {
                    // When not all seven days are chosen, each listed day gets its own weekly
                    // alarm, so "days" naming two days produces two alarms for this macro.
                    for(int j=0;j<dayNames.length;j++) {
                        Intent myIntent = new Intent(this, WallpaperAlarm.class);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());

                        String day = dayNames[j];
                        // A name that matches none of the seven labels leaves the weekday
                        // unchanged, so that alarm uses today's weekday.
                        if (day.equals(daysConverter.Mon_model())) {
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        } else if (day.equals(daysConverter.Tue_model())) {
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                        } else if (day.equals(daysConverter.Wed_model())) {
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                        } else if (day.equals(daysConverter.Thu_model())) {
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                        } else if (day.equals(daysConverter.Fri_model())) {
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                        } else if (day.equals(daysConverter.Sat_model())) {
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                        } else if (day.equals(daysConverter.Sun_model())) {
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        }

                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                        calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
                        // Setting DAY_OF_WEEK stays within the calendar's current week, so a day
                        // that has already passed is pushed seven days ahead. On a Thursday, a
                        // Monday 08:00 entry first resolves to this week's Monday and becomes next
                        // Monday.
                        if ((System.currentTimeMillis() - calendar.getTimeInMillis()) > 0){
                            calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(7));
                        }

                        // Here the action ends with the single day name instead of the whole set.
                        // Each day of the same macro therefore gets a distinct PendingIntent, even
                        // though they all share request code i.
                        myIntent.setAction(wallpaper + hour + minute + day);
                        myIntent.putExtra("wallpaper", wallpaper);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i, myIntent, 0);
                        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                        if (!cancel) {
                            // The alarm repeats every seven days from the first trigger computed
                            // above.
                            manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                        } else {
                            manager.cancel(pendingIntent);
                        }
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace(System.out);
            result = false;
        }
        return result;
    }

    private void appIntro(){
        // Runs only on the first launch, as recorded by the "firstStart" preference: it loads
        // owned purchases from Google Play, opens the tutorial and clears the flag. The work runs
        // on a separate thread, and apply saves the flag asynchronously. Once the flag is false,
        // later launches skip all three steps.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean isFirstStart = getPrefs.getBoolean("firstStart", true);
                if (isFirstStart) {
                    billingProcessor.loadOwnedPurchasesFromGoogle();

                    Intent i = new Intent(MainActivity.this, Tutorial.class);
                    startActivity(i);

                    SharedPreferences.Editor e = getPrefs.edit();
                    e.putBoolean("firstStart", false);
                    e.apply();

                }
            }
        });
        t.start();
    }

    private void checkPermissions(){
        // Collects only the permissions not yet granted, here write access to external storage,
        // and requests them in one call. Nothing is requested when they are all already granted.
        List<String> permissions = new ArrayList<>();

        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permissions.isEmpty()) {
            String[] params = permissions.toArray(new String[permissions.size()]);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(params, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                // The map starts with storage marked as granted, so a result with empty arrays, as
                // when the request is interrupted, shows no warning. Otherwise the reported result
                // replaces that starting value, and a denial shows the permissions toast.
                Map<String, Integer> perms = new HashMap<>();

                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                boolean storage = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                if (!storage) {
                    Toast.makeText(MainActivity.this, R.string.permissions, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            default:
                // Any other request code is left to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
