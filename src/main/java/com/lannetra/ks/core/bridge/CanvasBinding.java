/*
 * Exposes a VMWindow to scripts as a table of named methods that all dispatch into invoke. Each
 * factory builds a window, wraps it in a table with methodNames and then gives that table back to
 * the window, so that its event handlers can pass the table as their first argument. invoke takes
 * the native instance and switches on the function index, which is the method's position in
 * methodNames. It returns the number of values it pushed.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;

/**
 * A utility class which binds a canvas component to a script object.
 */

public class CanvasBinding extends LibBase {

	/**
	 * The position of each name is the case number in invoke, so inserting or reordering names
	 * changes which case handles each script call.
	 */
	protected final static String[] methodNames = {
		"getWidth", // 0
		"getHeight", // 1
		"getX", // 2
		"setX", // 3
		"getY", // 4
		"setY", // 5
		"isVisible", // 6
		"setListener", // 7
		"addCmd", // 8
		"removeCmd", // 9
		"removeAllCmd", // 10
		"repaint", // 11
		"repaintAll", // 12
		};

	public static ScriptValue newCanvas(LuaState vm, int width, int height) {
        VMWindow window = new VMWindow(vm, vm.scene, width, height );
		ScriptValue table = newTable(vm, window, methodNames,
				new CanvasBinding().getClass());
        // This must run after newTable, because the window's handler argument arrays put vmObject
        // in slot 0, and it is null until this call.
        window.setVmObject( table );
        return table;
	}

	public static ScriptValue newCanvasWithBounds(LuaState vm, int x, int y, int width, int height) {
        VMWindow window = new VMWindow(vm, vm.scene, x, y, width, height);
		ScriptValue table = newTable(vm, window, methodNames,
				new CanvasBinding().getClass());
		window.setVmObject( table );
		return table;
	}

	@Override
	public int invoke(CallContext context, int argc) {
		Object obj = this.getNativeInstance();
	    checkArgs( obj instanceof VMWindow);
		// Setters and listener registration leave this at 0, so the script receives no return
		// values from them.
		int result  = 0;
		switch (getFunctionIndex()) {
		case 0:
			result = pushLong(context, ((VMWindow) obj).getWidth());
			break;
		case 1:
			result = pushLong(context, ((VMWindow) obj).getHeight());
			break;
		case 2:
			result = pushLong(context, ((VMWindow) obj).getX());
			break;
		case 3:
			VMWindow windowX = (VMWindow) obj;
			checkArgument(argc == 1, "Number of Arguments Error.");
			// Only x changes; for example, a window at (10, 20) given setX(5) moves to (5, 20).
			windowX.setPosition(getInt(context, 0), windowX.getY());
			break;
		case 4:
			result = pushLong(context, ((VMWindow) obj).getY());
			break;
		case 5:
			VMWindow windowY = (VMWindow) obj;
			checkArgument(argc == 1, "Number of Arguments Error.");
			windowY.setPosition(windowY.getX(), getInt(context, 0));
			break;
		case 6:
			result = pushBoolean(context, ((VMWindow) obj).isVisible());
			break;
		case 7:
			VMWindow window = (VMWindow) obj;
			// A count of two or three passes here, but each known event name then demands exactly
			// two; an unrecognized event name falls through all branches with no error.
			checkArgument( (argc == 2 || argc == 3), "Number of Arguments Error.");
			String eventType = getString(context, 0);
			if("PAINT".equals(eventType)) {
				checkArgument(argc == 2, "Number of Arguments Error.");
				// A handler that is not a ScriptFunction is ignored, which leaves any earlier
				// handler in place.
				Object handler = getObject(context, 1);
				if(handler instanceof  ScriptFunction) {
					// PAINT goes through setPaintHandler, which also builds the paint arguments.
					window.setPaintHandler((ScriptFunction) handler);
				}
			} else if("KEY_EVENT".equals(eventType)) {
				checkArgument(argc == 2, "Number of Arguments Error.");
				Object handler = getObject(context, 1);
				if(handler instanceof  ScriptFunction) {
					window.setKeyHandler((ScriptFunction) handler);
				}
			} else if("COMMAND_EVENT".equals(eventType)) {
				checkArgument(argc == 2, "Number of Arguments Error.");
				Object handler = getObject(context, 1);
				if(handler instanceof  ScriptFunction) {
					window.setCommandHandler((ScriptFunction) handler);
				}
			} else if("POINT".equals(eventType)) {
				checkArgument(argc == 2, "Number of Arguments Error.");
				Object handler = getObject(context, 1);
				if(handler instanceof  ScriptFunction) {
					window.setPointHandler((ScriptFunction) handler);
				}
			}
			break;
		case 8:
			VMWindow window0 = (VMWindow) obj;
			checkArgument(argc == 1, "addCommand only support command table");
			// The length and contents of the table decide what kind of command is built; a table
			// matching no form adds nothing.
			window0.addCommand(getTable(context, 0));
			result = pushNil(context);
			break;
		case 9:
			VMWindow window1 = (VMWindow) obj;
			checkArgument(argc == 1, "Number of Arguments Error.");
			ScriptValue command = getTable(context, 0);
			window1.removeCommand(command);
			result = pushNil(context);
			break;
		case 10:
			((VMWindow) obj).clearCommands();
			result = pushNil(context);
			break;
		case 11:
			VMWindow repaintWindow = (VMWindow) obj;
			// With four arguments, repaint moves the scroll offsets, resizes the view and repaints
			// that region through setBounds; any other count only refreshes the canvas.
			switch (argc) {
			case 4:
				repaintWindow.setBounds(getInt(context, 0),
						getInt(context, 1),
						getInt(context, 2),
						getInt(context, 3));
				break;
			default:
				repaintWindow.refresh();
				break;
			}
			break;
		case 12:
			((VMWindow) obj).repaint();
			break;
		}
		return result;
	}
}
