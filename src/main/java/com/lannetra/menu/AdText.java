/*
 * Parses one ad entry: its text is wrapped to lineWidth in the small font, and its time in seconds
 * is split evenly across the lines for AdBanner's rotation.
 */
package com.lannetra.menu;

import com.lannetra.log.StringUtils;
import com.lannetra.net.event.NamedVector;
import com.lannetra.d.geom.Fonts;

import java.util.Hashtable;
import java.util.Vector;

final class AdText {
    int color;
    Vector lines;
    int intervalMs;
    long lastShown;
    private int lineWidth;

    public AdText(Hashtable ht, int lineWidth) {
        this.lineWidth = lineWidth;
        String text = NamedVector.getStringValue(ht, "txt");
        this.color = NamedVector.getIntValue(ht, "color");
        int timeSeconds = NamedVector.getIntValue(ht, "time");
        this.lines = StringUtils.wrapText(text, Fonts.fontSmall, this.lineWidth, 0);
        // Integer division, so 5 seconds over 3 lines gives 5000 / 3 = 1666 ms; a text that wraps
        // to no lines throws ArithmeticException.
        this.intervalMs = timeSeconds * 1000 / this.lines.size();
    }
}
