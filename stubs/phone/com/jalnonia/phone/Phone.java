/*
 * The start: plays the phone's part under Robolectric, so that the app runs as a phone would run
 * it. Not a test; it runs only when named (README: mvn -q test -Dtest=Phone ...). It starts the
 * backend stand-in, grants the manifest's permissions, launches MainActivity through its launcher
 * intent, or through a VIEW intent for the link given as the setting phone.link, follows the
 * screens that this opens, runs the main looper until the home data has arrived, writes
 * target/screen.png of what is on screen and prints the texts shown.
 */
package com.jalnonia.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnonia.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() throws Exception {
        BackendServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests before launch, unlike a phone, where
        // dangerous permissions stay denied until the user allows them at runtime.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        String link = System.getProperty("phone.link");
        Intent intent = link == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
        Activity screen = open(intent);
        for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(sent -> "jalnonia.action.HOME_GET_DATA_SUCCESS".equals(sent.getAction())); i++) {
            frame();
        }
        // the screens that the main screen opens (a link's target, the notifications) come on top
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null;
             next = shadowOf(screen).getNextStartedActivity()) {
            screen = open(next);
        }
        for (int i = 0; i < 100; i++) {
            frame();
        }
        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /** 20 ms of the main looper's clock, while the network answers in real time. */
    private static void frame() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    private static void printTexts(View view) {
        if (!view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
