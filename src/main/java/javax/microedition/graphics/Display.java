/*
 * Static facade over the DisplayManager singleton that forwards display lookup,
 * current-displayable and drag-threshold calls. It adds a shared lock for flushing, stack-trace
 * printing for errors and a mapping from Android key codes to local codes.
 */
package javax.microedition.graphics;

import android.view.KeyEvent;

import javax.microedition.midlet.MidletBase;

/**
 * 屏幕显示 每个MIDlet只能有一实例
 */
public final class Display {

	/**
	 * 	刷新绘图时使用的同步锁
	 */
	public static Object lock = new Object();
	
	/**
	 * 	获取当前MIDlet所占用的Display
	 */
	public static Display getDisplay(MidletBase midlet) {
		
		return DisplayManager.getInstance().getDisplay(midlet);
	}

	/**
	 * 初始化显示管理器
	 */
	public static void init() {

		DisplayManager.getInstance();
	}

	/**
	 * 	打印堆栈错误
	 */
	public static void printError(Throwable e) {
		
		e.printStackTrace();
	}

	/**
	 * 将安卓按键码映射为本地键码，未知按键返回0
	 */
	public static int mapKey(int androidKeyCode)
	{
		// The D-pad directions up, down, left and right map to 1, 6, 2 and 5; D-pad center and
		// Enter both map to 8; any other key gives 0.
		switch (androidKeyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return 1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 6;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 2;

		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 5;

		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return 8;

		default:
			return 0;
		}
	}

	/**
	 * 设置当前显示对象
	 */
	public static void setCurrent(Displayable d) {

		DisplayManager.getInstance().setCurrent(d);
	}

	/**
	 * 取得当前显示对象，未设置时为null
	 */
	public static Displayable getCurrent() {

		return DisplayManager.getInstance().getCurrent();
	}

	/**
	 	设置触摸拖动的阈值
	 */
	public static void setMoveThreshold(int threshold) {

		DisplayManager.getInstance().setMoveThreshold(threshold);
	}
}
