/*
 * Checks record ids across a close and reopen of a RecordStore, and that opening a missing store
 * without create fails.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.game.AppTestRunner;

@RunWith(AppTestRunner.class)
public class RecordStoreTest {

	@Test
	public void recordIdsStartAtOneAndAreNeverReusedAfterReopen() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("qk_rs@1", true);
		assertEquals(1, rs.addRecord(new byte[] { 1 }, 0, 1));
		// Offset 1 and length 1 store only the byte 2, and the record gets id 2.
		assertEquals(2, rs.addRecord(new byte[] { 9, 2 }, 1, 1));
		rs.deleteRecord(2);
		rs.closeRecordStore();

		rs = RecordStore.openRecordStore("qk_rs@1", false);
		// Id 3, not 2: the deleted id stays used after the reopen.
		assertEquals(3, rs.addRecord(new byte[] { 3 }, 0, 1));
		assertArrayEquals(new byte[] { 1 }, rs.getRecord(1));
		try {
			rs.getRecord(2);
			fail("deleted record was read");
		} catch (InvalidRecordIDException expected) {
		}
		rs.closeRecordStore();
	}

	@Test(expected = RecordStoreNotFoundException.class)
	public void openingAMissingStoreWithoutCreateFails() throws Exception {
		RecordStore.openRecordStore("absent", false);
	}
}
