/*
 * Exposes table layouts to scripts. Each factory wraps a TableLayout or VerticalLayout in a
 * LayoutHolder and binds it to a script table with methodNames, and invoke dispatches by function
 * index to calls on holder.getLayout(). Sub-layouts go through the holder, which records the
 * script table for each cell so that getSubLayout returns the same table that setSubLayout
 * received. Queries push one number, getLocation pushes two, and setters push nothing.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.gui.layout.TableLayout;
import com.lannetra.gui.layout.VerticalLayout;
import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

public final class GridLayoutBinding extends LibBase {

	/**
	 * A name's position is its case number in invoke, so the order here must match the switch.
	 */
	private final static String[] methodNames = {
			"initialize", // 0
			"setSubLayout", // 1
			"getSubLayout", // 2
			"getColumns", // 3
			"getNumOfChildren", // 4
			"getSingleMaxWidth", // 5
			"getSingleMaxHeight", // 6
			"getRows", // 7
			"getWidth", // 8
			"getHeight", // 9
			"setVgap", // 10
			"setHgap", // 11
			"setLocation", // 12
			"getLocation", // 13
			"getIndex" // 14
	};

	public static ScriptValue newGridLayout(LuaState vm, int columns) {
		return newTable(vm, new LayoutHolder(new TableLayout(columns)),
				methodNames, new GridLayoutBinding().getClass());
	}

	public static ScriptValue newGridLayoutOfSize(LuaState vm, int columns,
			int rows) {
		return newTable(vm,
				new LayoutHolder(new TableLayout(columns, rows)),
				methodNames, new GridLayoutBinding().getClass());
	}

	/**
	 * The arguments go in the order width, height, x, y, the same order that initialize's
	 * four-argument form uses.
	 */
	public static ScriptValue newGridLayoutWithBounds(LuaState vm, int width,
			int height, int x, int y) {
		return newTable(vm, new LayoutHolder(
				new TableLayout(width, height, x, y)), methodNames,
				new GridLayoutBinding().getClass());
	}

	/**
	 * Binds a holder that already exists, so the new table works on that holder's layout and child
	 * map instead of creating new ones.
	 */
	public static ScriptValue wrapGridLayout(LuaState vm,
			LayoutHolder holder) {
		return newTable(vm, holder, methodNames, new GridLayoutBinding()
				.getClass());
	}

	/**
	 * VerticalLayout is a one-column TableLayout, so getLayout returns it and the methods work on
	 * this holder as on the others.
	 */
	public static ScriptValue newListGridLayout(LuaState vm, int size) {
		return newTable(vm, new LayoutHolder(new VerticalLayout(
				size)), methodNames, new GridLayoutBinding().getClass());
	}

	@Override
	public final int invoke(CallContext context, int argc) {
		// This stays 0 for setters; only getLocation raises it, to 2.
		int retc = 0;
		switch (getFunctionIndex()) {
		case 0: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			// Two arguments resize the grid and four set its bounds; any other count changes
			// nothing and returns no values.
			switch (argc) {
			case 2: {
				int rows = getInt(context, 0);
				int cols = getInt(context, 1);
				// The first argument is passed as rows and the second as columns, in that order,
				// to setSize.
				holder.getLayout().setSize(rows, cols);
				break;
			}
			case 4: {
				int width = getInt(context, 0);
				int height = getInt(context, 1);
				int x = getInt(context, 2);
				int y = getInt(context, 3);
				holder.getLayout().setBounds(width, height, x, y);
				break;
			}
			}
			break;
		}
		case 1: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			checkArgument(argc == 2,
					"setFullSize only accepts two arguments: index, Layout");
			int index = getInt(context, 0);
			// The second argument must be a table made by one of this class's factories, because
			// setChildAt reads its native instance as a LayoutHolder.
			holder.setChildAt(index, getTable(context, 1));
			break;
		}
		case 2: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			checkArgument(argc == 1,
					"setFullSize only accepts: one index argument");
			// This yields the table that setSubLayout stored for that cell, or null from the
			// holder when no table was stored.
			return pushObject(context, holder
					.getChildAt(getInt(context, 0)));
		}
		case 3: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			return pushLong(context, holder.getLayout().getColumns());
		}
		case 4: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			return pushLong(context, holder.getLayout().getCellCount());
		}
		case 5: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			return pushLong(context, holder.getLayout().getMaxWidth());
		}
		case 6: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			return pushLong(context, holder.getLayout().getMaxHeight());
		}
		case 7: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			return pushLong(context, holder.getLayout().getRows());
		}
		case 8: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			return pushLong(context, holder.getLayout().getWidth());
		}
		case 9: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			return pushLong(context, holder.getLayout().getHeight());
		}
		case 10: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			checkArgument(argc == 1, "setVgap only accepts one argument");
			int gap = getInt(context, 0);
			// setVgap maps to the layout's setGap, while setHgap below maps to setSpacing.
			holder.getLayout().setGap(gap);
			break;
		}
		case 11: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			checkArgument(argc == 1, "setVgap only accepts one argument");
			int gap = getInt(context, 0);
			holder.getLayout().setSpacing(gap);
			break;
		}
		case 12: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			// setLocation reads two arguments without checking argc.
			int setX = getInt(context, 0);
			int setY = getInt(context, 1);
			holder.getLayout().setPosition(setX, setY);
			break;
		}
		case 13: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			// x is pushed before y, and retc tells the VM that both are results.
			pushLong(context, holder.getLayout().getX());
			pushLong(context, holder.getLayout().getY());
			retc = 2;
			break;
		}
		case 14: {
			LayoutHolder holder = (LayoutHolder) getNativeInstance();
			return pushLong(context, holder.getLayout()
					.getCellIndex());
		}
		}
		return retc;
	}

}
