/*
 * A lazily created singleton holds one current controller and forwards pause, resume and quit to
 * it. Setting a new controller first pauses and destroys the old one.
 */
package javax.microedition.midlet;

public final class MidletManager {
	
	private static MidletManager instance = null;
	
	private MidletController current;
	
	private MidletExitListener listener;
	
	private MidletManager() {
		super();
	}
	
	public static MidletManager getInstance() {
		if (instance == null) {
			instance = new MidletManager();
		}
		return instance;
	}
	
	private void releaseCurrent() {
		if (current != null) {
			try {
				// Destroy runs even when pause throws.
				current.pause();
			} finally {
				current.destroy();
			}
			current = null;
		}
	}
	
	public final void setListener(MidletExitListener l) {
		this.listener = l;
	}
	
	public final void setCurrent(MidletController mc) {
		releaseCurrent();
		current = mc;
	}
	
	public final void quit() {
		releaseCurrent();
		if (listener != null) {
			// The listener is cleared before onExit runs, so a quit called from inside onExit does
			// not call it again.
			MidletExitListener ml = listener;
			listener = null;
			ml.onExit();
		}
	}
	
	public final void pause() {
		if (current != null) {
			current.requestPause();
		}
	}
	
	public final void resume() {
		if (current != null) {
			try {
				current.start();
			} catch (MIDletStateChangeException e) {
				e.printStackTrace();
			}
		}
	}
}
