/*
 * A checked exception type whose printStackTrace override only calls the inherited method.
 */
package org.kxml2.io;

public class UIParseException extends Exception {

	@Override
	public void printStackTrace() {
		super.printStackTrace();
	}
}
