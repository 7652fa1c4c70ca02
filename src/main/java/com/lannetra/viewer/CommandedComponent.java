/*
 * Base for the component that draws the soft-command bar. CommandMenu attaches itself through
 * setCommandMenu, after which leftCommands and rightCommands are the menu's own vectors, so later
 * additions and removals show up without another call. Subclasses paint the commands and record
 * the left and right touch areas with setPrimaryBounds and setSecondaryBounds.
 * CommandMenu.onPointerEvent tests those areas to map taps to soft keys.
 */
package com.lannetra.viewer;

import com.lannetra.d.geom.Rectangle;
import com.lannetra.d.ui.Component;
import com.lannetra.log.Logger;

import java.util.Vector;

import javax.microedition.graphics.Font;
import javax.microedition.graphics.Graphics;

/**
 * 软命令栏组件的基类，绘制命令菜单中的左右命令，并记录两侧命令的区域
 */
public abstract class CommandedComponent extends Component {
    protected Vector leftCommands;
    protected Vector rightCommands;
    protected Font font;
    protected CommandMenu commandMenu;
    private Rectangle bounds;
    private Rectangle secondaryBounds;

    protected int capacity;

    static {
        Logger.getLogger("SoftCmd");
    }

    public CommandedComponent() {
    }

    public CommandedComponent(int width, int height) {
        this.setBounds(this.x, this.y, width, height);
        // capacity keeps the height passed here; the no-argument constructor leaves it 0.
        this.capacity = height;
    }

    final int getCapacity() {
        return this.capacity;
    }

    protected final void setPrimaryBounds(int x, int y, int width, int height) {
        if (this.bounds == null) {
            this.bounds = new Rectangle();
        }

        // The stored rectangle is offset by this component's own position. Example: a component at
        // (0, 300) and a left area at (0, 0) sized 60 by 20 give bounds (0, 300, 60, 20).
        if (this.bounds.width != width || this.bounds.height != height || this.bounds.x != this.x + x || this.bounds.y != this.y + y) {
            this.bounds.width = width;
            this.bounds.height = height;
            this.bounds.x = this.x + x;
            this.bounds.y = this.y + y;
        }

    }

    final void setCommandMenu(CommandMenu cmdMenu) {
        this.commandMenu = cmdMenu;
        this.leftCommands = cmdMenu.leftCommands;
        this.rightCommands = cmdMenu.rightCommands;
    }

    final void paintCommands(Graphics graphics) {
        // Nothing is painted until a menu is attached. The graphics origin is moved to this
        // component so subclasses paint in local coordinates, then moved back afterwards.
        if (this.commandMenu != null) {
            graphics.translate(this.x, this.y);
            graphics.setClip(0, 0, this.width, this.height);
            this.paint(graphics);
            graphics.translate(-this.x, -this.y);
        }
    }

    public final Rectangle getBounds() {
        // Created on demand so callers such as CommandMenu get a rectangle even before any area is
        // set.
        if (this.bounds == null) {
            this.bounds = new Rectangle();
        }
        return this.bounds;
    }

    protected final void setSecondaryBounds(int x, int y, int width, int height) {
        if (this.secondaryBounds == null) {
            this.secondaryBounds = new Rectangle();
        }

        if (this.secondaryBounds.width != width || this.secondaryBounds.height != height || this.secondaryBounds.x != this.x + x || this.secondaryBounds.y != this.y + y) {
            this.secondaryBounds.width = width;
            this.secondaryBounds.height = height;
            this.secondaryBounds.x = this.x + x;
            this.secondaryBounds.y = this.y + y;
        }
    }

    @Override
    protected abstract void paint(Graphics graphics);

    public final Rectangle getSecondaryBounds() {
        if (this.secondaryBounds == null) {
            this.secondaryBounds = new Rectangle();
        }
        return this.secondaryBounds;
    }
}
