package com.lannetra.ks.core.vm;

/**
 * A function written in Java that scripts can call.
 */
public interface JavaFunction {
	/**
	 * @param context the call: its arguments by 0-based index, and push for the results
	 * @param argCount the number of arguments, explicit trailing nils included
	 * @return the number of results; the last that many pushed values are returned
	 */
	int invoke(CallContext context, int argCount);
}
