/*
 * Builds its whole screen in code. It resolves each string resource in TITLES, shows the results
 * in a plain ListView, and starts the activity class at the same index in SCREENS when a row is
 * tapped.
 */
package com.wellevex.djhaninglagudayak;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by their titles and opens the one tapped. Every screen's
 * Up leads back here (R.array.activity_000_classes).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Parallel to TITLES: entry i of each array describes the same screen, so both arrays must
     * keep the same length and order.
     */
    private static final Class<?>[] SCREENS = {Audio540069.class, Audio540070.class, Audio540071.class, Audio540072.class,
            Audio540077.class, Audio540078.class, Audio540079.class, Audio540084.class, Audio540085.class, Audio540087.class,
            Audioplayer_1580193332_21e19f6fa6.class};
    private static final int[] TITLES = {R.string.Audio540069_activity_title, R.string.Audio540070_activity_title,
            R.string.Audio540071_activity_title, R.string.Audio540072_activity_title, R.string.Audio540077_activity_title,
            R.string.Audio540078_activity_title, R.string.Audio540079_activity_title,
            R.string.Audio540084_activity_title, R.string.Audio540085_activity_title, R.string.Audio540087_activity_title,
            R.string.Audioplayer_1580193332_21e19f6fa6_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            // Titles are resolved once in onCreate, so they follow the locale in effect when the
            // activity is created.
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter position indexes SCREENS directly. This works because the list shows
                // exactly the TITLES entries in order, so a TITLES array longer than SCREENS would
                // throw ArrayIndexOutOfBoundsException here.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
