/*
 * Record store error for opening a store by a name that has no store; it extends
 * RecordStoreException.
 */
package javax.microedition.rms;

/**
 * Thrown when a named store does not exist.
 */
public class RecordStoreNotFoundException extends RecordStoreException {

    public RecordStoreNotFoundException() {
        super();
    }
    public RecordStoreNotFoundException(String message) {
        super(message);
    }
}
