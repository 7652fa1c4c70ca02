/*
 * Callback that receives one success flag when an asynchronous operation finishes.
 */
package com.lannetra.io;

public interface ResultListener {

	void onResult(boolean success);	
}
