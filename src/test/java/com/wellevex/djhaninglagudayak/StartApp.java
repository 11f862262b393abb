package com.wellevex.djhaninglagudayak;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric (see README): launches MainActivity, or the screen
 * named by -Dscreen=, prints the texts it shows and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "MainActivity");
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        // The system's part: a screen binding the player gets the player's binder.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new android.content.Intent("com.wellevex.djhaninglagudayak.audio.action.START", null, app, AudioService.class),
                new android.content.ComponentName(app, AudioService.class), player.onBind(null));
        Activity activity = Robolectric.buildActivity(type).setup().visible().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The system's part: each started service gets its intent (a playlist manager builds the list).
        for (android.content.Intent intent; (intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null;
                org.robolectric.shadows.ShadowLooper.idleMainLooper()) {
            Class<?> started = Class.forName(intent.getComponent().getClassName());
            if (started == AudioService.class) {
                player.onStartCommand(intent, 0, 1);
            } else if (android.app.IntentService.class.isAssignableFrom(started)) {
                java.lang.reflect.Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", android.content.Intent.class);
                handle.setAccessible(true);
                handle.invoke(Robolectric.buildService(started.asSubclass(android.app.Service.class)).create().get(), intent);
            }
        }
        System.out.println("title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
