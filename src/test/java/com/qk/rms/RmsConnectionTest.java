/*
 * Starts the test platform, opens an rms URL for a store that does not exist, and expects
 * ConnectionNotFoundException.
 */
package com.qk.rms;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.connector.Connector;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.game.AppTestRunner;
import com.lannetra.api.TestPlatform;

@RunWith(AppTestRunner.class)
public class RmsConnectionTest {

	@Test(expected = ConnectionNotFoundException.class)
	public void readingAMissingStoreFails() throws Exception {
		TestPlatform.init();
		Connector.openConnection("rms://absent/entry", 1);
	}
}
