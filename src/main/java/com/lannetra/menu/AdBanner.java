/*
 * Shows ad text one wrapped line at a time inside a fixed rectangle, with y shifted down so a
 * single small-font line sits centred in it. The constructor registers the banner for
 * "item/advertise" events, and handle passes each Hashtable in an event to loadAd, which replaces
 * the current AdText. Each paintAd call draws the first remaining line, stamps when that line
 * first appeared, and drops it once intervalMs has passed, so lines advance only as often as
 * paintAd is called. It returns true while lines remain and clears the ad after the last one, so
 * the caller can draw something else.
 */
package com.lannetra.menu;

import com.lannetra.ks.core.resource.EventHandler;
import com.lannetra.net.event.EventPoller;
import com.lannetra.net.event.NamedVector;
import com.lannetra.d.geom.Fonts;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.graphics.Graphics;

public final class AdBanner implements EventHandler {
    private int x;
    private int y;
    private int width;
    private int height;
    private AdText ad;

    public AdBanner(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Moves y down by half of height minus Fonts.fontSmall.getHeight(), since only one line is painted
        // here.
        this.y += height - Fonts.fontSmall.getHeight() >> 1;
        EventPoller.registerHandler("item/advertise", this);
    }
    
    public final void loadAd(Hashtable hashTable) {
        try {
            // Anything the AdText constructor throws, such as the ArithmeticException when
            // wrapping yields no lines, is swallowed, and the previous ad stays.
            this.ad = new AdText(hashTable, this.width);
        } catch (Throwable e) {
        }
    }

    @Override
    public final boolean handle(String name, NamedVector event) {
        // Each Hashtable element replaces the ad in turn, so only the last one that loads is kept,
        // and other element types are skipped.
        Enumeration en = event.elements();
        while ( en.hasMoreElements() ) {
            Object obj = en.nextElement();
            if ( obj instanceof Hashtable ) {
                Hashtable ht = (Hashtable) obj;
                loadAd(ht);
            }
        }
        return true;
    }
    
    public final boolean paintAd(Graphics g) {
        if (this.ad == null)
            return false;
            
        g.setClip(this.x, this.y, this.width, this.height);
        AdText ad = this.ad;
        // paint ad text
        {
            int x = this.x;
            int y = this.y;
            g.setFont(Fonts.fontSmall);
            g.setColor(ad.color);
            g.drawString((String) ad.lines.firstElement(), x, y, 0);
            // A lastShown of 0 means this line has not been painted yet, so its timer starts on
            // its first paint.
            if (ad.lastShown == 0) {
                ad.lastShown = System.currentTimeMillis();
            } else {
                // With time 6 and three lines, intervalMs is 2000, so a line is dropped at the
                // first paint more than 2000 ms after its stamp.
                if (System.currentTimeMillis() - ad.lastShown > ad.intervalMs) {
                    ad.lines.removeElementAt(0);
                    ad.lastShown = System.currentTimeMillis();
                }
            }
        }
        
        // On the frame that drops the last line, that line was still drawn, but false is returned
        // and the ad is cleared.
        if (!ad.lines.isEmpty())
            return true;
        this.ad = null;
        return false;
    }
}
