/*
 * Creates popups for a Scene and remembers the last one it showed in current, so opening a new
 * popup or calling dismiss first takes the previous one off the scene. Loading popups reuse two
 * step images that are loaded from resources on first use and then kept. Message popups are sized
 * from the wrapped text and clamped to the scene. Each show method builds the screen, optionally
 * attaches commands and a listener, and adds the screen to the scene.
 */
package com.lannetra.gui.popup;

import com.lannetra.api.PlatformApp;
import com.lannetra.d.entity.CarrierVisitor;
import com.lannetra.d.geom.Fonts;
import com.lannetra.viewer.Command;
import com.lannetra.viewer.Scene;
import com.lannetra.viewer.ViewComponent;
import com.lannetra.log.StringUtils;

import java.util.Vector;

import javax.microedition.graphics.Font;
import javax.microedition.graphics.Image;

/**
 * 弹窗管理器
 * 用于管理各种弹窗和提示
 */
public final class PopupManager {

	private Image stepImage;
	private Image stepOnImage;
	private Scene scene;
	private LoadingScreen current;

	public PopupManager(Scene scene) {
		this.scene = scene;
	}

	private LoadingScreen createStepScreen(int duration) {
		// This only removes the old screen from the scene; current is overwritten just below.
		if (current != null) {
			scene.removeComponent(current);
		}

		try {
			// If loading throws, the error is printed and the image field stays null, so a later
			// call tries to load it again.
			if (stepImage == null) {
				stepImage = Image.createFromResource("/res/ui/gameloading/step.png");
			}
			if (stepOnImage == null) {
				stepOnImage = Image.createFromResource("/res/ui/gameloading/step_on.png");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		current = new LoadingScreen(new Image[]{stepImage, stepOnImage}, duration);
		return current;
	}

	private LoadingScreen createMessageScreen(String message, int maxWidth) {
		final Font font = Fonts.fontSmall;
		dismiss();
		// The wrapped lines are only used to size the box; the label receives the full, unwrapped
		// message.
		Vector lines = StringUtils.wrapText(message, font,
			maxWidth - 1 - PlatformApp.getResources().getInt("scrollbar:barsize"), 20);
		String[] lineArray = new String[lines.size()];
		lines.copyInto(lineArray);

		int maxLineWidth = 0;
		int totalHeight = 0;
		for (int i = 0; i < lineArray.length; i++) {
			maxLineWidth = Math.max(maxLineWidth, font.stringWidth(lineArray[i]));
			// Each line counts its height plus 3. Example: three lines with font.getHeight() of 12
			// give 45, so the box is 65 tall.
			totalHeight += font.getHeight() + 3;
		}

		int containerWidth = maxLineWidth + 21;
		int containerHeight = totalHeight + 20;
		// Height is clamped separately from width: a box taller than the scene becomes the scene
		// height minus 4.
		if (scene != null && containerHeight > scene.getHeight()) {
			containerHeight = scene.getHeight() - 4;
		}

		// Example: a widest line of 150 and a bar size of 6 give 171 + 6 = 177, which a scene 176
		// wide cuts to 176.
		int finalWidth = containerWidth + PlatformApp.getResources().getInt("scrollbar:barsize");
		if (scene != null && finalWidth > scene.getWidth()) {
			finalWidth = scene.getWidth();
		}

		current = new LoadingScreen(finalWidth, containerHeight, font);
		current.addMessage(message);
		current.show();
		return current;
	}

	public final ViewComponent showLoading(int duration, Command command, CarrierVisitor listener) {
		ViewComponent viewComponent = createStepScreen(duration);
		if (command != null) {
			viewComponent.addCommand(command);
			viewComponent.setCommandListener(listener);
		}
		scene.addComponent(viewComponent);
		return viewComponent;
	}

	public final ViewComponent showMessage(String message, Command command, CarrierVisitor listener) {
		ViewComponent viewComponent = createMessageScreen(message, scene.getWidth());
		if (command != null) {
			viewComponent.addCommand(command);
			viewComponent.setCommandListener(listener);
		}
		scene.addComponent(viewComponent);
		return viewComponent;
	}

	public final ViewComponent showMessageWithCommands(String message, Command[] commands, CarrierVisitor listener) {
		ViewComponent viewComponent = createMessageScreen(message, scene.getWidth());
		for (int i = 0; i < commands.length; i++) {
			viewComponent.addCommand(commands[i]);
		}
		// Unlike the other show methods, this sets the listener unconditionally.
		viewComponent.setCommandListener(listener);
		scene.addComponent(viewComponent);
		return viewComponent;
	}

	public final void dismiss() {
		if (current != null) {
			scene.removeComponent(current);
			current = null;
		}
	}
}
