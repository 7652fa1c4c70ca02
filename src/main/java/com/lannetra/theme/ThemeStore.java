/*
 * Reads a theme asset of key=value lines into a table of typed values and hands them out with
 * defaults. load classifies each value in a fixed order: hexadecimal integer, boolean, then a
 * comma list for font or colour keys, then a decimal integer, falling back to the raw string. A
 * later line with the same key replaces the earlier one. getInt, getBoolean and getFont return 0,
 * false or the small system font when a key is absent.
 */
package com.lannetra.theme;

import com.game.LannetraApp;
import com.lannetra.d.geom.Fonts;
import com.lannetra.log.Logger;
import com.lannetra.log.StringUtils;
import com.lannetra.net.http.util.LineReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.graphics.Font;

public final class ThemeStore {
	static {
		Logger.getLogger("Theme");
	}

	private Hashtable values = new Hashtable();

	public final int getInt(String key) {
		// The cast assumes load stored an Integer under this key; a key holding another type
		// throws ClassCastException.
		Integer value = (Integer) values.get(key);
		return (value == null ? 0 : value.intValue());
	}

	public final boolean getBoolean(String key) {
		Boolean value = (Boolean) values.get(key);
		return (value == null ? false : value.booleanValue());
	}

	public final Font getFont(String key) {
		Font font = (Font) values.get(key);
		return (font == null ? Fonts.fontSmall : font);
	}

	public final void load(String fileName) {

		try {
			// A null stream for a missing asset leaves the table unchanged.
			InputStream is = LannetraApp.openAsset(fileName);
			if (is != null) {
				LineReader lr = new LineReader(is);
				String line = null;
				do {
					try {
						line = lr.readLine();
						if (line != null) {
							line = line.trim();
							if (line.length() != 0) {
								// Blank lines and lines starting with // are skipped after
								// trimming, and a line that splits into fewer than two parts is
								// ignored.
								if (!line.startsWith("//")) {
									String[] param = StringUtils.split(line,
											"=");
									if (param != null && param.length > 1) {
										String key = param[0].trim();
										String value = param[1].trim();
										Object objVal = value;
										// Only a lowercase "0x" prefix is treated as hex, e.g.
										// 0xFF8000 gives 16744448 and 0xFF000000 gives -16777216.
										if (value.startsWith("0x")) { // 16进制整数值

											int valueInt = (int) Long.parseLong(value
													.substring("0x".length()),
													16);
											values.put(key, new Integer(valueInt));
										}
										else if (value.equalsIgnoreCase("false")) {
											values
													.put(key, new Boolean(false));
										}
										else if (value.equalsIgnoreCase("true")) {
											values.put(key, new Boolean(true));
										}
										else if (value.indexOf(",") != -1) {
											// 颜色值, 字体
											String[] temp = StringUtils
													.split(value, ",");

											// Font keys expect face, style and size as three
											// decimal numbers passed straight to Font.getFont;
											// comma values under keys ending in neither :font nor
											// :color are not stored.
											if (key.endsWith(":font")) {
												int face = Integer
														.parseInt(temp[0]
																.toString());
												int style = Integer
														.parseInt(temp[1]
																.toString());
												int size = Integer
														.parseInt(temp[2]
																.toString());
												Font valueFont = Font.getFont(
														face, style, size);
												values.put(key, valueFont);

											}
											else if (key.endsWith(":color")) {
												int r = Integer
														.parseInt(temp[0]
																.toString());
												int g = Integer
														.parseInt(temp[1]
																.toString());
												int b = Integer
														.parseInt(temp[2]
																.toString());
												// Packs the channels as 0xRRGGBB: 255,128,0 gives
												// 16744448.
												int rgb = (r << 16) + (g << 8)
														+ b;
												values.put(key, new Integer(rgb));
											}
										}
										else {
											// A value that is not a decimal integer is stored as
											// its trimmed string.
											try {
												int valueInt = Integer
														.parseInt(value);
												objVal = new Integer(valueInt);
											}
											catch (Exception e) {
												try {
													boolean valueBoolean;
													if (value
															.equalsIgnoreCase("true")) {
														valueBoolean = true;
														objVal = new Boolean(
																valueBoolean);
													}
													else if (value
															.equalsIgnoreCase("false")) {
														valueBoolean = false;
														objVal = new Boolean(
																valueBoolean);
													}
													else {
														throw new NumberFormatException(
																"Non-Boolean value:"
																		+ value);
													}
												}
												catch (Exception ne) {
												}
											}

											if (objVal != null) {
												values.put(key, objVal);
											}
										}
									}
								}
							}
						}
					}
					catch (IOException e) {
						// A read error ends the loop but keeps the values already stored. A
						// malformed number in a hex, font or colour value throws
						// NumberFormatException, which neither catch handles, so it leaves load.
						e.printStackTrace();
						break;
					}

				}
				while (line != null);

			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
