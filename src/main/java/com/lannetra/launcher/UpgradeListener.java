/*
 * Handles the upgrade prompt that SplashScreen shows after login. OK starts an UpgradeUrlOpener
 * thread, which reads this listener's url, and cancel resumes startup through the owner's
 * startNextScreen.
 */
package com.lannetra.launcher;

import com.lannetra.d.entity.Carrier;
import com.lannetra.d.entity.CarrierVisitor;
import com.lannetra.viewer.Command;

/**
 * CarrierVisitor for upgrade dialog.
 */
final class UpgradeListener implements CarrierVisitor {

    /**
     * Owning splash task.
     */
    private SplashScreen owner;

    /**
     * Reference of button OK.
     */
    private Command okButton;

    /**
     * Upgrade url.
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
    UpgradeListener(SplashScreen owner, Command okButton, String url, final Command cancelButton) {
        this.owner = owner;
        this.okButton = okButton;
        this.url = url;
        this.cancelButton = cancelButton;
    }

    /**
     * Called with the upgrade or cancel button.
     * @param carrier carrier
     */
    public final void visit(Carrier carrier) {
        // Commands match by identity with the constructor's instances; the single-OK prompt offers
        // no cancel, so there the only action is opening the url.
        if (carrier.getOwner() == this.okButton) {
            new Thread(new UpgradeUrlOpener(this)).start();
        } else if (carrier.getOwner() == this.cancelButton) {
            this.owner.startNextScreen();
        }
    }
}
