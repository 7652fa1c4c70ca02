/*
 * A control whose only stored state is a type code from 1 to 8, which Alert reads to pick the
 * control it reports; the label must be non-null.
 */
package javax.microedition.graphics;

/**
 * 各种控件
 */
public final class Component {

	/**
	 * 	事件类型
	 */	
	int type;
	
	/**
	 * 	构造构件
	 */
	private Component(String label, int type) {
		if (type <= 0 || type > 8)
			throw new IllegalArgumentException();
		
		this.type=type;
		
		if (label == null)
			throw new NullPointerException();
		
	}
	
	public Component(String label, int type, byte disposable) {
		this(label, type);
	}
}
