package com.lannetra.ui.widget;

import com.lannetra.ks.core.bridge.SpriteX;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;

/**
 * Sprite view.
 */
public final class SpriteView extends BaseView2 {

	/**
	 * Sprite state numbers for the three modes. Each defaults to 0 when the style leaves it unset.
	 */
	private int normalState;
	private int selectedState;
	private int pressedState;

	private String spxPath;
	private String imagePath;

	private SpriteX sprite;

	public SpriteView(ResourceRegistry registry, Style attributes) {
		this(registry, "Sprite", attributes);
	}

	private SpriteView(ResourceRegistry registry, String styleName, Style attributes) {
		super(registry, styleName, attributes);
	}

	public final SpriteX getSprite() {
		return sprite;
	}

	@Override
	protected final void measure(int maxWidth, int maxHeight) {
		// The sprite is loaded on the first measure after creation or setSource, and then kept. A
		// null result leaves it null, so the next measure tries again.
		if (sprite == null)
			sprite = registry.getSprite(spxPath, imagePath);
		int contentWidth = 0;
		int contentHeight = 0;
		// With no sprite, wrap mode uses a content size of 0.
		if (sprite != null) {
			contentWidth = Math.max(0, sprite.getWidth());
			contentHeight = Math.max(0, sprite.getHeight());
		}
		// -1: fill the available size, -2: wrap the content
		if (state.width == -1) {
			setWidth(maxWidth);
		} else if (state.width == -2) {
			setContentWidth(contentWidth);
		} else {
			setWidth(state.width);
		}
		if (state.height == -1) {
			setHeight(maxHeight);
		} else if (state.height == -2) {
			setContentHeight(contentHeight);
		} else {
			setHeight(state.height);
		}
		super.validate();
	}

	public final void setSprite(SpriteX sprite) {
		this.sprite = sprite;
	}

	/**
	 * Sets the sprite source file paths and the sprite states used for the
	 * normal, selected and pressed modes respectively.
	 * 
	 * @param spxPath
	 *            SPX source file path.
	 * @param imagePath
	 *            Sprite image data file path.
	 * @param normalState
	 *            Used to show this view for normal mode.
	 * @param selectedState
	 *            Used to show this view while selected.
	 * @param pressedState
	 *            Used to show this view while pressed.
	 */
	public final void setSource(String spxPath, String imagePath, int normalState, int selectedState, int pressedState) {
		// The values go into the view's style, not straight into fields. refresh reapplies the
		// style through applyAttributes2, which refills the fields. The sprite held is dropped, so
		// the next measure loads it from the new paths.
		sprite = null;
		Style attributes = getAttributes();
		attributes.setString("spx", spxPath, false);
		attributes.setString("img", imagePath, false);
		attributes.setInt("state_normal", normalState, false);
		attributes.setInt("state_selected", selectedState, false);
		attributes.setInt("state_pressed", pressedState, false);
		super.refresh();
	}

	@Override
	protected final void applyAttributes2(Style attributes) {
		spxPath = attributes.getString("spx", null);
		imagePath = attributes.getString("img", null);
		normalState = attributes.getInt("state_normal", 0);
		selectedState = attributes.getInt("state_selected", 0);
		pressedState = attributes.getInt("state_pressed", 0);
	}

	@Override
	protected final void paintContent(javax.microedition.graphics.Graphics g) {
		if (sprite != null) {
			// The state is switched only when it differs from the current one. update and draw run
			// on every paint.
			int state = sprite.getAction();
			if (selected) {
				if (state != selectedState)
					sprite.setAction(selectedState);
			} else if (active) {
				if (state != pressedState)
					sprite.setAction(pressedState);
			} else {
				if (state != normalState)
					sprite.setAction(normalState);
			}
			sprite.update();
			sprite.paint(g);
		}
	}
}
