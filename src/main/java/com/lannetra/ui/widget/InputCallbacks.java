/*
 * Passes edit results on to script. Each callback looks up a named function on the runtime value
 * and calls it through the runner only if it exists. The runtime is the first argument and, on
 * confirm, the entered text is the second.
 */
package com.lannetra.ui.widget;

import com.lannetra.ks.core.resource.ScriptRunner;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;

public final class InputCallbacks {
  private ScriptValue runtime;
  private ScriptRunner context;

  public InputCallbacks(final ScriptValue runtime, final ScriptRunner context) {
    this.runtime = runtime;
    this.context = context;
  }

  public final void onCancel() {
    final ScriptFunction f = (ScriptFunction) runtime.get("OnInputCancel");
    if (f != null) {
      context.call(f, new Object[] { runtime });
    }
  }

  public final void onConfirm(final String text) {
    final ScriptFunction f = (ScriptFunction) runtime.get("OnInputConfirm");
    if (f != null) {
      context.call(f, new Object[] { runtime, text });
    }
  }
}
