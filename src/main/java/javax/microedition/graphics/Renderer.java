package javax.microedition.graphics;

/**
 * Receives flush requests forwarded by DisplayManager, already in screen coordinates, and the touch
 * drag threshold.
 */
public interface Renderer {
	
	void flushRegion(int x, int y, int width, int height);
	
	void setMoveThreshold(int threshold);
	
}
