/*
 * Draws a non-focusable label that shows either an image or text wrapped to a content width, and
 * sizes itself from that content plus border, padding and margin. layout does the wrapping and
 * sets needsRepaint, which here marks the label as laid out. setText clears that flag, so paint
 * runs layout again before drawing the new text.
 */
package com.lannetra.d.ui;

import com.lannetra.api.PlatformApp;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.log.StringUtils;

import java.util.Vector;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public final class LabelItem extends Widget {
    private int contentWidth;

    private String[] lines = null;
    private Image source;
    /**
     * scrollLocked stops shift from resizing the label; highlighted makes paint draw outlined
     * text.
     */
    private boolean scrollLocked,
            highlighted;

    private LabelItem() {
        applyTheme("label");
        setFocusable(false);
    }

    public LabelItem(int width) {
        this();
        this.contentWidth = width;
    }

    public LabelItem(Image image) {
        this();
        this.source = image;
        contentWidth = source.getWidth();
    }

    public final void highlight() {
        highlighted = true;
    }

    @Override
    public final void layout() {
        if (source != null) {
            // Border, padding and margin are each added on both sides, and height gets 3 extra
            // pixels. For example, border 1, padding 2, margin 0 and content width 100 give width
            // 106; three 12 px lines give height 45.
            int more3 = (borderSize << 1) + (paddingSize << 1) + (this.marginSize << 1);
            width = contentWidth + more3;
            height = source.getHeight() + more3 + 3;
        } else {
            Vector vec = StringUtils.wrapText(text, font, contentWidth, borderSize);
            lines = new String[vec.size()];
            vec.copyInto(lines);
            int more3 = (borderSize << 1) + (paddingSize << 1) + (this.marginSize << 1);
            width = contentWidth + more3;
            height = font.getHeight() * lines.length + more3 + 3;
        }
        needsRepaint = true;
    }

    @Override
    public final void shift(int offsetx, int offsety) {
        // Widens the content by offsetx, capped at the screen width, then wraps again; offsety is
        // not used.
        if (!scrollLocked) {
            contentWidth = Math.min(contentWidth + offsetx, PlatformApp.getGameLoop().getScreenWidth());
            layout();
        }
    }

    @Override
    public final boolean handleAction(Widget source, int actionId) {
        // Forwards to the listener with this label as the source, whatever source was passed in.
        return listener != null ? listener.handleAction(this, actionId) : false;
    }

    @Override
    public final void paint(Graphics g) {
        if (source != null) {
            g.setClip(x, y, width, height);
            g.drawImage(source, x, y, 0);
        } else if (text != null) {
            if (fillBackground) {
                g.setColor(bgColor);
                g.fillRect(this.x, this.y, width, height);
            }
            // Wraps the text again after setText, before drawing.
            if (!needsRepaint) layout();
            if (lines != null) {
                g.setFont(font);
                // A pressed label draws its text in the focused colour.
                if (pressed) {
                    g.setColor(focusedFgColor);
                } else {
                    g.setColor(fgColor);
                }
                int lineHeight = font.getHeight(),
                        offset = 0;
                for (int i = 0; i < lines.length; i++) {
                    if (highlighted) {
                        UIUtil.drawOutlinedText(g, x, y + offset, lines[i], 0x1672D7);
                    } else {
                        g.drawString(lines[i], x, y + offset, 0);
                    }
                    offset += lineHeight;
                    // Lines beyond the laid-out height are not drawn.
                    if (offset >= height) break;
                }
            } else throw new IllegalStateException("validate label failed:" + this.text);
        }
    }

    public final void setText(String text) {
        this.text = text;
        // The next paint wraps the new text again.
        lines = null;
        needsRepaint = false;
    }

    public final void setScrollLocked(boolean scrollLocked) {
        this.scrollLocked = scrollLocked;
    }

    public final void resetFgColor() {
        fgColor = 0;
    }
}
