package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startListsTheAudioScreens() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("DJ Haning Lagu Dayak", activity.getTitle().toString());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
    }
}
