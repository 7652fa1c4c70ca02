/*
 * Called by MidletManager.quit after the current controller is released.
 */
package javax.microedition.midlet;

public interface MidletExitListener {
	public void onExit();
}
