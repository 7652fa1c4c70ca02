/*
 * Drives the app under Robolectric for the launcher and the flow tests. The caller runs create()
 * then surface(), or start() for both, then feeds input through key, tap, drag, text and sensor,
 * and must call stop() afterwards to restore the security manager and end a server process it
 * started. Input calls and idle() wrap their work in guard, so the app's System.exit, turned into
 * AppQuit, sets quit and ends the run instead of failing the caller. idle() is where the main
 * looper advances, sent SMS are printed and frames are drawn.
 */
package com.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.qk.view.CanvasWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Permission;
import java.time.Duration;

import javax.microedition.graphics.DisplayManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Does the Android host's part for the start command and the app tests: starts the stand-in game
 * server unless one listens on 127.0.0.1:8765, starts GameActivity, gives its GameView its surface
 * the way Android does, keeps the main looper running, and passes on keys, touches, text and
 * accelerometer readings. The device has an accelerometer, as a phone has; each SMS the app sends
 * is printed with its number and text.
 */
public final class AppHost {

    /**
     * Port probed by listening() and used in the URLs that admin() builds.
     */
    static final int SERVER_PORT = 8765;

    /** Thrown in place of System.exit, which the app calls when it quits. */
    static final class AppQuit extends SecurityException {
    }

    final int width;
    final int height;
    /**
     * Set by create(); surface() and the input methods need create() to have run first.
     */
    GameActivity activity;
    /**
     * Null when a server was already listening, so stop() then leaves that server running.
     */
    private Process server;
    /**
     * The security manager in place before create(); stop() puts it back.
     */
    private SecurityManager previous;
    private SensorManager sensors;
    private Sensor accelerometer;
    /**
     * The last SMS already printed; idle compares by identity, so the same send is not printed
     * twice.
     */
    private ShadowSmsManager.TextSmsParams lastSms;
    /**
     * Set from the exit check, which may run on an app thread, hence volatile; once true, idle
     * returns and guard swallows runtime exceptions.
     */
    volatile boolean quit;

    AppHost(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Starts the server if needed, then the activity and its surface. */
    void start() throws Exception {
        create();
        surface();
    }

    /** Starts the server if needed and the activity, without its surface. */
    void create() throws Exception {
        startServer();
        previous = System.getSecurityManager();
        // Allows every permission but turns System.exit into AppQuit, so the app quitting ends the
        // run instead of the JVM.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                quit = true;
                throw new AppQuit();
            }
        });
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the activity is built, so it is present if the
        // activity looks it up during setup.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Gives the GameView its surface, which starts the app's tasks. A test that sets up the app's
     * storage (RMS) first calls create() and then surface().
     */
    void surface() {
        SurfaceHolder holder = activity.gameView.getHolder();
        // Created then changed, in Android's order, with the host's width and height as the
        // surface size.
        activity.gameView.surfaceCreated(holder);
        activity.gameView.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    }

    /** Starts the stand-in server unless one listens, so that a test can set it up before start(). */
    void startServer() throws Exception {
        // Later calls do nothing, so a test may call startServer() before start() without starting
        // a second process.
        if (server == null) {
            server = startServerUnlessListening();
        }
    }

    /** Calls one of the server's admin paths (e.g. "account?name=N&pwd=P") and returns its reply. */
    static String admin(String path) throws Exception {
        java.net.URLConnection c = new java.net.URL("http://127.0.0.1:" + SERVER_PORT + "/admin/" + path).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    void stop() {
        System.setSecurityManager(previous);
        if (server != null) {
            server.destroy();
        }
    }

    void key(String name) {
        // e.g. " dpad_up" becomes "KEYCODE_DPAD_UP" before the lookup.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.trim().toUpperCase());
        // Down then up, each guarded, then 200 ms of idle so the app can react before the next
        // action.
        guard(() -> activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        guard(() -> activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code)));
        idle(200);
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(200);
    }

    void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            // Ten evenly spaced moves; e.g. from (0,0) to (100,50), step 3 is (30,15). Integer
            // division truncates, and step 10 lands exactly on the end point.
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            // 20 ms of idle between moves lets the looper deliver each one.
            idle(20);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        idle(200);
    }

    /** Delivers one accelerometer reading to the registered listeners. */
    void sensor(float x, float y, float z) {
        guard(() -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { x, y, z }).build()));
        idle(200);
    }

    /** Types the text into the open input dialog and confirms it; false when none is open. */
    boolean text(String text) {
        // Only the most recently created dialog is checked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        ((TextView) dialog.findViewById(R.id.inputbox_edit)).setText(text);
        // The text is set before the positive button is clicked, so the click sees it.
        guard(() -> ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        idle(200);
        return true;
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the last argument is the meta state, 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        guard(() -> activity.onTouchEvent(event));
    }

    /**
     * Runs the main looper for ms milliseconds while the app's own threads go on. Robolectric's
     * surface gives the render thread no canvas, so the host draws the frames it would, one every
     * 100 ms.
     */
    void idle(long ms) {
        // Wall-clock deadline, since the app's own threads run in real time while the looper is
        // stepped in 20 ms slices.
        long end = System.currentTimeMillis() + ms;
        // 0 makes the first pass draw a frame at once.
        long frame = 0;
        while (!quit && System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 20 ms and runs what falls due.
            guard(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)));
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            // Any new sent message is printed once with its number and text.
            if (sms != null && sms != lastSms) {
                lastSms = sms;
                System.out.println("[sms] to " + sms.getDestinationAddress() + ": " + sms.getText());
            }
            // At most one frame per 100 ms; the bitmap is discarded, since only the painting is
            // needed here.
            if (System.currentTimeMillis() >= frame) {
                frame = System.currentTimeMillis() + 100;
                guard(() -> screen());
            }
            try {
                // The real sleep lets the app's threads run; an interrupt ends idle early without
                // an error.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs one host call; a quit (System.exit) ends the run. */
    private void guard(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            // Runtime exceptions are rethrown unless the app has quit; after a quit, AppQuit and
            // whatever the stopping app throws are swallowed.
            if (!quit) {
                throw e;
            }
        }
    }

    /** Draws the current display through DisplayManager onto a new bitmap. */
    Bitmap screen() {
        // Sized as the surface; with the native graphics mode the tests read its pixels back with
        // getPixel.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        CanvasWrapper canvas = new CanvasWrapper();
        canvas.setBitmap(bitmap);
        // DisplayManager paints whatever screen is current, so each call shows the app's state at
        // that moment.
        DisplayManager.getInstance().paint(canvas);
        return bitmap;
    }

    File shot(String name) throws Exception {
        // Relative to the working directory; e.g. shot("menu") writes target/screens/menu.png,
        // replacing an older file.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Process startServerUnlessListening() throws Exception {
        // Something already listens, so that server is reused and stop() leaves it alone.
        if (listening()) {
            return null;
        }
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the server's source file with the tests' own JVM; inheritIO sends its output to
        // this console.
        Process server = new ProcessBuilder(java, "stubs/GameServer.java").inheritIO().start();
        // Waits up to 150 × 100 ms = 15 s for the port, then returns the process whether or not it
        // listens yet.
        for (int i = 0; i < 150 && !listening(); i++) {
            Thread.sleep(100);
        }
        return server;
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            // 200 ms connect timeout; any failure, refused or timed out, counts as not listening.
            socket.connect(new InetSocketAddress("127.0.0.1", SERVER_PORT), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
