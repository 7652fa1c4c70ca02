/*
 * Checked base type that lets one catch clause handle every record store failure.
 */
package javax.microedition.rms;

/**
 * Base of the record store exceptions.
 */
public class RecordStoreException extends Exception {

    public RecordStoreException() {
        super();
    }
    public RecordStoreException(String message) {
        super(message);
    }
}
