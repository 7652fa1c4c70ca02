package javax.microedition.graphics;

/**
 * 	对话框，或称之为提示栏
 */
public class Alert extends Screen {

	/**
	 * 	显示的标题
	 */
	private String title;
	
	/**
	 * 	对话框类型
	 */
	private int value;
	
	
	public Alert(String name, String title, int type) {
		super();
		this.setName(name);
		this.title = title;
		this.value = type;
	}
	
	/**
	 	设置对话框标题
	 */
	public final void setTitle(String title) {

		this.title = title;
	}
	
	/**
	 	设置对话框标题，并通知第一个类型为4或1的控件
	 */
	public final void setTitleAndNotify(String title) {

		// A null title leaves both the title and the listener untouched.
		if (title != null) {
			this.title = title;

			if (items == null)
				return;
			
			// Scans every slot, including null trailing ones, and notifies only the first match. A
			// listener must be set whenever a match exists.
			for (int i = 0; i < items.length; i++)
				if (items[i] != null
						&& (items[i].type == 4
						|| items[i].type == 1)) {
					listener.onEvent(items[i]);
					break;
				}
		}
	}
	
	/**
	 	获取原设置的对话框标题
	 */
	public final String getTitle() {
		return title;
	}
	
	/**
	 	获取原设置的对话框类型
	 */
	public final int getValue() {
		return value;
	}

	/**
	 	通知第一个类型不为4和1的控件
	 */
	public final void focusFirstOther() {

		if (items == null)
			return;
		
		// Same scan, picking the first component whose type is neither 4 nor 1.
		for (int i = 0; i < items.length; i++)
			if (items[i] != null
					&& items[i].type != 4
					&& items[i].type != 1) {
				listener.onEvent(items[i]);
				break;
			}
	}

}
