/*
 * Starts MainActivity and checks its title. Checks that the list at the root of its content view
 * holds one entry per audio screen. Then it taps every entry in turn and checks the title of each
 * activity started. That title is found as the string resource named by the started class's simple
 * name plus "_activity_title", and it must equal the text the list showed at that position.
 */
package com.wellevex.djhaninglagudayak;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startListsTheScreensByTitleAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("DJ Haning Lagu Dayak", activity.getTitle().toString());
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String[] parents = activity.getResources().getStringArray(R.array.activity_000_classes);
        // The first entry of activity_000_classes names MainActivity itself, while the list shows
        // only the audio screens.
        assertEquals(MainActivity.class.getName(), parents[0]);
        // Every audio screen of the manifest is listed.
        assertEquals(11, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent started = shadowOf(activity).getNextStartedActivity();
            String screen = started.getComponent().getClassName();
            // getIdentifier gives 0 when no such string exists, and getString(0) then throws, so a
            // screen without a title resource fails the test.
            int title = activity.getResources().getIdentifier(
                    screen.substring(screen.lastIndexOf('.') + 1) + "_activity_title", "string", activity.getPackageName());
            assertEquals(activity.getString(title), list.getAdapter().getItem(i));
        }
    }
}
