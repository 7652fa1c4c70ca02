/*
 * Handles the back command of the login-failure message that SplashScreen shows; pressing it makes
 * the owning splash task start the login task through showLogin.
 */
package com.lannetra.launcher;

import com.lannetra.d.entity.Carrier;
import com.lannetra.d.entity.CarrierVisitor;
import com.lannetra.viewer.Command;

/**
 * Back Button listener
 */
final class LoginRetryListener implements CarrierVisitor {

    /**
     * Owning splash task.
     */
    private SplashScreen owner;

    /**
     * Reference of back button.
     */
    private Command button;

    /**
     * Initiate visitor with screen and button.
     * @param owner screen
     * @param button button
     */
    LoginRetryListener(SplashScreen owner, Command button) {
        super();
        this.owner = owner;
        this.button = button;
    }

    /**
     * Called with the back button.
     * @param carrier carrier
     */
    public final void visit(Carrier carrier) {
        // Matched by identity with the exact Command given to the constructor; other carriers do
        // nothing.
        if (carrier.getOwner() == this.button) {
            this.owner.showLogin();
        }
    }
}
