package com.dalrevio.wallpaperplanner.other;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalrevio.wallpaperplanner.R;

/**
 * The tutorial, opened from the drawer, the explanation dialog and on the first start.
 */
public class Tutorial extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(FAQs.textScreen(this, R.string.tutorial_text));
    }
}
