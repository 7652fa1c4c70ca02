package javax.microedition.graphics;

/**
 * Receives flush requests forwarded by DisplayManager, already in screen coordinates.
 */
public interface Renderer {
	
	void flushRegion(int x, int y, int width, int height);
	
	void setMoveThreshold(int threshold);
	
}
