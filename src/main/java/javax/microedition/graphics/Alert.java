/*
 * Holds a dialog's text and an input-constraint value on top of the controls and listener it
 * inherits from Displayable. It can hand one control to the listener: after a text change, the
 * first control of type 4 or 1; on request, the first control of any other type.
 */
package javax.microedition.graphics;

/**
 * 	对话框，或称之为提示栏
 */
public class Alert extends Screen {

	/**
	 * 	显示的文本
	 */
	private String text;
	
	/**
	 * 	输入限制
	 */
	private int constraints;
	
	
	public Alert(String name, String text, int constraints) {
		super();
		this.setName(name);
		this.text = text;
		this.constraints = constraints;
	}
	
	/**
	 	设置对话框文本
	 */
	public final void setText(String text) {

		this.text = text;
	}
	
	/**
	 	设置对话框文本，并通知第一个类型为4或1的控件
	 */
	public final void setTextAndNotify(String text) {

		// A null text leaves both the text and the listener untouched.
		if (text != null) {
			this.text = text;

			if (items == null)
				return;
			
			// Scans in append order and stops at the first match, so at most one control is
			// reported. The listener must be set whenever a matching control exists, because it is
			// called with no null check.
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
	 	获取原设置的对话框文本
	 */
	public final String getText() {
		return text;
	}
	
	/**
	 	获取原设置的输入限制
	 */
	public final int getConstraints() {
		return constraints;
	}

	/**
	 	通知第一个类型不为4和1的控件
	 */
	public final void notifyFirstOther() {

		if (items == null)
			return;
		
		for (int i = 0; i < items.length; i++)
			if (items[i] != null
					&& items[i].type != 4
					&& items[i].type != 1) {
				listener.onEvent(items[i]);
				break;
			}
	}

}
