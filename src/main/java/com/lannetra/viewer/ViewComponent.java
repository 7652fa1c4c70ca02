/*
 * Base for components placed in a Scene. It keeps visibility, a clip rectangle (scrollX, scrollY,
 * width, height) that Scene.paintComponent applies, an optional paint delegate and the last key
 * event the Scene stored for it. Command changes and attachment refresh the platform command menu
 * through Scene.setActive, but only once container is set. The screen-size constructor centres the
 * component and rejects bounds outside the screen.
 */
package com.lannetra.viewer;

import com.lannetra.api.PlatformApp;
import com.lannetra.d.entity.CarrierVisitor;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.d.entity.Painter;
import com.lannetra.d.entity.PositionFilter;
import javax.microedition.graphics.Graphics;

/**
 * ViewComponent为abstract类的具体组件.
 *
 */
public abstract class ViewComponent extends BaseScreen implements EntityFilter,
		Painter
{
	// 绘制代理
	Painter listener;
	// 标志可视状态
	private boolean visible;
	// 裁剪区域尺寸
	protected int width, height;
	// 裁剪区域起点
	protected int scrollX = 0;
	protected int scrollY = 0;
	// 最近被接受的按键事件
	Entity pendingEvent;

	/**
	 * 创建居中于屏幕的组件，尺寸或位置超出屏幕时抛出异常
	 * @param width
	 * @param height
	 */
	protected ViewComponent(int width, int height)
	{
		super(width, height);
		visible = true;
		listener = null;
		this.width = width;
		this.height = height;

		int scrnWidth = PlatformApp.getGameLoop().getScreenWidth();
		int scrnHeight = PlatformApp.getGameLoop().getScreenHeight();
		// The checks read the bounds set by super against the screen size reported by the game
		// loop; negative sizes are rejected too.
		if (bounds.width > scrnWidth || bounds.width < 0) {
			throw new IllegalArgumentException("illegal width = "
					+ bounds.width);
		} else if (bounds.height > scrnHeight || bounds.height < 0) {
			throw new IllegalArgumentException("illegal height = "
					+ bounds.height);
		}

		// 将视图放置在中间
		scrnWidth = PlatformApp.getGameLoop().getScreenWidth();
		scrnHeight = PlatformApp.getGameLoop().getScreenHeight();
		// On a 240x320 screen, a 200x100 component is placed at ((240-200)>>1, (320-100)>>1) =
		// (20, 110).
		bounds.setLocation((scrnWidth - width) >> 1, (scrnHeight - height) >> 1);

		// 强制校验组件位置避免越界
		scrnWidth = PlatformApp.getGameLoop().getScreenWidth();
		scrnHeight = PlatformApp.getGameLoop().getScreenHeight();
		// The origin is checked again against the screen, so x must lie in 0 to screenWidth-1 and
		// y in 0 to screenHeight-1.
		if (bounds.x > scrnWidth - 1 || bounds.x < 0) {
			throw new IllegalArgumentException("illegal x = " + bounds.x);
		} else if (bounds.y > scrnHeight - 1 || bounds.y < 0) {
			throw new IllegalArgumentException("illegal y = " + bounds.y);
		}
		// The component becomes its own key filter and paint delegate, so Scene calls this paint,
		// which is empty unless overridden.
		entityFilter = this;
		listener = this;
	}

	/**
	 *
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public ViewComponent(int x, int y, int width, int height)
	{
		// No centring or screen checks are done here. listener stays null, so Scene calls paint
		// directly. visible keeps its default false, so Scene skips the component until
		// setVisible(true).
		super(x, y, width, height);
		this.width = width;
		this.height = height;
		entityFilter = this;
	}

	/**
	 * 强制设置width
	 */
	public final void setWidth(int width) {
		// Only the clip width used by Scene changes; bounds are untouched.
		this.width = width;
	}

	/**
	 * 强制设置height
	 */
	public final void setHeight(int height) {
		this.height = height;
	}

	/**
	 * 添加指令，已加入场景时刷新命令菜单
	 */
	@Override
	public final void addCommand(Command cmd)
	{
		// The menu is created on the first command.
		if (commandMenu == null)
		{
			commandMenu = new CommandMenu(PlatformApp.getGameLoop().getScreen());
		}

		commandMenu.addCommand(cmd);
		// A non-null container means the component is attached, so the menu is refreshed at once.
		if (container != null)
			Scene.setActive(this);
	}

	/**
	 * Called from Scene.addComponent and ComponentBinder; passing null detaches the component
	 * without touching the menu.
	 */
	final void attachScene(Scene newScene)
	{
		container = newScene;
		if (container != null) {
			Scene.setActive(this);
		}
	}

	/**
	 * 设置指令的监听器，已加入场景时刷新命令菜单
	 * @param listener
	 */
	@Override
	public final void setCommandListener(CarrierVisitor listener)
	{
		commandVisitor = listener;
		if (container != null) {
			Scene.setActive(this);
		}
	}

	/**
	 * 设置一个键监听器
	 * @param listener
	 */
	@Override
	public final void setKeyListener(EntityFilter listener)
	{
		// A null listener keeps the component out of Scene's focus search.
		entityFilter = listener;
	}

	/**
	 * 设置绘制代理
	 * @param listener
	 */
	public final void setListener(Painter listener) {
		// With null, Scene falls back to calling the component's own paint.
		this.listener = listener;
	}

	@Override
	public void paint(Graphics graphics) { }

	/**
	 * @param state
	 */
	public final void setVisible(boolean state) {
		visible = state;
	}

	@Override
	public boolean accept(Entity event) {
		// The default key filter accepts every event, so a component left as its own filter
		// consumes all keys sent to it.
		return true;
	}

	/**
	 * 不绘制任何内容
	 */
	@Override
	protected final void paintContent(Graphics graphics) { }

	/**
	 * 设置位置
	 * @param x
	 * @param y
	 */
	public final void setPosition(int x, int y) {
		bounds.setLocation(x, y);
	}

	/**
	 * 移除指令，已加入场景时刷新命令菜单
	 * @param removeCMD
	 */
	@Override
	public final void removeCommand(Command removeCMD)
	{
		// Without a menu, this method does nothing.
		if (commandMenu != null) {
			commandMenu.removeCommand(removeCMD);
			if (container != null)
				Scene.setActive(this);
		}
	}

	/**
	 * 设置 x 滚动位置
	 * @param x
	 */
	public final void setScrollX(int x) {
		scrollX = x;
	}

	/**
	 * 清除所有指令，已加入场景时刷新命令菜单
	 */
	@Override
	public final void clearCommands()
	{
		if (commandMenu != null)
		{
			commandMenu.clear();
			if (container != null)
			{
				Scene.setActive(this);
			}
		}
	}

	/**
	 * 设置 y 滚动位置
	 * @param y
	 */
	public final void setScrollY(int y) {
		scrollY = y;
	}

	/**
	 *
	 * @return true 为可视状态
	 */
	public final boolean isVisible() {
		return visible;
	}

	/**
	 *
	 * @return true 为重新绘制状态
	 */
	protected final boolean isRedrawing() {
		// Scene clears this flag after drawing the component in frozen mode.
		return dirty;
	}

	/**
	 * reset viewComponent
	 */
	public final void reset()
	{
		// Restores the scroll origin and copies getWidth() and getHeight() into the clip size
		// before refresh.
		scrollX = 0;
		scrollY = 0;
		width = getWidth();
		height = getHeight();
		refresh();
	}

	/**
	 *
	 * @return key listener
	 */
	public final EntityFilter getKeyListener() {
		return entityFilter;
	}

	/**
	 *
	 * @return pointer listener
	 */
	public final PositionFilter getPointerListener() {
		return positionFilter;
	}

	public final Painter getListener() {
		return listener;
	}
}
