/*
 * Splash task that drives startup. onCreate picks a resource directory, pushes a SplashCanvas and
 * starts run on a new thread. run installs the bundled prepay script into RmsCache if it is
 * absent, waits until the canvas has created the menu, and loads any stored account. It logs in as
 * that user or as a guest, then records the server headers as app params and stores the account.
 * Depending on the response it shows an upgrade prompt, an error message or the login task, or
 * calls startNextScreen; prepay state changes come back through onTaskStateChanged.
 */
package com.lannetra.launcher;

import com.lannetra.api.PlatformApp;
import com.lannetra.cache.RmsCache;
import com.lannetra.io.LannetraException;
import com.lannetra.io.ServerSession;
import com.lannetra.ks.core.bridge.SpriteX;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.log.Logger;
import com.lannetra.net.http.HttpCallback;
import com.lannetra.net.http.HttpConnectionFactory;
import com.lannetra.net.http.util.HttpStreams;
import com.lannetra.net.http.util.LineReader;
import com.lannetra.net.http.util.UrlDecoder;
import com.lannetra.gui.popup.PopupManager;
import com.lannetra.viewer.Command;
import com.game.LannetraApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * Splash task that logs in to the platform and starts the following tasks.
 */
public final class SplashScreen extends Task implements TaskStateListener, HttpCallback, Runnable {

    static {
        Logger.getLogger("logo");
    }

    /**
     * menu popup
     */
    PopupManager menu;

    /**
     * Splash canvas that painted in game loop.
     */
    SplashCanvas canvas;

    /**
     * start login screen, when login failure.
     */
    final void showLogin() {
    	// The canvas is initialized before the login task starts; any exception from either step
    	// is swallowed, which leaves the splash on screen.
    	try {
    		 this.canvas.ensureInitialized();
             TaskDescriptor task = new TaskDescriptor("login", new PlatformViewer().getClass());
             TaskScheduler.getInstance().startTask(task);
    	}
    	catch(Exception e){
    	}
    }

    /**
     * Starts the prepay task if one is set,
     * else the hall and keep-alive tasks.
     */
    final void startNextScreen() {
    	try {
	        // The TPUA refresh runs before either branch, and its failure never blocks the next
	        // screen.
	        TpuaUpdater.updateTpua();
    	}
    	catch(Exception e) {
    	}
    	
    	try {
    		String prepay = PlatformApp.getParam("qk-prepay");
            // A non-blank qk-prepay param, set from the login response in run, selects the prepay
            // branch; otherwise control falls through to queue the hall and keep-alive tasks.
            if (prepay != null && prepay.trim().length() > 0) {
                TaskDescriptor descriptor = new TaskDescriptor("prepay");
                descriptor.type = 2;
                // A leading "0" runs prepay as a background task with mode 1; any other first
                // character runs it in the foreground with mode 0. onTaskStateChanged starts the
                // canvas thread on state 2 only for mode 0.
                if (prepay.charAt(0) == '0') {
                    descriptor.getProperties().put("taskType", "background");
                    TaskData data = new TaskData();
                    data.taskId = "prepay";
                    data.className = new ScriptActivity().getClass().getName();
                    data.putParam("url", "ksp/down/prepay");
                    data.putParam("taskType", "background");
                    data.mode = 1;
                    TaskDataRegistry.getInstance().putData(data);
                    // Registering before enqueue lets this task receive the prepay task's state
                    // changes, which later launch the hall through HallLauncher.
                    TaskScheduler.getInstance().addListener("prepay", this);
                    TaskScheduler.getInstance().enqueue(descriptor);
                }
                else {
                	descriptor.getProperties().put("taskType", "foreground");
                	TaskData data = new TaskData();
                    data.taskId = "prepay";
                    data.className = new ScriptActivity().getClass().getName();
                    data.putParam("url", "ksp/down/prepay");
                    data.putParam("taskType", "foreground");
                    data.mode = 0;
                    TaskDataRegistry.getInstance().putData(data);
                    TaskScheduler.getInstance().addListener("prepay", this);
                    TaskScheduler.getInstance().enqueue(descriptor);
                }
                // Returning here means the hall is not queued now; HallLauncher queues it once
                // prepay reaches state 9 or 10.
                return;
            }
    	}
    	catch(Exception e) {
    	}
        // Execution also reaches this fallback path if reading the param or queueing prepay threw.
        this.canvas.ensureInitialized();
        try {
            TaskDescriptor hall = new TaskDescriptor("hall", new ScriptActivity().getClass());
            TaskScheduler.getInstance().enqueue(hall);
            TaskDescriptor keepAlive = new TaskDescriptor("keepalive", new KeepAliveTask().getClass());
            keepAlive.type = 0;
            TaskScheduler.getInstance().enqueue(keepAlive);
        } catch (Exception e) {
        }
    }

    /**
     * Animation displayed in splash screen.
     */
    SpriteX sprite;

    /**
     * Called to initiate the task.
     */
    protected final void onCreate(PropertyMap config) {
    	
        super.onCreate(config);
        // The game loop is enabled only for heights 176 to 239; onFinish and the dialogs in run
        // enable it again.
        int height = PlatformApp.getGameLoop().getScreenHeight();
        if (height >= 176 && height < 240)
            PlatformApp.getGameLoop().setEnabled(true);
        else
            PlatformApp.getGameLoop().setEnabled(false);
        // Directory by height: 480 and above uses "480/", 240 and below uses "240/", and anything
        // in between uses the base directory; for example, height 320 gives an empty prefix.
        resolutionDir = "";
        if (height >= 480)
        	resolutionDir = "480/";
        if (height <= 240)
        	resolutionDir = "240/";
        // The directory must be set before SplashCanvas is constructed, because its constructor
        // loads images with it and assigns the sprite field.
        this.canvas = new SplashCanvas(this);
        PlatformApp.getGameLoop().pushScreen(this.canvas);
        // run starts only after the canvas is pushed, and it then waits for the canvas to create
        // the menu during painting.
        new Thread(this).start();
    }

    /**
     * task updated.
     * @param task task
     * @param data data
     */
    public final void onTaskStateChanged(Task task, TaskData data) {
        if (task == null || data == null)
            throw new LannetraException("onStateChanged config or task is null.");
        // States 9 and 10 both unregister this listener and launch HallLauncher on a new thread.
        // State 2 starts only a CanvasStarter, and only for mode 0, the foreground prepay set in
        // startNextScreen.
        switch (data.state) {
        case 9:
            try {
                // removeListener failures are ignored so that the hall still launches.
                TaskScheduler.getInstance().removeListener(this);
            } catch (Exception e) {
                /* empty */
            }
            new Thread(new HallLauncher(this)).start();
            break;
        case 2:
            if (data.mode == 0) {
				new Thread(new CanvasStarter(this)).start();
				break;
            }
            break;
        case 10:
            try {
                TaskScheduler.getInstance().removeListener(this);
            } catch (Exception e) {
                /* empty */
            }
            new Thread(new HallLauncher(this)).start();
            break;
        }
    }

    /**
     * Shows the last animation frame.
     */
    public final void onSent() {
        // This task is the session's listener only during the login call in run; this callback
        // then puts the sprite on its final frame.
        this.sprite.setFrame(this.sprite.getSequenceLength() - 1);
    }

    /**
     * Advances the animation to the next frame.
     */
    public final void onDisconnect() {
        // Each call steps one frame and wraps with the modulo; in a 4-frame sequence, frame 3 goes
        // to 0.
        this.sprite.setFrame((this.sprite.getFrame() + 1)
                % this.sprite.getSequenceLength());
    }

    /**
     * Restores full screen mode.
     */
    protected final void onFinish() {
        super.onFinish();
        // Re-enables the game loop, which onCreate disables on most screen heights.
        PlatformApp.getGameLoop().setEnabled(true);
    }

    /**
     * Login mode: 7 logs in with the stored account, 9 as guest.
     */
    private int mode = 9;

    /**
     * Resource directory for the screen resolution.
     */
    String resolutionDir;

    /**
     * Installs the bundled prepay script if missing,
     * logs in and handles the server's answer.
     */
    public final synchronized void run() {
        String username = null;
        String password = null;
        try {
            RmsCache cache = RmsCache.getInstance();
            // The bundled script is copied into the cache only when the key is absent; later runs
            // keep whatever version is already stored.
            if (!cache.isCached("ksp/down/prepay")) {
                String prepayVersion;
                try {
                    InputStream in = LannetraApp.openAsset("/lib/prepay.ini");
                    LineReader reader = new LineReader(in);
                    // The version defaults to "1", and the loop below replaces it with the first
                    // line that parses as an integer, skipping non-numeric lines. Example: the
                    // lines "x" and " 3 " give version "3".
                    prepayVersion = "1";
                    String line = null;
                    // take the first line holding a number
                    do {
                        try {
                            line = reader.readLine();
                            if (line != null) {
                                line = line.trim();
                                // parseInt serves only as a check: a non-numeric line throws, line
                                // is set to null, and the loop reads on.
                                Integer.parseInt(line);
                                prepayVersion = line;
                            } else {
                                // end of file without a number: the version stays "1"
                                break;
                            }
                        } catch (Exception e) {
                            line = null;
                        }
                    } while (line == null);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    prepayVersion = "1";
                }
                try {
                    InputStream in = LannetraApp.openAsset("/lib/prepay.ksp");
                    byte[] script = HttpStreams.readFully(in, 0, null);
                    // The script is stored under the same key that startNextScreen's prepay
                    // TaskData uses as its url.
                    cache.store("ksp/down/prepay", script, prepayVersion);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            // Blocks this thread until SplashCanvas.paintContent has created the PopupManager,
            // because the dialogs below need it.
            while (this.menu == null)
                Thread.sleep(100);
            cache = RmsCache.getInstance();
            if (cache.isCached("qk/account")) {
                // The account record holds four UTF strings in a fixed order, username, password,
                // phone model and SMS number, matching what is written after a successful login.
                byte[] accountBytes = cache.readData("qk/account");
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                        accountBytes);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                username = dataInputStream.readUTF();
                password = dataInputStream.readUTF();
                String phoneModel = dataInputStream.readUTF();
                String smsNumber = dataInputStream.readUTF();
                PlatformApp.putParam("lannetra-username", username);
                PlatformApp.putParam("lannetra-password", password);
                PlatformApp.putParam("qk-phonemodel", phoneModel);
                PlatformApp.putParam("qk-smsnumber", smsNumber);
                // The saved network mode is applied only when a stored account exists.
                byte networkMode = HttpStreams.getSavedNetworkMode();
                HttpConnectionFactory.getInstance().setNetworkMode(networkMode, false);
            }
        } catch (Exception exception) {
            /* empty */
        }
        // Any failure while reading the cache is swallowed. Mode 7 needs both credentials;
        // otherwise the default 9 stays and a guest login is made.
        if (username != null && password != null)
            this.mode = 7;
        ServerSession session = new ServerSession();
        boolean startNext = false;
        try {
            // The listener is set only around the login call and is cleared right after it
            // returns.
            session.setListener(this);
            int result = 0;
            if (this.mode == 7)
                result = session.login(username, password);
            else if (this.mode == 9)
                result = session.loginAsGuest();
            session.setListener(null);
            // Result 1 is the success path. Any other result shows the response body as a message,
            // or starts the login task when there is no body.
            if (result == 1) {
                String smsNumber = session.getHeader("qk-smsnumber");
                String phoneModel = PlatformApp.getAttribute("qk-phonemodel");
                session.getHeader("qk-platformver");
                String tpuaUrl = session.getHeader("qk-tpuaurl");
                String expireDate = session.getHeader("qk-expiredate");
                String prepay = session.getHeader("qk-prepay");
                String indexUrl = session.getHeader("qk-index");
                if (tpuaUrl != null)
                    PlatformApp.putParam("qk-tpuaurl", UrlDecoder
                            .decode(tpuaUrl));
                if (expireDate != null)
                    PlatformApp.putParam("qk-expiredate", expireDate);
                // qk-prepay is removed when the header is absent, so startNextScreen does not act
                // on a value set before this login.
                if (prepay != null)
                    PlatformApp.putParam("qk-prepay", prepay);
                else
                    PlatformApp.removeParam("qk-prepay");
                // A guest login takes its credentials from the response; a blank name or password
                // sends the user to the login task instead.
                if (this.mode == 9) {
                    username = session.getHeader("qk-name");
                    password = session.getHeader("qk-pwd");
                    if (username == null || username.trim().length() == 0 || password == null
                            || password.trim().length() == 0) {
                        this.showLogin();
                        return;
                    }
                }
                PlatformApp.putParam("qk-name", username);
                // A missing SMS number or phone model throws, and the catch turns that into
                // showLogin.
                if (smsNumber == null)
                    throw new LannetraException(
                            "Missing sms phone info in header");
                if (phoneModel == null)
                    throw new LannetraException("Missing phone model info in JAD");
                PlatformApp.putParam("qk-phonemodel", phoneModel);
                PlatformApp.putParam("qk-smsnumber", smsNumber);
                // The hall task's registered data gets the index url as its url param before the
                // hall is queued.
                if (indexUrl != null) {
                    TaskData hallData = TaskDataRegistry.getInstance()
                            .getData("hall");
                    hallData.putParam("url", indexUrl);
                    TaskDataRegistry.getInstance().putData(hallData);
                    PlatformApp.putParam("qk-index", indexUrl);
                }
                // The account is written in the same four-string order that run reads back on the
                // next start, under version "1".
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeUTF(username);
                dataOutputStream.writeUTF(password);
                dataOutputStream.writeUTF(phoneModel);
                dataOutputStream.writeUTF(smsNumber);
                byte[] accountBytes = byteArrayOutputStream.toByteArray();
                RmsCache.getInstance().store("qk/account", accountBytes, "1");
                String upgrade = session.getHeader("qk-upgrade");
                // Upgrade header: "0" continues to the next screen, "1" offers OK and cancel, and
                // any other value, including a missing header, shows a single OK.
                // UpgradeListener's OK opens the upgrade url and quits, and its cancel calls
                // startNextScreen.
                if (!"0".equals(upgrade)) {
                    String upgradeUrl = session.getHeader("qk-upgradeurl");
                    String upgradeInfo = session.getHeader("qk-upgradeinfo");
                    upgradeInfo = (upgradeInfo == null || upgradeInfo.trim()
                            .length() == 0) ? "\u5e73\u53f0\u6709\u65b0\u7248\u672c\u63a8\u51fa\uff0c\u8bf7\u66f4\u65b0\u5230\u6700\u65b0\u7248\u672c"
                            : UrlDecoder.decode(upgradeInfo);
                    final Command okCommand = new Command("\u786e\u5b9a", (byte) 0);
                    final Command cancelCommand = new Command("\u53d6\u6d88", (byte) 1);
                    UpgradeListener upgradeListener = new UpgradeListener(this
                            , okCommand, upgradeUrl, cancelCommand);
                    PlatformApp.getGameLoop().setEnabled(true);
                    if ("1".equals(upgrade)) {
                        Command[] commands = { okCommand, cancelCommand };
                        this.menu.showMessageWithCommands(upgradeInfo, commands
                                , upgradeListener);
                    } else
                        this.menu.showMessage(upgradeInfo, okCommand
                                , upgradeListener);
                } else
                    startNext = true;
            } else {
                // The content length is truncated to int; a zero or negative length skips the body
                // and goes straight to the login task.
                long contentLength = session.getContentLength();
                int length = (int) contentLength;
                if (length > 0) {
                    InputStream in = session.openStream();
                    if (in != null) {
                        byte[] body = HttpStreams.readFully(in, length, null);
                        final Command backCommand = new Command(
                                "\u8fd4\u56de"
                                , (byte) 1);
                        Command[] commands = { backCommand };
                        LoginRetryListener retryListener = new LoginRetryListener(this, backCommand);
                        // The body is first decoded with the platform default charset, then
                        // decoded again with the charset named in Content-Type when there is one.
                        // For "text/html; charset=UTF-8", everything after "charset=" is used,
                        // here "UTF-8".
                        String message = new String(body);
                        String contentType = session.getHeader("Content-Type");
                        if (contentType != null
                                && contentType.indexOf("charset=") != -1) {
                            String charset = contentType
                                    .substring(contentType
                                            .indexOf("charset=")
                                            + "charset="
                                            .length());
                            message = new String(body, charset);
                        }
                        PlatformApp.getGameLoop().setEnabled(true);
                        // The back command of this message starts the login task through
                        // LoginRetryListener.
                        this.menu.showMessageWithCommands(message
                                , commands, retryListener);
                    }
                } else
                    this.showLogin();
            }
        } catch (Exception exception) {
            // Any exception during login or header handling sends the user to the login task and
            // skips startNextScreen.
            this.showLogin();
            return;
        } finally {
            // The session is reset on every path, including the early returns.
            session.reset();
        }
        // startNextScreen runs only after the reset, and only when the upgrade header was "0".
        if (startNext)
            this.startNextScreen();
    }

}
