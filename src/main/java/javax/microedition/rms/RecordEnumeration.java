/*
 * Holds a snapshot of ids and a cursor over them; bytes are fetched from the store on each
 * nextRecord, so a record deleted since the snapshot makes it throw InvalidRecordIDException.
 */
package javax.microedition.rms;

/**
 * Walks the record ids a store held when the enumeration was made.
 */
public final class RecordEnumeration {

	private final RecordStore store;

	private final int[] ids;

	private int index;

	RecordEnumeration(RecordStore store, int[] ids) {
		this.store = store;
		this.ids = ids;
	}

	public final boolean hasNextElement() {
		return index < ids.length;
	}

	public final int nextRecordId() throws InvalidRecordIDException {
		if (index >= ids.length) {
			// Reading past the end throws rather than returning a marker value.
			throw new InvalidRecordIDException();
		}
		return ids[index++];
	}

	public final byte[] nextRecord() throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException {
		return store.getRecord(nextRecordId());
	}
}
