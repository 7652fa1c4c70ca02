package com.lannetra.ks.core.bridge;

import com.lannetra.d.entity.Carrier;
import com.lannetra.d.entity.CarrierVisitor;
import com.lannetra.viewer.Command;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.ScriptFunction;
import com.lannetra.ks.core.vm.ScriptValue;

/**
 * A listener will be registered to the widget while it has been configured as a
 * command, to be invoked while it has been triggered.
 * 
 */
final class SingleCommandListener implements CarrierVisitor {
	/**
	 * a callback those configured for the command.
	 */
	private ScriptFunction closure;

	/**
	 * an object those the various values existed for the triggered callback.
	 */
	private ScriptValue command;

	/**
	 * the context including the local and other dataset which could participate
	 * the callback behaviour.
	 */
	private CallContext context;

	/**
	 * the command which has been configured for the associated callback.
	 */
	private Command button;

	/**
	 * Constructs a new SingleCommandListener from the parameter list including
	 * the command callback and the specified command.
	 * 
	 * @param button
	 *            the button element which have been aligned.
	 * @param context
	 *            current environment including bridge to vm engine.
	 * @param closure
	 *            the callback which has been aligned.
	 * @param command
	 *            the associated element of the button which has been aligned.
	 */
	SingleCommandListener(Command button, CallContext context,
			ScriptFunction closure, ScriptValue command) {
		this.button = button;
		this.context = context;
		this.closure = closure;
		this.command = command;
	}

	@Override
	public final void visit(Carrier carrier) {
		// The closure runs only for a triggered carrier whose owner is this exact button instance.
		// Another Command with the same label does not match.
		if(carrier.isIdle() && (carrier.getOwner() == button)) {
			// This locks the host like MessageListener, so script calls from both listeners are
			// serialized.
			synchronized (context.state) {
				context.state.call(closure, command,
						null, null);
			}
		}
	}
}
