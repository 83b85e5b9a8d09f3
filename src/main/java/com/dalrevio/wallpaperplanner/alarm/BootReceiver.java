/*
 * Re-registers the saved wallpaper alarms with AlarmManager once the device finishes booting, but
 * only when Utilities.getActive reports the schedule as active. Each entry of the "current" macro
 * list supplies a wallpaper path, hour, minute and a hyphen-separated days value. An entry listing
 * seven days gets one daily repeating alarm. Any other entry gets one weekly repeating alarm per
 * listed day. Every alarm sends a broadcast to WallpaperAlarm carrying the path in the "wallpaper"
 * extra.
 */
package com.dalrevio.wallpaperplanner.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrevio.wallpaperplanner.data.Days;
import com.dalrevio.wallpaperplanner.other.Utilities;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {

    private Days daysConverter;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action delivered to this receiver is ignored.
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            // Active macros must be set again in AlarmManager since they were lost on power off.
            if(Utilities.getActive(context)) {

                daysConverter = new Days(context);
                JSONArray ar = Utilities.getMacrosList(context, "current");
                // One try wraps the whole loop, so the first entry with a missing key or a
                // non-numeric hour or minute stops all later entries from being scheduled.
                try{
                    for(int i = 0; i < ar.length(); i++){

                        JSONObject o = ar.getJSONObject(i);
                        String wallpaper = o.getString("wallpaper");
                        String hour = o.getString("time_hour");
                        String minute = o.getString("time_minute");
                        String days = o.getString("days");

                        String[] dayNames = days.split("-");
                        if(dayNames.length == 7){
                            Intent alarmIntent = new Intent(context, WallpaperAlarm.class);
                            // The action combines path, time and days, so PendingIntents built for
                            // different entries do not match each other. The request code i also
                            // differs per entry.
                            alarmIntent.setAction(wallpaper+hour+minute+days);
                            alarmIntent.putExtra("wallpaper", wallpaper);
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, alarmIntent, 0);
                            AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
                            calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
                            // If today's time has already passed, the first alarm moves to
                            // tomorrow. Example: booting at 20:00 for an entry at 07:30 gives
                            // today at 07:30, which is past, so the first alarm is tomorrow at
                            // 07:30.
                            if (System.currentTimeMillis() - calendar.getTimeInMillis() > 0) {
                                calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(1));
                            }

                            // RTC_WAKEUP wakes the device at that wall-clock time, and
                            // INTERVAL_DAY repeats it every 24 hours.
                            manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                                    AlarmManager.INTERVAL_DAY, pendingIntent);

                        }else{
                            for(int j = 0; j < dayNames.length; j++){
                                Intent alarmIntent = new Intent(context, WallpaperAlarm.class);

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(System.currentTimeMillis());

                                // A token matching none of the seven model values leaves the day
                                // of week unchanged, so that alarm falls on today's weekday.
                                String day = dayNames[j];
                                // Setting DAY_OF_WEEK moves the calendar within its current week,
                                // which can land before now; the check below handles that case.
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

                                // Example: on a Friday, a Monday entry lands on this week's
                                // Monday, which is already past, so seven days are added to reach
                                // next Monday.
                                if (System.currentTimeMillis() - calendar.getTimeInMillis() > 0) {
                                    calendar.setTimeInMillis(calendar.getTimeInMillis() + TimeUnit.DAYS.toMillis(7));
                                }

                                // Every day of one entry shares request code i, so the day in the
                                // action is what keeps each day's PendingIntent distinct.
                                alarmIntent.setAction(wallpaper+hour+minute+day);
                                alarmIntent.putExtra("wallpaper", wallpaper);
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, alarmIntent, 0);
                                AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                                // INTERVAL_DAY * 7 repeats each day's alarm once a week.
                                manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                                        AlarmManager.INTERVAL_DAY * 7, pendingIntent);
                            }
                        }
                    }

                }catch(Exception e){
                    e.printStackTrace(System.out);
                }

            }
        }
    }
}
