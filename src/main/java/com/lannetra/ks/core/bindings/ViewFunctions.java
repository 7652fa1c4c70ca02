/*
 * Exposes a ViewGroup to scripts as a table whose method names are the inherited ones followed by
 * 21 view-group names. invoke dispatches on the function index: 70 to 90 are handled here and
 * lower indexes go to the superclass. Each script table carries a NativeObjectBridge under
 * "__native_instance", and a parent's bridge maps each child view to that child's script table.
 * addView fills that map; removeView and removeAllViews update it. findViewById, getChildAt and
 * getSelectedView read it, creating and caching a table when a view has none. setLayoutParent
 * installs the parent used for measuring, either a native Measurable or a ValidSizeListener over
 * the table's two size functions.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ui.widget.BaseView2;
import com.lannetra.ui.widget.Measurable;
import com.lannetra.ui.widget.ViewGroup;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;

import java.util.Enumeration;

public class ViewFunctions extends ViewMethodDispatcher {

    /**
     * Position here plus 70 is the case label in invoke, so "addView" at 0 is case 70 and
     * "positionView" at 20 is case 90; reordering this list changes which code a name runs.
     */
    protected static final String[] viewMethodNames = {
            "addView",
            "removeView",
            "indexOfChild",
            "getChildCount",
            "removeAllViews",
            "containsView",
            "findViewById",
            "getChildAt",
            "enumViews",
            "getValidWidth",
            "getValidHeight",
            "selectViewByIndex",
            "selectView",
            "getSelectedView",
            "getSelectedViewIndex",
            "selectNextView",
            "selectPreviousView",
            "skipViews",
            "setLayoutParent",
            "clearRendering",
            "positionView"
    };


    /**
     * 91 is 70 inherited names plus the 21 names above; if either count grows without changing
     * this size, the static copy throws IndexOutOfBoundsException.
     */
    private static final String[] methodNames = new String[91];

    // The inherited method names come first, the view group methods start at index 70.
    static {
        // Only the first 70 inherited names are copied, so any inherited name past index 70 is not
        // reachable from scripts through this table.
        System.arraycopy(ViewFunctions.METHOD_NAMES, 0, methodNames, 0, 70);
        System.arraycopy(viewMethodNames, 0, methodNames, 70, viewMethodNames.length);
    }

    /**
     * The bridge is built first because newTable needs it, and the table is added back to the
     * bridge only once it exists.
     */
    public static ScriptValue create(LuaState r, ViewGroup view) {
        NativeObjectBridge bridge = new NativeObjectBridge(view, r);
        // Only the class of the fresh instance reaches newTable.
        ScriptValue t = newTable(r, bridge, methodNames, new ViewFunctions().getClass());
        bridge.addValue(t);
        return t;
    }

    @Override
    public int invoke(CallContext c, int nArgs) {
        Object nObj = getNativeInstance();

        // Every case below casts the native instance to NativeObjectBridge, so this check must run
        // before the switch.
        checkArgs(nObj instanceof NativeObjectBridge);

        switch (getFunctionIndex()) {
            case 70: { //addView
                NativeObjectBridge temp = (NativeObjectBridge) nObj;
                checkArgument(nArgs > 0, "Number of Arguments Error.");
                ScriptValue t = this.getTable(c, 0);
                // A table without a bridge under this key, such as a plain script table, fails the
                // next check.
                Object nObjArg = t.get("__native_instance");

                checkArgument(nObjArg instanceof NativeObjectBridge, "argument has to be a View.");

                BaseView2 target = ((NativeObjectBridge) nObjArg).getView();
                ((ViewGroup) temp.getView()).addChild(target);
                // Stores the argument's script table in this parent's bridge under the child view,
                // the key that findViewById, getChildAt and removeView use.
                temp.putValue(target, t);
                return 0;

            }
            case 71: { // removeView
                NativeObjectBridge temp = (NativeObjectBridge) nObj;
                checkArgument(nArgs > 0, "Number of Arguments Error.");

                Object nObjArg = this.getTable(c, 0).get("__native_instance");

                checkArgument(nObjArg instanceof NativeObjectBridge, "argument has to be a View.");

                BaseView2 target = ((NativeObjectBridge) nObjArg).getView();
                ((ViewGroup) temp.getView()).removeChild(target);
                // Drops the child's cached table together with the child, so a later lookup cannot
                // return a table for a view no longer in the group.
                temp.remove(target);

                return 0;
            }
            case 72: {  //indexOfChild
                NativeObjectBridge temp = (NativeObjectBridge) nObj;
                checkArgument(nArgs > 0, "Number of Arguments Error.");

                Object nObjArg = this.getTable(c, 0).get("__native_instance");

                checkArgument(nObjArg instanceof NativeObjectBridge, "argument has to be a View.");
                BaseView2 target = ((NativeObjectBridge) nObjArg).getView();
                // The child's position is pushed as a number; its value for a view not in the
                // group comes from ViewGroup.indexOfChild.
                return pushLong(c, ((ViewGroup) temp.getView()).indexOfChild(target));
            }
            case 73: { //getChildCount
                NativeObjectBridge temp = (NativeObjectBridge) nObj;
                return pushLong(c, ((ViewGroup) temp.getView()).getChildCount());
            }
            case 74: { // removeAllViews
                NativeObjectBridge temp = (NativeObjectBridge) nObj;
                ((ViewGroup) temp.getView()).clearChildren();
                // Pairs with clearChildren the way remove pairs with removeChild in removeView.
                temp.reset();
                return 0;
            }
            case 75: { //containsView
                NativeObjectBridge temp = (NativeObjectBridge) nObj;
                checkArgument(nArgs > 0, "Number of Arguments Error.");

                Object nObjArg = this.getTable(c, 0).get("__native_instance");

                checkArgument(nObjArg instanceof NativeObjectBridge, "argument has to be a View.");

                BaseView2 target = ((NativeObjectBridge) nObjArg).getView();
                return pushBoolean(c, ((ViewGroup) temp.getView()).containsChild(target));
            }
            case 76: {//findViewById
                NativeObjectBridge temp = (NativeObjectBridge) nObj;
                checkArgument(nArgs > 0, "Number of Arguments Error.");
                String strV = this.getString(c, 0);

                // A view found here may never have been added from script, so it can have no
                // cached table; one is created and stored so repeated lookups return the same
                // table.
                BaseView2 ret = ((ViewGroup) temp.getView()).findById(strV);
                if (ret != null) {
                    ScriptValue oV = temp.getValue(ret);
                    if (oV==null) {
                        oV = ViewFunctions.createView(c.state, ret);
                        temp.putValue(ret, oV);
                    } 
                    return pushObject(c, oV);
                }

                return pushNil(c);
            }
            case 77: { //getChildAt
                NativeObjectBridge temp = (NativeObjectBridge) nObj;
                checkArgument(nArgs > 0, "Number of Arguments Error.");
                // The index goes straight to getChildAt; when that returns null the script gets
                // nil.
                int index = this.getInt(c, 0);

                BaseView2 ret = ((ViewGroup) temp.getView()).getChildAt(index);
                if (ret != null) {
                    ScriptValue oV = temp.getValue(ret);
                    if (oV == null) {
                        oV = ViewFunctions.createView(c.state, ret);
                        temp.putValue(ret, oV);
                    }
                    return pushObject(c, oV);
                }
                return pushNil(c);
            }
            case 78: {// enumViews
                NativeObjectBridge temp = (NativeObjectBridge) nObj;
                // The parent's bridge goes to the enumeration together with the children.
                Enumeration enumer = ((ViewGroup) temp.getView()).getChildren();

                return pushObject(c, EnumerationFunctions.create(
                        c.state, enumer, temp));
            }
            case 79: {// getValidWidth
                // Measured by the ViewGroup itself, which may consult the parent installed by
                // setLayoutParent.
                return pushLong(c, ((ViewGroup) ((NativeObjectBridge) nObj).getView()).getValidWidth());
            }
            case 80: {// getValidHeight
                return pushLong(c, ((ViewGroup) ((NativeObjectBridge) nObj).getView()).getValidHeight());
            }

            case 81: {// selectViewByIndex(pos): selected view index
                NativeObjectBridge temp = (NativeObjectBridge) nObj;

                int pos = getInt(c, 0);

                // The index returned by selectIndex is pushed, not the requested pos.
                return pushLong(c, ((ViewGroup) temp.getView()).selectIndex(pos));
            }
            case 82: {// selectView(view)
                NativeObjectBridge temp = (NativeObjectBridge) nObj;

                Object nObjArg = this.getTable(c, 0).get("__native_instance");

                checkArgument(nObjArg instanceof NativeObjectBridge, "argument has to be a View.");

                BaseView2 target = ((NativeObjectBridge) nObjArg).getView();

                // Pushes the number returned by selectChild for the given view.
                return pushLong(c, ((ViewGroup) temp.getView()).selectChild(target));
            }
            case 83: {// getSelectedView
                NativeObjectBridge temp = (NativeObjectBridge) nObj;

                BaseView2 ret = ((ViewGroup) temp.getView()).getSelectedChild();
                if (ret != null) {
                    ScriptValue oV = temp.getValue(ret);
                    if (oV == null) {
                        oV = ViewFunctions.createView(c.state, ret);
                        temp.putValue(ret, oV);
                    } 
                    return pushObject(c, oV);
                }
                return pushNil(c);
            }
            case 84: {// getSelectedViewIndex
                NativeObjectBridge temp = (NativeObjectBridge) nObj;

                return pushLong(c, ((ViewGroup) temp.getView()).getSelectedIndex());
            }
            case 85: {// selectNextView
                NativeObjectBridge temp = (NativeObjectBridge) nObj;

                // Pushes whether selectNext reported a change.
                return pushBoolean(c, ((ViewGroup) temp.getView()).selectNext());
            }
            case 86: {// selectPreviousView
                NativeObjectBridge temp = (NativeObjectBridge) nObj;

                return pushBoolean(c, ((ViewGroup) temp.getView()).selectPrevious());
            }
            case 87: {// skipViews(count)
                NativeObjectBridge temp = (NativeObjectBridge) nObj;

                int pos = getInt(c, 0);

                // The count is passed to stepSelection and its boolean result is pushed.
                return pushBoolean(c, ((ViewGroup) temp.getView()).stepSelection(pos));
            }
            case 88: {// setLayoutParent(canvas)
                NativeObjectBridge temp = (NativeObjectBridge) nObj;
                ScriptValue t = this.getTable(c, 0);

                Object parent = t.get("__native_instance");
                ViewGroup v = (ViewGroup) temp.getView();
                // A native object that is itself Measurable is used directly, with no script call
                // during measurement.
                if(parent instanceof Measurable) {
                    v.setParentListener((Measurable)parent);
                } else {
                    // a script table acts as parent through its getValidWidth/getValidHeight functions
                    Object o1 = t.get("getValidWidth");
                    Object o2 = t.get("getValidHeight"); 
                    // If either entry is missing or not a function, no listener is set and the
                    // call still returns 0.
                    if(o1 instanceof ScriptFunction && o2 instanceof ScriptFunction) {
                        // The listener keeps this call's context and state and uses them on every
                        // later measurement, not only during this call.
                        v.setParentListener(new ValidSizeListener(
                                c, c.state, (ScriptFunction)o1, (ScriptFunction)o2));
                    }
                }
                return 0;
            }
            case 89: {//clearRendering
                NativeObjectBridge temp = (NativeObjectBridge) nObj;
                ((ViewGroup) temp.getView()).clearRendering();
                return 0;
            }
            case 90: // positionView
            {
                NativeObjectBridge temp = (NativeObjectBridge) nObj;
                Object nObjArg = this.getTable(c, 0).get("__native_instance");

                checkArgument(nObjArg instanceof NativeObjectBridge, "argument has to be a View.");
                BaseView2 target = ((NativeObjectBridge) nObjArg).getView();

                ((ViewGroup) temp.getView()).positionView(target);

                // Once the argument check passes, true is pushed whatever positionView did.
                return pushBoolean(c, true);
            }
            default: {
                // Indexes below 70 are the inherited names copied into methodNames.
                return super.invoke(c, nArgs);
            }
        }
    }


}
