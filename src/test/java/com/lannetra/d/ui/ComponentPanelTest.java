/*
 * Tests focus, key, pointer, scrolling and painting behaviour of ComponentPanel, ItemContainer and
 * Container. FormScreen hosts one panel inside a pushed viewer screen and forwards key and pointer
 * events to it, so the first two tests go through the viewer's input path. The rest build bare
 * panels with the panel() and buttons() helpers and call handleInput and handlePointer directly.
 * Each screen test pushes its screen, paints a frame before sending input, and pops the screen in
 * finally.
 */
package com.lannetra.d.ui;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.api.PlatformApp;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.d.entity.Position;
import com.lannetra.d.entity.PositionFilter;
import com.lannetra.gui.layout.VerticalLayout;
import com.lannetra.viewer.BaseScreen;
import com.lannetra.viewer.ViewerManager;
import com.lannetra.viewer.ViewerTestSupport;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.graphics.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentPanelTest {

    /** A screen hosting one form the way LoginScreen does: input goes to the panel. */
    static final class FormScreen extends BaseScreen implements EntityFilter, PositionFilter {
        final ComponentPanel form;
        final Button one = new Button(100, "One");
        final Button two = new Button(100, "Two");
        /**
         * Each button listener appends its name here, so the order and number of fired actions can
         * be asserted.
         */
        final List<String> actions = new ArrayList<>();

        FormScreen() {
            super();
            form = new ComponentPanel(getContainer(), 200, 200);
            VerticalLayout layout = new VerticalLayout(form.getBarSize());
            layout.setSpacing(5);
            form.setLayout(layout);
            one.setListener((w, action) -> actions.add("one"));
            two.setListener((w, action) -> actions.add("two"));
            // Items are added before layout() and focus is set after it; focusFirstVisible leaves
            // the first button focused, so one down key reaches the second.
            form.setFocusItem(one);
            form.setFocusItem(two);
            form.layout();
            form.focusFirstVisible();
            // The screen itself is the key and pointer listener, and its accept overloads hand
            // each event to the panel and return whether the panel used it.
            setKeyListener(this);
            setPointerListener(this);
        }

        @Override
        public boolean accept(Entity e) {
            return form.handleInput(e);
        }

        @Override
        public boolean accept(Position p) {
            return form.handlePointer(p);
        }

        @Override
        protected void paintContent(Graphics g) {
            form.paint(g);
        }

        @Override
        protected void initialize() {
        }
    }

    @Test
    public void keysMoveTheFocusAndReachTheFocusedButton() {
        ViewerManager viewer = ViewerTestSupport.init();
        FormScreen screen = new FormScreen();
        viewer.pushScreen(screen);
        try {
            ViewerTestSupport.paintFrame();
            ViewerTestSupport.key(20); // down: focus the second button
            assertEquals(screen.two, screen.form.getFocusedItemView());
            ViewerTestSupport.key(23); // select
            assertEquals(List.of("two"), screen.actions);
        } finally {
            // Popping in finally keeps a failed test from leaving the screen on the viewer for the
            // next one.
            viewer.popView(screen);
        }
    }

    @Test
    public void tapOnAButtonFiresItsAction() {
        ViewerManager viewer = ViewerTestSupport.init();
        FormScreen screen = new FormScreen();
        viewer.pushScreen(screen);
        try {
            ViewerTestSupport.paintFrame();
            // The button's position is added to the panel origin, and the +5 and +2 offsets place
            // the tap just inside the second button's top-left corner.
            int x = screen.form.x + screen.two.x + 5;
            int y = screen.form.y + screen.two.y + 2;
            ViewerTestSupport.tap(x, y);
            assertEquals(List.of("two"), screen.actions);
        } finally {
            viewer.popView(screen);
        }
    }

    /** A 200 px wide panel over the buttons, in one column unless a layout is given. */
    private static ComponentPanel panel(int height, com.lannetra.gui.layout.LayoutItem layout, Button... items) {
        ComponentPanel panel = new ComponentPanel(0, 0, 200, height, 1);
        // A null layout selects a VerticalLayout sized with the panel's bar size, matching how
        // FormScreen builds its form.
        panel.setLayout(layout == null ? new VerticalLayout(panel.getBarSize()) : layout);
        for (Button b : items)
            panel.setFocusItem(b);
        panel.layout();
        panel.focusFirstVisible();
        return panel;
    }

    private static Button[] buttons(int n) {
        Button[] items = new Button[n];
        for (int i = 0; i < n; i++)
            items[i] = new Button(40, "B" + i);
        return items;
    }

    @Test
    public void arrowKeysReachTouchingAndPreviousItems() {
        ViewerTestSupport.init();
        Button[] pair = buttons(2);
        ComponentPanel row = panel(200, new com.lannetra.gui.layout.TableLayout(1, 2), pair);
        row.handleInput(new Entity(22, 5, (byte) 0)); // right: the button touching the first
        assertEquals(pair[1], row.getFocusedItemView());

        PlatformApp.getResources().load("/res/ui/stylesheet.css"); // the app's scroll step
        Button[] list = buttons(8);
        // At 60 px high, this panel holds the eight-button list that the left-key fallback below
        // treats as scrolling.
        ComponentPanel scrolled = panel(60, null, list);
        scrolled.handleInput(new Entity(20, 6, (byte) 0)); // down
        assertEquals(list[1], scrolled.getFocusedItemView());
        // left, with nothing to the left in a scrolling list, falls back to the previous item
        scrolled.handleInput(new Entity(21, 2, (byte) 0));
        assertEquals(list[0], scrolled.getFocusedItemView());
    }

    @Test
    public void dragsPastHalfTheViewEndWhereTheContentWasDragged() {
        ViewerTestSupport.init();
        ComponentPanel panel = panel(60, null, buttons(8));
        // from 50 px down the list, drag back 40 px (more than half the view, still in range)
        panel.scrollOffset = -50;
        panel.handlePointer(new Position(50, 10, (byte) 0));
        panel.handlePointer(new Position(50, 50, (byte) 2));
        panel.handlePointer(new Position(50, 50, (byte) 1));
        assertEquals(-10, panel.getScrollOffset());

        // a fast swipe whose first move is already past the overscroll limit drags to the limit
        panel = panel(60, null, buttons(8));
        // On a fresh panel the same 40 px move comes in one step, and the offset is capped at 30
        // instead of reaching 40.
        panel.handlePointer(new Position(50, 10, (byte) 0));
        panel.handlePointer(new Position(50, 50, (byte) 2));
        assertEquals(30, panel.getScrollOffset());
    }

    @Test
    public void itemContainerFocusesTheFirstWidgetAndTheOneNearestADrag() {
        ViewerTestSupport.init();
        ItemContainer box = new ItemContainer(200, 200);
        Button[] items = buttons(2);
        box.addItem(items[0]);
        box.addItem(items[1]);
        // The container starts with no focused item, so the first forward key lands on the first
        // widget.
        box.accept(new Entity(20, 6, (byte) 0)); // forward from a new container
        assertEquals(items[0], box.getFocusedItem());
        // a drag over the first widget's lowest row is nearest to the first widget's centre
        box.accept(new Position(5, items[0].y + items[0].getHeight() - 1, (byte) 2));
        assertEquals(items[0], box.getFocusedItem());
    }

    @Test
    public void containerPaintsItsChildrenAtTheirOffsets() {
        ViewerTestSupport.init();
        final float[] at = new float[2];
        // The child records the graphics translation it is painted with, which shows where the
        // container moved the origin before painting it.
        Component child = new Component() {
            @Override
            protected void paint(Graphics g) {
                at[0] = g.getTranslateX();
                at[1] = g.getTranslateY();
            }
        };
        child.setBounds(10, 20, 30, 40);
        Container box = new Container();
        box.add(child);
        box.paint(javax.microedition.graphics.Image.createImage(100, 100).getGraphics());
        // The container translates by the child's bounds origin (10, 20) before calling its paint,
        // and the delta of 0 demands an exact match.
        assertEquals(10f, at[0], 0f);
        assertEquals(20f, at[1], 0f);
    }
}
