package javax.microedition.midlet;

/**
 * Thrown when a midlet cannot change state, for example when startApp fails.
 */
public class MIDletStateChangeException extends Exception {
}
