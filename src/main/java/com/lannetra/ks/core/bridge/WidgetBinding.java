/*
 * Gives scripts one shared set of widget calls over text fields, labels, choices, buttons and
 * frames. Each factory builds the widget, wraps it in a ComponentBinding, makes a table from that
 * binding and methodNames, then attaches the table to the binding; some also register the binding
 * as a text listener, renderer or layout. invoke recovers the widget from the binding, validates
 * arguments, and either reads a property and pushes it or writes one and pushes nothing. Script
 * functions become ScriptKeyListener or ScriptActionListener objects, and fonts set from scripts
 * are remembered per widget so they can be handed back.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.d.ui.Button;
import com.lannetra.d.ui.Choice;
import com.lannetra.d.ui.Frame;
import com.lannetra.d.ui.LabelItem;
import com.lannetra.d.ui.TextField;
import com.lannetra.d.ui.Widget;
import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;
import javax.microedition.graphics.Font;
import javax.microedition.graphics.Image;

import java.util.Hashtable;

public final class WidgetBinding extends LibBase {

	/**
	 * Forty-six names shared by every widget kind, including those used only by text fields or
	 * choices; a name's position is its case number in invoke, so inserting one shifts all later
	 * cases.
	 */
	private static String[] methodNames;
	static {
		methodNames = new String[] { "getWidth", "getHeight", "getX", "setX",
				"getY", "setY", "isVisible", "setVisible", "isEnable",
				"setEnable", "setKeyListener", // 10
				"setActionListener", "setHgap", "setVgap", "getHgap", "getVgap",
				"setAnchor", "setContentFont", "setForeGroundColor",
				"setBackGroundColor", "setFocusedForeGroundColor", // 20
				"setFocusedBackGroundColor", "setBorderColor", "setBorderSize",
				"setMarginSize", "setPaddingSize", "getContentFont",
				"getForeGroundColor", "getBackGroundColor",
				"getFocusedForeGroundColor", "getFocusedBackGroundColor", // 30
				"getBorderColor", "getBorderSize", "getMarginSize",
				"getPaddingSize", "getInputedText", "setContent",
				"setFillBGcolor", "getFillBGColor", "setFillFocusedBGcolor",
				"getFillFocusedBGColor", // 40
				"setContentIndex", "getID", "getCurrentChoice",
				"sendClickEvent", "setFixedSize" // 45
		};
	}

	/**
	 * Text field of the given size; the binding is also registered as its text listener, a step
	 * the label, choice and button factories skip.
	 */
	public static ScriptValue createSizedWidget(LuaState runtime, int width,
			int height) {
		TextField tf = new TextField(width, height);
		ComponentBinding dd = new ComponentBinding(tf, runtime);
		ScriptValue jo = newTable(runtime, dd, methodNames,
				new WidgetBinding().getClass());
		dd.attach(jo);
		tf.setTextListener(dd);
		return jo;
	}

	/**
	 * Same as createSizedWidget, but it also passes a row count to the TextField constructor.
	 */
	public static ScriptValue createSizedRowsWidget(LuaState runtime, int width,
			int height, int rows) {
		TextField tf = new TextField(width, height, rows);
		ComponentBinding dd = new ComponentBinding(tf, runtime);
		ScriptValue jo = newTable(runtime, dd, methodNames,
				new WidgetBinding().getClass());
		dd.attach(jo);
		tf.setTextListener(dd);
		return jo;
	}

	/**
	 * Label built from an id, with its text set before the binding wraps it.
	 */
	public static ScriptValue createTextWidget(LuaState runtime, int id,
			String text) {
		LabelItem lb = new LabelItem(id);
		lb.setText(text);
		ComponentBinding dd = new ComponentBinding(lb, runtime);
		ScriptValue jo = newTable(runtime, dd, methodNames,
				new WidgetBinding().getClass());
		dd.attach(jo);
		return jo;
	}

	/**
	 * createChoiceWidget and createOptionWidget differ only in building the Choice from strings or
	 * from images; both support cases 41 and 43.
	 */
	public static ScriptValue createChoiceWidget(LuaState runtime, int id,
			String[] options) {

		Choice lb = new Choice(id, options);
		ComponentBinding dd = new ComponentBinding(lb, runtime);
		ScriptValue jo = newTable(runtime, dd, methodNames,
				new WidgetBinding().getClass());
		dd.attach(jo);
		return jo;
	}

	public static ScriptValue createOptionWidget(LuaState runtime, int id,
			Image[] options) {

		Choice lb = new Choice(id, options);
		ComponentBinding dd = new ComponentBinding(lb, runtime);
		ScriptValue jo = newTable(runtime, dd, methodNames,
				new WidgetBinding().getClass());
		dd.attach(jo);
		return jo;
	}

	public static ScriptValue createLabelWidget(LuaState runtime, Image img) {
		LabelItem lb = new LabelItem(img);
		ComponentBinding dd = new ComponentBinding(lb, runtime);
		ScriptValue jo = newTable(runtime, dd, methodNames,
				new WidgetBinding().getClass());
		dd.attach(jo);
		return jo;
	}

	/**
	 * Button with img as its icon and focusImg as its focused icon; createImageWidget builds the
	 * same button without a focused icon.
	 */
	public static ScriptValue createPairWidget(LuaState runtime, Image img,
			Image focusImg) {
		Button lb = new Button(img);
		lb.setFocusedIcon(focusImg);
		ComponentBinding dd = new ComponentBinding(lb, runtime);
		ScriptValue jo = newTable(runtime, dd, methodNames,
				new WidgetBinding().getClass());
		dd.attach(jo);
		return jo;
	}

	public static ScriptValue createTextItemWidget(LuaState runtime, int id,
			String text) {
		Button lb = new Button(id, text);
		ComponentBinding dd = new ComponentBinding(lb, runtime);
		ScriptValue jo = newTable(runtime, dd, methodNames,
				new WidgetBinding().getClass());
		dd.attach(jo);
		return jo;
	}

	/**
	 * A Frame whose renderer and layout are both set to the binding, so drawing and arranging go
	 * through the ComponentBinding.
	 */
	public static ScriptValue createGaugeWidget(LuaState runtime, int width,
			int height) {
		Frame lb = new Frame(width, height);
		ComponentBinding dd = new ComponentBinding(lb, runtime);
		lb.setRenderer(dd);
		lb.setLayout(dd);
		ScriptValue jo = newTable(runtime, dd, methodNames,
				new WidgetBinding().getClass());
		dd.attach(jo);
		return jo;
	}

	public static ScriptValue createImageWidget(LuaState runtime, Image img) {

		Button lb = new Button(img);
		ComponentBinding dd = new ComponentBinding(lb, runtime);
		ScriptValue jo = newTable(runtime, dd, methodNames,
				new WidgetBinding().getClass());
		dd.attach(jo);
		return jo;
	}

	/**
	 * Each case pulls the widget from the binding anew; setters that check the count demand
	 * exactly one argument, and setters return 0 because they push nothing.
	 */
	@Override
	public final int invoke(CallContext ctx, int n) {
		final Object o = this.getNativeInstance();
		// Rejects any wrapped object that is not a ComponentBinding, so the casts in the cases
		// hold.
		checkArgs(o instanceof ComponentBinding);
		int result = 0;

		switch (getFunctionIndex()) {
		case 0: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.getWidth());
		}
			break;
		case 1: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.getHeight());
		}
			break;
		// x and y are public fields on the widget, read and written directly instead of through
		// accessors, so setting them calls no widget method.
		case 2: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.x);
		}
			break;
		case 3: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			int a = getInt(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.x = a;
		}
			break;
		case 4: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.y);
		}
			break;
		case 5: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			int a = getInt(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.y = a;
		}
			break;
		case 6: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushBoolean(ctx, comp.isVisible());
		}
			break;
		case 7: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			boolean a = getBoolean(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setVisible(a);
		}
			break;
		// The script's enable flag maps to focusability here; case 45 is a separate path that goes
		// through the binding's setEnabled.
		case 8: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushBoolean(ctx, comp.isFocusable());
		}
			break;
		case 9: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			boolean a = getBoolean(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setFocusable(a);
		}
			break;
		// The listener keeps this call's context, so each later key event calls the function
		// through the state captured here; anything but a function is rejected.
		case 10: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			Object listener = getObject(ctx, 0);
			checkArgument(listener instanceof ScriptFunction,
					"KeyListener has to be a function");
			ScriptFunction func = (ScriptFunction) listener;
			ScriptKeyListener kl = new ScriptKeyListener(ctx, func);
			final Widget comp = cc.getComponent();
			comp.setHandler(kl);

		}
			break;
		// Same checks and context capture as case 10; here the function becomes a
		// ScriptActionListener, which only forwards action code 4.
		case 11: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			Object listener = getObject(ctx, 0);
			checkArgument(listener instanceof ScriptFunction,
					"KeyListener has to be a function");
			ScriptFunction func = (ScriptFunction) listener;
			ScriptActionListener kl = new ScriptActionListener(ctx, func);
			final Widget comp = cc.getComponent();
			comp.setListener(kl);

		}
			break;
		// Cases 12 to 15 map the horizontal gap to the widget's indent and the vertical gap to its
		// line spacing.
		case 12: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			int a = getInt(ctx, 0);
			cc.getComponent().setIndent(a);
		}
			break;
		case 13: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			int a = getInt(ctx, 0);
			cc.getComponent().setLineSpacing(a);
		}
			break;
		case 14: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.getIndent());
		}
			break;
		case 15: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.getLineSpacing());
		}
			break;
		// Reads one integer without a count check and passes it to setAlpha.
		case 16: {
			final ComponentBinding cc = (ComponentBinding) o;
			int a = getInt(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setAlpha(a);
		}
			break;
		case 17: {
			// setContentFont
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			ScriptValue f = getTable(ctx, 0);
			// The font is taken from the table's __native_instance entry and must be a Font;
			// unlike case 25 of the container binding, no unwrapping is tried.
			Object obj = f.get("__native_instance");
			checkArgument(obj instanceof Font, "the argument has to be a Font");
			final Widget comp = cc.getComponent();
			Font font = (Font) obj;
			comp.setFont(font);

			// The map is created on first use. It keeps the script font table keyed by the widget,
			// so getContentFont can hand the same table object back to scripts.
			if(cc.fontTables == null) {
				cc.fontTables = new Hashtable();
			}
			cc.fontTables.put(comp, f);
		}
			break;
		case 18: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			int a = getInt(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setFgColor(a);
		}
			break;
		case 19: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			int a = getInt(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setBgColor(a);
		}
			break;
		case 20: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			int a = getInt(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setFocusedFgColor(a);
		}
			break;
		case 21: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			int a = getInt(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setFocusedBgColor(a);
		}
			break;
		case 22: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			int a = getInt(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setBorderColor(a);
		}
			break;
		case 23: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			int a = getInt(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setBorderSize(a);
		}
			break;
		case 24: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			int a = getInt(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setMarginSize(a);
		}
			break;
		case 25: {
			final ComponentBinding cc = (ComponentBinding) o;
			checkArgument(n == 1, "Number of Arguments Error.");
			int a = getInt(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setPaddingSize(a);
		}
			break;
		case 26: {
			// getContentFont
			final ComponentBinding cc = (ComponentBinding) o;
			final Widget comp = cc.getComponent();
			ScriptValue v = null;
			// Returns the exact table passed to the last setContentFont for this widget, or nil
			// when no font was set from a script, since v then stays null.
			if(cc.fontTables != null) {
				v = (ScriptValue)cc.fontTables.get(comp);
			}
			result = pushObject(ctx, v);
		}
			break;
		case 27: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.getFgColor());
		}
			break;
		case 28: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.getBgColor());
		}
			break;
		case 29: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.getFocusedFgColor());
		}
			break;
		case 30: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.getFocusedBgColor());
		}
			break;
		case 31: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.getBorderColor());
		}
			break;
		case 32: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.getBorderSize());
		}
			break;
		case 33: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.getMarginSize());
		}
			break;
		case 34: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushLong(ctx, comp.getPaddingSize());
		}
			break;
		// Only TextField widgets support reading and writing text; any other kind fails the
		// argument check.
		case 35: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			checkArgument((comp instanceof TextField),
					"Incorrect INSTRUCTION: getInputedText called.");
			TextField tf = (TextField) comp;
			result = pushObject(ctx, tf.getText());
		}
			break;
		case 36: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			checkArgument((comp instanceof TextField),
					"Incorrect INSTRUCTION: getInputedText called.");
			TextField tf = (TextField) comp;
			String a1 = getString(ctx, 0);
			// If getString yields null, the current text is kept rather than cleared.
			if (a1 != null)
				tf.setText(a1);
		}
			break;
		// The fill flags in cases 37 to 40 read a boolean from slot 0 without a count check.
		case 37: {
			final ComponentBinding cc = (ComponentBinding) o;
			boolean a = getBoolean(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setFillBackground(a);
		}
			break;
		case 38: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushBoolean(ctx, comp.isFillBackground());
		}
			break;
		case 39: {
			final ComponentBinding cc = (ComponentBinding) o;
			boolean a = getBoolean(ctx, 0);
			final Widget comp = cc.getComponent();
			comp.setFillFocusedBackground(a);
		}
			break;
		case 40: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushBoolean(ctx, comp.isFillFocusedBackground());
		}
			break;
		// Casts straight to Choice, so on any other widget kind this raises ClassCastException
		// rather than an argument error; the same holds for case 43.
		case 41: {
			final ComponentBinding cc = (ComponentBinding) o;
			int a = getInt(ctx, 0);
			Choice tf = (Choice) cc.getComponent();
			tf.setSelectedIndex(a);
		}
			break;
		// Pushes the widget's name, which is what scripts receive as the ID.
		case 42: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			result = pushObject(ctx, comp.getName());
		}
			break;
		case 43: {
			final Widget comp = ((ComponentBinding) o).getComponent();
			Choice tf = (Choice) comp;
			result = pushObject(ctx, tf.getSelectedItem());
		}
			break;
		// sendClickEvent has the widget handle actions 0 and 1, through the binding.
		case 44:
			((ComponentBinding) o).sendClickEvent();
			break;
		// Enabling goes through the binding, not the widget, unlike case 9.
		case 45: {
			((ComponentBinding) o).setEnabled(getBoolean(ctx, 0));
			break;
		}
		}
		// Unhandled indices fall through with result 0, so the script gets no values back.
		return result;
	}

}
