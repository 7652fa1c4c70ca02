/*
 * Ties a MidletBase to lifecycle state and registers itself as MidletManager's current controller,
 * replacing any previous one.
 */
package javax.microedition.midlet;

final class MidletController extends MidletStateBase {

	MidletController(MidletBase midlet) {
		super(midlet);
		
		MidletManager mm = MidletManager.getInstance();
		mm.setCurrent(this);
	}
	
	protected final void requestPause() {
		this.midlet.pauseApp();
	}
	
}
