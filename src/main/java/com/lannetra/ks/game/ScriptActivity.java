/*
 * Runs a script program as a platform task and serves the resources, libraries and background
 * calls that program asks for. onCreate loads the resource bundle through a ResourceManager, then
 * builds a LuaState that uses this object as its resource loader and its load and error listener.
 * It compiles main.ks (or a script named after the resource file), runs it, then runs its onCreate
 * global, and moves a GameLoadingView to a ready or error state. Lifecycle callbacks run matching
 * script globals under the runtime's monitor, and scripts get built-in libraries from
 * createObject. handleCommand queues asynchronous calls and HTTP requests that a worker thread
 * running run() drains, and onFinish tears all of this down.
 */
package com.lannetra.ks.game;

import com.lannetra.api.PlatformApp;
import com.lannetra.cache.RmsCache;
import com.lannetra.io.LannetraException;
import com.lannetra.ks.core.bridge.GuiLibrary;
import com.lannetra.ks.core.bridge.LayoutHolder;
import com.lannetra.ks.core.bindings.LayoutParamFunctions;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.lib.FontLib;
import com.lannetra.ks.core.lib.HttpLib;
import com.lannetra.ks.core.lib.ImageLib;
import com.lannetra.ks.core.lib.InputStreamLib;
import com.lannetra.ks.core.lib.SpriteBinding;
import com.lannetra.ks.core.lib.SpriteXBinding;
import com.lannetra.ks.core.lib.TiledLayerBinding;
import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.lib.TimerBinding;
import com.lannetra.ks.core.resource.AsyncDispatcher;
import com.lannetra.ks.core.resource.ErrorListener;
import com.lannetra.ks.core.resource.EventHandler;
import com.lannetra.ks.core.resource.LoadListener;
import com.lannetra.ks.core.resource.ProgressListener;
import com.lannetra.ks.core.resource.ResourceLoader;
import com.lannetra.ks.core.resource.ResourceManager;
import com.lannetra.ks.core.resource.Timer;
import com.lannetra.ks.core.sensor.SensorBinding;
import com.lannetra.ks.core.luabind.BundleLib;
import com.lannetra.ks.core.luabind.CacheLib;
import com.lannetra.ks.core.luabind.SysLibrary;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.launcher.PropertyMap;
import com.lannetra.launcher.Task;
import com.lannetra.log.Logger;
import com.lannetra.net.http.BaseHttpConnection;
import com.lannetra.net.http.util.HttpStreams;
import com.lannetra.net.http.util.SyncQueue;
import com.lannetra.viewer.Scene;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Task that runs a script program, and manages the resources and the
 * asynchronous calls the program uses.
 */
public final class ScriptActivity extends Task implements ResourceLoader,
        ProgressListener, LoadListener, ErrorListener, Runnable {

    // the resource URL of the script program
    private String resourceUrl;

    // the scene shared with the script libraries, created lazily
    private Scene scene;

    // the resource manager
    private ResourceManager resourceManager;

    // the loading view that shows progress and errors
    private GameLoadingView statusReporter;

    // the max progress of loading files
    private int maxProgress = 100;

    // the current progress in loading files
    private int progress = 0;

    // the script runtime
    private LuaState scriptRuntime;

    // the queued asynchronous calls
    private SyncQueue asyncQueue;

    // guards asyncQueue and workerThread, so an item queued as the worker leaves is not lost
    private final Object queueLock = new Object();

    // the worker thread that drains asyncQueue
    private Thread workerThread;

    // the event URLs registered through addEventListener
    private Vector eventUrls = new Vector();

    // the built-in library names, indexed by createObject
    private Vector functionNames = new Vector();

    // where the Activity works on, foreground or background
    private boolean foreground = true;

    static {
        // Requests the "VM" logger once, when the class is initialized; the returned logger is not
        // kept.
        Logger.getLogger("VM");
    }

    /**
     * The scene is taken lazily from the loading view's container, so this needs statusReporter to
     * be set: after onCreate has created it and before onFinish nulls it.
     */
    private Scene getScene() {
        if (scene == null) {
            scene = statusReporter.getContainer();
        }
        return scene;
    }

    /**
     * Notifies the task has been created.
     */
    @Override
    protected final void onCreate(PropertyMap bundle) {
        super.onCreate(bundle);

        // A missing "url" attribute throws before any view or manager exists, so onCreate does
        // nothing else for such a task.
        resourceUrl = (String)getAttribute("url");
        if (resourceUrl == null)
            throw new LannetraException("Missing Resource URL.");

        String taskType = (String)getAttribute("taskType");
        // The task runs in the background when taskType is "background" (any case) or the task
        // data mode is 1. A background task still creates the loading view, because later states
        // are reported to it, but never pushes it on the game loop.
        if (taskType != null && "background".equalsIgnoreCase(taskType))
            foreground = false;
        if (foreground && (getTaskData() != null && 1 == getTaskData().getMode()))
            foreground = false;
        resourceManager = new ResourceManager(resourceUrl);

        statusReporter = new GameLoadingView(this, resourceManager);
        if (foreground)
            PlatformApp.getGameLoop().pushScreen(statusReporter);

        // The order of these names sets the indexes that createObject switches on: "Image" is 0
        // and "Sensor" is 11. Inserting or reordering a name here needs the matching switch case
        // changed too.
        functionNames.addElement("Image");
        functionNames.addElement("Font");
        functionNames.addElement("Sprite");
        functionNames.addElement("Timer");
        functionNames.addElement("gui");
        functionNames.addElement("http");
        functionNames.addElement("sys");
        functionNames.addElement("cache");
        functionNames.addElement("TiledLayer");
        functionNames.addElement("SpriteX");
        functionNames.addElement("LayoutParam");
        functionNames.addElement("Sensor");

        try {
            // This task is registered as the manager's listener before load runs, so load can
            // report to it.
            this.resourceManager.setListener(this);
            if (!resourceManager.load(resourceUrl)) {
                String resultStr = this.resourceManager.getLastError();
                // When the error text mentions "EOF", the manager's raw data is appended after a
                // dashed separator, decoded with the default charset. For example, "unexpected
                // EOF" becomes "unexpected EOF--------" followed by that data. Blank or null text
                // leaves the view's error text unchanged.
                if (resultStr != null && resultStr.trim().length() > 0 && resultStr.indexOf("EOF") != -1) {
                    resultStr += "--------";
                    resultStr += new String(this.resourceManager.getData());
                }
                if (resultStr != null && resultStr.trim().length() > 0)
                    statusReporter.setErrorText(resultStr);
                // A false result sets the error state but does not return, so the runtime is still
                // built and main.ks is still tried, and the later steps set the state again.
                statusReporter.setState(GameLoadingView.STATE_UPDATE_ERROR);
            }
        } catch (Throwable e) {
            // Any throwable from load ends onCreate in the error state with no error text.
            statusReporter.setState(GameLoadingView.STATE_UPDATE_ERROR);
            return;
        }

        try {
            // The runtime shares this task's resource manager, model and scene. It calls back here
            // for libraries (createObject) and for errors and loads. runScript wires new runtimes
            // the same way.
            scriptRuntime = new LuaState();
            scriptRuntime.setResourceManager(resourceManager);
            scriptRuntime.setResourceLoader(this);
            scriptRuntime.setModel(statusReporter.getModel());
            scriptRuntime.setScene(getScene());
            scriptRuntime.setErrorListener(this);
            scriptRuntime.setLoadListener(this);
        } catch (Throwable ex) {
            statusReporter.setState(GameLoadingView.STATE_UPDATE_ERROR);
            return;
        }

        /**
         * first, compile main.ks
         */
        ScriptFunction app = null;
        InputStream in = null;
        try {
            in = resourceManager.openStream("main.ks");
            app = scriptRuntime.load(in, "main.ks");
            // The cached copy of the resource URL is touched only after main.ks compiled.
            if (RmsCache.getInstance().isCached(resourceUrl))
                RmsCache.getInstance().touch(resourceUrl);
        } catch (Exception ex) {
            try {
                // The first stream is closed before the fallback reuses the variable, because
                // finally closes only the last stream assigned.
                if (in != null)
                    in.close();
                // fall back to the script named after the resource file
                int bias = resourceUrl.lastIndexOf('/') + 1;
                // The fallback name is the text between the last '/' and the last '.' plus ".ks",
                // for example "games/chess.pkg" gives "chess.ks". A URL with no '.', or with its
                // last '.' before its last '/', makes substring throw, which ends in the error
                // state below.
                int end = resourceUrl.lastIndexOf('.');

                String jsScriptFile = resourceUrl.substring(bias, end) + ".ks";

                in = resourceManager.openStream(jsScriptFile);
                app = scriptRuntime.load(in, jsScriptFile);
            } catch (Throwable ex2) {
                // Same error reporting as for a failed load: "EOF" text gets the raw data
                // appended, and the view ends in the error state.
                String errText = this.resourceManager.getLastError();
                if (errText != null && errText.trim().length() > 0 && errText.indexOf("EOF") != -1) {
                    errText += "--------";
                    errText += new String(this.resourceManager.getData());
                }
                if (errText != null && errText.trim().length() > 0)
                    statusReporter.setErrorText(errText);
                statusReporter.setState(GameLoadingView.STATE_UPDATE_ERROR);
                return;
            }
        } catch (Throwable ex) {
            // Throwables that are not Exceptions, such as Errors, skip the fallback script and go
            // straight to the error state.
            String errText = this.resourceManager.getLastError();
            if (errText != null && errText.trim().length() > 0 && errText.indexOf("EOF") != -1) {
                errText += "--------";
                errText += new String(this.resourceManager.getData());
            }
            if (errText != null && errText.trim().length() > 0)
                statusReporter.setErrorText(errText);
            statusReporter.setState(GameLoadingView.STATE_UPDATE_ERROR);
            return;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            /**
             * second, call the main.ks
             */
            synchronized (scriptRuntime) {
                // Every call into this runtime, here and in the lifecycle hooks and the worker,
                // holds its monitor, so only one of these paths runs script code on it at a time.
                scriptRuntime.call(app, null, null, null);
            }

            // When the task status is 9 after main.ks runs, onCreate is not called and the view is
            // not moved to STATE_READY.
            if (getTaskData() != null && 9 == getTaskData().getState())
                return;

            /**
             * third, find and executing onCreate().
             */
            synchronized (scriptRuntime) {
                // onCreate is looked up only after the main chunk has run, since running it is
                // what defines the script's globals. A bundle is converted with BundleLib and
                // passed only when it has entries; otherwise the hook gets no arguments.
                ScriptFunction reflaction = (ScriptFunction)scriptRuntime.getGlobals().get("onCreate");
                if (reflaction != null) {
                    if (bundle == null || bundle.size() <= 0)
                        scriptRuntime.call(reflaction, null, null, null);
                    else {
                        scriptRuntime.call(reflaction, BundleLib.create(scriptRuntime, bundle), null, null);
                    }
                }
            }

            // STATE_READY is reached only when main.ks and onCreate both ran without throwing;
            // every failure path above sets STATE_UPDATE_ERROR.
            statusReporter.setState(GameLoadingView.STATE_READY);
        } catch (Throwable ex) {
            // A throwable from the main chunk or from the script's onCreate leaves the view in the
            // error state.
            statusReporter.setState(GameLoadingView.STATE_UPDATE_ERROR);
        }
    }

    /**
     * Notify the task has finished.
     */
    @Override
    protected final synchronized void onFinish() {
        // Without a runtime (onCreate failed before creating it) there is no onDestroy to run.
        if (scriptRuntime != null) {
            synchronized (scriptRuntime) {
                // The script's onDestroy runs first, while its timers, event handlers, queue and
                // scene still exist.
                ScriptFunction reflaction = (ScriptFunction)scriptRuntime.getGlobals().get("onDestroy");
                if (reflaction != null) {
                    scriptRuntime.call(reflaction, null, null, null);
                }
            }
        }

        if (timer != null) {
            // Cancels every timer that the Timer libraries handed out by createObject scheduled.
            timer.cancelAll();
            timer = null;
        }

        // Unregisters each URL that addEventListener recorded. The list is nulled only when it had
        // entries.
        if (!eventUrls.isEmpty()) {
            Enumeration ete = eventUrls.elements();
            while (ete.hasMoreElements()) {
                String eventUrl = (String)ete.nextElement();
                AsyncDispatcher.getInstance().unregisterHandler(eventUrl);
            }
            eventUrls = null;
        }
        resourceManager = null;

        // The runtime is closed only after its onDestroy hook above has run.
        if (scriptRuntime != null)
            scriptRuntime.close();
        scriptRuntime = null;

        // Clearing under queueLock keeps handleCommand from adding to the queue or starting a
        // worker at the same moment.
        synchronized (queueLock) {
            if (asyncQueue != null) {
                asyncQueue.clear();
                // The notify wakes any thread waiting on the queue's monitor; with the field then
                // nulled, run's check fails and the worker leaves.
                synchronized (asyncQueue) {
                    asyncQueue.notify();
                }
                asyncQueue = null;
            }
        }

        if (scene != null) {
            scene.clear();
            scene = null;
        }

        // Only the reference is dropped; the thread is not interrupted, so a worker inside an item
        // finishes it before its next queue check.
        workerThread = null;

        if (statusReporter != null) {
            // The view is made ready to initialize once more before it is released.
            statusReporter.ensureInitialized();
            statusReporter = null;
        }

        if (functionNames != null) {
            functionNames.removeAllElements();
            functionNames = null;
        }

        // Stops the platform game loop before the base class finishes the task.
        PlatformApp.getGameLoop().stop();

        super.onFinish();
    }

    /**
     * Runs the script's onRestart().
     */
    @Override
    protected final void onSuspend() {
    	// The suspend callback runs the script's onRestart. Unlike onFinish there is no null
    	// check, so this relies on onCreate having built the runtime.
    	synchronized (scriptRuntime) {
           ScriptFunction reflaction = (ScriptFunction)scriptRuntime.getGlobals().get("onRestart");
           if (reflaction != null) {
               scriptRuntime.call(reflaction, null, null, null);
           }
    	}

        super.onSuspend();
    }

    /**
     * Notify the task has been started.
     */
    @Override
    protected final void onStart() {
        synchronized (scriptRuntime) {
            // Each lifecycle hook runs the script global first and then the base class method, so
            // the script sees the event before the platform acts on it.
            ScriptFunction reflaction = (ScriptFunction)scriptRuntime.getGlobals().get("onStart");
            if (reflaction != null) {
                scriptRuntime.call(reflaction, null, null, null);
            }
        }
    	super.onStart();
    }

    /**
     * Notify the task to stop.
     */
    @Override
    protected final void onDestroy() {
        synchronized (scriptRuntime) {
            // The platform's destroy callback runs the script's onStop, not its onDestroy;
            // onDestroy runs from onFinish.
            ScriptFunction reflaction = (ScriptFunction)scriptRuntime.getGlobals().get("onStop");
            if (reflaction != null) {
                scriptRuntime.call(reflaction, null, null, null);
            }
        }
        super.onDestroy();
    }

    /**
     * Notify the task was been resumed after suspended.
     */
    @Override
    protected final void onResume() {
        synchronized (scriptRuntime) {
            // Runs the script's onResume global, if it defines one, before the base class resumes
            // the task.
            ScriptFunction reflaction = (ScriptFunction)scriptRuntime.getGlobals().get("onResume");
            if (reflaction != null) {
                scriptRuntime.call(reflaction, null, null, null);
            }
        }
        super.onResume();
    }

    /**
     * Notify the task to pause.
     */
    @Override
    protected final void onPause() {
        synchronized (scriptRuntime) {
            // Runs the script's onPause global, if it defines one, before the base class pauses
            // the task.
            ScriptFunction reflaction = (ScriptFunction)scriptRuntime.getGlobals().get("onPause");
            if (reflaction != null) {
                scriptRuntime.call(reflaction, null, null, null);
            }
        }
        super.onPause();
    }

    /**
     * Notify the task to save instance states.
     */
    @Override
    protected final void onLoad(PropertyMap bundle) {
        // Without a bundle the script's onSaveInstanceState is not called. Otherwise the hook gets
        // the bundle converted by BundleLib.
        if (bundle == null)
            return;

        synchronized (scriptRuntime) {
            ScriptFunction reflaction = (ScriptFunction)scriptRuntime.getGlobals().get("onSaveInstanceState");
            if (reflaction != null) {
                scriptRuntime.call(reflaction, BundleLib.create(scriptRuntime, bundle), null, null);
            }
        }
    }

    /**
     * Closes the model, shows the error state and clears the scene.
     */
    @Override
    protected final void onError() {
        super.onError();
        // The base class runs first; with no view or no model there is nothing to dismiss and the
        // method returns. getScene may create the scene here if no library asked for it yet.
        if (statusReporter == null || statusReporter.getModel() == null)
            return;

        statusReporter.getModel().dismiss();
        statusReporter.setState(GameLoadingView.STATE_UPDATE_ERROR);
        getScene().clear();
    }

    /**
     * Sets the current loading progress and reports it to the loading view.
     */
    @Override
    public final void setProgress(int progress) {
        this.progress = progress;
        // The value is a percentage of maxProgress, capped at maxProgress itself, not at 100. With
        // maxProgress 200, progress 50 gives 25, and progress 500 gives 250, capped to 200. A
        // maxProgress of 0 makes this divide by zero.
        int current = Math.min(progress * 100 / maxProgress, maxProgress);
        statusReporter.setProgress(new Integer(current));
    }

    /**
     * Sets the max progress allowed.
     */
    @Override
    public final void setMaxProgress(int max) {
        // No check is made here, so the range rules of setProgress depend on the value stored.
        this.maxProgress = max;
    }

    /**
     * Gets the current progress.
     */
    @Override
    public final int getProgress() {
        return progress;
    }

    /**
     * Gets the max progress allowed.
     */
    @Override
    public final int getMaxProgress() {
        return maxProgress;
    }

    /**
     * One Timer is shared by every Timer library this task creates; createObject makes it and
     * onFinish cancels it.
     */
    private Timer timer;

    /**
     * Creates the library object a script asks for by name. Unknown names are
     * looked up as third-party libraries in the platform parameters.
     * @param state the runtime asking for the library
     * @param name the library name
     * @return the library object, or null if there is none
     */
    @Override
    public final ScriptValue createObject(LuaState state, String name) {
        try {
            // indexOf returns -1 for a null or unknown name, which goes to the default case. After
            // onFinish nulls the list, the NullPointerException is caught below and null is
            // returned.
            switch (functionNames.indexOf(name)) {
            case 0:
                return ImageLib.createImageTable(state);
            case 1:
                return FontLib.createFontLib(state);
            case 2:
                return SpriteBinding.newSprite(state);
            case 3:
                // One Timer is shared by every Timer library this task hands out; it is
                // created on first request and cleared in onFinish.
                if (timer == null) {
                    timer = new Timer();
                }
                return TimerBinding.create(state, timer);
            case 4:
                return GuiLibrary.open(state, getScene());
            case 5:
                return HttpLib.create(state);
            case 6:
                return SysLibrary.createLibrary(state);
            case 7:
                return CacheLib.create(state);
            case 8:
                return TiledLayerBinding.create(state);
            case 9:
                return SpriteXBinding.newSpriteX(state);
            case 10:
                return LayoutParamFunctions.createDefault(state);
            case 11:
                return SensorBinding.create(state);
            default:
                // An unknown name is looked up as the platform parameter "ThirdpartAPI/<name>",
                // whose value is a class name. That class is built with its no-argument
                // constructor and cast to ModelHolder, and its model is returned. Class loading,
                // construction and cast failures are all swallowed and give null.
                String libName = PlatformApp.getParam("ThirdpartAPI/" + name);
                if (libName != null) {
                    Class libCls = Class.forName(libName);
                    if (libCls != null) {
                        ModelHolder holder = (ModelHolder)libCls.newInstance();
                        return holder.getModel();
                    }
                }
                break;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Loads and runs a script file, in a new runtime unless one is given.
     * Returns the runtime, or null if the script could not be loaded or run.
     */
    private LuaState runScript(LuaState state, String jsFile, Object asynArgu1, Object asynArgu2,
            Object asynArgu3) {
        ScriptFunction function = null;
        // The stream is always closed in finally. A missing file, a load failure or a failing call
        // all give null, and the worker then starts with a new runtime for its next file item.
        InputStream is = null;
        try {
            is = resourceManager.openStream(jsFile);
            if (is == null) {
                return null;
            }
            // A given runtime is reused, so globals from earlier files stay visible. Otherwise a
            // new runtime is wired exactly like the one onCreate builds.
            if (state == null) {
                state = new LuaState();
                state.setResourceManager(resourceManager);
                state.setResourceLoader(this);
                state.setModel(statusReporter.getModel());
                state.setScene(getScene());
                state.setErrorListener(this);
                state.setLoadListener(this);
            }
            function = state.load(is, jsFile);
            if (RmsCache.getInstance().isCached(resourceUrl))
                RmsCache.getInstance().touch(resourceUrl);
            // Each non-null argument is stored as the global arg1, arg2 or arg3 before the chunk
            // runs, and is also passed to the chunk as a call argument. Null arguments leave any
            // earlier global of that name in place.
            if (asynArgu1 != null && state.getGlobals() != null)
                state.getGlobals().put("arg1", asynArgu1);
            if (asynArgu2 != null && state.getGlobals() != null)
                state.getGlobals().put("arg2", asynArgu2);
            if (asynArgu3 != null && state.getGlobals() != null)
                state.getGlobals().put("arg3", asynArgu3);
            synchronized (state) {
                state.call(function, asynArgu1, asynArgu2, asynArgu3);
            }
            return state;
        } catch (Exception ex) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Drains the queue of asynchronous calls.
     */
    @Override
    public final void run() {
        // The runtime made for file items is kept in state across loop turns, so later file and
        // event items run in that same runtime.
        Object o;
        Hashtable asynData;
        Object asynArgu1 = null;
        Object asynArgu2 = null;
        Object asynArgu3 = null;
        String jsFunc = null;
        String jsFile = null;
        Object asynProt = null;
        LuaState state = null;

        while (true) {
            // The worker exits once the queue is empty and clears both fields, so the next
            // asynCall or httptask starts a new thread.
            synchronized (queueLock) {
                if (asyncQueue == null || asyncQueue.size() <= 0) {
                    asyncQueue = null;
                    workerThread = null;
                    return;
                }
                // take is called under queueLock, after the size check, so the item cannot vanish
                // between the check and the take.
                o = asyncQueue.take();
            }
            asynData = (Hashtable)(o);
            if (asynData == null)
                continue;

            asynArgu1 = asynData.get("asynArgu1");
            asynArgu2 = asynData.get("asynArgu2");
            asynArgu3 = asynData.get("asynArgu3");
            asynProt = asynData.get("asynProt");

            try {
                // EventExecute items also carry asynFile and asynFunc, and here asynFunc is a
                // String naming a global. So this test has to come before the asynFile and
                // asynFunc tests, where asynFunc is taken as a ScriptFunction.
                if (asynData.containsKey("EventExecute")) {
                    jsFile = (String)asynData.get("asynFile");
                    jsFunc = (String)asynData.get("asynFunc");
                    // The event file runs first so it defines the handler. The global named by
                    // asynFunc is then called with the event id, the event name and the bundle,
                    // and the bundle is converted only when it has entries. The bundle itself must
                    // not be null.
                    state = runScript(state, jsFile, asynArgu1, asynArgu2, asynArgu3);
                    ScriptFunction jsFuncObj = null;
                    if (state != null)
                        jsFuncObj = (ScriptFunction)state.getGlobals().get(jsFunc);
                    if (jsFuncObj != null) {
                        Object eventId = asynData.get("EventID");
                        Object eventName = asynData.get("EventName");
                        PropertyMap eventBundle = (PropertyMap)asynData.get("EventBundle");
                        ScriptValue eventBu = null;
                        if (eventBundle.size() > 0)
                            eventBu = ValueConverter.fromMap(eventBundle);
                        synchronized (state) {
                            state.call(jsFuncObj, eventId, eventName, eventBu);
                        }
                    }
                } else if (asynData.containsKey("asynFile")) {
                    jsFile = (String)asynData.get("asynFile");
                    state = runScript(state, jsFile, asynArgu1, asynArgu2, asynArgu3);
                } else if (asynData.containsKey("asynFunc")) {
                    ScriptFunction asynFunc = (ScriptFunction)asynData.get("asynFunc");
                    // Plain function items run on the task's main runtime, not on the worker's
                    // file runtime. Without asynProt the three values are passed as separate
                    // arguments; with it they are passed as one Object array.
                    synchronized (scriptRuntime) {
                        if (asynProt == null) {
                            scriptRuntime.call(asynFunc, asynArgu1, asynArgu2, asynArgu3);
                        } else {
                            Object[] paramters = new Object[] {asynArgu1, asynArgu2, asynArgu3};
                            scriptRuntime.call(asynFunc, paramters);
                        }
                    }
                } else if (asynData.containsKey("asynHttp")) {
                    // The request is built from the item; the closure is later called on the
                    // runtime that queued it, under that runtime's monitor.
                    LuaState asynState = (LuaState)asynData.get("state");
                    String asynUri = (String)asynData.get("uri");
                    ScriptFunction asynClosure = (ScriptFunction)asynData.get("closure");
                    Hashtable asynHeaders = (Hashtable)asynData.get("headers");
                    boolean asynGet = ((Boolean)asynData.get("get")).booleanValue();
                    byte[] asynBody = (byte[])asynData.get("body");

                    int httpResponseCode = -1;
                    BaseHttpConnection conn = null;
                    byte[] data = null;
                    // set once the response is read; otherwise the closure only gets the code and headers
                    boolean received = false;
                    try {
                        conn = (BaseHttpConnection)LayoutHolder
                                .openHttpConnection(asynUri, 3, true);

                        if (asynGet)
                            conn.setRequestMethod("GET");
                        else
                            conn.setRequestMethod("POST");

                        // write headers
                        HttpStreams.writeHeaders(conn, asynHeaders);
                        // The same Hashtable is emptied after the request headers are written so
                        // it can collect the response headers read below.
                        asynHeaders.clear();

                        // write body
                        OutputStream asynOut = null;
                        // A body is written only when one was given, before send; its stream is
                        // closed after send returns.
                        if (asynBody != null) {
                            asynOut = conn.openOutputStream();
                            asynOut.write(asynBody, 0, asynBody.length);
                        }

                        httpResponseCode = conn.send();

                        if (asynOut != null) {
                            try {
                                asynOut.close();
                            } catch (Throwable e) {
                            }
                        }

                        // read headers
                        HttpStreams.readHeaders(conn, asynHeaders, false);

                        long len;
                        // The body is read only when a closure will receive it and Content-Length
                        // is positive. A length of 0, or of -1 for unknown, gives no data.
                        if (asynClosure != null && ((len = conn.getContentLength()) > 0)) {
                            data = HttpStreams.readFully(conn.openInputStream(), (int)len, null);
                        }
                        received = true;
                    } catch (Exception x) {
                    } finally {
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (Exception e) {
                            }
                        }
                        // On any failure the closure still gets two results: the code, -1 if send
                        // never returned, and whatever the headers table holds at that point.
                        if (!received && asynClosure != null) {
                            ScriptValue hheaders = LibBase.hashtableToTable(asynHeaders);
                            synchronized (asynState) {
                                asynState.call(asynClosure, new Object[] {LuaState.toNumber(httpResponseCode),
                                          hheaders});
                            }
                        }
                    }

                    if (received && asynClosure != null) {
                        ScriptValue hheaders = LibBase.hashtableToTable(asynHeaders);
                        Object[] result;
                        // On success the closure gets two results without a body, or four with
                        // one. For example, a 200 reply with 512 bytes gives 200, the headers, an
                        // input stream over those bytes and 512.
                        if (data == null)
                            result = new Object[] {LuaState.toNumber(httpResponseCode), hheaders};
                        else {
                            ByteArrayInputStream byin = new ByteArrayInputStream(data);
                            result = new Object[] {LuaState.toNumber(httpResponseCode), hheaders,
                                    InputStreamLib.createInputStream(asynState, byin),
                                    LuaState.toNumber(data.length)};
                        }
                        synchronized (asynState) {
                            asynState.call(asynClosure, result);
                        }
                    }
                }
            } catch (RuntimeException e) {
                // A failing item is dropped; the worker goes on with the rest of the queue.
            }
        }
    }

    /**
     * Handles a command with its data.
     * @param command - the command name
     * @param data - the command data
     */
    @Override
    public final void handleCommand(String command, Hashtable data) {
        // A null command, or any name not handled below, is ignored.
        if (command == null)
            return;

        if ("exit".equals(command)) {
            try {
                // exit finishes the task, and any exception from finish is swallowed.
                this.finish();
            } catch (Exception ex) {
            }
            return;
        }

        if ("asynCall".equals(command)) {
            // The queue and the worker are created together under queueLock, the same lock run
            // checks before it exits. An item put while the worker is leaving is either taken by
            // that worker or finds a null queue and starts a new one.
            synchronized (queueLock) {
                if (asyncQueue == null) {
                    asyncQueue = new SyncQueue();
                    asyncQueue.put(data);
                    workerThread = new Thread(this);
                    workerThread.start();
                } else
                    asyncQueue.put(data);
            }
            return;
        }

        if ("setParentTask".equals(command)) {
            // Stores the caller's parent intent and parameters as this task's start info.
            String intent = (String)data.get("parentIntent");
            Hashtable intentData = (Hashtable)data.get("parentParam");
            this.getTaskData().setStartInfo(intent, intentData);
            return;
        }

        if ("getParentTask".equals(command)) {
            Object intent, param;
            // Results go back through the caller's own Hashtable. Hashtable rejects null values,
            // so a null intent or parameter makes put throw NullPointerException to the caller.
            intent = this.getTaskData().getStartInfo().first;
            param = this.getTaskData().getStartInfo().second;
            data.put("parentIntent", intent);
            data.put("parentParam", param);
            return;
        }

        if ("httptask".equals(command)) {
            // The marker sends the item to the HTTP branch in run, but only when the data has none
            // of the keys that run tests earlier: EventExecute, asynFile or asynFunc.
            data.put("asynHttp", "1");
            synchronized (queueLock) {
                if (asyncQueue == null) {
                    asyncQueue = new SyncQueue();
                    asyncQueue.put(data);
                    workerThread = new Thread(this);
                    workerThread.start();
                } else
                    asyncQueue.put(data);
            }
            return;
        }

        if ("addEventListener".equals(command)) {
            // Each registration also records its URL so onFinish can unregister it. Registering a
            // URL twice records it twice.
            String eventUrl = (String)data.get("eventURL");
            EventHandler eventHandler = (EventHandler)data.get("eventHandler");
            AsyncDispatcher.getInstance().registerHandler(eventUrl, eventHandler);
            this.eventUrls.addElement(eventUrl);
            return;
        } else if ("removeEventListener".equals(command)) {
            String eventUrl = (String)data.get("eventURL");
            // removeElement drops only the first recorded copy of a URL.
            AsyncDispatcher.getInstance().unregisterHandler(eventUrl);
            this.eventUrls.removeElement(eventUrl);
            return;
        }
    }

}
