/*
 * Base for anything that can be shown. It holds a name, a listener, a bounds array read as x, y,
 * width and height, and a growable list of controls with no duplicates.
 */
package javax.microedition.graphics;

/**
 * 可显示对象
 */
public abstract class Displayable {

	Component[] items;

	ComponentListener listener;

	private int count;
	
	private String name;

	int[] bounds = new int[4];


	/**
	 * 	加入控件，已存在时忽略
	 */
	private final void addItem(Component item) {

		// Compares by identity, so the same Component instance is stored only once even if it is
		// appended twice.
		for (int c = 0; c < count; c++)
			if (items[c] == item)
				return;
		
		if (items == null || count == items.length) {
			// Grows by four slots: a full array of 4 becomes an array of 8 after the first count
			// entries are copied across.
			Component[] tmp = new Component[count + 4];
			
			if (items != null)
				System.arraycopy(items, 0, tmp, 0, count);
			items = tmp;
		}
		items[count] = item;
		count++;
	}

	/**
	 * 	设置对象名字
	 */
	public final void setName(String name) {

		if (this.name != name && (this.name == null || !this.name.equals(name)))
			this.name = name;

	}

	/**
	 * 	设置控件监听器
	 */
	public void setListener(ComponentListener cl) {

		this.listener = cl;
	}

	/**
	 * 	添加一个控件
	 */
	public final void append(Component item) {

		if (item == null) {
			throw new NullPointerException();
		}
		addItem(item);
	}

	/**
	 * 	获取本实例的宽度
	 */
	public final int getWidth() {

		return bounds[2];
	}

	/**
	 * 	获取本实例的高度
	 */
	public final int getHeight() {

		return bounds[3];
	}

	/**
	 * 	取得对象名字
	 */
	public final String getName() {

		return name;
	}

}
