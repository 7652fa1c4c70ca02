/*
 * Callback that Alert uses to hand over one chosen control.
 */
package javax.microedition.graphics;

/**
 * 	控件监听器
 */
public interface ComponentListener {
	void onEvent(Component c);
}
