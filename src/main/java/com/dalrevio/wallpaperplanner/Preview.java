/*
 * Shows the entries of the "temp" macro list from Utilities.getMacrosList one at a time, with next
 * and previous buttons to move between them. onCreate loads the list, binds the views, attaches
 * the listeners and then renders entry 0. The views must be bound first because both the listeners
 * and the rendering use them. The shared position field is the only cursor. Each click moves it by
 * one, recomputes both buttons' enabled states, and redraws the background image, time and days
 * for that entry.
 */
package com.dalrevio.wallpaperplanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrevio.wallpaperplanner.data.Days;
import com.dalrevio.wallpaperplanner.other.Utilities;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class Preview extends AppCompatActivity {

    private RelativeLayout rel_layout;
    private ImageButton button_next, button_prev;
    private JSONArray wallpapers;
    private TextView text_days, text_time;
    private Days daysConverter;

    /**
     * Index of the entry on screen. It stays between 0 and wallpapers.length() - 1 because the
     * button at each end is disabled.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        daysConverter = new Days(Preview.this);

        // Starting at the first entry is what lets initializeXML disable the previous button
        // unconditionally.
        position = 0;
        wallpapers = Utilities.getMacrosList(Preview.this, "temp");

        initializeXML();

        setListeners();

        setWallpaperAndInfos(position);
    }

    private void initializeXML(){

        rel_layout = (RelativeLayout)findViewById(R.id.rel_layout);
        button_next = (ImageButton)findViewById(R.id.button2);
        button_prev = (ImageButton)findViewById(R.id.button);

        button_prev.setEnabled(false);

        // With a single entry the first item is also the last, so next starts disabled as well.
        if(wallpapers.length() == 1){
            button_next.setEnabled(false);
        }

        text_days = (TextView)findViewById(R.id.text_days);
        text_time = (TextView)findViewById(R.id.text_time);

    }

    private void setListeners(){

        //Next wallpaper
        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Example with 3 entries: from 1 a click moves to 2, which equals length - 1, so
                // next is disabled and previous enabled.
                position++;
                if(position == wallpapers.length() - 1)
                    button_next.setEnabled(false);
                else
                    button_next.setEnabled(true);

                if(position == 0)
                    button_prev.setEnabled(false);
                else
                    button_prev.setEnabled(true);

                setWallpaperAndInfos(position);
            }
        });

        //Back to previous wallpaper
        button_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both buttons are recomputed from the new position, so stepping back from the
                // last entry re-enables next.
                position--;

                if(position == 0)
                    button_prev.setEnabled(false);
                else
                    button_prev.setEnabled(true);

                if(position == wallpapers.length() - 1)
                    button_next.setEnabled(false);
                else
                    button_next.setEnabled(true);

                setWallpaperAndInfos(position);
            }
        });
    }

    private void setWallpaperAndInfos(int position){
        // A missing key, unreadable file or any other exception is only printed, leaving the
        // previously shown entry on screen.
        try {

            JSONObject o = wallpapers.getJSONObject(position);
            String wallpaper = o.getString("wallpaper");
            String days = o.getString("days");
            String daysToSet = daysConverter.fromModelToString(days);
            String time_hour = o.getString("time_hour");
            String time_minute = o.getString("time_minute");

            File image = new File(wallpaper);

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), bmOptions);

            Drawable d = new BitmapDrawable(getResources(), bitmap);

            rel_layout.setBackground(d);

            text_time.setText(Utilities.correctTime(time_hour) + ":" + Utilities.correctTime(time_minute));

            // Seven hyphen-separated parts cover the whole week and are shown as the all_days
            // string instead of the converted list.
            String[] daysArray = days.split("-");
            if(daysArray.length == 7)
                text_days.setText(getResources().getString(R.string.all_days));
            else
                text_days.setText(daysToSet);

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
