/*
 * Reads a manifest that lists style, selector and layout files, then parses them into one new
 * ResourceRegistry. All style files are parsed first, then all selector files, then all layout
 * files, so layouts can use any style or selector by name. A parent style or selector is looked up
 * at the moment its child is parsed, so it must appear earlier in the same file or in an earlier
 * file. Each layout tag becomes a view whose own Style inherits from the style it names or, if it
 * names none, from the style named after its tag.
 */
package com.lannetra.ui.style;

import com.lannetra.ks.core.resource.ResourceProvider;
import com.lannetra.log.Logger;
import com.lannetra.ui.widget.ButtonView;
import com.lannetra.ui.widget.BaseView2;
import com.lannetra.ui.widget.EditTextView;
import com.lannetra.ui.widget.FillView;
import com.lannetra.ui.widget.GroupView;
import com.lannetra.ui.widget.IconTextView;
import com.lannetra.ui.widget.LinearLayout;
import com.lannetra.ui.widget.ScrollView;
import com.lannetra.ui.widget.SelectorView;
import com.lannetra.ui.widget.SpriteView;
import com.lannetra.ui.widget.TextView;
import com.lannetra.ui.widget.ViewFactory;
import com.lannetra.ui.widget.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.UIParseException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.util.Xml;

public final class XmlUIParser
{
	private ResourceProvider	resourceLoader;

	static
	{
		Logger.getLogger("XmlUIParser");
	}

	public XmlUIParser(final ResourceProvider resLoader)
	{
		this.resourceLoader = resLoader;
	}

	private void parseStyleFile(final ResourceRegistry registry,
			final String filename)
			throws XmlPullParserException,
			IOException
	{
		final InputStream is = resourceLoader.openStream(filename);
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		Style lastStyle = null;
		int type = parser.getEventType();
		String styleId = null, itemName = null;
		while (type != XmlPullParser.END_DOCUMENT)
		{
			switch (type)
			{
				case XmlPullParser.START_TAG:
					// styleId also remembers the current tag name, so the TEXT case below can tell
					// whether it is inside an item.
					styleId = parser.getName();
					final int ac = parser.getAttributeCount();
					if ("styles".equalsIgnoreCase(styleId))
					{
					} else
					{
						final Hashtable attrs = new Hashtable();
						if ("style".equalsIgnoreCase(styleId))
						{
							String parentId = null;
							Style parentStyle = null;
							for (int i = 0; i < ac; i++)
							{
								final String n = parser.getAttributeName(i);
								final String v = parser.getAttributeValue(i);
								if ("name".equals(n))
								{
									styleId = v;
								} else if ("parent".equals(n))
								{
									parentId = v;
								}
								attrs.put(n, v);
							}
							// A parent that is not yet registered gives null, and the style is
							// then built with no parent.
							if (parentId != null)
							{
								parentId = "@style/" + parentId;
								parentStyle = registry.getStyle(parentId);
							}
							lastStyle = new Style(styleId, parentStyle);
							// The name and parent attributes are copied into the style as well,
							// along with all the others.
							lastStyle.setAll(attrs);
							registry.addStyle(lastStyle);
						} else if ("item".equalsIgnoreCase(styleId) && lastStyle != null && ac > 0)
						{
							// Only the first attribute is read: `<item name="x">v</item>` sets x
							// from the element text, while `<item textSize="12"/>` sets textSize
							// directly.
							final String n = parser.getAttributeName(0);
							final String v = parser.getAttributeValue(0);
							if ("name".equals(n))
							{
								itemName = v;
							} else
							{
								lastStyle.setString(n, v, true);
							}
						} else
						{
							itemName = null;
						}
					}
					break;
				case XmlPullParser.TEXT:
					if ("item".equalsIgnoreCase(styleId) && itemName != null)
					{
						if (lastStyle != null)
						{
							final String v = parser.getText();
							lastStyle.setString(itemName, v, true);
							// Clearing itemName stops whitespace text after `</item>` from
							// overwriting the value just set.
							itemName = null;
						}
					}
					break;
			}
			type = parser.next();
		}
	}

	/**
	 * a view whose parent is not a view group is added into registry under the
	 * layout file name.
	 * 
	 * @param registry
	 * @param filename
	 * @throws XmlPullParserException
	 */
	private void parseLayoutFile(final ResourceRegistry registry,
			final String filename)
			throws XmlPullParserException,
			IOException
	{
		final InputStream is = resourceLoader.openStream(filename);
		if (is == null)
		{
			throw new XmlPullParserException(filename + " Not found in ksp package.");
		}

		BaseView2 view = null, root = null;

		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();
		int ignoreDepth = 0;
		Style mStyle = null;
		Hashtable attrs = null;
		while (type != XmlPullParser.END_DOCUMENT)
		{
			switch (type)
			{
				case XmlPullParser.START_TAG:
					final String viewName = parser.getName();
					final int ac = parser.getAttributeCount();
					attrs = new Hashtable();
					mStyle = null;
					for (int i = 0; i < ac; i++)
					{
						final String key = parser.getAttributeName(i);
						final String v = parser.getAttributeValue(i);
						attrs.put(key, v);
						if (v.startsWith("@style/"))
						{
							// The last attribute whose value starts with "@style/" picks the base
							// style; with none, a style registered under the tag name, such as
							// "Button", acts as the default for that tag.
							mStyle = registry.getStyle(v);
						}
					}
					if (mStyle == null)
					{
						mStyle = registry.getStyle(viewName);
					}
					// Each view gets its own Style, so its attributes override the base style
					// without changing the shared one.
					mStyle = new Style(viewName, mStyle);
					mStyle.setAll(attrs);

					view = null;
					ViewFactory.getInstance();
					if (viewName != null)
					{
						if (viewName.equalsIgnoreCase("Button"))
						{
							view = new ButtonView(registry, mStyle);
						} else if (viewName.equalsIgnoreCase("EditText"))
						{
							view = new EditTextView(registry, mStyle);
						} else if (viewName.equalsIgnoreCase("ImageView"))
						{
							view = new IconTextView(registry, mStyle);
						} else if (viewName.equalsIgnoreCase("TextView"))
						{
							view = new TextView(registry, mStyle);
						}

						// This is a separate chain from the one above; since the tag names differ,
						// at most one branch in the two chains matches.
						if (viewName.equalsIgnoreCase("LinearLayout"))
						{
							view = new LinearLayout(registry, mStyle);
						} else if (viewName.equalsIgnoreCase("ScrollView"))
						{
							view = new ScrollView(registry, mStyle);
						} else if (viewName.equalsIgnoreCase("Sprite"))
						{
							view = new SpriteView(registry, mStyle);
						} else if (viewName.equalsIgnoreCase("CustomView"))
						{
							view = new FillView(registry, mStyle);
						} else if (viewName.equalsIgnoreCase("CustomViewGroup"))
						{
							view = new GroupView(registry, mStyle);
						}
					}

					if (view == null)
					{// 当前view无效时，跳过下一个结束标签
						// An unknown tag creates no view, so its end tag must not move root up a
						// level; ignoreDepth uses up that one end tag.
						ignoreDepth = 1;
					} else
					{
						if (root instanceof ViewGroup)
						{
							((ViewGroup)root).addChild(view);
						} else
						{
							// Uses Hashtable.put, so a later view registered under the same file
							// name replaces the earlier entry.
							registry.addResource(filename, view);
						}
						// The new view becomes the current parent for the tags nested inside it.
						root = view;
					}
					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					if (ignoreDepth > 0)
					{
						ignoreDepth--;
						break;
					}

					if (root != null)
					{
						// On each closing tag, root moves to getContainer() of the view being
						// closed, so later siblings attach to the enclosing group. There is no
						// separate stack.
						root = root.getContainer();
					}
					break;
			}
			type = parser.next();
		}
	}

	private void parseSelectorFile(final ResourceRegistry registry, final String filename) throws XmlPullParserException, IOException
	{
		final InputStream is = resourceLoader.openStream(filename);
		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		int type = parser.getEventType();

		while (type != XmlPullParser.END_DOCUMENT)
		{
			switch (type)
			{
				case XmlPullParser.START_TAG:
					String selectorId = parser.getName();
					final int ac = parser.getAttributeCount();
					// Only `<selector>` tags build anything; the `<selectors>` wrapper and any
					// other tag are passed over.
					if ("selectors".equalsIgnoreCase(selectorId))
					{
					} else if ("selector".equalsIgnoreCase(selectorId))
					{
						String parentId = null;
						Style parentStyle = null;
						final Hashtable attrs = new Hashtable();
						for (int i = 0; i < ac; i++)
						{
							final String n = parser.getAttributeName(i);
							final String v = parser.getAttributeValue(i);
							if ("name".equals(n))
							{
								selectorId = v;
							} else if ("parent".equals(n))
							{
								parentId = v;
							}
							attrs.put(n, v);
						}
						if (parentId != null)
						{
							parentId = "@selector/" + parentId;
							final SelectorView parentSelector = registry.getSelector(parentId);
							if (parentSelector != null)
							{
								// A selector inherits from the Style of its parent selector, not
								// from a style in the "@style/" namespace.
								parentStyle = parentSelector.getAttributes();
							}
						}
						final Style style = new Style(selectorId, parentStyle);
						style.setAll(attrs);
						ViewFactory.getInstance();
						final SelectorView sel = ViewFactory.createSelector(registry, style);
						registry.addSelector(sel);
					}
					break;
			}
			type = parser.next();
		}
	}

	/**
	 * parse Manifest.xml
	 * 
	 * @return resRegistry
	 * @throws UIParseException
	 */
	public final ResourceRegistry parseManifest() throws UIParseException
	{
		return this.parse("Manifest.xml");
	}

	/**
	 * 解析清单文件，再依次解析其中列出的样式、选择器和布局文件。读取或解析出错时不抛出异常，
	 * 出错的文件被跳过
	 * 
	 * @param filename
	 * @return
	 * @throws UIParseException
	 */
	public final ResourceRegistry parse(final String filename) throws UIParseException
	{
		final Vector names_style = new Vector(), names_dir = new Vector();
		final Vector names_selector = new Vector();
		InputStream is = resourceLoader.openStream(filename);

		// 解析Manifest.xml文件
		final XmlPullParser parser = Xml.newPullParser();
		try
		{
			String name = null;
			String resFilename = null;
			parser.setInput(is, "UTF-8");
			int type = parser.getEventType();

			while (type != XmlPullParser.END_DOCUMENT)
			{
				switch (type)
				{
					case XmlPullParser.START_TAG:
						name = parser.getName();
						// Tags without a "file" attribute, and tag names other than style, layout
						// and selector, are ignored.
						resFilename = parser.getAttributeValue(null, "file");
						if (name != null && resFilename != null)
						{
							if ("style".equalsIgnoreCase(name))
							{
								names_style.addElement(resFilename);
							} else if ("layout".equalsIgnoreCase(name))
							{
								names_dir.addElement(resFilename);
							} else if ("selector".equalsIgnoreCase(name))
							{
								names_selector.addElement(resFilename);
							}
						}
						break;
				}
				type = parser.next();
			}
		} catch (final XmlPullParserException e)
		{
		} catch (final IOException e)
		{
		}

		// create assets
		final ResourceRegistry registry = new ResourceRegistry(resourceLoader);
		// Styles must be registered before layouts are read, because parseLayoutFile looks up
		// styles while it builds each view.
		for (Enumeration e = names_style.elements(); e.hasMoreElements();)
		{
			final String styleFilename = (String)e.nextElement();
			try
			{
				this.parseStyleFile(registry, styleFilename);
			} catch (final XmlPullParserException | IOException e1)
			{
			}
		}
		// Selectors come after styles and before layouts, following the same order as the lookups.
		for (Enumeration e = names_selector.elements(); e.hasMoreElements();)
		{
			final String selectorFilename = (String)e.nextElement();
			try
			{
				this.parseSelectorFile(registry, selectorFilename);
			} catch (final XmlPullParserException | IOException e1)
			{
			}
		}
		for (Enumeration e = names_dir.elements(); e.hasMoreElements();)
		{
			final String layoutFilename = (String)e.nextElement();
			try
			{
				this.parseLayoutFile(registry, layoutFilename);
			} catch (final XmlPullParserException | IOException e1)
			{
			}
		}
		return registry;
	}
}
