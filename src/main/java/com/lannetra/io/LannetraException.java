/*
 * Unchecked exception that keeps its own message; toString puts that message in front of the
 * default RuntimeException text.
 */
package com.lannetra.io;

public class LannetraException extends RuntimeException {
	private String message;
	
	public LannetraException(String msg){
		this.message=msg;
	}

	@Override
	public String toString() {
		return message+super.toString();
	}
	
}
