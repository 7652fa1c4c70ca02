/*
 * Base for the app class: constructing it creates a controller that becomes the manager's current
 * one, and property lookups go to the JAD table.
 */
package javax.microedition.midlet;

public abstract class MidletBase {

	private MidletController controller;
	
	protected MidletBase() {
		super();
		this.controller = new MidletController(this);
	}
	
	public final String getAppProperty(String key) {
		return controller.getProperty(key);
	}
	
	protected abstract void startApp() throws MIDletStateChangeException;
	
	protected abstract void pauseApp();
}
