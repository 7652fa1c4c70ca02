/*
 * Keeps a scene's components in insertion order, with later components on top. Painting walks a
 * snapshot array from first to last, while key, pointer and command lookups search from the
 * last-added component downward. The needsSort flag makes the next paint rebuild the snapshot
 * after adds, removals and clears, and pendingRemoval is drained at the end of paint. Focus,
 * stored key events and the platform command menu are also routed here through setActive and the
 * components' filters.
 */
package com.lannetra.viewer;

import com.lannetra.api.PlatformApp;
import com.lannetra.d.entity.Carrier;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.d.entity.Position;
import com.lannetra.d.geom.Point2;
import com.lannetra.gui.popup.LoadingScreen;
import javax.microedition.graphics.Graphics;

import java.util.Enumeration;
import java.util.Vector;

/**
 * viewer 管理组件的场景
 *
 */
public final class Scene implements EntityFilter
{
	// 只绘制需要重绘的组件
	private boolean frozen;
	// 所响应的无序的组件队列
	private Vector components;
	// 保持删除组件的队列以防不安全移除
	private Vector pendingRemoval = new Vector();
	// 用来绘图的组件快照
	private ViewComponent vcomponents[];
	// 焦点组件
	private ViewComponent focused;
	// 场景宽度
	private int width;
	// 场景高度
	private int height;
	// 是否需要重新复制绘图快照
	private boolean needsSort;
	// 是否绘制过组件
	private boolean painted;

	/**
	 * construct
	 * @param width
	 * @param height
	 */
	public Scene(int width, int height) {
		// vcomponents stays null until the first paint; because needsSort starts true, that paint
		// builds the array before it reads its length.
		vcomponents = null;
		components = new Vector();
		this.width = width;
		this.height = height;
		frozen = false;
		needsSort = true;
	}

	/**
	 *
	 * @param component
	 * @param graphics
	 */
	private void paintComponent(ViewComponent component, Graphics graphics)
	{
		// translate translateXY
		int translateX = component.getX() - (int) graphics.getTranslateX();
		// The shift is measured against the current translation, so the origin lands on the
		// component; for example, a current translate of 10 and a component x of 30 shift by 20,
		// giving 30. The clip is then set in component coordinates at scrollX, scrollY with the
		// clip width and height.
		int translateY = component.getY() - (int) graphics.getTranslateY();
		graphics.translate(translateX, translateY);

		// set clip
		graphics.setClip(component.scrollX, component.scrollY, component.width,
				component.height);

		// get listener
		if (component.listener != null)
		{
			// A paint delegate replaces the component's own paint; the centring constructor makes
			// the component its own delegate.
			component.listener.paint(graphics);
		} else
		{
			component.paint(graphics);
		}

		// Undoes the shift so the next component computes from the same base translation.
		graphics.translate(-translateX, -translateY);

		// Records that at least one component was drawn; isPainted reads it and nothing here
		// resets it.
		if (!painted)
		{
			painted = true;
		}
	}

	/**
	 * 分发触屏事件
	 * @param position
	 * @return 是否被处理
	 */
	private boolean dispatchEvent(Position position)
	{
		// check component
		if (components.isEmpty())
		{
			return false;
		}

		// point
		Point2 point = position.toPoint();
		synchronized (components)
		{
			// Searches from the top; the first component that qualifies ends the search with its
			// filter's result, so lower components never see the event even when that result is
			// false.
			int i = components.size() - 1;
			do
			{
				if (i < 0)
				{
					break;
				}

				ViewComponent component = (ViewComponent) components.elementAt(i);
				if (component.isVisible() && component.positionFilter != null && component.hasFlag(BaseScreen.FLAG_SECOND))
				{
					// A LoadingScreen takes the event wherever it lands, so it blocks every
					// component beneath it; other components need the point inside their bounds.
					if (component instanceof LoadingScreen)
					{
						return component.positionFilter.accept(position);
					} else if (component.bounds.contains(point.x, point.y))
					{
						return component.positionFilter.accept(position);
					}
				}
				i--;
			} while (true);
		}

		// Reached when no visible component with a pointer filter and FLAG_SECOND covers the
		// point.
		return false;
	}

	/**
	 * 将组件的命令菜单设为当前命令菜单，组件为空时清除命令菜单
	 * @param active
	 */
	public static void setActive(ViewComponent active)
	{
		if (active == null)
		{
			PlatformApp.getGameLoop().setCommandMenu((CommandMenu) null);
		} else
		{
			PlatformApp.getGameLoop().setCommandMenu(active.getRootCommandBar());
		}
	}

	/**
	 * 让组件的键监听器处理其挂起的按键事件
	 * @param component
	 */
	private static void deactivate(ViewComponent component)
	{
		// All three must be present; the stored event is activated and delivered again to the
		// component's key filter.
		if (component != null && component.pendingEvent != null
				&& component.entityFilter != null)
		{
			component.pendingEvent.activate();
			component.entityFilter.accept(component.pendingEvent);
		}
	}

	/**
	 *
	 * @return a ViewComponent can be focus.
	 */
	private ViewComponent findFocusable()
	{
		if (components.isEmpty())
			return null;

		// The loop leaves component holding the last element inspected even without a match, so
		// this flag decides whether it is returned.
		boolean focusable = false;
		ViewComponent component = null;

		// find first component of can be focus
		synchronized (components)
		{
			int i = components.size() - 1;
			do
			{
				if (i < 0)
				{
					break;
				}

				component = (ViewComponent) components.elementAt(i);
				// The topmost visible component that has a key filter and FLAG_FIRST takes focus.
				if (component.isVisible() && component.entityFilter != null && component.hasFlag(BaseScreen.FLAG_FIRST))
				{
					focusable = true;
					break;
				}
				i--;
			} while (true);
		}

		if (!focusable)
		{
			component = null;
		}
		return component;
	}

	/**
	 *
	 * @param newComponent
	 */
	public final void addComponent(ViewComponent newComponent)
	{
		// The whole add runs under the components lock. The newcomer goes on top, and its command
		// bar becomes the menu even when it is hidden. The snapshot is then marked for rebuilding.
		synchronized (components)
		{
			// Duplicates are ignored, so each component is listed at most once.
			if (components.contains(newComponent)) {
				return;
			}

			// 新组件可见时，让原焦点组件处理挂起的按键事件
			if (newComponent.isVisible()
					&& focused != null
					&& focused.entityFilter != null
					&& focused.pendingEvent != null)
			{
				// A visible newcomer makes the old focused component finish its stored key event
				// and drop focus.
				focused.pendingEvent.activate();
				focused.entityFilter.accept(focused.pendingEvent);
				focused = null;
			}

			// attach
			newComponent.attachScene(this);

			// add component to components collection.
			components.addElement(newComponent);

			// 更新命令菜单
			setActive(newComponent);

			// 需要重新复制绘图快照
			needsSort = true;
		}
	}

	/**
	 *
	 * @param graphics
	 */
	public final void paint(Graphics graphics)
	{
		// 复制组件快照
		if (needsSort)
		{
			// The copy is taken under the lock so that a concurrent add or remove cannot change
			// the size between allocation and copy.
			needsSort = false;
			synchronized (components)
			{
				vcomponents = new ViewComponent[components.size()];
				components.copyInto(vcomponents);
			}
		}

		// paint components
		if (vcomponents.length > 0)
		{
			// In frozen mode, only components with dirty set are drawn; their dirty flag is
			// cleared even when they are hidden, so they are not drawn later.
			if (frozen)
			{
				int i = 0;
				do
				{
					if (i >= vcomponents.length)
					{
						break;
					}

					ViewComponent vcomponent = vcomponents[i++];
					if (vcomponent.dirty)
					{
						vcomponent.dirty = false;
						if (vcomponent.isVisible())
						{
							paintComponent(vcomponent, graphics);
						}
					}
				} while (true);
			} else
			{
				// Unfrozen, every visible component is drawn each pass and dirty is left
				// untouched.
				int j = 0;
				do
				{
					if (j >= vcomponents.length)
					{
						break;
					}
					ViewComponent vcomponent1 = vcomponents[j++];
					if (vcomponent1.isVisible())
					{
						paintComponent(vcomponent1, graphics);
					}
				} while (true);
			}
		}

		// 复位平移与裁剪区域
		graphics.translate(0.0F - graphics.getTranslateX(),
				0.0F - graphics.getTranslateY());
		// Restores a zero translation and a full-scene clip for whatever draws after the scene.
		graphics.setClip(0, 0, width, height);

		// remove components from component collection which have removed
		// from the scene.
		if (!pendingRemoval.isEmpty())
		{
			// Removal happens after drawing; it does not set needsSort, so the snapshot keeps
			// these components until an add, remove or clear marks it stale.
			Enumeration enumeration = pendingRemoval.elements();
			synchronized (components)
			{
				do
				{
					if (!enumeration.hasMoreElements())
					{
						break;
					}
					components.removeElement(enumeration.nextElement());
				} while (true);
			}
			pendingRemoval.removeAllElements();
		}
	}

	/**
	 * 设置是否只绘制需要重绘的组件，关闭时标记全部组件重绘
	 * @param state
	 */
	public final void setFrozen(boolean state)
	{
		frozen = state;
		// Unfreezing marks every component dirty and resets their clips through refreshAll.
		if (!frozen)
		{
			refreshAll();
		}
	}

	/**
	 * 判断是否含有组件
	 */
	public final boolean hasComponents()
	{
		return !components.isEmpty();
	}

	public final boolean deliver(Carrier command)
	{
		// The target is the topmost visible component with a command visitor; the result is true
		// whenever one exists, whatever the visit does.
		ViewComponent active = getActive();
		boolean status;
		if (active != null)
		{
			active.commandVisitor.visit(command);
			status = true;
		} else
		{
			status = false;
		}
		return status;
	}

	/**
	 * @param event
	 * @return status
	 */
	@Override
	public final boolean accept(Entity event)
	{
		// Idle events move focus, and the previous holder's stored event is completed if the
		// holder changes. An accepted idle event is stored on the new holder. Active events clear
		// focus and the stored event. Events that are neither idle nor active are not delivered,
		// and false is returned.
		boolean status = false;

		// find visible component
		ViewComponent nextFocus = findFocusable();

		// 没有可接收按键的组件
		if (nextFocus == null || nextFocus.entityFilter == null)
		{
			return false;
		}

		// deal with idle and active event
		if (event.isIdle())
		{
			if (focused != nextFocus)
			{
				deactivate(focused);
			}

			focused = nextFocus;

			// accept
			status = nextFocus.entityFilter.accept(event);
			if (status) {
				nextFocus.pendingEvent = event;
			}
		} else if (event.isActive())
		{
			focused = null;
			status = nextFocus.entityFilter.accept(event);
			if (nextFocus.pendingEvent != null)
				nextFocus.pendingEvent = null;
		}
		return status;
	}

	/**
	 *
	 * @param position
	 * @return dispatch status
	 */
	public final boolean dispatch(Position position)
	{
		return dispatchEvent(position);
	}

	/**
	 * @param component （从组件集合移除）
	 */
	public final void removeComponent(ViewComponent component)
	{
		// check null
		if (component == null)
		{
			return;
		}

		boolean flag;
		synchronized (components)
		{
			// removeElement reports whether the component was present; an absent component changes
			// nothing.
			flag = components.removeElement(component);
			if (flag)
				needsSort = true;
		}

		// 更新命令菜单
		if (flag)
		{
			// A visible removed component finishes its stored key event. The menu then moves to
			// the new top command component, or is cleared when none is left.
			if (component.isVisible())
			{
				deactivate(component);
			}
			setActive(getActive());
		}
	}

	/**
	 * 返回最上层可见且有指令监听器的组件
	 *
	 * @return (active of container)
	 */
	public final ViewComponent getActive()
	{
		ViewComponent component = null;
		synchronized (components)
		{
			if (!components.isEmpty())
			{
				int i = components.size() - 1;
				do
				{
					if (i < 0)
					{
						break;
					}
					component = (ViewComponent) components.elementAt(i);
					// Hidden components, and those without a command visitor, are skipped when
					// picking the command target.
					if (component.isVisible() && component.commandVisitor != null)
					{
						return component;
					}
					i--;
				} while (true);
			}
		}

		return null;
	}

	/**
	 * 全部清除
	 */
	public final void clear()
	{
		// Components are dropped without completing stored key events, and focused is left as it
		// is.
		components.removeAllElements();
		setActive(null);
		needsSort = true;
	}

	/**
	 *
	 * @return width
	 */
	public final int getWidth()
	{
		return width;
	}

	/**
	 *
	 * @return height
	 */
	public final int getHeight()
	{
		return height;
	}

	/**
	 * 标记全部组件重绘并复位裁剪区域
	 */
	public final void refreshAll()
	{
		ViewComponent components[];
		synchronized (this.components)
		{
			// The list is copied under the lock and changed outside it, so adds during the loop
			// are not reset.
			components = new ViewComponent[this.components.size()];
			this.components.copyInto(components);
		}

		for (int i = 0; i < components.length; i++)
		{
			components[i].dirty = true;
			components[i].setScrollX(0);
			components[i].setScrollY(0);
			// Copies getWidth() and getHeight() back into the clip size fields.
			components[i].setWidth(components[i].getWidth());
			components[i].setHeight(components[i].getHeight());
		}
	}

	/**
	 *
	 * @return true or false
	 */
	public final boolean isPainted()
	{
		return painted;
	}
}
