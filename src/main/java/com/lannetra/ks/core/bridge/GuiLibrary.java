/*
 * The "gui" script library maps each name in FUNCTION_NAMES, by its index, to one case of invoke,
 * which reads the script arguments from the CallContext, calls the widget, layout, canvas or
 * drawing helpers, and pushes any result back. open builds the named "gui" table on the given base
 * and returns it. Windows, fonts, images and graphics arrive from scripts as tables whose native
 * object sits under "__native_instance", and invoke unwraps them before use. invoke returns the
 * number of results it pushed and turns any Exception raised inside it into a LuaException.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.api.PlatformApp;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.viewer.Command;
import com.lannetra.viewer.Scene;
import com.lannetra.ks.core.bindings.WindowFactory;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.render.ImageLib;
import com.lannetra.ks.core.render.MapScriptLib;
import com.lannetra.ks.core.resource.ValueHolder;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.log.StringUtils;

/**
 * The script library "gui": gives scripts functions to create windows,
 * widgets, layouts and renders, to show messages and to draw boxes, tiles and
 * backgrounds. A widget is handed to scripts as a table that holds the native
 * object under the key "__native_instance".
 */
public final class GuiLibrary extends LibBase {
	/**
	 * The names of the provided functions; the index of a name is the function
	 * index dispatched in invoke.
	 */
	private static final String[] FUNCTION_NAMES = { "createWindow",
			"getWidth", "getHeight", "addWindow", "hideWindow", "showWindow",
			"removeWindow", "removeAllWindows", "getLeftCmdKey",
			"getRightCmdKey", "drawWinBox", "createPanel", "createLabel",
			"createButton", "createStringButton", "createTextField",
			"createSelector", "createCustom", "drawTile", "showMessage",
			"showLoading", "createTableLayout", "wrapText",
			"createRender", "setAutoRepaint", "hideSysUI", "shadeImage",
			"createVerticalLayout", "createTileMap", "drawBackground", "newXWin", "setTouchPrecious"};

	/**
	 * Public no-argument constructor; the private constructor creates one only to pass its class
	 * to newNamedTable.
	 */
	public GuiLibrary() {
		super();
	}

	/**
	 * intializes the lib on the scripting engine.
	 * @param vm the Lua engine with current scripted environment.
	 * @param base the base script entity.
	 */
	private GuiLibrary(LuaState vm, Object base) {
		// The table built here is kept in parentTable, which open hands back through getParent.
		parentTable = newNamedTable(vm, "gui", base, FUNCTION_NAMES, new GuiLibrary()
				.getClass());
	}
	
	/**
	 * Loads the library into LuaState to make the extended functions
	 * available in script.
	 * @param vm the Lua engine with current scripted environment.
	 * @param base the base script entity.
	 * @return the parent table including function tables
	 */
	public static ScriptValue open(LuaState vm, Object base) {
		// The instance is used only to build and return the named table.
		GuiLibrary lib = new GuiLibrary(vm, base);
		return lib.getParent();
	}
	
	/**
	 * Creates a label either from a width and a text or from an image table.
	 * @param context the current call context.
	 * @param paramCount the number of arguments.
	 * @return the number of pushed results.
	 */
	private static int createLabel(CallContext context, int paramCount) {
		// Only the argument count is checked here; which of the two forms applies is decided by
		// trying the text form first.
		checkArgument(paramCount > 0,
				"createLabel requires paramters: contentWidth, Text/Image");
		// Holds the result count from pushObject, so the method returns whatever that call
		// reports.
		int isObject = 0;
		// Any exception in the text form, such as a first argument that is not a number or a
		// missing second argument, falls through to the image form.
		try {
			int width = getInt(context, 0);
			String text = getString(context, 1);
			Object customLabel = WidgetBinding.createTextWidget(context.state, width, text);
			isObject = pushObject(context, customLabel);
		} catch (Exception ex) {
			// not a width and a text: the first argument is taken as an image table
			javax.microedition.graphics.Image image = (javax.microedition.graphics.Image) (getTable(context, 0)).get("__native_instance");
			Object imageLabel = WidgetBinding.createLabelWidget(context.state, image);
			isObject = pushObject(context, imageLabel);
		}
		return isObject;
	}

	private static int createSelector(CallContext context, int paramCount) {
		// Exactly two arguments: a width and a table of either strings or image tables.
		checkArgument(paramCount == 2,
				"createSelector requires paramters: width, String[]");
		int width = getInt(context, 0);
		ScriptValue table = getTable(context, 1);
		// Only a ClassCastException from toStrings switches to the image form; other exceptions
		// propagate.
		try {
			String[] content = toStrings(table);
			Object choice = WidgetBinding.createChoiceWidget(context.state, width, content);
			return pushObject(context, choice);
		} catch (ClassCastException ex) {
			// the table holds no strings: its entries are image tables
			ScriptValue[] images = toTables(table);
			javax.microedition.graphics.Image[] imageArray = new javax.microedition.graphics.Image[images.length];
			// Each entry table is converted to a native image in order, so the option widget keeps
			// the order of the script table.
			for (int i = 0; i < images.length; i++) {
				imageArray[i] = ValueConverter.toImage(images[i]);
			}
			Object choice = WidgetBinding.createOptionWidget(context.state, width,
					imageArray);
			return pushObject(context, choice);
		}
	}

	@Override
	public final int invoke(CallContext context, int paramCount) {
		// Checked before any function runs: the native instance of the library must be a Scene.
		checkArgs(getNativeInstance() instanceof Scene);
		try {
			int isObject = 0;
			// The index comes from the position of the called name in FUNCTION_NAMES, for example
			// "createLabel" at index 12 selects case 12.
			switch (getFunctionIndex()) {
			case 0: {
				// With two arguments the canvas gets only a size; with four the first two are its
				// x and y.
				checkArgument(paramCount == 2 || paramCount == 4,
						"Number of Arguments Error.");
				if (paramCount == 2) {
					int width = getInt(context, 0);
					int height = getInt(context, 1);
					isObject = pushObject(context, CanvasBinding.newCanvas(context.state, width, height));
				} else if (paramCount == 4) {
					int x = getInt(context, 0);
					int y = getInt(context, 1);
					int width = getInt(context, 2);
					int height = getInt(context, 3);
					isObject = pushObject(context, CanvasBinding.newCanvasWithBounds(context.state, x, y,
							width, height));
				}
			}
				break;
			case 1: {
				// Pushes the scene width, and case 2 pushes its height, as numbers.
				isObject = pushLong(context, context.state.scene
						.getWidth());
			}
				break;
			case 2: {
				isObject = pushLong(context, context.state.scene.getHeight());
			}
				break;
			case 3: {
				// Cases 3 to 6 take one window table, require a VMWindow under
				// "__native_instance", and then act on its canvas: add to the scene, hide, show or
				// remove.
				checkArgument(paramCount == 1, "Number of Arguments Error.");
				// These cases push nothing, so the script receives no result.
				isObject = 0;
				Object obj = getObject(context, 0);
				checkArgument(obj instanceof ScriptValue,
						"Illegal Arguments Error.");
				ScriptValue vmWindow = (ScriptValue) obj;
				obj = vmWindow.get("__native_instance");
				checkArgument(obj instanceof VMWindow,
						"Illegal Arguments Error.");
				VMWindow window2 = (VMWindow) obj;
				context.state.scene.addComponent(window2.canvas);
			}
				break;
			case 4: {
				checkArgument(paramCount == 1, "Number of Arguments Error.");
				isObject = 0;
				Object obj = getObject(context, 0);
				checkArgument(obj instanceof ScriptValue,
						"Illegal Arguments Error.");
				ScriptValue vmWindow = (ScriptValue) obj;
				obj = vmWindow.get("__native_instance");
				checkArgument(obj instanceof VMWindow,
						"Illegal Arguments Error.");
				VMWindow vw2 = (VMWindow) obj;
				vw2.canvas.setVisible(false);
			}
				break;
			case 5: {
				checkArgument(paramCount == 1, "Number of Arguments Error.");
				isObject = 0;
				Object obj = getObject(context, 0);
				checkArgument(obj instanceof ScriptValue,
						"Illegal Arguments Error.");
				ScriptValue vmWindow = (ScriptValue) obj;
				obj = vmWindow.get("__native_instance");
				checkArgument(obj instanceof VMWindow,
						"Illegal Arguments Error.");
				VMWindow vw3 = (VMWindow) obj;
				vw3.canvas.setVisible(true);
			}
				break;
			case 6: {
				checkArgument(paramCount == 1, "Number of Arguments Error.");
				isObject = 0;
				Object obj = getObject(context, 0);
				checkArgument(obj instanceof ScriptValue,
						"Illegal Arguments Error.");
				ScriptValue vmWindow = (ScriptValue) obj;
				obj = vmWindow.get("__native_instance");
				checkArgument(obj instanceof VMWindow,
						"Illegal Arguments Error.");
				VMWindow vw2 = (VMWindow) obj;
				context.state.scene.removeComponent(vw2.canvas);
			}
				break;
			case 7: {
				// Removes every component from the scene; no arguments are read.
				context.state.scene.clear();
			}
				break;
			case 8: {
				// The attribute is split at its first comma: for "12,34" case 8 pushes 12 and case
				// 9 pushes 34.
				String keycode = PlatformApp.getAttribute("Command-keycode");
				// With no comma indexOf gives -1 and substring(0, -1) throws, which ends as a
				// LuaException; a missing attribute fails the same way.
				int s = Integer.parseInt(keycode.substring(0, keycode.indexOf(',')));
				isObject = pushLong(context, s);
			}
			break;
			case 9: {
				String keycode = PlatformApp.getAttribute("Command-keycode");
				// With no comma indexOf + 1 is 0, so the whole attribute is parsed as the right
				// key.
				int s = Integer.parseInt(keycode.substring(keycode.indexOf(',') + 1, keycode.length()));
				isObject = pushLong(context, s);
			}
			break;
			case 10: {
				checkArgument(paramCount == 3 || paramCount == 5,
						"drawWinBox requires 3 or 5 parameters");
				ScriptValue gc = getTable(context, 0);
				// The graphics table holds a ValueHolder, not the Graphics itself; its value is
				// unwrapped on the next line.
				ValueHolder _graphics = (ValueHolder) gc.get("__native_instance");
				javax.microedition.graphics.Graphics graphics = (javax.microedition.graphics.Graphics) _graphics.getValue();
				// The cast above already rejects a non-Graphics value, so this check fails only
				// when the holder's value is null.
				checkArgument(graphics instanceof javax.microedition.graphics.Graphics,
						"Non Graphics Context can be found in drawWinBox");
				// Three arguments draw the frame from two numbers; five pass four numbers to the
				// positioned variant.
				switch (paramCount) {
				case 3: {
					UIUtil.drawDialogFrame(graphics, getInt(
							context, 1), getInt(context, 2));
				}
					break;
				case 5: {
					UIUtil.drawDialogFrameAt(graphics, getInt(
							context, 1), getInt(context, 2),
							getInt(context, 3), getInt(context, 4));
				}
					break;
				default: {
				}
					break;
				}
			}
				break;
			case 11: {
				// Three arguments are width, height and style; any other count that passes the
				// check, that is five, is read as x, y, width, height, style.
				checkArgument(paramCount == 3 || paramCount == 5,
						"ScrollPanel parematers requires: width, height, style || x, y, width, height, style");
				switch (paramCount) {
				case 3:
					int _width10 = getInt(context, 0);
					int _height11 = getInt(context, 1);
					int _vh11 = getInt(context, 2);
					isObject = pushObject(context, ContainerBinding.createContainer(context.state, _width10, _height11, _vh11));
					break;
				default:
					int _x11 = getInt(context, 0);
					int _y12 = getInt(context, 1);
					int _width13 = getInt(context, 2);
					int _height14 = getInt(context, 3);
					int _vh14 = getInt(context, 4);
					isObject = pushObject(context, ContainerBinding.createContainerFull(context.state, _x11, _y12,
							_width13, _height14, _vh14));
					break;
				}
			}
				break;
			case 12: {
				isObject = createLabel(context, paramCount);
			}
				break;
			case 13: {
				checkArgument(paramCount > 0,
						"createButton requires paramters: String or Image");
				// The first argument decides the kind: a number makes a text button, a table makes
				// an image button, and any other value pushes nothing and returns 0.
				Object obj = getObject(context, 0);
				Object value2 = null;
				if (paramCount > 1)
					value2 = getObject(context, 1);
				if (obj instanceof Double) {
					// Script numbers arrive as Double and are truncated to int, so 10.9 gives a
					// width of 10.
					int width = ((Double) obj).intValue();
					String text = (String) value2;
					Object item = WidgetBinding.createTextItemWidget(context.state, width, text);
					isObject = pushObject(context, item);
				} else if (obj instanceof ScriptValue) {
					ScriptValue glyphs = (ScriptValue) obj;
					javax.microedition.graphics.Image image = (javax.microedition.graphics.Image) (glyphs.get("__native_instance"));
					// A second image table makes a two-image widget; without it a single-image
					// widget is made.
					if (value2 != null) {
						ScriptValue glyphs2 = (ScriptValue) value2;
						javax.microedition.graphics.Image image2 = (javax.microedition.graphics.Image) (glyphs2.get("__native_instance"));
						Object item = WidgetBinding.createPairWidget(context.state, image, image2);
						isObject = pushObject(context, item);
					} else {
						Object item = WidgetBinding.createImageWidget(context.state, image);
						isObject = pushObject(context, item);
					}
				}
			}
				break;
			case 14: {
				checkArgument(paramCount > 0,
						"createButton requires paramters: String or Image");
				// Reads a width and a text; the second argument is read even though the count
				// check accepts one argument.
				int width = getInt(context, 0);
				String text = getString(context, 1);
				Object item = WidgetBinding.createTextItemWidget(context.state, width, text);
				isObject = pushObject(context, item);
			}
				break;
			case 15: {
				checkArgument(paramCount == 2 || paramCount == 4,
						"createTextField requires paramters: width,height or width,height,length,type");
				int width = getInt(context, 0);
				int height = getInt(context, 1);
				// Two arguments give a plain sized field; four read two more values and pass the
				// fourth as the length.
				if (paramCount == 2) {
					Object field = WidgetBinding.createSizedWidget(context.state, width, height);
					isObject = pushObject(context, field);
				} else if (paramCount == 4) {
					int style = getInt(context, 2);
					int length = getInt(context, 3);
					Object field = WidgetBinding.createSizedRowsWidget(context.state, width, height, length);
					isObject = pushObject(context, field);
				}
			}
				break;
			case 16:
				isObject = createSelector(context, paramCount);
				break;
			case 17: {
				// Two numbers, width and height, create the gauge widget.
				checkArgument(paramCount == 2,
						"createSelector requires paramters: width, height");
				int width = getInt(context, 0);
				int height = getInt(context, 1);
				Object gauge = WidgetBinding.createGaugeWidget(context.state, width, height);
				isObject = pushObject(context, gauge);
			}
				break;
			case 18: {
				checkArgument(paramCount == 6,
						"drawTile requires 6 parameters: Graphics, Image, X, Y, Row, Column");
				// Same graphics unwrapping as drawWinBox, followed by the image table, the
				// position and the tile row and column.
				ScriptValue gc = getTable(context, 0);
				ValueHolder _graphics = (ValueHolder) gc.get("__native_instance");
				javax.microedition.graphics.Graphics graphics = (javax.microedition.graphics.Graphics) _graphics.getValue();
				checkArgument(graphics instanceof javax.microedition.graphics.Graphics,
						"Non Graphics Context can be found in drawWinBox");
				UIUtil.tileImage(graphics, (javax.microedition.graphics.Image) getTable(context, 1).get("__native_instance"), getInt(
						context, 2), getInt(context, 3),
						getInt(context, 4), getInt(context, 5));
			}
				break;
			case 19: {
				checkArgument(paramCount >= 3,
						"showMessage requires paramters: text, closure, command");
				String text = getString(context, 0);
				// Arguments after the text are read in closure and table pairs: with five
				// arguments there are two pairs at indexes 1-2 and 3-4; with four the last
				// argument is left over and ignored.
				int _checkPairs = (paramCount - 1) >> 1;
				ScriptFunction[] _closures = new ScriptFunction[_checkPairs];
				ScriptValue[] _callerobjs = new ScriptValue[_checkPairs];
				Command[] buttons = new Command[(_checkPairs)];
				for (int i = 0, j; i < _checkPairs; i++) {
					// j starts at the closure of pair i, and j++ moves it to that pair's table.
					j = (i << 1) + 1;
					Object obj = getObject(context, j++);
					// A pair whose closure or table is nil leaves null in all three arrays at that
					// index.
					if (obj != null) {
						Object callerobj = getObject(context, j);
						if (callerobj != null) {
							_closures[i] = (ScriptFunction) obj;
							ScriptValue miniTable = (ScriptValue) callerobj;
							_callerobjs[i] = miniTable;
							ScriptValue table = (ScriptValue) _callerobjs[i];
							// The command table gives the label at key 1 and the numeric type at
							// key 2, narrowed to a byte.
							String cmdLabel = (String) table
									.get(LuaState.toNumber(1));
							int _type = ((Double) table.get(LuaState.toNumber(2)))
									.intValue();
							buttons[i] = new Command(cmdLabel, (byte) _type);
						}
					}
				}
				// The listener keeps the three arrays aligned by index, so the button at index i
				// calls closure i with table i.
				MessageListener listener = new MessageListener(buttons,
						context, _closures, _callerobjs);
				context.state.getModel().showMessageWithCommands(text, buttons, listener);
			}
				break;
			case 20: {
				// Takes a delay, one closure and one command table laid out like those of
				// showMessage.
				checkArgument(paramCount == 3,
						"showMessage requires paramters: delay, closure, command");
				int delay = getInt(context, 0);
				Object obj = getObject(context, 1);
				Object callerobj = getObject(context, 2);
				// Only the closure is type-checked; a non-table third argument fails on the cast
				// below.
				checkArgument(obj instanceof ScriptFunction,
						"the second argument must be a vmClosure");
				ScriptFunction closure = (ScriptFunction) obj;
				ScriptValue table = (ScriptValue) callerobj;
				String cmdLabel = (String) table.get(LuaState.toNumber(1));
				int _type = ((Double) table.get(LuaState.toNumber(2))).intValue();
				Command _button = new Command(cmdLabel, (byte) _type);
				SingleCommandListener listener = new SingleCommandListener(
						_button, context, closure, table);
				context.state.getModel().showLoading(delay, _button, listener);
			}
				break;
			case 21: {
				// One argument gives rows only; two give rows then columns, passed to the helper
				// as columns first; four give bounds, passed with y before x. Other counts push
				// nothing.
				switch (paramCount) {
				case 1: {
					int rows = getInt(context, 0);
					isObject = pushObject(context, GridLayoutBinding.newGridLayout(context.state, rows));
				}
					break;
				case 2: {
					int rows = getInt(context, 0);
					int columns = getInt(context, 1);
					isObject = pushObject(context, GridLayoutBinding.newGridLayoutOfSize(context.state, columns, rows));
				}
					break;
				case 4: {
					int x = getInt(context, 0);
					int y = getInt(context, 1);
					int width = getInt(context, 2);
					int height = getInt(context, 3);
					isObject = pushObject(context,
							GridLayoutBinding.newGridLayoutWithBounds(context.state, y, x, width, height));
				}
					break;
				default: {
				}
					break;
				}
			}
				break;
			case 22: {
				// The fourth argument is passed on as the gap value of wrapText.
				checkArgument(paramCount >= 4,
						"the argumetns requires are: string, font, maxWidth, BOARD_WIDTH");
				// The font table holds the native font under __native_instance. The lines go to
				// the script as a table.
				String scriptText = getString(context, 0);
				ScriptValue vmFont = getTable(context, 1);
				int maxWidth = getInt(context, 2);
				int hgap = getInt(context, 3);
				javax.microedition.graphics.Font font = (javax.microedition.graphics.Font) vmFont.get("__native_instance");
				Object list = StringUtils.wrapText(scriptText, font, maxWidth, hgap);
				// wrapText's result is cast to a Vector and pushed as a script table of lines.
				isObject = pushVector(context, (java.util.Vector) list);
			}
				break;
			case 23:
				// Two arguments make a render of that size; four add its x and y position.
				checkArgument(paramCount == 2 || paramCount == 4,
						"createRender requires: width, height || x, y, width, height");
				switch (paramCount) {
				case 2:
					int _width = getInt(context, 0);
					int _height = getInt(context, 1);
					isObject = pushObject(context, ImageLib.newCanvas(context.state, _width, _height));
					break;
				case 4:
					int _x = getInt(context, 0);
					int _y = getInt(context, 1);
					int width_3 = getInt(context, 2);
					int height_4 = getInt(context, 3);
					isObject = pushObject(context, ImageLib.newCanvasWithBounds(context.state, _x, _y, width_3,
							height_4));
					break;
				default:
					break;
				}
			break;
			case 24: {
				// true pauses the game loop and sets the scene not frozen; false resumes the loop
				// and freezes the scene.
				checkArgument(paramCount == 1, "createRender requires: boolean");
				boolean off = getBoolean(context, 0);
				context.state.scene.setFrozen(off ? false : true);
				if (off) {
					PlatformApp.getGameLoop().pause();
				} else {
					PlatformApp.getGameLoop().resume();
				}
			}
				break;
			case 25: {
				// Closes whatever the model is currently showing; takes no arguments.
				context.state.getModel().dismiss();
			}
				break;
			case 26: {
				// Needs all ten values: size, three colour start and end pairs, transparency and
				// direction.
				checkArgument(
						paramCount == 10,
								"Arguments requires: width, height, fromR, toR, fromG, toG, fromB, toB, transparency, IsHorizontal");
				int width = getInt(context, 0);
				int height = getInt(context, 1);
				int fromR = getInt(context, 2);
				int toR = getInt(context, 3);
				int fromG = getInt(context, 4);
				int toG = getInt(context, 5);
				int fromB = getInt(context, 6);
				int toB = getInt(context, 7);
				int transparency = getInt(context, 8);
				boolean horizontal = getBoolean(context, 9);
				javax.microedition.graphics.Image gradientCanvas = UIUtil.createGradientImage(width, height,
						fromR, toR, fromG, toG, fromB, toB, transparency, horizontal);
				// The gradient image is wrapped in an image table so scripts can use it like any
				// other image.
				isObject = pushObject(context, com.lannetra.ks.core.lib.ImageLib.wrapImageTable(context.state,
						gradientCanvas));
			}
				break;
			case 27:
				// Only a single column count creates a layout; any other count pushes nothing and
				// returns 0.
				switch (paramCount) {
				case 1:
					int columns = getInt(context, 0);
					isObject = pushObject(context, GridLayoutBinding.newListGridLayout(context.state, columns));
					break;
				default:
					break;
				}
			break;
			case 28:
				// Two arguments give a tile map of that size; four add its position.
				checkArgument(
						paramCount == 2 || paramCount == 4,
								"createTileMap(width, height) or createTileMap(x, y, width, height)");
				switch (paramCount) {
				case 2:
					int _width = getInt(context, 0);
					int _height = getInt(context, 1);
					isObject = pushObject(context, MapScriptLib.newCanvas(context.state, _width, _height));
					break;
				case 4:
					int _x = getInt(context, 0);
					int _y = getInt(context, 1);
					int width_3 = getInt(context, 2);
					int height_4 = getInt(context, 3);
					isObject = pushObject(context, MapScriptLib.newCanvasWithBounds(context.state, _x, _y,
							width_3, height_4));
					break;
				default:
					break;
				}
			break;
			case 29:{
				// Unwraps the graphics like drawWinBox and draws the title bar from the second and
				// third arguments.
				checkArgument(paramCount >= 4,
						"drawBackground requires:Graphics, width, height, drawInnerBox");
				ScriptValue gc = getTable(context, 0);
				ValueHolder _graphics = (ValueHolder) gc.get("__native_instance");
				javax.microedition.graphics.Graphics graphics = (javax.microedition.graphics.Graphics) _graphics.getValue();
				checkArgument(graphics instanceof javax.microedition.graphics.Graphics,
						"Non Graphics Context can be found in drawBackground");
				UIUtil.drawTitleBar(graphics, getInt(
						context, 1), getInt(context, 2));
				}
				break;
			case 30:{
				// No count check: two or four arguments create a window canvas, any other count
				// pushes nothing.
				switch (paramCount) {
				case 2:
					int 
					width = getInt(context, 0);
					int 
					height = getInt(context, 1);
					isObject = pushObject(context, WindowFactory.newCanvas(context.state, width, height));
					break;
				case 4:
					int 
					x = getInt(context, 0);
					int 
					y = getInt(context, 1);
					int 
					w = getInt(context, 2);
					int
					h = getInt(context, 3);
					isObject = pushObject(context, WindowFactory.newCanvasWithBounds(context.state,
							x, y, w, 
							h));
					break;
				}
				break;
			}
			case 31:{
				// The first argument is passed as the move threshold of the game view; no count
				// check is made.
				com.qk.view.GameView.setMoveThreshold(getInt(context, 0));
				}
				break;
			default: {
			}
			}
			// 0 for functions that push nothing, otherwise the count from the push call.
			return isObject;
		} catch (Exception e) {
			// Every Exception, including argument errors raised above, is rethrown as a
			// LuaException holding its toString text.
			throw new LuaException(e.toString());
		}
	}
}
