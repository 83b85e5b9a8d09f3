/*
 * Builds one list row per macro object, showing its scheduled time, the days it repeats on and a
 * thumbnail of its wallpaper file. getView inflates a fresh macros_item layout on every call and
 * fills the two text views directly. It then hands the file to Picasso to load into the ImageView.
 * The view fields are reassigned on each call, so they always refer to the row built most
 * recently.
 */
package com.dalrevio.wallpaperplanner.adapters;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrevio.wallpaperplanner.R;
import com.dalrevio.wallpaperplanner.data.Days;
import com.dalrevio.wallpaperplanner.other.Utilities;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONObject;

public class MacroAdapter extends ArrayAdapter<JSONObject> {

    private final Context context;
    private final JSONObject[] objs;
    private ImageView img_wallpaper;
    private TextView text_time, text_days;
    private Days daysConverter;

    public MacroAdapter(Context context, JSONObject[] objs){
        // Resource id -1 is passed because getView inflates its own layout instead of relying on
        // the adapter's default one.
        super(context, -1, objs);

        this.context = context;
        this.objs = objs;

        daysConverter = new Days(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.macros_item, parent, false);

        img_wallpaper = (ImageView)rowView.findViewById(R.id.wallpaper);
        text_time = (TextView)rowView.findViewById(R.id.text_time);
        text_days = (TextView)rowView.findViewById(R.id.text_days);

        // Joining hour and minute with a colon and splitting again gives toWrite[0] as the hour
        // and toWrite[1] as the minute. Each is then passed through Utilities.correctTime.
        String[] toWrite = (objs[position].optString("time_hour") + ":" + objs[position].optString("time_minute")).split(":");
        String res = Utilities.correctTime(toWrite[0]) + ":" + Utilities.correctTime(toWrite[1]);
        text_time.setText(res);

        String days = objs[position].optString("days");

        String[] daysArray = days.split("-");
        // Seven hyphen-separated parts mean every day and get the all_days label; otherwise the
        // converter builds the text.
        if(daysArray.length == 7)
            text_days.setText(context.getResources().getString(R.string.all_days));
        else {
            String daysToSet = daysConverter.fromModelToString(days);
            text_days.setText(daysToSet);
        }

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        File f = new File(objs[position].optString("wallpaper"));

        // Picasso loads the file off the calling path, so the row is returned before the thumbnail
        // is set.
        Picasso
                .with(context)
                .load(f)
                .into(img_wallpaper);

        return rowView;
    }
}
