/*
 * Holds the styles, selectors and views built from the UI resource files in one table, and loads
 * images and sprites through the ResourceProvider it is given. Each kind of entry is stored under
 * its own key prefix: "@style/", "@selector/", "@view/" or "@ksp/". Every add and get method adds
 * the prefix when the caller leaves it out, so "Title" and "@style/Title" reach the same entry.
 * Sprites are not kept in this table; they go into the provider's cache.
 */
package com.lannetra.ui.style;

import com.lannetra.ks.core.bridge.SpriteX;
import com.lannetra.ks.core.resource.ResourceProvider;
import com.lannetra.ui.widget.BaseView2;
import com.lannetra.ui.widget.SelectorView;

import java.util.Hashtable;

import javax.microedition.graphics.Image;

public final class ResourceRegistry
{
	private ResourceProvider		loader;
	/**
	 * One table for all kinds of entry; the key prefixes keep them apart, so a style and a view
	 * with the same name do not overwrite each other.
	 */
	private Hashtable			resources;
	private long				idCounter;

	ResourceRegistry(final ResourceProvider loader)
	{
		this.loader = loader;
		this.resources = new Hashtable();
		// Ids start from the current time in milliseconds; if the seed is 1000, nextId returns
		// "1000", then "1001", and so on.
		idCounter = System.currentTimeMillis();
	}

	public final Style getStyle(final String styleId)
	{
		String id = styleId;
		if (!id.startsWith("@style/"))
		{
			id = "@style/" + styleId;
		}
		return (Style)resources.get(id);
	}

	public final SpriteX getSprite(final String layoutId, final String src)
	{
		// The key holds both the layout id and the source, so the same image used by two layouts
		// gives two separate SpriteX objects.
		final String keyName = "<spx>" + layoutId + "&" + src + "</spx>";
		SpriteX spritex = (SpriteX)loader.getCache(keyName);
		if (spritex == null)
		{
			final Image image = getImage(src);
			// When the image cannot be loaded, null is returned and nothing is cached, so a later
			// call tries the load again.
			if (image != null)
			{
				spritex = new SpriteX(loader, layoutId, image);
				loader.cache(keyName, spritex);
			}
		}
		return spritex;
	}

	public final String nextId()
	{
		return "" + (idCounter++);
	}

	public final void addStyle(final Style style)
	{
		if (style == null)
		{
			throw new NullPointerException("style is NULL.");
		}

		String styleId = style.getName();
		if (styleId == null)
		{
			throw new NullPointerException("style ID is NULL.");
		}

		if (!styleId.startsWith("@style/"))
		{
			styleId = "@style/" + styleId;
		}
		resources.put(styleId, style);
	}

	public final void addSelector(final SelectorView selector)
	{
		if (selector == null)
		{
			throw new NullPointerException("Selector is NULL.");
		}

		String selectorId = selector.getId();
		if (selectorId == null)
		{
			throw new NullPointerException("Selector.ID is NULL.");
		}

		if (!selectorId.startsWith("@selector/"))
		{
			selectorId = "@selector/" + selectorId;
		}
		resources.put(selectorId, selector);
	}

	public final void addView(final BaseView2 view)
	{
		if (view == null)
		{
			throw new NullPointerException("View is NULL.");
		}

		String viewId = view.getId();
		if (viewId == null)
		{
			throw new NullPointerException("View ID is NULL.");
		}

		if (!viewId.startsWith("@view/"))
		{
			viewId = "@view/" + viewId;
		}
		resources.put(viewId, view);
	}

	public final void addResource(final String resourceName, final Object resource)
	{
		if (resource == null)
		{
			throw new NullPointerException("addResource name is NULL.");
		}

		String resName = resourceName;
		if (!resName.startsWith("@ksp/"))
		{
			resName = "@ksp/" + resourceName;
		}
		// Layout roots are stored here under their layout file name: a view from "main.xml" ends
		// up under "@ksp/main.xml".
		resources.put(resName, resource);
	}

	public final SelectorView getSelector(final String selectorId)
	{
		if (selectorId == null)
		{
			throw new NullPointerException("Selector ID is NULL.");
		}

		String id = selectorId;
		if (!id.startsWith("@selector/"))
		{
			id = "@selector/" + selectorId;
		}
		return (SelectorView)resources.get(id);
	}

	public final BaseView2 getView(final String viewId)
	{
		String id = viewId;
		if (!id.startsWith("@view/"))
		{
			id = "@view/" + viewId;
		}
		return (BaseView2)resources.get(id);
	}

	public final BaseView2 getKspResource(final String resourceName)
	{
		String name = resourceName;
		if (!name.startsWith("@ksp/"))
		{
			name = "@ksp/" + resourceName;
		}
		// The entry is cast to BaseView2, so only views should be stored through addResource if
		// they are to be read back here.
		return (BaseView2)resources.get(name);
	}

	public final Image getImage(final String resourceName)
	{
		if (resourceName == null)
		{
			return null;
		}
		String src = resourceName;
		if (resourceName.startsWith("@img/"))
		{
			// Only the "@img/" prefix is removed: "@img/bg.png" loads "bg.png", and any other name
			// is passed to the loader unchanged.
			src = resourceName.substring("@img/".length());
		}
		return loader.loadImage(src);
	}

}
