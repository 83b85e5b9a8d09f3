/*
 * Shows a long string resource as padded, scrolling plain text; textScreen builds that view both
 * for this screen and for Tutorial.
 */
package com.dalrevio.wallpaperplanner.other;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrevio.wallpaperplanner.R;

/**
 * The frequently asked questions.
 */
public class FAQs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(textScreen(this, R.string.faqs_text));
    }

    /**
     * The TextView sits inside a ScrollView so that text taller than the screen can scroll, with
     * 32 pixels of padding on every side.
     */
    static ScrollView textScreen(AppCompatActivity activity, int text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setPadding(32, 32, 32, 32);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(view);
        return scroll;
    }
}
