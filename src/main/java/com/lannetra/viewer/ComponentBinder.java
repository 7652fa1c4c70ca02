/*
 * Holds one ViewComponent and forwards each attach call to its attachScene, linking a Scene to it.
 */
package com.lannetra.viewer;

/**
 * 用于将一个scene与其所属的component相绑定
 * 使component(操作者)知道scene(被操作者)的存在
 */
public final class ComponentBinder
{
	private ViewComponent component;

	public ComponentBinder(ViewComponent newComponent)
	{
		component = newComponent;
	}

	public final void attach(Scene newScene)
	{
		component.attachScene(newScene);
	}
}
