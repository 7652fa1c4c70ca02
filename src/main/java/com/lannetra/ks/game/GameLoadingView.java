/*
 * Loading screen that draws a logo and a progress bar, then either clears or shows a scrollable
 * error message. setState loads the images and computes the layout when the initializing state is
 * entered. setProgress sets the bar percentage, and paintContent draws what the current state
 * calls for. In the error state a back command appears and scroll input moves the text; initialize
 * then pops the view, releases resources and finishes the task.
 */
package com.lannetra.ks.game;

import com.lannetra.api.PlatformApp;
import com.lannetra.cache.RmsCache;
import com.lannetra.io.LannetraException;
import com.lannetra.ks.core.bridge.SpriteX;
import com.lannetra.ks.core.resource.ResourceManager;
import com.lannetra.launcher.Task;
import com.lannetra.log.Logger;
import com.lannetra.d.entity.Carrier;
import com.lannetra.d.entity.CarrierVisitor;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.d.geom.Fonts;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.gui.popup.PopupManager;
import com.lannetra.viewer.BaseScreen;
import com.lannetra.viewer.Command;

import javax.microedition.graphics.Font;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

/**
 * 游戏启动加载
 * 
 */
public final class GameLoadingView extends BaseScreen implements CarrierVisitor,
		EntityFilter {
	static {
		Logger.getLogger("GameViewer");
	}

	private static final int STATE_INITIALIZE = 10001;

	static final int STATE_READY = 10002;

	static final int STATE_UPDATE_ERROR = 10004;

	private int textHeight;

	/**
	 * Pixels the error text is shifted up; starts at 0 and changes in whole font lines.
	 */
	private int scrollOffset;

	private Command backButton;

	private SpriteX logoSprite;

	private Image logoImage;

	private int logoX;

	private int logoY;

	private int barX;

	private int barY;

	private Image frameImage;

	private Image fillImage;
	
	private Image bgImage;

	private int progress = 0;

	private Font font = Fonts.fontLarge;

	private int textColor = 0xFF0000;

	private int bgColor = 0xFFFFFF;

	private String errorText = "程序错误，请与客服联系!";

	private PopupManager popupManager = new PopupManager(getContainer());

	private Task task;

	private int state;

	private ResourceManager resources;

	public GameLoadingView(Task task, ResourceManager resources) {
		super();
		this.task = task;
		this.resources = resources;
		setState(STATE_INITIALIZE);
	}

	public final PopupManager getModel() {
		return popupManager;
	}

	public final void setState(int state) {
		// Setting the current state again does nothing, so images load only once per entry into a
		// state.
		if (this.state != state) {
			this.state = state;

			switch (state) {
			case STATE_INITIALIZE:
				try {
					frameImage = UIUtil
							.loadImage("/res/ui/gameloading/progressFrame.png");
					fillImage = UIUtil
							.loadImage("/res/ui/gameloading/progressFill.png");
					bgImage = UIUtil
					.loadImage("/res/ui/gameloading/progressBg.png");
					// The cached sprite logo is used only when both records exist and the image
					// version is not 0; otherwise the bundled image is used.
					boolean builtInLogo = !RmsCache.getInstance().isCached("ksp/logo.png")
										|| !RmsCache.getInstance().isCached("ksp/logo.sprite")
										|| "0".equals(RmsCache.getInstance().getEntry("ksp/logo.png").getVersion());
					if (builtInLogo) {
						logoImage = Image.createFromResource("/res/ui/gameloading/logo.png");
						// Example with a 320-pixel screen, a 60-pixel logo and a 20-pixel frame:
						// logoY is 53 and barY is 53+60+(187>>1)=206, which centres the bar below
						// the logo.
						logoX = (getWidth() - logoImage.getWidth()) >> 1;
						logoY = getHeight() / 6;
						barY = logoY
								+ logoImage.getHeight()
								+ ((getHeight() - logoY - logoImage.getHeight() - frameImage.getHeight()) >> 1);
					} else {
						logoSprite = new SpriteX(resources, "ksp/logo.sprite", "ksp/logo.png");
						logoX = (getWidth() - logoSprite.getWidth()) >> 1;
						logoY = 0;
						logoSprite.setPosition ( logoX , logoY);
						// Example with a 320-pixel screen, a 100-pixel sprite and a 20-pixel
						// frame: the bar sits three quarters of the way down the remaining 200, at
						// 250.
						barY = logoSprite.getHeight()
								+ (((getHeight() - logoSprite.getHeight() - frameImage.getHeight()) * 6) / 8);
					}
					
					// Subtraction binds before the shift, so a 240-pixel screen with a 200-pixel
					// frame gives 20.
					barX = getWidth() - frameImage.getWidth() >> 1;

				} catch (Exception e) {

				}
				break;
			case STATE_UPDATE_ERROR:
				setKeyListener(this);
				break;
			}
			repaintRegion(0, 0, getWidth(), getHeight());
		}
	}

	public final void setProgress(Object step) {
		switch (state) {
		case STATE_INITIALIZE:
			if (step instanceof Integer) {
				// Clamped to 0..100 with Doubles truncated, so 42.9 gives 42 and 150 gives 100.
				progress = Math.min(100, Math.max(0, ((Integer) step).intValue()));
			} else if (step instanceof Double) {
				progress = Math.min(100, Math.max(0, ((Double) step).intValue()));
			}else{
				throw new LannetraException("download status only accepts the parameter that formated with Integer or Double");
			}
			break;
		// In the ready state the call releases all images; the error state ignores it.
		case STATE_READY:
			logoSprite = null;
			logoImage = null;
			frameImage = null;
			fillImage = null;
			bgImage = null;
			break;
		}
	}

	public final void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	@Override
	public final boolean accept(Entity entity) {
		// Only idle entities scroll: a Y of 1 moves up one font line, never below 0, and 6 moves
		// down one line while text remains below the screen. Always returns true.
		if (entity.isIdle()) {
			switch (entity.getY()) {
			case 1:
				// 向上滚动
				if (scrollOffset > 0)
					scrollOffset = Math.max(0, scrollOffset
							- font.getHeight());
				break;
			case 6:
				// 向下滚动
				if (textHeight > getHeight()
						&& scrollOffset < (textHeight - getHeight()))
					scrollOffset += font.getHeight();
				break;
			}
		}
		return true;
	}

	@Override
	public final void visit(Carrier wrapper) {
		if (wrapper.getOwner() == backButton)
			ensureInitialized();
	}

	@Override
	protected final void paintContent(Graphics graphics) {
		switch (state) {
		case STATE_INITIALIZE:
			int tx, ty, tw, th, n, sx;
			// draw titlebar
			UIUtil.drawTitleBar(graphics,getWidth(),getHeight());
			// The sprite advances one frame on every repaint.
			if (logoImage != null) {
				graphics.drawImage(logoImage, logoX, logoY, 0);
			}else if(logoSprite!=null){
				logoSprite.paint(graphics);
				logoSprite.nextFrame();
			}

			// save the clip
			tx = graphics.getClipX();
			ty = graphics.getClipY();
			tw = graphics.getClipWidth();
			th = graphics.getClipHeight();

			// setup a new clip.
			graphics.setClip(barX, barY, frameImage.getWidth(), frameImage.getHeight());

			//draw progressBg
			int bgw=bgImage.getWidth();
			// Only whole background tiles are drawn, starting 4 pixels in: a 200-pixel frame with
			// 30-pixel tiles fits 6.
			n = (frameImage.getWidth() - 8) / bgw;
			int bgY = barY + (frameImage.getHeight() - bgImage.getHeight()) / 2;
			for (int i = 0; i < n; i++) {
				graphics.drawImage(bgImage, barX + 4 + bgw * i, bgY, 0);
			}

			// clip the progress rect
			graphics.setClip(barX + 4, barY + 4, frameImage.getWidth() - 8,
					frameImage.getHeight() - 8);

			// fill the image
			int fillWidth = progress * frameImage.getWidth() / 100;
			n = fillImage.getWidth();

			for (int i = 0, length = fillWidth / n; i < length; i++) {
				sx = i * n;
				if (sx + n <= frameImage.getWidth() - 8)
					graphics.drawImage(fillImage, sx + (barX + 4), barY + 4, 0);
				else {
					graphics.drawImage(fillImage, barX + 4
							+ frameImage.getWidth() - 8 - n, barY + 4, 0);
				}
			}

			// restore the clip
			graphics.setClip(barX, barY, frameImage.getWidth(), frameImage.getHeight());

			// draw the frame
			graphics.drawImage(frameImage, barX, barY, 0);

			// restore the clip
			graphics.setClip(tx, ty, tw, th);
			break;
		case STATE_READY:
			// The ready state drops the back command and paints black only while the container
			// holds components.
			if (backButton != null) {
				removeCommand(backButton);
				backButton = null;
			}

			if(getContainer().hasComponents()){
				graphics.setColor(0xFF000000);
				graphics.fillRect(0,0,getWidth(),getHeight());
			}
			break;
		case STATE_UPDATE_ERROR:
			// The back command is created on the first error paint, with this view as its
			// listener.
			if (backButton == null) {
				backButton = new Command("返回", (byte) 1);
				addCommand(backButton);
				setCommandListener(this);
			}

			graphics.setColor(bgColor);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			
			// The shift is undone after drawing, and the drawn height sets the scrolling limit
			// used in accept.
			graphics.translate(0.0F, -scrollOffset);

			int w = getWidth() - 8;
			textHeight =UIUtil.drawWrappedText(graphics, errorText, textColor, font, w);
			
			
			graphics.translate(0.0F, scrollOffset);
			break;
		}
	}

	@Override
	protected final void initialize() {
		PlatformApp.getGameLoop().popView(this);
		if(popupManager!=null){
			popupManager.dismiss();
			popupManager=null;
		}
		frameImage = null;
		fillImage = null;
		bgImage=null;

		backButton = null;
		font = null;

		errorText = null;

		System.gc();

		// Only the error state finishes the task; clearing the field first keeps finish from
		// running twice.
		if (state == STATE_UPDATE_ERROR && task != null) {
			Task p = task;
			task = null;
			p.finish();
		}
		task = null;
	}

}
