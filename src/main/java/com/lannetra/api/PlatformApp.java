/*
 * Abstract MIDlet base that, when constructed, creates process-wide singletons (the resource
 * store, the handle stack and the view loop built on that stack) and keeps them in static fields
 * that static getters return. It also keeps a global key/value table that is created lazily. The
 * constructor copies the Lannetra-Host-Url application property into that table only when the
 * value contains the platform domain. startApp and pauseApp start and stop the loop, and a
 * subclass receives onStart only when the loop reports state 1. The static members read fields
 * that the constructor sets, so call them only after a subclass instance exists.
 */
package com.lannetra.api;

import android.content.Intent;
import android.net.Uri;

import com.lannetra.net.http.HandleStack;
import com.lannetra.theme.ThemeStore;
import com.lannetra.viewer.ViewerManager;
import com.game.LannetraApp;

import java.util.Hashtable;

import javax.microedition.graphics.Display;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.midlet.MidletBase;
import javax.microedition.midlet.MidletManager;

public abstract class PlatformApp extends MidletBase {

    /** 游戏循环 */
    private static ViewerManager gameLoop;
    /** 界面切换栈 */
    private static HandleStack handleStack;
    /** 全局参数表 */
    private static Hashtable params;
    /** 应用实例 */
    private static MidletBase instance;
    /** 资源管理类 */
    private static ThemeStore resources;
    /**
     * 在Midlet启动时进行一些初始化的操作
     */
    public PlatformApp() {
        // instance is assigned first because the property lookup at the end of the constructor,
        // and the static getAttribute, both read it.
        instance = this;
        resources = new ThemeStore(); // 初始化资源管理器
        Display.getDisplay(this); // 初始化显示
        
        handleStack = new HandleStack();
        // The loop is built with the handle stack, so the stack must be created on the line before.
        gameLoop = new ViewerManager(getHandleStack());
        
        // 仅当应用属性中的主机地址属于平台域名时才保存
        String hostUrl = instance.getAppProperty("Lannetra-Host-Url");
        // Only a host URL containing this domain is kept; for any other value
        // getParam("Lannetra-Host-Url") returns null.
        if (hostUrl != null && hostUrl.indexOf(".gamehub.example") != -1) {
            putParam("Lannetra-Host-Url", hostUrl);
        }
    }
    
    public static String getAttribute(String key) {
        return instance.getAppProperty(key);
    }
    
    /**
     * The table is created on the first insert, so getParam and removeParam treat a table that
     * does not exist yet as empty. Hashtable rejects a null key or value with
     * NullPointerException.
     */
    public static void putParam(Object key, Object value) {
        if (params == null) {
            params = new Hashtable();
        }
        params.put(key, value);
    }
    
    public static void openUrlOrDial(String url) 
            throws ConnectionNotFoundException {
        if (url == null || url.trim().length() == 0) {
            throw new ConnectionNotFoundException("callPlatformRequest @ null.");
        }
        url = url.trim().toLowerCase();
         if (url.startsWith("tel:")) {
             Uri uri = Uri.parse(url);
             Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
             callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             LannetraApp.getInstance().startActivity(callIntent);
         } else if (url.startsWith("http://")) {
             Uri uri = Uri.parse(url);
             Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
             LannetraApp.launchIntent(webIntent);
         }
    }

    /**
     * Stored values are cast to String, so a non-String value put through putParam makes this
     * throw ClassCastException.
     */
    public static String getParam(String key) {
        return params == null ? null : (String)params.get(key);
    }
    
    public static void quit() {
        gameLoop.resume();
        MidletManager.getInstance().quit();
    }

    public static void removeParam(String key) {
        if (params != null) {
            params.remove(key);
        }
    }

    /**
     * 获取全局资源管理器
     */
    public static ThemeStore getResources() {
        return resources;
    }

    /**
     * 获取游戏渲染循环
     */
    public static ViewerManager getGameLoop() {
        return gameLoop;
    }

    /**
     * 获取界面切换栈
     */
    public static HandleStack getHandleStack() {
        return handleStack;
    }

    /**
     * 程序启动或恢复时调用
     */
    @Override
    protected final void startApp() throws MIDletStateChangeException {
        // State 2 only restarts the loop, state 1 starts it and then calls onStart, and any other
        // state does nothing. Exceptions are printed and not rethrown, so the MIDlet never sees a
        // start failure.
        try {
            if (getGameLoop().getState() == 2) {
                getGameLoop().start();
            } else if (getGameLoop().getState() == 1) {
                getGameLoop().start();
                onStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 程序被暂停时调用
     */
    @Override
    protected final void pauseApp() {
        // Failures are printed and swallowed, so pausing always completes from the platform's
        // point of view.
        try {
            getGameLoop().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 程序启动时调用
     */
    protected abstract void onStart();
}
