/*
 * Checks that SmsSender sends its text through Android's default SmsManager to the configured
 * number, reading what was sent back from the Robolectric shadow.
 */
package com.lannetra.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.SmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSmsManager;

import com.game.AppTestRunner;
import com.lannetra.api.TestPlatform;

@RunWith(AppTestRunner.class)
public class SmsSenderTest {

	@Before
	public void setUp() {
		TestPlatform.init();
	}

	private static ShadowSmsManager.TextSmsParams lastSent() {
		// Shadow.extract gives the Robolectric shadow of the default SmsManager, which keeps the
		// parameters of the last text message.
		ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());
		return sms.getLastSentTextMessageParams();
	}

	@Test
	public void sendsTextToTheNumber() {
		assertTrue(new SmsSender("10658").send("pw-13800000000"));
		assertEquals("10658", lastSent().getDestinationAddress());
		assertEquals("pw-13800000000", lastSent().getText());
	}

	@Test
	public void aRefusedPortIsDroppedAndTheTextSentWithoutIt() {
		// The number carries a ":5000" port suffix; send still reports success, and the message
		// goes to the bare number.
		assertTrue(new SmsSender("10658:5000").send("hello"));
		assertEquals("10658", lastSent().getDestinationAddress());
		assertEquals("hello", lastSent().getText());
	}
}
