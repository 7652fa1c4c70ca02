package com.lannetra.viewer;

import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.Position;
import com.lannetra.d.ui.Container;
import com.lannetra.log.Logger;
import com.lannetra.net.http.HandleStack;
import javax.microedition.graphics.BaseCanvas;
import javax.microedition.graphics.Display;
import javax.microedition.graphics.Graphics;

/**
 * 视图窗口管理
 *
 */
public final class ViewerManager extends Container
{
	// viewer栈
	private ScreenStack viewStack;
	// 刷新屏幕的线程
	private RefreshThread refreshThread;
	// 事件转发器
	BaseCanvas eventDispatcher;
	// 刷新时间间隔
	long refreshInterval;
	// 是否启用命令菜单
	boolean enabled;
	// 命令菜单
	private CommandMenu commandMenu;
	// 显示命令菜单的组件
	protected CommandedComponent screen = null;
	// 界面切换栈
	private HandleStack handleStack;
	// viewer状态：0 为刷新中，1、2 为停止刷新
	private int state = 1;

	public ViewerManager(HandleStack handleStack)
	{
		refreshInterval = 50L;
		System.currentTimeMillis();
		this.handleStack = handleStack;
		viewStack = new ScreenStack();
		eventDispatcher = new EventForwarder(this);
		// The forwarder stays on the handle stack until resume removes it.
		handleStack.push(eventDispatcher);
		enabled = true;
	}

	/**
	 * 按键事件转发
	 * @param keyCode
	 * @param actionType
	 */
	private void dispatchKey(int keyCode, byte actionType)
	{
		// A key code that maps to -1 is rejected before any screen sees it.
		int mapKey = Display.mapKey(keyCode);
		if (mapKey == -1) {
			throw new IllegalArgumentException();
		}
		// get the topest screen
		BaseScreen topScreen = viewStack.getCurrent();
		// Key events reach only a current screen flagged FLAG_FIRST. The command menu (when
		// enabled) goes first, then the screen's container, then its key listener. The container
		// gets a second try only when the listener declines.
		if (topScreen != null && topScreen.hasFlag(BaseScreen.FLAG_FIRST)) {
			if (commandMenu != null && enabled && commandMenu.onKeyEvent(topScreen, keyCode, mapKey, actionType)) {
				return;
			}
			Entity event = new Entity(keyCode, mapKey, actionType);
			if (topScreen != null && topScreen.container != null && topScreen.container.hasComponents()) {
				if (topScreen.container.accept(event)) {
					return;
				}
			}
			if (topScreen.entityFilter != null) {
				if (!topScreen.entityFilter.accept(event) && topScreen.container != null){
					topScreen.container.accept(event);
				}
			}
		}
	}

	/**
	 * 向组件分发触按事件
	 * @param x
	 * @param y
	 * @param actionType
	 */
	private void dispatchPointer(int x, int y, byte actionType)
	{
		BaseScreen topScreen = viewStack.getCurrent();
		// Pointer events follow the same order as keys, but need FLAG_SECOND on the current
		// screen.
		if (topScreen != null && topScreen.hasFlag(BaseScreen.FLAG_SECOND)) {
			if (commandMenu != null && enabled && commandMenu.onPointerEvent(topScreen, x, y, actionType)) {
				return;
			}
			Position event = new Position(x, y, actionType);
			if (topScreen != null && topScreen.container != null && topScreen.container.hasComponents()) {
				if (topScreen.container.dispatch(event)) {
					return;
				}
			}
			if (topScreen.positionFilter != null) {
				if (!topScreen.positionFilter.accept(event) && topScreen.container != null) {
					topScreen.container.dispatch(event);
				}
			}
		}
	}

	/**
	 * 返回显示命令菜单的组件
	 */
	public final CommandedComponent getScreen() {
		return screen;
	}

	/**
	 * 按键按下事件
	 * @param x 键码
	 */
	final void keyPressed(int x) {
		dispatchKey(x, (byte) 0);
	}

	/**
	 * 触屏按下事件
	 * @param x
	 * @param y
	 */
	final void pointerPressed(int x, int y) {
		dispatchPointer(x, y, (byte) 0);
	}

	/**
	 * 重新绘制指定区域
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @throws IllegalStateException
	 */
	public final void redrawArea(int x, int y, int width, int height)
			throws IllegalStateException {
		// Region redraws are forwarded only in state 1; states 0 and 2 drop the request.
		if (state == 1) {
			eventDispatcher.flush(x, y, width, height);
		}
	}

	/**
	 * 设置命令菜单，参数为空或未改变时取当前视图的命令菜单
	 * @param commandBar
	 */
	public final void setCommandMenu(CommandMenu commandBar) {
		try {
			// A new non-null menu replaces the held one. A null or identical menu falls back to
			// the current view's root command bar; with no view the held menu stays.
			if (commandBar != null && commandMenu != commandBar) {
				commandMenu = commandBar;
			} else {
				BaseScreen view = viewStack.getCurrent();
				if (view != null) {
					commandMenu = view.getRootCommandBar();
				}
			}

			if (screen != null && commandMenu != null) {
				// Locks the menu component while its menu and position change together.
				synchronized (screen) {
					screen.setCommandMenu(commandMenu);
					// Places the component so its bottom meets eventDispatcher.getHeight(). For
					// example, a height of 320 with capacity 40 gives y = 280.
					screen.setLocation(0, eventDispatcher.getHeight()
							- screen.getCapacity());
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 设置显示命令菜单的组件
	 * @param newScreen
	 */
	public final void setScreen(CommandedComponent newScreen) {
		screen = newScreen;
		if (screen != null) {
			screen.setParent(this);
		}
	}

	/**
	 * 将一个视图添加进堆栈顶部
	 * @param newView
	 */
	public final void pushScreen(BaseScreen newView) {
		try {
			// A null view makes push throw, and the exception is swallowed here, so the stack
			// stays unchanged.
			viewStack.push(newView);
			BaseScreen baseview = viewStack.getCurrent();
			if (screen != null) {
				setCommandMenu(baseview.getRootCommandBar());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 按键释放事件
	 * @param key
	 */
	final void keyReleased(int key) {
		dispatchKey(key, (byte) 1);
	}

	/**
	 * 触屏释放事件
	 * @param x
	 * @param y
	 */
	final void pointerReleased(int x, int y) {
		dispatchPointer(x, y, (byte) 1);
	}

	/**
	 * 触屏拖动事件
	 * @param x
	 * @param y
	 */
	final void pointerDragged(int x, int y) {
		dispatchPointer(x, y, (byte) 2);
	}

	/**
	 *
	 * @return the state of viewer
	 */
	public final int getState() {
		return state;
	}

	/**
	 * 状态置为1并停止刷新线程
	 * @throws IllegalStateException
	 */
	public final void pause() throws IllegalStateException {
		// Dropping the thread reference lets a later start create a new thread.
		state = 1;
		if (refreshThread != null) {
			refreshThread.stopRefresh();
			refreshThread = null;
		}
	}

	/**
	 * 停止刷新并从http连接堆栈移除事件转发器
	 */
	public final void resume() {
		// Acts only from state 0 or 2. The stopped thread stays referenced, and the forwarder is
		// taken off the handle stack pushed in the constructor.
		if (state != 1) {
			state = 1;
			if (refreshThread != null) {
				refreshThread.stopRefresh();
			}
			handleStack.remove(eventDispatcher);
		}
	}

	/**
	 * 状态置为2并停止刷新线程
	 * @throws IllegalStateException
	 */
	public final void stop() throws IllegalStateException {
		try {
			state = 2;
			if (refreshThread != null) {
				refreshThread.stopRefresh();
				refreshThread = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 *
	 * @return 刷新间隔
	 */
	public final long getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 *
	 * @return 窗口宽度
	 */
	public final int getScreenWidth() {
		return eventDispatcher.getWidth();
	}

	/**
	 *
	 * @return 窗口高度
	 */
	public final int getScreenHeight() {
		return eventDispatcher.getHeight();
	}

	/**
	 * 重新绘制整个窗口
	 */
	public final void repaintAll() {
		redrawArea(0, 0, getScreenWidth(), getScreenHeight());
	}

	/**
	 * 组件占据左右位置时返回窗口宽度与组件宽度之差，否则返回窗口宽度
	 */
	public final int getClientWidth() {
		// Bit 4 or bit 8 of getAlpha switches the result to the width minus the component width.
		return screen != null
				&& enabled
				&& ((screen.getAlpha() & 4) != 0
				|| (screen.getAlpha() & 8) != 0)
				? eventDispatcher.getWidth() - screen.getWidth()
				: eventDispatcher.getWidth();
	}

	/**
	 * 组件占据上方位置时返回窗口高度与组件高度之差，否则返回窗口高度
	 */
	public final int getClientHeight() {
		return screen != null && enabled
				&& ((screen.getAlpha() & 0x10) != 0
				|| (screen.getAlpha() & 0x20) != 0)
				? eventDispatcher.getHeight() - screen.getHeight()
				: eventDispatcher.getHeight();
	}

	// paintViews
	final void paintViews(Graphics graphics) {
		// Paints from the bottom of the stack upward, so later views draw over earlier ones.
		BaseScreen screens[] = viewStack.getAll();
		if (screens.length != 0) {
			for (int i = 0; i < screens.length; i++) {
				screens[i].paintAll(graphics);
			}

		}
	}

	// 启用或禁用命令菜单
	public final void setEnabled(boolean newEnable) {
		enabled = newEnable;
	}

	public final void start() throws IllegalStateException {
		// Starts only from state 1 or 2, each time with a fresh thread.
		if (state == 1 || state == 2) {
			state = 0;
			refreshThread = new RefreshThread(this);
			refreshThread.start();
		}
	}

	public final void popView(BaseScreen baseview) {
		try {
			viewStack.remove(baseview);
			BaseScreen nextview = viewStack.getCurrent();
			// When another view became current, its root menu is applied. Otherwise, or with no view
			// left, the removed view's commands are cleared and the menu falls back to the current
			// view's bar, if any.
			if (screen != null && nextview != null && nextview != baseview) {
				setCommandMenu(nextview.getRootCommandBar());
			} else {
				baseview.clearCommands();
				setCommandMenu(null);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public final void paint(Graphics graphics) throws IllegalStateException {
		// Painting is allowed only in state 1; any other state throws.
		if (state != 1)
			throw new IllegalStateException("state not suspended");
		try {
			paintViews(graphics);
		} catch (Exception e) { }
	}

	static {
		Logger.getLogger("ViewerManager");
	}
}
