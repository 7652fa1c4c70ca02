/*
 * Base for drawable screens: subclasses supply paint and may override the key and pointer hooks.
 * Creating one makes it the DisplayManager's current displayable, which routes input to the
 * package-private dispatch methods. Each dispatch method catches and prints any Throwable from a
 * hook, so a failing hook never reaches the caller. Pointer coordinates are made relative to
 * bounds, and flush requests are turned back into screen coordinates under Display.lock.
 */
package javax.microedition.graphics;

/**
 * 可绘图占位，继承此类并重写<i>paint</i>方法即可绘制屏幕
 */
public abstract class BaseCanvas extends Displayable {
	
	protected BaseCanvas(){
		// Because this runs in the constructor, the canvas becomes current before the subclass
		// constructor body runs.
		DisplayManager.getInstance().setCurrent(this);
	}
	
	/**
	 * 	绘制
	 */
	protected abstract void paint(Graphics g);

	/**
	 * 	再某个按键被按下时调用
	 */
	protected void onKeyPressed(int keyCode){
		
	}
	
	/**
	 * 	在某个按键被弹起时调用
	 */
	protected void onKeyReleased(int keyCode){
		
	}

	/**
	 * 	在指针设备 点击时调用
	 */
	protected void onPointerPressed(int x, int y) {
		
	}
	/**
	 * 	在指针设备 弹起时调用
	 */
	protected void onPointerReleased(int x, int y) {
		
	}

	/**
	 * 	在指针设备 拖动时调用
	 */
	protected void onPointerDragged(int x, int y) {
		
	}
	
	/**
	 * 	通知本地层是否已设置控件监听器
	 */
	private static native void a(boolean needed);
	
	private static void flushRegion(int x, int y, int w, int h) {
		DisplayManager.getInstance().flushRegion(x, y, w, h);
	}
	
	/**
	 * 	刷新自己的全部屏幕
	 */
	public final void flush(){
		synchronized(Display.lock) {
			flushRegion(bounds[0], bounds[1], bounds[2], bounds[3]);
		}
	}
	
	/**
	 * 	刷新自己屏幕中的某个区域
	 */
	public final void flush(int x, int y, int width, int height){
		synchronized(Display.lock) {
	      	
			// Offsets the region by the canvas origin: with bounds starting at (10,20),
			// flush(5,5,30,30) requests the region at (15,25).
			flushRegion(bounds[0]+x, bounds[1]+y, width, height);
		}
	}

	/**
	 * 	设置通知
	 */
	@Override
	public final void setListener(ComponentListener listener) {
		
		super.setListener(listener);
		a(listener != null);
	}
	
	/**
	 * 	派发KEY_PRESSED事件
	 */
	final void dispatchKeyPressed(int keyCode){
		try{
			onKeyPressed(keyCode);
		}catch(Throwable t){
			Display.printError(t);
		}
	}

	/**
	 * 	派发KEY_reLEASED事件
	 */
	final void dispatchKeyReleased(int keyCode){
		try{
			onKeyReleased(keyCode);
		}catch(Throwable t){
			Display.printError(t);
		}
	}
	
	/**
	 * 	派发指针设备点击事件
	 */
	final void dispatchPointerPressed(int x, int y) {
		try {
			// Converts screen coordinates to canvas coordinates, so a press at (50,60) on a canvas
			// whose origin is (10,20) arrives as (40,40).
			onPointerPressed(x - bounds[0], y - bounds[1]);
		} catch (Throwable t) {
			Display.printError(t);
		}
	}
	
	/**
	 * 	派发指针设备弹起事件
	 */
	final void dispatchPointerReleased(int x, int y) {
		try {
			onPointerReleased(x - bounds[0], y - bounds[1]);
		} catch (Throwable t) {
			Display.printError(t);
		}
	}

	/**
	 * 	派发指针设备拖动事件
	 */
	final void dispatchPointerDragged(int x, int y) {
		try {
			onPointerDragged(x - bounds[0], y - bounds[1]);
		} catch (Throwable t) {
			Display.printError(t);
		}
	}
}
