package com.wellevex.djhaninglagudayak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part around a screen under Robolectric, what Android and the network do on a device:
 * binds the screen to a running AudioService and AudioCacheService (with no cache index yet), delivers the intents the app starts to its services,
 * lets background work finish, describes every media source to the shadow MediaPlayer (a 60 s
 * track) and serves the screen's localhost entries: /audio/remote_track.wav (a bundled tone) and
 * /7.html (the live stream's status page).
 */
final class ScreenHost {
    static final String PACKAGE = "com.wellevex.djhaninglagudayak";
    static final String STATUS_PAGE = "<html><body>3,1,10,100,2,128,Lagu Dayak</body></html>";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /** The intents delivered to the app's services, in order. */
    final List<Intent> delivered = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
    private int startId;
    private Intent lastStarted;

    ScreenHost(int port) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A device with storage, where the app may not change system settings until the user lets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        final byte[] track = read(app.getAssets().open("audio/tone_b.wav"));
        // The list's remote entries name this port; another run of these tests may hold it a while.
        HttpServer bound = null;
        for (int tries = 0; bound == null; tries++) {
            try {
                bound = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            } catch (BindException e) {
                if (tries == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server = bound;
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/audio/remote_track.wav") ? track
                    : path.equals("/7.html") ? STATUS_PAGE.getBytes("UTF-8") : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        for (String action : new String[]{"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(PACKAGE + ".audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audioService.onBind(null));
        }
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    /** What the user answers on the system's "modify system settings" screen. */
    void allowWriteSettings(boolean allow) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void close() {
        server.stop(0);
        background.shutdownNow();
    }

    /** Taps the screen's title on the launcher, opens what it starts and runs what that sets off. */
    Activity launch(String title) throws Exception {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return start(shadowOf(launcher).getNextStartedActivity());
            }
        }
        throw new AssertionError(title + " is not on the launcher");
    }

    /** Opens the screen an intent names (the launcher's, or a notification's) and runs what it sets off. */
    Activity start(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible();
        screens.put(controller.get(), controller);
        pump();
        return controller.get();
    }

    /** Leaves the screen as Back does: pause, stop, destroy. */
    void leave(Activity screen) throws Exception {
        screens.remove(screen).pause().stop().destroy();
        pump();
    }

    /**
     * Runs posted work, delivers started services (AudioService, playlist managers,
     * SetRingtoneService) and waits for their worker threads and the AsyncTasks, until all is quiet.
     */
    void pump() throws Exception {
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            background.submit(() -> { }).get();
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists bound intents with the started ones. Binding is not starting: the
            // screens bind with START (or with the PLAY intent they have just started), and
            // AudioService binds AudioCacheService with a plain intent.
            String action = intent.getAction();
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (intent == lastStarted || (PACKAGE + ".audio.action.START").equals(action)
                    || (type == AudioCacheService.class && action == null)) {
                continue;
            }
            lastStarted = intent;
            delivered.add(intent);
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, ++startId);
                continue;
            }
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type.asSubclass(Service.class)).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(controller.get())).idle();
            }
        }
        throw new AssertionError("the app keeps starting services");
    }

    /** The view of a row of the screen's list, laid out. */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the entry with the given title from its context menu. */
    static void pickFromRowMenu(Activity screen, int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        String title = screen.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu of row " + position);
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
