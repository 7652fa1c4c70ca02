package org.kxml2.io;

import com.lannetra.log.Logger;

import org.xmlpull.v1.XmlPullParser;

public class XmlPullParserException extends Exception {
	private Throwable cause;
	
	static {
		// Logs once when the class is loaded.
		Logger.getLogger("XmlParser");
	}
	
	public XmlPullParserException (String msg) {
		super (msg);
	}
	
	/**
	 * Joins the parts that are present, so msg "bad" with no parser and no chain gives "bad ".
	 */
	public XmlPullParserException(String msg, XmlPullParser parser,
			Throwable chain) {
		super((msg == null ? "" : msg + " ")
				+ (parser == null ? "" : "(position:" + parser.getPositionDescription() + ") ")
				+ (chain == null ? "" : "caused by: " + chain));
		cause = chain;
	}

	@Override
	public void printStackTrace() {
		// When there is a cause, only the cause's trace is printed.
		if (cause == null)
			super.printStackTrace();
		else {
			// Holding the System.err lock keeps the trace from interleaving with other writers
			// that lock it.
			synchronized (System.err) {
				cause.printStackTrace();
			}
		}
	}

}
