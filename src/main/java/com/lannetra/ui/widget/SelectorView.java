/*
 * Draws one of three registry images by state: the selected image first, then the pressed one
 * while active, else the normal one. Each state's image name comes from the style, and any that
 * are absent are filled from the others. The content size is the largest width and the largest
 * height among the images.
 */
package com.lannetra.ui.widget;

import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;

/**
 * Image view that shows a different image for the normal, selected and
 * pressed states.
 */
public final class SelectorView extends BaseView2 {

	protected SelectorView(ResourceRegistry resources, Style attributes) {
		this(resources, "Selector", attributes);
	}

	private SelectorView(ResourceRegistry resources, String styleName, Style attributes) {
		super(resources, styleName, attributes);
	}
	
	/**
	 * These fields have no initializers because applyAttributes2 sets them during the superclass
	 * constructor, and an initializer would run afterwards and reset them.
	 */
	private String normalImage;
	private String selectedImage;
	private String pressedImage;

	private static String firstNonNull(String image0, String image1, String image2) {
		if (image0 != null)
			return image0;
		if (image1 != null)
			return image1;
		if (image2 != null)
			return image2;
		return null;
	}

	@Override
	protected final void measure(int maxWidth, int maxHeight) {
		// The limits passed in are ignored; the size is the maximum over the images found, or 0 by
		// 0 when none are found.
		maxWidth = 0;
		maxHeight = 0;
		javax.microedition.graphics.Image image = registry.getImage(selectedImage);
		if (image != null) {
			maxWidth = Math.max(0, image.getWidth());
			maxHeight = Math.max(0, image.getHeight());
		}
		image = registry.getImage(pressedImage);
		if (image != null) {
			maxWidth = Math.max(maxWidth, image.getWidth());
			maxHeight = Math.max(maxHeight, image.getHeight());
		}
		image = registry.getImage(normalImage);
		if (image != null) {
			maxWidth = Math.max(maxWidth, image.getWidth());
			maxHeight = Math.max(maxHeight, image.getHeight());
		}
		super.setContentWidth(maxWidth);
		super.setContentHeight(maxHeight);
		validate();
	}

	@Override
	protected final void applyAttributes2(Style attributes) {
		normalImage = attributes.getString("state_normal", null);
		selectedImage = attributes.getString("state_selected", null);
		pressedImage = attributes.getString("state_pressed", null);
		// With only state_pressed set, normal takes it, selected then takes normal, and all three
		// name one image. With only state_selected set, both of the others take it.
		normalImage = firstNonNull(normalImage, selectedImage, pressedImage);
		selectedImage = firstNonNull(selectedImage, normalImage, pressedImage);
		pressedImage = firstNonNull(pressedImage, selectedImage, normalImage);
	}

	@Override
	protected final void paintContent(javax.microedition.graphics.Graphics g) {
		javax.microedition.graphics.Image image;
		// Since press sets selected as well, the pressed image shows only when active is set
		// without selection, as through setActive.
		if (selected) {
			image = registry.getImage(selectedImage);
			if (image != null)
				g.drawImage(image, 0, 0, 0);
		} else if (active) {
			image = registry.getImage(pressedImage);
			if (image != null)
				g.drawImage(image, 0, 0, 0);
		} else {
			image = registry.getImage(normalImage);
			if (image != null)
				g.drawImage(image, 0, 0, 0);
		}
	}
}
