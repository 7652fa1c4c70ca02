/*
 * Draws a popup in one of two modes chosen by the constructor: mode 0 is a framed text dialog
 * whose content lives in a ComponentPanel, and mode 1 is an image animation. In mode 1, each paint
 * call measures wall-clock time since the previous paint and steps a dot image across five slots
 * over a background image, so the animation only advances while something keeps repainting it. Key
 * and pointer input is passed on to the panel when one exists, and both accept methods return true
 * in every case.
 */
package com.lannetra.gui.popup;

import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.Position;
import com.lannetra.d.entity.PositionFilter;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.d.ui.ComponentPanel;
import com.lannetra.d.ui.LabelItem;
import com.lannetra.viewer.ViewComponent;

import javax.microedition.graphics.Font;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public final class LoadingScreen extends ViewComponent implements PositionFilter {
    /**
     * 0 selects the text dialog and 1 the animation; paint draws nothing for any other value.
     */
    private int mode = 0;
    private ComponentPanel panel;
    private Font font;
    private Image[] frames;
    private int frameIndex;
    private int frameDelay;
    private long elapsedMs;
    private long lastTickMs;

    public LoadingScreen(int width, int height, Font font) {
        super(width, height);
        // The panel is inset by 10 on every side, so a 200 by 100 screen gets a panel of 180 by 80
        // at (10, 10).
        panel = new ComponentPanel(10, 10, width - 20, height - 20, 1);
        panel.setFillBackground(false);
        panel.setAnchor(10, 0);
        this.font = font;
        mode = 0;
        this.setKeyListener(this);
        this.setPointerListener(this);
        this.setListener(this);
    }

    public LoadingScreen(Image[] frames, int frameDelay) {
        // The screen takes the size of the first frame, so frames must hold at least one image and
        // frames[0] must not be null.
        super(frames[0].getWidth(), frames[0].getHeight());
        this.frames = frames;
        this.frameDelay = frameDelay;
        this.elapsedMs = 0;
        this.lastTickMs = System.currentTimeMillis();
        // No panel or font is created here, so show and addMessage only work on instances built by
        // the text constructor.
        this.mode = 1;
        this.setPointerListener(this);
    }

    /**
     * Call this after addMessage so the layout includes the new label, as PopupManager does.
     */
    public final void show() {
        this.panel.setEnabled(true);
        this.panel.layout();
    }

    public final void addMessage(String message) {
        LabelItem item = new LabelItem(this.panel.getBarSize());
        item.setText(message);
        item.setFont(this.font);
        item.setMarginSize(0);
        item.setBorderSize(0);
        item.setPaddingSize(0);
        item.resetFgColor();
        item.setFocusedFgColor(0);
        item.setFocusable(false);
        item.highlight();
        this.panel.setFocusItem(item);
    }

    @Override
    public final void paint(Graphics graphics) {
        try {
            switch(mode) {
                case 0: {
                    UIUtil.drawDialogFrame(graphics, getWidth(), getHeight());
                    graphics.setFont(this.font);
                    graphics.setColor(0);
                    if (this.panel != null) {
                        this.panel.paint(graphics);
                    }
                    break;
                }
                case 1: {
                    if (this.frames.length > 0 && this.frames[0] != null) {
                        graphics.drawImage(this.frames[0], 0, 0, 0);
                    }
                    if (this.frames.length > 1 && this.frames[1] != null) {
                        // The dot steps across five positions. Example: width 100 and
                        // frames[1].getWidth() of 10 give baseOffset (100 - 20) >> 2 = 20 and
                        // halfWidth 5, so dotX runs 5, 25, 45, 65, 85.
                        int baseOffset = (getWidth() - (this.frames[1].getWidth() << 1)) >> 2;
                        int halfWidth = this.frames[1].getWidth() >> 1;
                        int dotX = baseOffset * this.frameIndex + halfWidth;
                        int dotY = (getHeight() - this.frames[1].getHeight()) >> 1;
                        graphics.drawImage(this.frames[1], dotX, dotY, 0);
                    }
                    // Timing is measured per paint call. Example: with frameDelay 200 and paints
                    // 120 ms and then 130 ms apart, elapsedMs becomes 120 and then 250. That is
                    // over 200, so frameIndex steps and elapsedMs restarts at 0, and any time
                    // beyond the delay is dropped.
                    this.elapsedMs += System.currentTimeMillis() - this.lastTickMs;
                    this.lastTickMs = System.currentTimeMillis();
                    if (this.elapsedMs > this.frameDelay) {
                        this.elapsedMs = 0L;
                        this.frameIndex++;
                        // frameIndex stays within 0 to 4, matching the five dot positions computed
                        // above.
                        if (this.frameIndex > 4) {
                            this.frameIndex = 0;
                        }
                    }
                    break;
                }
            }
            if (!this.isRedrawing()) {
                this.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean accept(Entity entity) {
        if (this.panel != null) {
            this.panel.handleInput(entity);
        }
        return true;
    }

    @Override
    protected final void initialize() {
    }

    @Override
    public final boolean accept(Position position) {
        if (this.panel != null) {
            this.panel.handlePointer(position);
        }
        return true;
    }
}
