/*
 * Implements Measurable by calling one of two script functions held since construction and turning
 * its answer into a pixel size. Each call passes slot 0 of the stored context as the only
 * argument. The call and the reading of its result happen while holding the lock on context.state.
 * Any result that is missing, too short, nil or not a Double yields 0.
 */
package com.lannetra.ks.core.bindings;

import com.lannetra.ui.widget.Measurable;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;

// Measures a layout parent by calling its script-side size functions.
final class ValidSizeListener implements Measurable {
    private CallContext context;
    
    private LuaState runtime;
    
    private ScriptFunction widthFunction;
    
    private ScriptFunction heightFunction;
    
    ValidSizeListener(CallContext context, LuaState state, ScriptFunction wFunc, 
                ScriptFunction hFunc) {
        this.context = context;
        this.runtime = state;
        widthFunction = wFunc;
        heightFunction = hFunc;
    }

    @Override
    public final int getValidWidth() {
        int width = 0;
        Object[] args = new Object[1];
        // Slot 0 is read at each measurement, not at construction, so it reflects the stored
        // context at that time.
        args[0] = context.get(0);
        Object[] r = null;

        synchronized (context.state) {
            
            r = runtime.call(widthFunction, args);
        
            // The size is taken from r[1], not r[0]; a Double 12.7 there truncates to 12.
            if(r!=null && r.length>1 && r[1]!=null) {
                Object v = r[1];
                
                if(v instanceof Double) {
                    width = ((Double)v).intValue();
                }
            }
        }
        return width;
    }

    @Override
    public final int getValidHeight() {
        Object[] args = new Object[1];
        args[0] = context.get(0);
        Object[] r = null;
        int height = 0;
        
        synchronized (context.state) {
        
            // Same steps as getValidWidth, using the height function.
            r = runtime.call(heightFunction, args);
        
            if(r!=null && r.length>1 && r[1]!=null) {
                Object v = r[1];
                
                if(v instanceof Double) {
                    height = ((Double)v).intValue();
                }
            }
        }
        return height;
    }
}
