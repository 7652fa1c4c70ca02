/*
 * RecordStore.enumerateRecords sorts record ids by calling this on their stored bytes.
 */
package javax.microedition.rms;

/**
 * Orders the records of an enumeration: a negative, zero or positive result.
 */
public interface RecordComparator {

	int compare(byte[] rec1, byte[] rec2);
}
