/*
 * Handles the scheduled broadcast: it decodes the image file named by the "wallpaper" extra and
 * applies it through WallpaperManager. On API 24 and later, the lockscreen preference decides
 * between setting the home screen alone or both home and lock screens. Older versions set the home
 * screen with the one-argument setBitmap. The vibrate and popup preferences are read first, and
 * after the wallpaper step they decide whether to vibrate and whether to show a toast.
 */
package com.dalrevio.wallpaperplanner.alarm;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Vibrator;
import android.widget.Toast;

import com.dalrevio.wallpaperplanner.R;
import com.dalrevio.wallpaperplanner.other.Utilities;

import java.io.IOException;

public class WallpaperAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean options_vibrate = Utilities.getVibrate(context);
        boolean options_popup = Utilities.getPopup(context);

        String wallpaper = intent.getExtras().getString("wallpaper");

        WallpaperManager wm = WallpaperManager.getInstance(context);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The path from the extra is decoded with default options.
        Bitmap bitmap = BitmapFactory.decodeFile(wallpaper, bmOptions);

        //Check if the device support setting wallpaper to lockscreen
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            boolean lockscreen = Utilities.getLockscreen(context);
            if(lockscreen){
                //Associate the picture to homescreen and lockscreen
                try {
                    // A null crop applies the whole image and false skips backup. The same bitmap
                    // is set in two calls, one per flag.
                    wm.setBitmap(bitmap, null, false, WallpaperManager.FLAG_SYSTEM);
                    wm.setBitmap(bitmap, null, false, WallpaperManager.FLAG_LOCK);
                }catch(IOException e){
                    // A failure to set the wallpaper is only printed; the vibration and toast
                    // below still run.
                    e.printStackTrace();
                }
            }else{
                //Associate the picture to homescreen only
                try {
                    wm.setBitmap(bitmap, null, false, WallpaperManager.FLAG_SYSTEM);
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }else{
            //Associate the picture to homescreen only
            try{
                wm.setBitmap(bitmap);
            }catch(IOException e){
                e.printStackTrace();
            }
        }

        if(options_vibrate){
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 300 milliseconds.
            v.vibrate(300);
        }
        if(options_popup){
            Toast.makeText(context, context.getResources().getString(R.string.wallpaper_changed), Toast.LENGTH_LONG).show();
        }
    }
}
