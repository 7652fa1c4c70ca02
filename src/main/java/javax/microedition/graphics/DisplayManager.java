/*
 * Lazily created singleton that keeps the current Displayable and routes everything to it. Key and
 * pointer events reach it only when it is a BaseCanvas, painting wraps the given canvas in a new
 * Graphics, and setSize writes its width and height into bounds. Flush and drag-threshold requests
 * go to the Renderer and are dropped while none is set. Setting an Alert as current also reports
 * it to the ScreenListener. Display objects are kept per MIDlet in a Hashtable.
 */
package javax.microedition.graphics;

import java.util.Hashtable;

import javax.microedition.midlet.MidletBase;

import com.qk.view.CanvasWrapper;

/**
 * 显示管理器
 */
public final class DisplayManager {

	private Hashtable displays = new Hashtable();

	private Displayable current;

	private Renderer renderer;

	private ScreenListener screenListener;
	
	private DisplayManager() {

	}

	private static DisplayManager instance;

	public static DisplayManager getInstance() {

		if (instance == null) {
			instance = new DisplayManager();
		}
		return instance;
	}

	public final Display getDisplay(MidletBase midlet) {

		// Keeps one Display per MIDlet: it is created on the first request and the same object is
		// returned afterwards.
		Display d = (Display) displays.get(midlet);
		if (d == null) {
			d = new Display();
			displays.put(midlet, d);
		}
		return d;
	}

	/**
	 * 	按键按下事件
	 */
	public final void dispatchKeyPressed(int keyCode) {
		
		if (current instanceof BaseCanvas) {
			BaseCanvas sc = (BaseCanvas) current;
			sc.dispatchKeyPressed(keyCode);
		}
	}
	
	/**
	 * 	设置当前尺寸
	 */
	public final void setSize(int w, int h) {
		
		// Only the width and height change; the origin in bounds[0] and bounds[1] stays as it was.
		if (current != null) {
			current.bounds[2] = w;
			current.bounds[3] = h;
		}
	}

	/**
	 * 	刷新绘图
	 */
	public final void flushRegion(int x, int y, int width, int height) {

		if (renderer != null) {
			renderer.flushRegion(x, y, width, height);
		}
	}

	/**
	 * 	在给定画布上绘制当前显示对象
	 */
	public final void paint(CanvasWrapper canvas) {

		// Read once: another thread may switch current to an input Alert meanwhile.
		Displayable shown = current;
		if (shown instanceof BaseCanvas) {
			Graphics g = new Graphics(canvas);
			BaseCanvas sc = (BaseCanvas) shown;
			sc.paint(g);
		}
	}

	/**
	 * 	设置屏幕监听器
	 */
	public final void setScreenListener(ScreenListener listener) {
		
		this.screenListener=listener;
	}
	
	/**
	 * 	设置绘图器
	 */
	public final void setRenderer(Renderer renderer) {
		
		this.renderer = renderer;
	}

	/**
	 * 	设置本MIDlet的下一个显示对象
	 */
	public final void setCurrent(Displayable d) {

		current = d;
		
		// The listener hears only about Alerts; setting a canvas or null updates current without
		// notifying anyone.
		if(this.screenListener!=null && d instanceof Alert){
			
			this.screenListener.onScreenChanged((Alert)d);
		}
	}

	/**
	 * 	取得本MIDlet的当前显示对象
	 */
	public final Displayable getCurrent() {
		
		return current;
	}
	
	
	final public void dispatchKeyReleased(int keyCode) {

		if (current instanceof BaseCanvas) {
			BaseCanvas sc = (BaseCanvas) current;
			sc.dispatchKeyReleased(keyCode);
		}
	}

	
	/**
	 * 	派发指针按下事件
	 */
	final public void dispatchPointerPressed(int x, int y) {

		// Coordinates pass through unchanged here, because BaseCanvas subtracts its own origin.
		if (current instanceof BaseCanvas) {
			BaseCanvas sc = (BaseCanvas) current;
			sc.dispatchPointerPressed(x, y);
		}
	}
	
	/**
	 	设置触摸拖动的阈值
	 */
	public final void setMoveThreshold(int threshold) {
		if(renderer!=null)
			renderer.setMoveThreshold(threshold);
	}

	/**
	 * 	派发指针弹起事件
	 */
	final public void dispatchPointerReleased(int x, int y) {

		if (current instanceof BaseCanvas) {
			BaseCanvas sc = (BaseCanvas) current;
			sc.dispatchPointerReleased(x, y);
		}
	}

	/**
	 * 	派发指针拖动事件
	 */
	final public void dispatchPointerDragged(int x, int y) {

		if (current instanceof BaseCanvas) {
			BaseCanvas sc = (BaseCanvas) current;
			sc.dispatchPointerDragged(x, y);
		}
	}
}
