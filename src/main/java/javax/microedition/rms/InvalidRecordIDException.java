/*
 * Raised by RecordStore for an unknown id and by RecordEnumeration when read past its end.
 */
package javax.microedition.rms;

/**
 * Thrown for a record id that is not in the store.
 */
public class InvalidRecordIDException extends RecordStoreException {

    public InvalidRecordIDException() {
        super();
    }
    public InvalidRecordIDException(String message) {
        super(message);
    }
}
