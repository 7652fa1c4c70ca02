package com.lannetra.viewer;

import com.lannetra.api.PlatformApp;

import java.util.Stack;

/**
 * 视图栈
 *
 */
public final class ScreenStack
{
	private BaseScreen current;
	private Stack history = new Stack();

	/**
	 * 更改当前active的视图
	 * @return 当前视图是否改变
	 */
	private boolean updateCurrent(BaseScreen newView)
	{
		boolean changed = false;
		if (newView != current) {
			current = newView;
			changed = true;
		}
		return changed;
	}

	/**
	 * 获取当前的视图
	 */
	public final BaseScreen getCurrent()
	{
		return current;
	}

	/**
	 * 将视图压入栈顶
	 * @throws NullPointerException 参数为null时
	 */
	public final void push(BaseScreen view)
	{
		if (view == null) {
			throw new NullPointerException("parameter is null");
		}
		// Pushing the view that is already current does nothing, so it never sits twice in a row
		// on the stack.
		if (view != current) {
			history.push(view);
			updateCurrent(view);
		}
	}

	/**
	 * 从视图栈中移除一个视图
	 */
	public final void remove(BaseScreen baseView)
	{
		// After removal the last history element becomes current, or none once the stack is empty.
		// The command menu switches to a new top's bar; otherwise setCommandMenu(null) keeps the
		// current view's bar, or the held menu when no view is left.
		if (baseView != null && !history.isEmpty()) {
			history.removeElement(baseView);
		}
		if (!history.isEmpty()) {
			baseView = (BaseScreen)history.lastElement();
			if (updateCurrent(baseView)) {
				PlatformApp.getGameLoop().setCommandMenu(baseView.getRootCommandBar());
				return;
			}
		} else {
			updateCurrent(null);
		}
		
		PlatformApp.getGameLoop().setCommandMenu((CommandMenu)null);
	}

	/**
	 * 列出全部视图
	 */
	public final BaseScreen[] getAll()
	{
		BaseScreen container[] = new BaseScreen[history.size()];
		history.copyInto(container);
		return container;
	}
}
