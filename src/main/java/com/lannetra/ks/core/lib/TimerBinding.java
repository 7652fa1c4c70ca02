/*
 * Lets scripts schedule and cancel ScriptFunction callbacks on a Timer object bound to the "Timer"
 * table. invoke casts the bound native instance to Timer before reading any argument. It passes
 * the call's state and parentTable along with the function to the Timer. Every path returns 0 and
 * pushes nothing.
 */
package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.resource.Timer;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;

public final class TimerBinding extends LibBase {
    private static final String[] METHOD_NAMES = {
            "schedule", "cancel", "cancelAll"
    };

    /**
     * Creates a Timer.
     *
     * @param state    the lua state
     * @param instance the timer instance
     * @return table ScriptValue
     */
    public static ScriptValue create(LuaState state, Object instance) {
        // Unlike the string-table bindings, this table is bound to the given Timer instance, which
        // invoke later retrieves.
        return newNamedTable(state, "Timer", instance, METHOD_NAMES, new TimerBinding().getClass());
    }

    /**
     * Invoke the method.
     *
     * @param context the call context
     * @param i     the argument count
     * @return always 0
     */
    @Override
    public final int invoke(CallContext context, int i) {
        Timer timer = (Timer) getNativeInstance();
        switch (getFunctionIndex()) {
            case 0: //schedule
                // Takes a function and an int time, plus an optional third int that is forwarded
                // to the five-argument schedule overload.
                checkArgument(i == 2 || i == 3, "Number of Arguments Error.");
                Object runnable = getObject(context, 0);
                int time = getInt(context, 1);
                checkArgument(runnable instanceof ScriptFunction, "Illegal Arguments Error.");
                switch(i) {
                    case 3: timer.schedule(state, parentTable, (ScriptFunction) runnable, time, getInt(context, 2));
                    	break;
                    case 2: timer.schedule(state, parentTable, (ScriptFunction) runnable, time);
                    	break;
                }
                break;
            case 1: //cancel
                checkArgument(i == 1, "Number of Arguments Error.");
                Object obj = getObject(context, 0);
                checkArgument(obj instanceof ScriptFunction, "Illegal Arguments Error.");
                // The function itself is passed to cancel, together with state and parentTable as
                // in schedule.
                timer.cancel(state, parentTable, (ScriptFunction) obj);
                break;
            case 2: //cancelAll
                // Takes no arguments, and the argument count is not checked.
                timer.cancelAll();
                break;
        }
        return 0;
    }

}
