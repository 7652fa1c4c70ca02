/*
 * Handles button presses on the login dialog. The OK command starts a DialogUrlOpener thread,
 * which reads this listener's url, and the cancel command calls back into the owning LoginScreen's
 * handleCancel.
 */
package com.lannetra.launcher;

import com.lannetra.d.entity.Carrier;
import com.lannetra.d.entity.CarrierVisitor;
import com.lannetra.viewer.Command;

/**
 * CarrierVisitor for login dialog.
 */
final class DialogListener implements CarrierVisitor {

    /**
     * Owning login screen.
     */
    private LoginScreen owner;

    /**
     * Reference of button OK.
     */
    private Command okButton;

    /**
     * Url to open.
     */
    final String url;

    /**
     * Reference of cancel button.
     */
    private Command cancelButton;

    /**
     * Initiate visitor with screen and buttons.
     * @param owner screen
     * @param okButton button
     * @param url url
     * @param cancelButton cancel
     */
    DialogListener(LoginScreen owner, Command okButton, String url
            , Command cancelButton) {
        this.owner = owner;
        this.okButton = okButton;
        this.url = url;
        this.cancelButton = cancelButton;
    }

    /**
     * Called with the OK or cancel button.
     * @param carrier carrier
     */
    public final void visit(Carrier carrier) {
        // Commands are matched by identity against the carrier's owner, so only the exact Command
        // instances given to the constructor trigger an action; any other carrier is ignored.
        if (carrier.getOwner() == this.okButton) {
            new Thread(new DialogUrlOpener(this)).start();
        } else if (carrier.getOwner() == this.cancelButton) {
            this.owner.handleCancel();
        }
    }
}
