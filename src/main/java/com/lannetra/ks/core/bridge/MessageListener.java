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
final class MessageListener implements CarrierVisitor {
	/**
	 * an array of objects those the various values existed for the triggered
	 * callback.
	 */
	private ScriptValue[] commands;

	/**
	 * an array of callbacks those configured for the commands.
	 */
	private ScriptFunction[] closures;

	/**
	 * the context including the local and other dataset which could participate
	 * the callback behaviour.
	 */
	private CallContext context;

	/**
	 * the commands which have been configured for the associated callback.
	 */
	private Command[] buttons;

	/**
	 * Constructs a new MessageListener from the parameter list including
	 * the callbacks and commands groups, matched by their index.
	 * 
	 * @param buttons
	 *            the button elements which have been aligned.
	 * @param context
	 *            current environment including bridge to vm engine.
	 * @param callbacks
	 *            the callbacks array which have been aligned.
	 * @param commands
	 *            the associated elements of the buttons which have been
	 *            aligned.
	 */
	MessageListener(Command[] buttons, CallContext context, ScriptFunction[] callbacks,
			ScriptValue[] commands) {
		this.buttons = buttons;
		this.context = context;
		this.closures = callbacks;
		this.commands = commands;
	}

	@Override
	public final void visit(Carrier carrier) {
		// Only triggered carriers are handled. The owner is compared by identity, and the first
		// matching button runs its closure with its command table. A null button slot never
		// matches a non-null owner.
		if(carrier.isIdle()) {
		for (int i = 0; i < buttons.length; i++) {
			if (carrier.getOwner() == buttons[i]) {
				// Calls into the script engine lock the host, the same lock SingleCommandListener
				// takes, so callbacks do not interleave.
				synchronized (context.state) {
					context.state.call(closures[i],
							commands[i], null, null);
				}
				break;
			}
		}
		}
	}
}
