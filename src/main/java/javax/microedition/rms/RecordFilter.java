/*
 * enumerateRecords keeps a record only when this returns true for its bytes.
 */
package javax.microedition.rms;

/**
 * Chooses the records an enumeration returns.
 */
public interface RecordFilter {

	boolean matches(byte[] candidate);
}
