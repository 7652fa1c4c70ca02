/*
 * Adapts a script function to the EventHandler interface. Each event it handles becomes one call
 * of that function, passing the event name and a script table built from the event's parameters.
 */
package com.lannetra.ks.core.luabind;

import com.lannetra.ks.core.lib.LibBase;
import com.lannetra.ks.core.resource.EventHandler;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.launcher.PropertyMap;
import com.lannetra.net.event.NamedVector;

import java.util.Hashtable;

final class EventListener implements EventHandler {

  private LuaState luaState;
  private ScriptFunction callback;

  public EventListener(LuaState luaState, ScriptFunction callback) {
    this.luaState = luaState;
    this.callback = callback;
  }

  @Override
  public final boolean handle(String eventName, NamedVector args) {
    Object[] paramsArray = new Object[2];
    paramsArray[0] = eventName;
    // Only the first element of the vector is read, and it must be a Hashtable; postEvent puts a
    // PropertyMap there.
    Hashtable paramsTable = (Hashtable) args.firstElement();
    // a PropertyMap (sys.postEvent) keeps its numbers and booleans
    paramsArray[1] = paramsTable instanceof PropertyMap
        ? ValueConverter.fromMap((PropertyMap) paramsTable)
        : LibBase.hashtableToTable(paramsTable);
    ScriptFunction callback = this.callback;
    if (callback != null) {
      // The call runs under the state's monitor, the same lock SmsCallback takes, so threads do
      // not enter the VM at once.
      synchronized (this.luaState) {
        this.luaState.call(callback, paramsArray);
      }
    }

    // Always reports false, whatever the callback did.
    return false;
  }
}
