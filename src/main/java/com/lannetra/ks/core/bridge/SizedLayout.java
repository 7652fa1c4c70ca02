/*
 * A ViewComponent with only a position and size, whose initialize does nothing; VMWindow uses it
 * as the canvas it binds to the scene.
 */
package com.lannetra.ks.core.bridge;

import com.lannetra.viewer.ViewComponent;

final class SizedLayout extends ViewComponent {

	protected SizedLayout(int width, int height) {
		super(width, height);
	}

	public SizedLayout(int left, int top, int width, int height) {
		super(left, top, width, height);
	}

    @Override
    protected final void initialize() {
    }

}
