/*
 * Stores named attributes for one UI element and reads them as strings, numbers, booleans,
 * paddings, gravity flags or input types. Any lookup that finds no local value goes up the parent
 * chain, so a style with a parent inherits every attribute it does not set itself. The layout
 * parser gives each view a Style whose parent is a shared named style, so values set on the view
 * take priority over the shared ones. The getters turn text such as "12dip", "#FF8800",
 * "wrap_content" or "left|top" into numbers when they are read.
 */
package com.lannetra.ui.style;

import com.lannetra.log.StringUtils;
import com.lannetra.d.geom.Insets;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Style是一个简单的属性列表，可规定多个属性，并将属性应用于某个页面元素。<br>
 * 本样式中找不到的属性会到父样式中查找。
 */
public final class Style
{
	/**
	 * Values are mostly Strings copied from XML; setInt and setDouble store Integer and Double
	 * objects in the same table.
	 */
	private Hashtable			attributes;
	private String				name;
	private Style				parent;

	public Style(final String name)
	{
		this(name, null);
	}

	public Style(final String name, final Style parent)
	{
		this.name = name;
		this.parent = parent;
		attributes = new Hashtable();
	}

	/**
	 * Called after an attribute changed, unless the change was silent; does
	 * nothing.
	 */
	private synchronized void notifyChanged()
	{

	}

	/**
	 * Keeps only the digits, a leading '-' and, after '#', hex letters, then parses the result.
	 * "#FF8800" becomes 0xFF8800 and "-12px" becomes -12. Text with no digits leaves an empty
	 * buffer, so Long.parseLong throws; callers catch that and fall back to their default.
	 */
	private static int parseIntOrHex(final String attr)
	{
		int value; // #FFFFFF will be 0XFFFFFF
		int radix = 10;
		final char[] buff = attr.toCharArray();

		if (buff.length == 0)
		{
			return 0;
		}
		radix = (buff[0] == '#') ? 16 : 10;

		StringBuffer tmp = new StringBuffer();
		for (int i = 0; i < buff.length; i++)
		{
			if ((buff[i] >= '0') && (buff[i] <= '9'))
			{
				tmp.append(buff[i]);
			} else if (radix == 16 && ((buff[i] >= 'a' && buff[i] <= 'f') || (buff[i] >= 'A' && buff[i] <= 'F')))
			{
				tmp.append(buff[i]);
			} else if (buff[i] == '-' && tmp.length() == 0)
			{
				tmp.append(buff[i]);
			} else if (buff[i] == '.')
			{
				break; // the fraction is dropped: 1.5dip is 1, -2px is -2
			}
		}
		value = (int) Long.parseLong(tmp.toString(), radix); // #FF102030 keeps its top byte
		return value;
	}

	public final double getDouble(final String name, final double defaultValue)
	{
		try
		{
			Object value = attributes.get(name);
			double ret = defaultValue;

			if (value == null)
			{
				// Recursion into the parent happens only when the key is missing here, so a local
				// value always hides the parent's.
				ret = (parent != null) ? parent.getDouble(name, defaultValue) : defaultValue;
			} else if (value instanceof Integer)
			{
				ret = ((Integer)value).intValue();
			} else if (value instanceof Double)
			{
				ret = ((Double)value).doubleValue();
			} else if (value instanceof String)
			{
				String attr = (String)value;
				if (attr.startsWith("#") || attr.endsWith("dip") || attr.endsWith("px") || attr.endsWith("sp")
						|| attr.endsWith("%"))
				{
					int radix = 10;
					final char[] buff = attr.toCharArray();

					if (buff.length == 0)
					{
						return 0;
					}
					radix = (buff[0] == '#') ? 16 : 10;

					StringBuffer tmp = new StringBuffer();
					// Unlike parseIntOrHex, this keeps the '.', so "1.5dip" gives 1.5 rather than
					// 1.
					for (int i = 0; i < buff.length; i++)
					{
						if ((buff[i] >= '0') && (buff[i] <= '9'))
						{
							tmp.append(buff[i]);
						} else if ((buff[i] == '.'))
						{
							tmp.append(buff[i]);
						} else if (radix == 16
								&& ((buff[i] >= 'a' && buff[i] <= 'f') || (buff[i] >= 'A' && buff[i] <= 'F')))
						{
							tmp.append(buff[i]);
						}
					}
					ret = Double.parseDouble(tmp.toString());
					return ret;
				}
				ret = Double.parseDouble(attr);
			}
			return ret;
		} catch (Exception e)
		{
			// Any text that cannot be parsed yields defaultValue and does not fall back to the
			// parent.
			return defaultValue;
		}
	}

	public final int getInt(final String name, final int defaultValue)
	{
		try
		{
			Object value = attributes.get(name);
			int ret = defaultValue;

			if (value == null)
			{
				// A Double stored in this style matches none of the branches below, so the method
				// returns defaultValue without asking the parent.
				ret = (parent != null) ? parent.getInt(name, defaultValue) : defaultValue;
			} else if (value instanceof Integer)
			{
				ret = ((Integer)value).intValue();
			} else if (value instanceof String)
			{
				String attr = (String)value;
				if (attr.startsWith("#") || attr.endsWith("dip") || attr.endsWith("px") || attr.endsWith("sp")
						|| attr.endsWith("%"))
				{
					return parseIntOrHex(attr);
				}

				// The layout keywords map to fixed numbers: wrap_content is -2, fill_parent is -1,
				// horizontal is 0 and vertical is 1.
				if ("wrap_content".equals(attr))
				{
					ret = -2;
				} else if ("fill_parent".equals(attr))
				{
					ret = -1;
				} else if ("horizontal".equals(attr))
				{
					ret = 0;
				} else if ("vertical".equals(attr))
				{
					ret = 1;
				} else
				{
					ret = Integer.parseInt(attr);
				}
			}
			return ret;
		} catch (Exception e)
		{
		}
		return defaultValue;
	}

	public final String getName()
	{
		return name;
	}

	public final String getString(final String name, final String defaultValue)
	{
		String ret = defaultValue;
		String value;

		Style p = this;
		while (true)
		{
			value = (String)p.attributes.get(name);
			if (value != null)
			{
				// The first value found in the chain wins, even if trimming leaves it empty; the
				// search does not go on to the parent.
				ret = value.trim();
				break;
			} else if (p.parent != null)
			{
				p = p.parent;
			} else
			{
				break;
			}
		}
		return ret;
	}

	public final void setDouble(final String name, final double value, final boolean silent)
	{
		Double d = (Double)attributes.get(name);

		// A write happens only if the value changed, so setting the same value twice does not fire
		// notifyChanged twice.
		if (d == null || value != d.floatValue())
		{
			d = new Double(value);
			attributes.put(name, d);
			if (!silent)
			{
				notifyChanged();
			}
		}
	}

	public final void setInt(final String name, final int value, final boolean silent)
	{
		Integer i = (Integer)attributes.get(name);

		if (i == null || value != i.intValue())
		{
			i = new Integer(value);
			attributes.put(name, i);
			if (!silent)
			{
				notifyChanged();
			}
		}
	}

	public final void setString(final String name, final String value, final boolean silent)
	{
		final String str = (String)attributes.get(name);
		if (!value.equals(str))
		{
			attributes.put(name, value);
			if (!silent)
			{
				notifyChanged();
			}
		}
	}

	public final void setAll(final Hashtable table)
	{
		if (table == null || table.size() <= 0)
		{
			return;
		}
		String name, str;
		Enumeration en = table.keys();
		while (en.hasMoreElements())
		{
			name = (String)en.nextElement();
			str = (String)table.get(name);
			// Copies every entry, replacing local values that differ, and never calls
			// notifyChanged. Values must be Strings, because each one is cast.
			if (!str.equals(attributes.get(name)))
			{
				attributes.put(name, str);
			}
		}
	}

	public final boolean getBoolean(final String name)
	{
		// The result is true when the attribute is missing from the whole chain or has text other
		// than "true" or "false" in any case. A non-String value also stops the search and gives
		// true.
		boolean ret = true;
		Object value;

		Style p = this;
		while (true)
		{
			value = p.attributes.get(name);
			if (value == null)
			{
				if (p.parent != null)
				{
					p = p.parent;
				} else
				{
					break;
				}
			} else
			{
				if (value instanceof String)
				{
					final String str = ((String)value).toLowerCase();
					if ("true".equals(str))
					{
						ret = true;
					} else if ("false".equals(str))
					{
						ret = false;
					}
				}
				break;
			}
		}
		return ret;
	}

	public final int size()
	{
		return attributes.size();
	}

	/**
	 * returns the input type value for the inputType name of the given
	 * attribute
	 * 
	 * @param name
	 *            attribute name in layout xml file
	 * @return
	 */
	public final int getInputType(final String name)
	{
		int ret = 0;
		String value;

		Style p = this;
		while (true)
		{
			// Matching is exact and case-sensitive; an unknown value gives 0, as if the attribute
			// were missing.
			value = (String)p.attributes.get(name);
			if (value != null)
			{
				if ("any".equals(value))
				{
					ret = 0;
				} else if ("emailaddr".equals(value))
				{
					ret = 1;
				} else if ("numeric".equals(value))
				{
					ret = 2;
				} else if ("phonenumber".equals(value))
				{
					ret = 3;
				} else if ("url".equals(value))
				{
					ret = 4;
				} else if ("decimal".equals(value))
				{
					ret = 5;
				} else if ("password".equals(value))
				{
					ret = 65536;
				} else if ("emailaddr".equals(value))
				{
					ret = 1;
				} else
				{
					ret = 0;
				}
				break;
			} else if (p.parent != null)
			{
				p = p.parent;
			} else
			{
				break;
			}
		}
		return ret;
	}

	/**
	 * 用一个、两个、三个或四个取值来指定元素四边的内边距。
	 * 只有一个值时，它将应用于全部四条边；两个值时，第一个值用于上下，第二个值用于左右；
	 * 三个值时依次为上、右、下；四个值时依次为上、右、下、左
	 * 
	 * @param name
	 * @param defaultValue
	 */
	public final Insets getPadding(final String name, final int defaultValue)
	{
		Insets ret = new Insets(defaultValue, defaultValue, defaultValue, defaultValue);
		try
		{
			String value = (String)attributes.get(name);
			if (value == null)
			{
				// Three values leave left at defaultValue. For example, "4 8" gives top and bottom
				// 4 and right and left 8. More than four values leave all four sides at
				// defaultValue.
				ret = (parent != null) ? parent.getPadding(name, defaultValue) : ret;
			} else
			{
				Object strs[] = StringUtils.split(value, " ");
				if (strs == null || strs.length <= 0)
				{
					return ret;
				}
				if (strs.length == 1)
				{
					ret.top = ret.bottom = ret.left = ret.right = parseIntOrHex((String)strs[0]);
				} else if (strs.length == 2)
				{ // up/down, and right/left
					ret.top = parseIntOrHex((String)strs[0]);
					ret.right = parseIntOrHex((String)strs[1]);
					ret.bottom = ret.top;
					ret.left = ret.right;
				} else if (strs.length == 3)
				{
					ret.top = parseIntOrHex((String)strs[0]);
					ret.right = parseIntOrHex((String)strs[1]);
					ret.bottom = parseIntOrHex((String)strs[2]);
				} else if (strs.length == 4)
				{
					ret.top = parseIntOrHex((String)strs[0]);
					ret.right = parseIntOrHex((String)strs[1]);
					ret.bottom = parseIntOrHex((String)strs[2]);
					ret.left = parseIntOrHex((String)strs[3]);
				}
			}
		} catch (Exception e)
		{
		}
		return ret;
	}

	public final int getGravity(final String name)
	{
		String gravity = "";
		int align = 3; // hcenter | vcenter

		Style p = this;
		while (true)
		{
			gravity = (String)p.attributes.get(name);
			if (gravity != null)
			{
				gravity = gravity.toLowerCase();
				align = 0;
				// Each keyword is found as a substring and OR-ed in: "left|top" gives 4|0x10,
				// which is 0x14. A value with no keyword, such as "center", gives 0, which is then
				// reset to 3.
				if (gravity.indexOf("left") != -1)
				{
					align = 4;
				}
				if (gravity.indexOf("top") != -1)
				{
					align |= 0x10;
				}
				if (gravity.indexOf("right") != -1)
				{
					align |= 8;
				}
				if (gravity.indexOf("bottom") != -1)
				{
					align |= 0x20;
				}
				if (gravity.indexOf("hcenter") != -1)
				{
					align |= 1;
				}
				if (gravity.indexOf("vcenter") != -1)
				{
					align |= 2;
				}

				if (align == 0)
				{
					align = 3;
				}
				break;
			} else
			{
				if (p.parent != null)
				{
					p = p.parent;
				} else
				{
					break;
				}
			}
		}
		return align;
	}

}
