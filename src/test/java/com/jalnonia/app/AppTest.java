package com.jalnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jalnonia.app.ui.RecordDialogActivity;

import com.jalnonia.backend.BackendServer;
import com.jalnonia.backend.Store;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that drive the real screens against the backend stand-in, started once per run:
 * every test shares this one Robolectric configuration (real pictures), so one sandbox holds it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so numbers differ across all tests in the run.
     */
    private static final AtomicInteger PHONES = new AtomicInteger();

    protected Store store;

    @Before
    public void startStandIn() throws Exception {
        store = BackendServer.ensureStarted();
        // The store outlives each test, so this field is cleared before every test.
        store.downPage = null;
    }

    /**
     * Runs the main looper, where Volley answers and views are laid out, 20 ms of its clock at a
     * time until the condition holds (10 s at most).
     */
    protected static void waitFor(BooleanSupplier condition) {
        // 500 rounds of 20 ms make the 10 s limit. The real 20 ms sleep lets work on other threads
        // arrive before the next round.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked again so a condition met in the last round still passes.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Runs the main looper for a second, long enough for an answer that shows nothing to be handled. */
    protected static void settle() {
        // Wall-clock time, not looper time: waitFor keeps idling the looper for about one second.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A phone number that no other test uses. */
    protected static String newPhone() {
        // Eleven digits: the first call gives 13900000001. Unique only within one JVM run.
        return String.format("139%08d", PHONES.incrementAndGet());
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Drags a finger from the middle of the view by dy pixels (down when positive) and lifts it. */
    protected static void drag(View view, float dy) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Ten moves of dy/10, then the lift at the full distance. PullToRefreshLayout halves each
        // move, so drag(view, 300) pulls it 150px.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Logs the stand-in's user in, as a password login leaves the preferences. */
    protected static void logIn(Store.User user) {
        // commit, not apply, so the uid is written before the next screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
                .putString("uid", user.uid).commit();
    }

    /** A picture as the app uploads it: JPEG, Base64 with line breaks. */
    protected static String picture(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.DEFAULT);
    }

    /** The phone's gallery, which the picker stand-in lists: six pictures in the public Pictures folder. */
    protected static void fillGallery() throws IOException {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        for (int i = 1; i <= 6; i++) {
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            // Each picture has its own colour: i=1 gives rgb(40, 90, 180), i=6 gives rgb(240, 90,
            // 80).
            bitmap.eraseColor(Color.rgb(40 * i, 90, 200 - 20 * i));
            try (FileOutputStream out = new FileOutputStream(new File(pictures, "IMG_" + i + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** Taps the host's add tile and picks the given gallery pictures in the picker; returns how many it took. */
    protected static int pick(Activity host, int addTile, int... positions) {
        click(host, addTile);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Fails at once if the add tile opened anything other than the picker.
        assertEquals(ImageGridActivity.class.getName(), started.intent.getComponent().getClassName());
        ImageGridActivity picker = Robolectric.buildActivity(ImageGridActivity.class, started.intent).setup().get();
        GridView grid = picker.findViewById(android.R.id.list);
        for (int position : positions) {
            // Position and id are passed as the same value.
            grid.performItemClick(null, position, position);
        }
        click(picker, android.R.id.button1);
        ShadowActivity result = shadowOf(picker);
        // Read from the picker's result before it is handed on, so callers can compare it with the
        // positions asked for.
        int taken = ((List<?>) result.getResultIntent().getSerializableExtra("extra_result_items")).size();
        // The started intent pairs the result with the host's request.
        shadowOf(host).receiveResult(started.intent, result.getResultCode(), result.getResultIntent());
        return taken;
    }

    protected static void press(View button, int action) {
        long now = SystemClock.uptimeMillis();
        // Down and up are separate calls so a test can run the clock in between, as
        // recordFullMinute does.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    /** Opens the recorder with the host's voice button, the microphone allowed. */
    protected static RecordDialogActivity openRecorder(Activity host, int voiceButton) {
        // Granted before the click, so the host already holds the permission when it starts the
        // recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(host, voiceButton);
        // peek, not get: the request stays queued for returnRecording to take.
        Intent started = shadowOf(host).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(RecordDialogActivity.class, started).setup().get();
    }

    /** Keeps the recording and hands it back to the host. */
    protected static void returnRecording(Activity host, RecordDialogActivity recorder) {
        click(recorder, R.id.btn_record_dialog_ok);
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
    }

    /** Records until the recorder's 60 s limit stops it. */
    protected static void recordFullMinute(RecordDialogActivity recorder) {
        View start = recorder.findViewById(R.id.btn_record_dialog_start);
        press(start, MotionEvent.ACTION_DOWN);
        // One second past the limit, so the recorder stops itself before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        press(start, MotionEvent.ACTION_UP);
    }

    /** The broadcasts that the app has sent with this action. */
    protected static long broadcasts(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // Counts every broadcast with this action sent during the test, not only new ones; callers
        // compare totals.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).filter(action::equals).count();
    }

    /** The password as the app sends it: Base64 with the trailing newline. */
    protected static String encoded(String password) {
        // The platform default charset; DEFAULT ends the result with a newline.
        return android.util.Base64.encodeToString(password.getBytes(), android.util.Base64.DEFAULT);
    }
}
