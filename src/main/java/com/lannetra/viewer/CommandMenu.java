/*
 * Holds the left and right soft-key commands of a screen and turns key and pointer events into
 * command selection and delivery. A side with one command fires on its soft key directly. A side
 * with several commands is opened as a list by the first press, moved through with navigation
 * actions, and fired by a second press or a select action. Firing goes through fireCommand, which
 * offers the command to the owner's scene before its commandVisitor. The host component draws the
 * bar and is asked to repaint whenever the command lists change.
 */
package com.lannetra.viewer;

import com.lannetra.api.PlatformApp;
import com.lannetra.d.entity.Carrier;
import com.lannetra.d.geom.Rectangle;
import com.lannetra.log.StringUtils;

import java.util.Vector;

/**
 * 命令菜单类
 * 管理左右两侧的软键命令，处理软键、方向键和触屏事件来选择并触发命令。
 */
public final class CommandMenu {
    /**
     * These are the soft-key codes, read from the Command-keycode attribute in the static block.
     */
    private static final int leftKeyCode;
    private static final int rightKeyCode;
    private CommandedComponent host;
    /**
     * These track whether a press on that side is in progress, so the matching release can be
     * consumed.
     */
    private boolean leftPressed;
    private boolean rightPressed;
    /**
     * Package-visible because CommandedComponent.setCommandMenu keeps these same Vector objects for
     * drawing.
     */
    Vector leftCommands = new Vector();
    Vector rightCommands = new Vector();
    /**
     * -1 when no list is open, 0 for the left list, 1 for the right.
     */
    private byte activeSide = -1;
    /**
     * Index into the open side's list. Both sides share it, and it resets to 0 whenever a list
     * opens or the selection resets.
     */
    private int selectedIndex = 0;

    public CommandMenu(CommandedComponent commandHost) {
        this.host = commandHost;
    }

    private void selectIndex(int index, Vector commands) {
        // Out-of-range indexes are ignored and keep the current selection.
        if (index >= 0 && index < commands.size()) {
            this.selectedIndex = index;
        }
    }

    /**
     * When the owner's scene has components, the command goes to the scene and the selection
     * resets only if it was delivered. When no component took it, commandVisitor gets it, the
     * selection always resets, and true is returned. With neither, nothing changes and false is
     * returned.
     */
    private boolean fireCommand(BaseScreen owner, byte side) {
        boolean handled = false;
        if (owner != null && owner.container != null && owner.container.hasComponents()) {
            if (side == 0) {
                // If selectedIndex is past the end of the list, the Carrier wraps null.
                Carrier e = new Carrier(this.getSelectedLeft());
                handled = owner.container.deliver(e);
            } else if (side == 1) {
                Carrier e = new Carrier(this.getSelectedRight());
                handled = owner.container.deliver(e);
            }

            if (handled) {
                this.resetSelection();
            }
        }
        if (!handled && owner.commandVisitor != null) {
            if (side == 0) {
                Carrier e = new Carrier(this.getSelectedLeft());
                owner.commandVisitor.visit(e);
            } else if (side == 1) {
                Carrier e = new Carrier(this.getSelectedRight());
                owner.commandVisitor.visit(e);
            }

            this.resetSelection();
            handled = true;
        }

        return handled;
    }

    private boolean handleSoftKey(BaseScreen owner, int keyCode, byte eventType) {
        if (keyCode == leftKeyCode) {
            // Only a press (eventType 0) acts; a release just clears the flag and returns false.
            this.leftPressed = eventType == 0;
            if (!this.leftPressed) {
                return false;
            }

            // Example: with two left commands and no list open, the first press opens the left
            // list at index 0 and returns true, and the next left press fires the selected
            // command. With exactly one left command, the press fires it at once; with none, it
            // does nothing but still returns true.
            if (this.activeSide == 0) {
                return this.fireCommand(owner, (byte) 0);
            }

            // A left press while the right list is open only closes that list.
            if (this.activeSide == 1) {
                this.resetSelection();
            } else if (this.leftCommands.size() > 1) {
                this.activeSide = 0;
                this.rightPressed = false;
                this.selectedIndex = 0;
            } else if (this.leftCommands.size() == 1) {
                this.fireCommand(owner, (byte) 0);
            }
        } else if (keyCode == rightKeyCode) {
            this.rightPressed = eventType == 0;
            if (!this.rightPressed) {
                return false;
            }

            if (this.activeSide == 1) {
                return this.fireCommand(owner, (byte) 1);
            }

            if (this.activeSide == 0) {
                this.resetSelection();
            } else if (this.rightCommands.size() > 1) {
                this.activeSide = 1;
                this.leftPressed = false;
                this.selectedIndex = 0;
            } else if (this.rightCommands.size() == 1) {
                this.fireCommand(owner, (byte) 1);
            }
        }

        // Every other press ends here and returns true, even when nothing was fired or the
        // one-command fire was not handled. Only firing an open list returns fireCommand's result.
        return true;
    }

    private void resetSelection() {
        this.activeSide = -1;
        this.selectedIndex = 0;
        this.clearKeyFlags();
    }

    private void clearKeyFlags() {
        this.leftPressed = false;
        this.rightPressed = false;
    }

    /**
     * Wraps around: with three commands, index 2 moves to 0. Nothing changes while no list is
     * open.
     */
    private void selectNext() {
        switch (this.activeSide) {
            case 0:
                if (!this.leftCommands.isEmpty()) {
                    this.selectedIndex = this.selectedIndex + 1 >= this.leftCommands.size() ? 0 : this.selectedIndex + 1;
                }
                break;
            case 1:
                if (!this.rightCommands.isEmpty()) {
                    this.selectedIndex = this.selectedIndex + 1 >= this.rightCommands.size() ? 0 : this.selectedIndex + 1;
                }
        }

    }

    /**
     * Wraps around: with three commands, index 0 moves to 2.
     */
    private void selectPrevious() {
        switch (this.activeSide) {
            case 0:
                if (!this.leftCommands.isEmpty()) {
                    this.selectedIndex = this.selectedIndex - 1 < 0 ? this.leftCommands.size() - 1 : this.selectedIndex - 1;
                }
                break;
            case 1:
                if (!this.rightCommands.isEmpty()) {
                    this.selectedIndex = this.selectedIndex - 1 < 0 ? this.rightCommands.size() - 1 : this.selectedIndex - 1;
                }
        }

    }

    private Command getSelectedLeft() {
        return this.selectedIndex < this.leftCommands.size() ? (Command) this.leftCommands.elementAt(this.selectedIndex) : null;
    }

    private Command getSelectedRight() {
        return this.selectedIndex < this.rightCommands.size() ? (Command) this.rightCommands.elementAt(this.selectedIndex) : null;
    }

    public synchronized final void clear() {
        this.leftCommands.removeAllElements();
        this.rightCommands.removeAllElements();
        this.clearKeyFlags();
        this.host.repaint();
    }

    final void draw(int x, int y, int width, int height) {
        this.host.repaintRect(x, y, width, height);
    }

    public final void addCommand(Command command) {
        if (command != null) {
            // A command whose type is neither side is not stored, though the host is still
            // repainted.
            if (command.isLeftSide()) {
                this.leftCommands.addElement(command);
            } else if (command.isRightSide()) {
                this.rightCommands.addElement(command);
            }

            this.host.repaint();
        }

    }

    public final boolean containsPoint(int x, int y, int width, int height) {
        Rectangle area = this.host;
        int left = area.x;
        int top = area.y;
        int right = area.x + area.width;
        int bottom = area.height + area.y;
        // Tests whether the given rectangle overlaps the host's area, with edges counting as
        // overlap. Example: a host at (0, 300) sized 240 by 20 and a query of (0, 0, 240, 320)
        // overlap, because 0 <= 240, 240 >= 0, 300 <= 320 and 320 >= 0.
        return left <= x + width && right >= x && top <= y + height && bottom >= y;
    }

    public final boolean onKeyEvent(BaseScreen owner, int keyCode, int action, byte eventType) {
        // Soft keys always go to handleSoftKey; every other key only matters while a list is open.
        boolean softKey = keyCode == leftKeyCode || keyCode == rightKeyCode;
        if (softKey) {
            return this.handleSoftKey(owner, keyCode, eventType);
        } else {
            switch (eventType) {
                case 0:
                    // While a list is open, every press is consumed: action 1 calls
                    // selectPrevious, 6 calls selectNext, 8 fires the selection, and any other
                    // action is swallowed.
                    switch (this.activeSide) {
                        case 0:
                            this.leftPressed = true;
                            switch (action) {
                                case 1:
                                    this.selectPrevious();
                                    return true;
                                case 6:
                                    this.selectNext();
                                    return true;
                                case 8:
                                    return this.fireCommand(owner, this.activeSide);
                            }
                            return true;
                        case 1:
                            this.rightPressed = true;
                            switch (action) {
                                case 1:
                                    this.selectPrevious();
                                    return true;
                                case 6:
                                    this.selectNext();
                                    return true;
                                case 8:
                                    return this.fireCommand(owner, this.activeSide);
                            }
                            return true;
                    }
                    break;
                case 1:
                    // A release is consumed only if a press was recorded on either side, and
                    // consuming it clears both flags. With no list open, a press returns false.
                    if (this.leftPressed || this.rightPressed) {
                        this.clearKeyFlags();
                        return true;
                    }
            }

            return false;
        }
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Removing also clears both key flags, so a press in progress is forgotten.
     */
    public synchronized final void removeCommand(Command command) {
        if (command != null) {
            if (command.isLeftSide()) {
                this.leftCommands.removeElement(command);
            } else if (command.isRightSide()) {
                this.rightCommands.removeElement(command);
            }

            this.clearKeyFlags();
            this.host.repaint();
        }

    }

    public final boolean onPointerEvent(BaseScreen owner, int x, int y, byte eventType) {
        if (this.host != null) {
            int barWidth;
            Command command;
            int barHeight;
            // Only an open list is hit-tested against its command entries. With no list open, the
            // switch falls straight through to the soft-key area checks at the end.
            switch (this.activeSide) {
                case -1:
                    break;
                case 0:
                    barWidth = 0;
                    barHeight = 0;
                    int leftCount = this.leftCommands.size();

                    // Entries stack upward from the host's top edge, with the last command lowest,
                    // and each tested rectangle covers all entries so far. Example: two left
                    // commands 20 tall test index 1 at y from host.y - 20 and index 0 from host.y
                    // - 40 with height 40. Index 1 is tested first, so a tap in the lower 20 picks
                    // it.
                    for (int index = leftCount - 1; index >= 0; --index) {
                        command = (Command) this.leftCommands.elementAt(index);
                        barWidth = Math.max(barWidth, command.measureWidth(this.host.font));
                        barHeight += command.measureHeight(this.host.font);
                        if (Rectangle.containsPoint(x, y, 0, this.host.y - barHeight, barWidth, barHeight)) {
                            this.selectIndex(index, this.leftCommands);
                            return this.fireCommand(owner, (byte) 0);
                        }
                    }

                    if (Rectangle.containsPoint(x, y, this.host.x, this.host.y, barWidth, barHeight)) {
                        return this.handleSoftKey(owner, leftKeyCode, eventType);
                    }
                    // 未命中左侧命令时继续检查右侧命令
                case 1:
                    int screenWidth = PlatformApp.getGameLoop().getScreenWidth();
                    barWidth = 0;
                    barHeight = 0;
                    int rightCount = this.rightCommands.size();

                    for (int index = rightCount - 1; index >= 0; --index) {
                        command = (Command) this.rightCommands.elementAt(index);
                        barWidth = Math.max(barWidth, command.measureWidth(this.host.font));
                        barHeight += command.measureHeight(this.host.font);
                        // Right entries are aligned to the screen's right edge, starting at
                        // screenWidth minus the widest entry so far.
                        if (Rectangle.containsPoint(x, y, this.host.x + screenWidth - barWidth, this.host.y - barHeight, barWidth, barHeight)) {
                            this.selectIndex(index, this.rightCommands);
                            return this.fireCommand(owner, (byte) 1);
                        }
                    }

                    if (Rectangle.containsPoint(x, y, screenWidth - barWidth, 0, barWidth, barHeight)) {
                        return this.handleSoftKey(owner, rightKeyCode, eventType);
                    }
                    break;
                default:
                    return false;
            }

            // A tap inside the host goes to the left soft key if it lies in the primary bounds, or
            // to the right soft key if it lies in the secondary bounds. Any other tap is not
            // handled.
            return this.host.isInside(x, y) ? (this.host.getBounds().isInside(x, y) ? this.handleSoftKey(owner, leftKeyCode, eventType) : (this.host.getSecondaryBounds().isInside(x, y) ? this.handleSoftKey(owner, rightKeyCode, eventType) : false)) : false;
        } else {
            return false;
        }
    }

    final void refresh() {
        this.host.repaint();
    }

    public final boolean isShowing() {
        return this.host.isVisible();
    }

    public final byte getActiveSide() {
        return this.activeSide;
    }

    public final boolean isLeftPressed() {
        return this.leftPressed;
    }

    public final boolean isRightPressed() {
        return this.rightPressed;
    }

    static {
        // This needs two comma-separated integers, left first; without the attribute, the built-in
        // pair is used. A value that Integer.parseInt rejects makes class initialization fail.
        String value = PlatformApp.getAttribute("Command-keycode");
        String[] parts = StringUtils.split(value == null ? "-6,-7" : value, ",");
        leftKeyCode = Integer.parseInt(parts[0]);
        rightKeyCode = Integer.parseInt(parts[1]);
    }
}
