/*
 * Record store error for a write that fails for lack of space; a handler for RecordStoreException
 * also catches it.
 */
package javax.microedition.rms;

/**
 * Thrown when the store cannot be written for lack of space.
 */
public class RecordStoreFullException extends RecordStoreException {

    public RecordStoreFullException() {
        super();
    }
    public RecordStoreFullException(String message) {
        super(message);
    }
}
