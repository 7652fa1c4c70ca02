package javax.microedition.graphics;

/**
 * 	显示对象监听器
 */
public interface ScreenListener {

	/**
	 	当显示对象改变时被调用
	 */
	void onScreenChanged(Alert alert);
}
