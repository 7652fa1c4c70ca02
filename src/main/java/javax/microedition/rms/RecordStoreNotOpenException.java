/*
 * Subtype of RecordStoreException, so a handler for the base type also catches use after the final
 * close.
 */
package javax.microedition.rms;

/**
 * Thrown when a store is used after its last close.
 */
public class RecordStoreNotOpenException extends RecordStoreException {

    public RecordStoreNotOpenException() {
        super();
    }
    public RecordStoreNotOpenException(String message) {
        super(message);
    }
}
