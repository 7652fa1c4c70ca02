/*
 * Builds script packages from test files, caches them, starts ScriptActivity tasks through the
 * scheduler, and reads or waits on the main runtime's globals. The helpers build on each other:
 * script and files produce the name-to-bytes map, packageStream and buildPackage serialise it, and
 * cachePackage stores it. start then registers the task data, hooks a state listener, starts the
 * task and returns the instance the listener caught. runtime reaches the private scriptRuntime
 * field by reflection, and global locks on that LuaState while reading.
 */
package com.lannetra.ks.game;

import com.lannetra.api.PlatformApp;
import com.lannetra.api.TestPlatform;
import com.lannetra.cache.RmsCache;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.launcher.Task;
import com.lannetra.launcher.TaskData;
import com.lannetra.launcher.TaskDataRegistry;
import com.lannetra.launcher.TaskScheduler;
import com.lannetra.launcher.TaskStateListener;
import com.lannetra.launcher.TaskDescriptor;
import com.lannetra.menu.MenuScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.graphics.DisplayManager;

import org.robolectric.shadows.ShadowLooper;

/**
 * Runs small .ks scripts the way the platform does (on a 240x320 display): the test's files are packed into a script
 * package (a ZIP with one entry holding {@code int n; n x (UTF name, int length)} and then the
 * files' bytes), the package is put in the RMS cache under a URL without a scheme, and a
 * ScriptActivity task is started on that URL through the TaskScheduler.
 *
 * Typical use:
 * <pre>
 * ScriptActivity task = ScriptTestSupport.start("test/gui.ksp", ScriptTestSupport.files(getClass(), "gui_main.ks", "main.ks"));
 * assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "done"));
 * </pre>
 * Scripts running in another runtime (sys.asynCall of a file) can report through
 * sys.setGlobalAttribute(key, value), read back with PlatformApp.getParam(key).
 */
public final class ScriptTestSupport {

    /**
     * Numbers the task ids, so each start in the same loaded class gets a fresh id: ks-test-1,
     * ks-test-2 and so on.
     */
    private static int taskCounter;

    private ScriptTestSupport() {
    }

    /** Creates the platform once per sandbox, with the command host that MainApp.onStart sets. */
    public static void initPlatform() {
        // Repeat calls do nothing once a game loop exists.
        if (PlatformApp.getGameLoop() == null) {
            TestPlatform.init();
            // the size RenderThread gives the display once the surface exists
            DisplayManager.getInstance().setSize(240, 320);
            // Sets a screen, so the game loop has one before any task runs.
            PlatformApp.getGameLoop().setScreen(new MenuScreen());
        }
    }

    /** The bytes of a script text. */
    public static byte[] script(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads test resources next to owner's package. Names come in pairs: resource name, then the
     * name the file gets in the package (for example "gui_main.ks", "main.ks").
     */
    public static Map<String, byte[]> files(Class<?> owner, String... resourceAndPackageNames) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Steps through the names two at a time; an odd count would read past the array at i + 1
        // and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < resourceAndPackageNames.length; i += 2) {
            // A relative resource name resolves against owner's package, so resources sit beside
            // the test class.
            InputStream in = owner.getResourceAsStream(resourceAndPackageNames[i]);
            if (in == null)
                throw new IOException("no test resource " + resourceAndPackageNames[i]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Copies in 4 KB chunks until read returns -1.
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            in.close();
            // A later pair with the same package name replaces the earlier bytes but keeps the
            // name's first position in the map.
            files.put(resourceAndPackageNames[i + 1], out.toByteArray());
        }
        return files;
    }

    /** The package stream: int n; n x (UTF name, int length); then the files' bytes. */
    public static byte[] packageStream(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header lists every name and length before any data, and both loops walk the same
        // map, so data offsets follow from the lengths; for example, main.ks of 5 bytes puts
        // data.bin's bytes 5 bytes after the header.
        out.writeInt(files.size());
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeInt(e.getValue().length);
        }
        for (byte[] data : files.values())
            out.write(data);
        out.flush();
        return bytes.toByteArray();
    }

    /** The package as the server sends it: a ZIP whose one entry is the package stream. */
    public static byte[] buildPackage(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // The entry name is always game.ksp, whatever the url.
        zip.putNextEntry(new ZipEntry("game.ksp"));
        zip.write(packageStream(files));
        zip.closeEntry();
        // close writes the ZIP's central directory; calling toByteArray before it would give an
        // incomplete archive.
        zip.close();
        return bytes.toByteArray();
    }

    /** Puts a built package into the RMS cache under url (no scheme, so no server is asked). */
    public static void cachePackage(String url, Map<String, byte[]> files) throws Exception {
        initPlatform();
        // Every cached package is saved with the version string "1".
        RmsCache.getInstance().saveData(url, buildPackage(files), "1");
    }

    /**
     * Caches the package of files under url and starts a ScriptActivity on it. It runs main.ks and
     * the script's onCreate on this thread.
     */
    public static ScriptActivity start(String url, Map<String, byte[]> files) throws Exception {
        // Starts with no extra task parameters.
        return start(url, files, new LinkedHashMap<String, String>());
    }

    /** Starts a package whose only file is main.ks with the given text. */
    public static ScriptActivity start(String url, String mainKs) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("main.ks", script(mainKs));
        return start(url, files);
    }

    /** As start(url, files), with further task parameters (for example "taskType"). */
    public static ScriptActivity start(String url, Map<String, byte[]> files, Map<String, String> params)
            throws Exception {
        cachePackage(url, files);
        // The pre-increment makes the first id ks-test-1.
        String taskId = "ks-test-" + (++taskCounter);
        TaskData data = new TaskData();
        data.setTaskId(taskId);
        data.setClassName(ScriptActivity.class.getName());
        // url tells ScriptActivity which cached package to load; the extra params go in after it.
        data.putParam("url", url);
        for (Map.Entry<String, String> e : params.entrySet())
            data.putParam(e.getKey(), e.getValue());
        // The data must be registered before startTask, because the descriptor carries only the id
        // and the class.
        TaskDataRegistry.getInstance().putData(data);
        // A one-element array lets the anonymous listener hand the task back out of its callback.
        final Task[] started = new Task[1];
        TaskScheduler.getInstance().addListener(taskId, new TaskStateListener() {
            @Override
            public void onTaskStateChanged(Task t, TaskData d) {
                started[0] = t;
            }
        });
        TaskScheduler.getInstance().startTask(new TaskDescriptor(taskId, ScriptActivity.class));
        // started[0] is read right after startTask, so this relies on the listener being called
        // before startTask returns; otherwise the result is null.
        return (ScriptActivity) started[0];
    }

    /** The main script runtime of a task. */
    public static LuaState runtime(ScriptActivity task) throws Exception {
        // scriptRuntime is private, so reflection reads it, and renaming that field breaks every
        // caller of these helpers.
        Field f = ScriptActivity.class.getDeclaredField("scriptRuntime");
        f.setAccessible(true);
        return (LuaState) f.get(task);
    }

    /** A global of the task's main script (numbers come back as Double). */
    public static Object global(ScriptActivity task, String name) throws Exception {
        LuaState state = runtime(task);
        // Locks the runtime so a read never overlaps other code that calls it under the same lock,
        // such as the callers' own state.call blocks.
        synchronized (state) {
            return state.getGlobals().get(name);
        }
    }

    /** Waits until condition holds, running the main looper meanwhile; fails after timeoutMs. */
    public static void await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // Only Boolean.TRUE ends the wait; null or false keeps polling, and an exception from the
        // condition passes straight to the caller.
        while (!Boolean.TRUE.equals(condition.call())) {
            // The deadline is checked after the condition, so a condition that already holds never
            // fails, and the condition is tried once more after the deadline passes.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            // Running the main looper lets callbacks posted to the main thread run while the test
            // waits; the 10 ms sleep leaves time for other threads.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
