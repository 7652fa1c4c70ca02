package com.lannetra.d.ui;

import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.d.entity.Position;
import com.lannetra.d.entity.PositionFilter;
import com.lannetra.d.geom.Point2;
import com.lannetra.gui.layout.LayoutItem;
import com.lannetra.gui.layout.VerticalLayout;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.graphics.Graphics;

/**
 * Holds a list of widgets, lays them out and moves the focus among them.
 */
public final class ItemContainer implements EntityFilter, PositionFilter {
    protected Vector items = new Vector();
    protected LayoutItem layout;
    /**
     * Index into items of the focused widget. It starts at -1, clearFocus, removeItem and clear set
     * it back to -1, and getFocusedItem then returns null.
     */
    private int focusIndex = -1;
    private Point2 origin = new Point2(0, 0);
    private int width, height;

    public ItemContainer(int width, int height) {
        this(width, height, (byte) 0);
    }

    private ItemContainer(int width, int height, byte type) {
        this.width = width;
        this.height = height;
        layout = new VerticalLayout(this.width);
        layout.setBounds(0, 0, this.width, 0);
    }

    /**
     * low level drawing function
     * @param g       Graphic
     * @param widget Widget
     */
    public final static void paintItem(Graphics g, Widget widget) {
        if (widget.visible) widget.paint(g);
    }

    private boolean moveFocus(int offset) {
        // Reduces the step to one index in its direction, so 3 becomes 1 and -5 becomes -1. The
        // offset must not be zero.
        offset = offset * 1 / Math.abs(offset);
        int[] rc = findFocusableItem(offset);
        if (rc[0] != 0) {
            int from = focusIndex;
            focusIndex = rc[1];
            changeFocus(from, focusIndex);
            return true;
        }
        return false;
    }

    //find nearest focusable item,checking forward for first found item
    //return :[index for 0:false 1:true] and also found item's index
    private int[] findFocusableItem(int offset) {
        Widget theItem;
        int[] rc = {0, -1};
        // The scan starts next to the current focus and skips unfocusable widgets. With focusIndex
        // -1, a forward search begins at index 0 and a backward one finds nothing.
        int index = focusIndex;
        while (true) {
            if (index + offset < 0 || index + offset >= items.size()) break;
            theItem = (Widget) items.elementAt(index + offset);
            if (theItem.isFocusable()) {
                rc[0] = 1;
                rc[1] = index + offset;
                break;
            }
            index += offset;
        }
        return rc;
    }

    private void changeFocus(int oldIndex, int newIndex) {
        // An empty container sends no events. An out-of-range old index, such as -1, gets no blur,
        // and neither does a widget that keeps the focus.
        if (!items.isEmpty()) {
            Widget oldItem = (oldIndex < 0 || oldIndex >= items.size()) ? null : (Widget) items.elementAt(oldIndex);
            Widget newItem = (newIndex < 0 || newIndex >= items.size()) ? null : (Widget) items.elementAt(newIndex);
            if (oldItem != null && oldItem != newItem) oldItem.onBlur();
            newItem.onFocus();
        }
    }

    public final Widget getFocusedItem() {
        return getItem(focusIndex);
    }

    public final Widget getItem(int index) {
        return (index < 0 || index >= items.size()) ? null : (Widget) items.elementAt(index);
    }

    public final Widget getItemByName(String name) {
        if (name == null || items.isEmpty()) return null;
        //very slow search method
        Widget rc = null, tmp;
        // Searching from the end means that, of several widgets with the same name, the one added
        // last is returned.
        int i = items.size() - 1;
        for (; i >= 0; i--) {
            tmp = (Widget) items.elementAt(i);
            if (name.equals(tmp.getName())) {
                rc = tmp;
                break;
            }
        }
        return rc;
    }

    public final void clearFocus() {
        focusIndex = -1;
    }

    public final void translateItems(int offsetx, int offsety) {
        Widget c;
        for (int i = 0; i < items.size(); i++) {
            c = (Widget) items.elementAt(i);
            c.setLocation(c.x + offsetx, c.y + offsety);
        }
    }

    /*
     * add the item to our items and lay it out
     */
    public final void addItem(Widget t) {
        // The name is the item count before adding, which is the new widget's index, so the third
        // widget added is named "2". Layout runs before the widget joins items.
        t.setName(items.size() + "");//the index is used as name
        if (layout != null) layout.layout(t);
        items.addElement(t);
    }

    /**
     * set the focus item ,and send blur and focus events to old item and new one
     * @param oldItem Widget
     * @param newItem Widget
     */
    protected final void setFocusItem(Widget oldItem, Widget newItem) {
        // Re-focusing the same widget sends nothing. Otherwise action 3 goes to the old widget and
        // 2 to the new one, and focusIndex becomes the new widget's position in items, or -1 if it
        // is absent.
        if (oldItem == newItem) return;
        if (oldItem != null) oldItem.handleAction(oldItem, 3); // blur
        newItem.handleAction(newItem, 2); // focus
        focusIndex = items.indexOf(newItem);
    }

    /**
     * set the layout used when items are added or laid out again
     * @param layout LayoutItem
     */
    public final void setLayout(LayoutItem layout) {
            this.layout = layout;
    }

    @Override
    public final boolean accept(Entity c) {
        // The focused widget's handler gets the event first, then the widget itself. Only if both
        // decline and the entity is idle does the focus move: codes 1 and 2 move it backward, 5
        // and 6 forward.
        switch (c.getY()) {
            case 1:
            case 2: {
                Widget focused = getFocusedItem();
                // With nothing focused, a backward move never finds an item and a forward move
                // takes the first focusable one. Either way the event counts as unconsumed.
                if (focused == null) {
                    if (c.isIdle() && moveFocus(-1)) setFocusItem(focused, getFocusedItem());
                    return false;
                }
                if (focused.handler != null && focused.handler.accept(c)) return true;
                //send message to focused item
                if (focused.handleInput(c)) return true;
                //move the focus to the nearest focusable item before the focused one
                if (c.isIdle() && moveFocus(-1)) setFocusItem(focused, getFocusedItem());
                break;
            }
            case 5:
            case 6: {
                Widget focused = getFocusedItem();
                if (focused == null) {
                    if (c.isIdle() && moveFocus(1)) setFocusItem(focused, getFocusedItem());
                    return false;
                }
                if (focused.handler != null && focused.handler.accept(c)) return true;
                //send message to focused item
                if (focused.handleInput(c)) return true;
                //move the focus to the nearest focusable item after the focused one
                if (c.isIdle() && moveFocus(1)) setFocusItem(focused, getFocusedItem());
                break;
            }
            case 8:
                Widget focused = getFocusedItem();
                if (focused == null) return false;
                if (focused.handler != null && focused.handler.accept(c)) return true;
                //send message to focused item
                if (focused.handleInput(c)) return true;
                // An unconsumed code 8 becomes action 0 when the entity is idle and action 1
                // otherwise.
                return c.isIdle() ? focused.handleAction(focused, 0) : focused.handleAction(focused, 1);
        }
        return false;
    }

    @Override
    public final boolean accept(Position f) {
        if (f.isPressed() || f.isReleased()) {
            Point2 cache = f.toPoint();
            int fx = cache.x - origin.x;
            int fy = cache.y - origin.y;
            Widget entry;
            //if the focus drawable item is changed,send msg.on_blur to it,send msg.on_focus to entry
            //also save the focus drawable item index
            for (int i = 0, size = items.size(); i < size; i++) {
                entry = (Widget) items.elementAt(i);
                if (entry.isInside(fx, fy)) {
                    return handlePointerOn(entry, f);
                }
            }
        } else if (f.isDragged()) {
            //find nearest item
            //if the focus drawable item is changed,send msg.on_blur to it,send msg.on_focus to entry
            //also save the focus drawable item index
            Point2 cache = f.toPoint();
            Vector list = items;
            Widget entry;
            int fx = cache.x - origin.x;
            int fy = cache.y - origin.y;
            int delta = Integer.MAX_VALUE, tmp;
            int nearest = 0;
            for (int i = 0, size = list.size(); i < size; i++) {
                entry = (Widget) list.elementAt(i);
                if (entry.isFocusable()) {
                    int dx = fx - (entry.x + (entry.getWidth() >> 1));
                    int dy = fy - (entry.y + (entry.getHeight() >> 1));
                    // Squared distances rank the same as true distances without a square root. For
                    // example, dx 3 and dy 4 give 25.
                    tmp = dy * dy + dx * dx;
                    if (tmp < delta) {
                        delta = tmp;
                        nearest = i;
                    }
                }
            }
            if (nearest >= 0 && nearest < items.size()) {
                int tmp2 = focusIndex;
                focusIndex = nearest;
                if (tmp2 != focusIndex) changeFocus(tmp2, focusIndex);
            }
        }
        return false;
    }

    protected final boolean handlePointerOn(Widget entry, Position f) {
        if (entry == null) return false;
        // The widget may consume the pointer itself. Otherwise, only on isReleased is action 4
        // tried, and the focus moves only if that action returns true.
        if (entry.handlePointer(f)) return true;
        if (f.isReleased()) if (entry.handleAction(entry, 4)) setFocusItem(getFocusedItem(), entry);
        return false;
    }

    public final int indexOf(Widget t) {
        return t == null || items.isEmpty() ? -1 : items.indexOf(t);
    }

    public final LayoutItem getLayout() {
        return layout;
    }

    public final void relayoutItems(int offsetx, int offsety) {
        // The layout is reset first so that every widget is laid out again in list order, each
        // right after its own shift.
        if (layout != null) layout.resetAll();
        Widget c;
        for (int i = 0, size = items.size(); i < size; i++) {
            c = (Widget) items.elementAt(i);
            c.shift(offsetx, offsety);
            if (layout != null) layout.layout(c);
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int focusItem(Widget t) {
        int rc = indexOf(t);
        if (rc >= 0) setFocusItem(getFocusedItem(), t);
        return rc;
    }

    public final int getHeight() {
        return height;
    }

    public final void removeItem(Widget t) {
        if (items.contains(t)) {
            // Later indices shift down after a removal, so the focus is cleared rather than left
            // on a different widget.
            if (items.removeElement(t)) focusIndex = -1;
        }
    }

    public final void clear() {
        if (!items.isEmpty()) {
            items.removeAllElements();
        }
        focusIndex = -1;
    }

    public final int getFocusIndex() {
        return focusIndex;
    }

    public final boolean moveNext() {
        return moveFocus(1);
    }

    public final boolean movePrevious() {
        return moveFocus(-1);
    }

    public final int size() {
        return items.size();
    }

    public final Enumeration elements() {
        return items.elements();
    }

}
