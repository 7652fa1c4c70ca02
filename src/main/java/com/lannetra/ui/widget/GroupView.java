/*
 * Bare container view: it reads no extra style keys, paints no content of its own and does nothing
 * on clearRendering. positionView accepts each child without moving it and returns true. measure
 * takes the container's valid width or height for -1 (fill parent) and the stated size otherwise,
 * then marks the group valid.
 */
package com.lannetra.ui.widget;

import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;
import javax.microedition.graphics.Graphics;

public final class GroupView extends ViewGroup {

    public GroupView(final ResourceRegistry pool) {
        this(pool, null);
    }

    public GroupView(final ResourceRegistry pool, final Style attrs) {
        this(pool, "CustomView", attrs);
    }

    private GroupView(final ResourceRegistry pool, final String tag, final Style attrs) {
        super(pool, tag, attrs);
    }

    @Override
    protected final void applyAttributes2(final Style attributes) {
    }

    @Override
    protected final void measure(final int w, final int h) {
        if (state.width == -1) {
            setWidth(container.getValidWidth());
        } else {
            super.setWidth(state.width);
        }

        if (state.height == -1) {
            setHeight(container.getValidHeight());
        } else {
            super.setHeight(state.height);
        }
        // Measuring also marks the group valid.
        validate();
    }

    @Override
    protected final void paintContent(final Graphics g) {
    }

    @Override
    public final void clearRendering() {
    }

    @Override
    public final boolean positionView(final BaseView2 child) {
        return true;
    }

}
