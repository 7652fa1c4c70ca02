/*
 * Exercises the singleton RmsCache across a simulated restart. Entries written with store or
 * saveData must keep their bytes and version string after clear() reloads the index, and removed
 * entries must stay removed.
 */
package com.lannetra.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.game.AppTestRunner;
import com.lannetra.api.TestPlatform;

@RunWith(AppTestRunner.class)
public class RmsCacheTest {

	@Before
	public void setUp() {
		// Reinitialises the platform before each test, since both tests use the one shared cache
		// instance.
		TestPlatform.init();
	}

	@Test
	public void storedDataAndVersionSurviveAReopen() throws Exception {
		RmsCache cache = RmsCache.getInstance();
		assertTrue(cache.store("game/g1", new byte[] { 7, 8 }, "4"));
		// clear() drops the table and reads the index store back, as after a restart.
		cache.clear();

		assertTrue(cache.isCached("game/g1"));
		assertArrayEquals(new byte[] { 7, 8 }, cache.readData("game/g1"));
		assertEquals("4", cache.getEntry("game/g1").getVersion());
		// isVersionChanged compares against the stored version: the same string "4" reports no
		// change and "5" reports one.
		assertFalse(cache.isVersionChanged("game/g1", "4"));
		assertTrue(cache.isVersionChanged("game/g1", "5"));
	}

	@Test
	public void removedDataStaysGoneAfterAReopenWhileOthersRemain() throws Exception {
		RmsCache cache = RmsCache.getInstance();
		byte[] help = { 4, 5 };
		assertTrue(cache.saveData("http://h/ksp/down/hall", new byte[] { 1, 2, 3 }, "1"));
		// The two URLs contain the same path segments in a different order, so they must be
		// separate keys, and removing one must leave the other.
		assertTrue(cache.saveData("http://h/down/ksp/help", help, "1"));

		assertTrue(cache.removeData("http://h/ksp/down/hall"));
		cache.clear();
		assertFalse(cache.isCached("http://h/ksp/down/hall"));
		assertNull(cache.readData("http://h/ksp/down/hall"));
		assertArrayEquals(help, cache.readData("http://h/down/ksp/help"));
	}
}
