/*
 * Drives one app screen under Robolectric from system properties and prints what it shows. A
 * shared Host holds the app context, the served pages, the list of started services and the player
 * service, and every step goes through it. open() fills host.pages and starts a local server
 * before the activity launches, so the screen finds its remote entries on the first request. All
 * steps act on the same activity; only a launcher tap replaces it with the screen that tap
 * started. After the steps, the decor view is laid out again so the printed texts and the saved
 * picture show the final state.
 */
package com.wellevex.djhaninglagudayak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host here, Robolectric (see README), and prints what it shows:
 * {@code mvn -o test -Dtest=StartApp [-Dscreen=Audio540069] [steps]}.
 * <ul>
 * <li>-Dscreen=Name: the activity to launch (default MainActivity, the launcher). Host plays the
 * host's part: the player service, started services, media info, and on an Audio5400NN screen's
 * port 80NN a server with the remote track, a remote.m3u and the live stream's /7.html.</li>
 * <li>-Dtap=N: taps row N (on the launcher: opens that screen);</li>
 * <li>-Dclick=id: clicks a view by its id name (play, pause, prev, next, indicator_shuffle, ...);</li>
 * <li>-Dmenu=id: picks an options menu item by its id name (refresh, share, shuffle_mode_on, stop, ...);</li>
 * <li>-Dcontext=N:group: long-presses row N and picks track_info, ringtone, notification_sound,
 * alarm_sound or share.</li>
 * </ul>
 * Each takes a comma-separated list; the steps run in this order: tap, click, menu, context.
 * Then it prints the screen's texts, the last toast, a dialog's texts, the started activities and
 * services and the player's state, and saves a picture of the screen to target/screen.png (in
 * -Dbuild.dir's folder when that is given).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void start() throws Exception {
        // The class name is Host.P followed by the property exactly as given, so -Dscreen takes a
        // bare class name such as Audio540069.
        Activity activity = open(new Intent().setClassName(host.app, Host.P + System.getProperty("screen", "MainActivity")));
        for (String row : steps("tap")) {
            if (activity instanceof MainActivity) {
                // The launcher's list is the first child of the content view. The row number is
                // passed as both position and id.
                ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                list.performItemClick(null, Integer.parseInt(row), Integer.parseInt(row));
                // The launcher then starts the chosen screen. That screen replaces the activity
                // for all later steps, including any further taps, which then go to host.tap.
                activity = open(shadowOf(activity).getNextStartedActivity());
            } else {
                host.tap(activity, Integer.parseInt(row));
            }
        }
        for (String id : steps("click")) {
            // Ids are looked up by name in the app package. An unknown name gives 0, which is
            // passed on to Host unchanged.
            host.click(activity, id(activity, id, "id"));
        }
        for (String id : steps("menu")) {
            host.menu(activity, id(activity, id, "id"));
        }
        for (String step : steps("context")) {
            // For example, "3:share" gives row 3 and the string resource audio_context_menu_share.
            // A step without a colon throws ArrayIndexOutOfBoundsException at parts[1].
            String[] parts = step.split(":");
            host.pick(activity, Integer.parseInt(parts[0]), id(activity, "audio_context_menu_" + parts[1], "string"));
        }

        // A frame: lay the screen out as it stands after the steps.
        View root = activity.getWindow().getDecorView();
        // Exact specs at the current size rerun layout without resizing, so views changed by the
        // steps are placed before printTexts and draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        System.out.println("title: " + activity.getTitle());
        printTexts("text: ", root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so only a dialog that is still showing
        // is printed.
        if (dialog != null && dialog.isShowing()) {
            printTexts("dialog: ", dialog.getWindow().getDecorView());
        }
        // Each call removes the intent it returns, so this loop drains the queue. Activities
        // already taken by a launcher tap are not listed again.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + intent + " " + intent.getExtras());
        }
        for (Intent intent : host.started) {
            System.out.println("started service: " + intent + " " + intent.getExtras());
        }
        System.out.println("player: " + host.service.getState() + " " + host.service.getNowPlayingText());
        // createBitmap throws unless the decor view has a positive width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String picture = System.getProperty("build.dir", "target") + "/screen.png";
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + picture);
    }

    /** Opens a screen, first serving its remote entries on its port 80NN (NN: its number's last digits). */
    private Activity open(Intent intent) throws Exception {
        // For Audio540069, the first digit run is "540069" and its last two digits give port
        // "8069". A name whose first digit run has only one digit makes the substring start
        // negative and throws.
        Matcher number = Pattern.compile("\\d+").matcher(intent.getComponent().getShortClassName());
        if (number.find()) {
            String port = "80" + number.group().substring(number.group().length() - 2);
            try (java.io.InputStream tone = host.app.getAssets().open("audio/tone_b.wav")) {
                // ISO-8859-1 maps each byte to exactly one char, so the binary wav survives being
                // stored as a String.
                host.pages.put("/audio/remote_track.wav", new String(tone.readAllBytes(), "ISO-8859-1"));
            }
            host.pages.put("/remote.m3u", "#EXTM3U\n#EXTINF:3,Remote one\n/audio/remote_track.wav\n#EXTINF:-1,Radio\n/live\n");
            host.pages.put("/7.html", Host.STATUS);
            host.serve(Integer.parseInt(port));
        }
        return host.open(intent);
    }

    private static String[] steps(String name) {
        String value = System.getProperty(name, "");
        // An empty value is checked first because "".split(",") would yield one empty step instead
        // of none.
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    private static int id(Activity activity, String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    private static void printTexts(String prefix, View view) {
        // A view that is invisible or gone is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed. Recursing in child order prints the texts depth-first, in
        // layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(prefix + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(prefix, group.getChildAt(i));
            }
        }
    }
}
