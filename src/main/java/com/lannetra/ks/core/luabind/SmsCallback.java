/*
 * Hands the outcome of an asynchronous SMS send to a script function, calling it with one boolean
 * argument.
 */
package com.lannetra.ks.core.luabind;

import com.lannetra.io.ResultListener;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.ScriptFunction;

final class SmsCallback implements ResultListener {

  private CallContext ctx;
  private ScriptFunction closure;

  SmsCallback(CallContext ctx, ScriptFunction closure) {
    this.ctx = ctx;
    this.closure = closure;
  }

  @Override
  public final void onResult(boolean success) {
    // Locking the state serializes this result thread with other VM calls.
    synchronized (this.ctx.state) {
      Object[] paramArray = new Object[1];
      paramArray[0] = success ? Boolean.TRUE : Boolean.FALSE;
      this.ctx.state.call(this.closure, paramArray);
    }
  }
}
