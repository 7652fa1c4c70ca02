/*
 * Holds a midlet's lifecycle state, which starts at 2, and parses the JAD properties lazily on the
 * first lookup.
 */
package javax.microedition.midlet;

import java.io.IOException;

public abstract class MidletStateBase {

	protected MidletBase midlet;

	private int state;
	
	private JadReader jad;
	
	protected MidletStateBase(MidletBase midlet) {
		super();
		this.midlet = midlet;
		this.state = 2;
	}
	
	public final String getProperty(String key) {
		// The JAD file is parsed once, on the first property request.
		if (jad == null) {
			try {
				jad = new JadReader();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		return (String)jad.properties.get (key);
	}
	
	public final void destroy() {
		switch (this.state) {
		// A second destroy returns at once, because the state is already 6.
		case 6:
			return;
		default:
			this.state = 6;
			if (this.state == 1) {
				this.midlet.pauseApp();
				return;
			}
			break;
		}
	}
	
	public final void pause() {
		// In states 2, 5 and 6 pause does nothing; in any other state it calls pauseApp.
		switch (this.state) {
		case 2:
		case 5:
		case 6:
			return;
		default:
			this.midlet.pauseApp();
			return;
		}
	}
	
	public final void start() throws MIDletStateChangeException {
		this.midlet.startApp();
	}
}
