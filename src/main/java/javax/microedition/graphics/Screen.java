/*
 * Plain Displayable subclass with no behavior of its own; Alert extends it.
 */
package javax.microedition.graphics;

/**
 *	屏幕占位
 */
public class Screen extends Displayable{

	public Screen(){}

}
