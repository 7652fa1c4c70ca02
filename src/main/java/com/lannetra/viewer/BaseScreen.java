/*
 * Base for screens that occupy a rectangle of the game loop's client area. Each screen owns a
 * CommandMenu for soft-key commands and a child Scene painted over its own content. Subclasses
 * supply paintContent and initialize; ensureInitialized runs initialize only on its first call.
 * paintAll paints the subclass content first and the child scene on top. Repaint requests mark the
 * screen dirty and ask the game loop to redraw the screen's area in screen coordinates.
 */
package com.lannetra.viewer;

import com.lannetra.api.PlatformApp;
import com.lannetra.d.entity.CarrierVisitor;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.d.entity.PositionFilter;
import com.lannetra.d.geom.Rectangle;

import javax.microedition.graphics.Graphics;

public abstract class BaseScreen {
    public static int FLAG_FIRST = 1;
    public static int FLAG_SECOND = 2;
    EntityFilter entityFilter;
    PositionFilter positionFilter;
    public CarrierVisitor commandVisitor = null;
    protected Rectangle bounds;
    private boolean firstFrame = true;
    private int flags;
    protected CommandMenu commandMenu;
    Scene container;
    boolean dirty;

    public BaseScreen() {
        this(0, 0, PlatformApp.getGameLoop().getClientWidth(), PlatformApp.getGameLoop().getClientHeight());
    }

    public BaseScreen(int width, int height) {
        // Centres the screen: a client width of 240 and a width of 200 give x = (240 - 200) >> 1 =
        // 20.
        this((PlatformApp.getGameLoop().getClientWidth() - width) >> 1, (PlatformApp.getGameLoop().getClientHeight() - height) >> 1, width, height);
    }

    public BaseScreen(int x, int y, int width, int height) {
        this.bounds = new Rectangle();
        this.flags = FLAG_FIRST | FLAG_SECOND;
        this.bounds.setBounds(x, y, width, height);
        this.commandMenu = new CommandMenu(PlatformApp.getGameLoop().getScreen());
        // The child scene is sized once here; setSize later changes only bounds.
        this.container = new Scene(this.bounds.getWidth(), this.bounds.getHeight());
        this.dirty = true;
    }

    public final void setSize(int w, int h) {
        this.bounds.width = w;
        this.bounds.height = h;
    }

    /**
     * x and y are relative to this screen. bounds.x and bounds.y are added before the area is
     * passed to the game loop, while the command menu draw call gets the relative values.
     */
    public final void repaintRegion(int x, int y, int w, int h) throws IllegalStateException {
        if (this.commandMenu != null && this.commandMenu.isShowing() && this.commandMenu.containsPoint(this.bounds.x + x, this.bounds.y + y, w, h)) {
            this.commandMenu.draw(x, y, w, h);
        }

        this.dirty = true;
        PlatformApp.getGameLoop().redrawArea(this.bounds.x + x, this.bounds.y + y, w, h);
    }

    public void addCommand(Command cmd) {
        this.commandMenu.addCommand(cmd);
    }

    public void setCommandListener(CarrierVisitor listener) {
        this.commandVisitor = listener;
    }

    public void setKeyListener(EntityFilter keyListener) {
        this.entityFilter = keyListener;
    }

    public final void setPointerListener(PositionFilter listener) {
        this.positionFilter = listener;
    }

    protected abstract void paintContent(Graphics graphics);

    protected abstract void initialize();

    public void removeCommand(Command cmd) {
        this.commandMenu.removeCommand(cmd);
    }

    public final boolean hasFlag(int flag) {
        // Every bit of flag must be set. With both flags set, hasFlag(FLAG_FIRST | FLAG_SECOND) is
        // true; with only FLAG_FIRST set, it is false.
        return (this.flags & flag) == flag;
    }

    public final void paintAll(Graphics graphics) throws IllegalStateException {
        this.paintContent(graphics);
        if (this.container != null) {
            this.container.paint(graphics);
        }
    }

    public final void refresh() throws IllegalStateException {
        if (this.commandMenu != null && this.commandMenu.isShowing() && this.commandMenu.containsPoint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height)) {
            this.commandMenu.refresh();
        }

        this.dirty = true;
        PlatformApp.getGameLoop().redrawArea(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    }

    public final void ensureInitialized() {
        if (this.firstFrame) {
            this.firstFrame = false;
            this.initialize();
        }
    }

    public void clearCommands() {
        this.commandMenu.clear();
    }

    public final Scene getContainer() {
        return this.container;
    }

    /**
     * Follows each scene's active child down from this screen. Returns the command menu of the
     * first ViewComponent reached, or of the last screen whose scene has no other active child.
     */
    final CommandMenu getRootCommandBar() {
        BaseScreen next;
        BaseScreen attributes = this;

        // 沿着当前激活的子界面向下查找，直到遇到ViewComponent
        while (!(attributes instanceof ViewComponent)) {
            if (attributes.container != null) {
                next = attributes.container.getActive();
                if (next != attributes && next != null) {
                    attributes = next;
                    continue;
                }
            }

            return attributes.commandMenu;
        }

        return attributes.commandMenu;
    }

    public final int getWidth() {
        return this.bounds.width;
    }

    public final int getHeight() {
        return this.bounds.height;
    }

    public final int getX() {
        return this.bounds.x;
    }

    public final int getY() {
        return this.bounds.y;
    }
}
