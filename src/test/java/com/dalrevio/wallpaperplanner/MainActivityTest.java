package com.dalrevio.wallpaperplanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.dalrevio.wallpaperplanner.other.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithTheDrawerAndTheLabelOfTheStoredFlag() {
        Utilities.setActive(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stop schedule", ((Button) activity.findViewById(R.id.startButton)).getText().toString());
        RecyclerView drawer = (RecyclerView) activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
        assertEquals(16, drawer.getAdapter().getItemCount());
    }
}
