package javax.microedition.rms;

/**
 * Record store exception with an optional message and no extra fields.
 */
public class RecordStoreNotStoreException extends RecordStoreException {

    public RecordStoreNotStoreException() {
        super();
    }
    public RecordStoreNotStoreException(String message) {
        super(message);
    }
}
