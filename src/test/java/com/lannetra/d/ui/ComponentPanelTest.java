package com.lannetra.d.ui;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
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
        final List<String> actions = new ArrayList<>();

        FormScreen() {
            super();
            form = new ComponentPanel(getContainer(), 200, 200);
            VerticalLayout layout = new VerticalLayout(form.getBarSize());
            layout.setSpacing(5);
            form.setPainterItem(layout);
            one.setListener((w, action) -> actions.add("one"));
            two.setListener((w, action) -> actions.add("two"));
            form.setFocusItem(one);
            form.setFocusItem(two);
            form.layout();
            form.focusFirstVisible();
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
        viewer.handlePointer(screen);
        try {
            ViewerTestSupport.paintFrame();
            ViewerTestSupport.key(20); // down: focus the second button
            assertEquals(screen.two, screen.form.getFocusedItemView());
            ViewerTestSupport.key(23); // select
            assertEquals(List.of("two"), screen.actions);
        } finally {
            viewer.popView(screen);
        }
    }

    @Test
    public void tapOnAButtonFiresItsAction() {
        ViewerManager viewer = ViewerTestSupport.init();
        FormScreen screen = new FormScreen();
        viewer.handlePointer(screen);
        try {
            ViewerTestSupport.paintFrame();
            int x = screen.form.x + screen.two.x + 5;
            int y = screen.form.y + screen.two.y + 2;
            ViewerTestSupport.tap(x, y);
            assertEquals(List.of("two"), screen.actions);
        } finally {
            viewer.popView(screen);
        }
    }
}
