package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.obnenex.liftplus.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensOnWorkout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Workout", activity.getActionBar().getTitle().toString());
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(3 + 1, list.getCount());
    }
}
