/*
 * Splash canvas that loads four images from a resolution-specific directory, builds the "anykey"
 * SpriteX on the owning SplashScreen, and lays the images out vertically by screen height. Each
 * paint fills the background, draws the static images, creates the SplashScreen's PopupManager on
 * the first paint and advances the sprite. SplashScreen.run waits for that menu before logging in.
 * initialize pops the canvas, drops its images and finishes the splash task.
 */
package com.lannetra.launcher;

import com.lannetra.api.PlatformApp;
import com.lannetra.ks.core.bridge.SpriteX;
import com.lannetra.ks.core.resource.ResourceManager;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.EntityFilter;
import com.lannetra.d.entity.Position;
import com.lannetra.d.entity.PositionFilter;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.gui.popup.PopupManager;
import com.lannetra.viewer.BaseScreen;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

/**
 * Splash screen canvas.
 */
final class SplashCanvas extends BaseScreen implements EntityFilter, PositionFilter {

    /**
     * Reference of screen for holding sprite.
     */
    private SplashScreen screen;

    /**
     * Images to be rendered.
     */
    private Image[] images;

    /**
     * Index of sprite.
     */
    private byte spriteIndex = 1;

    /**
     * Index of product.
     */
    private byte productIndex = 2;

    /**
     * Index of title.
     */
    private byte titleIndex = 3;

    /**
     * Image index and position of each image.
     */
    private int[][] posis;

    /**
     * Constructs Splash Canvas with screen.
     */
    public SplashCanvas(final SplashScreen screen) {
        super();
        this.screen = screen;
        //Initialize images
        final String[] list = new String[] { "people", "anykey", "product", "title" };

        // Image order matters: index 0 is the people image, and spriteIndex, productIndex and
        // titleIndex point into this same list.
        images = new Image[list.length];
        String prefix = "/res/splash/" + screen.resolutionDir;

        for (int i = 0; i < list.length; i++)
            images[i] = UIUtil.loadImage(prefix + list[i]);
        //Initialize sprite
        final ResourceManager resourcemanager = new ResourceManager(null);
        // The sprite is stored on the screen rather than here, because SplashScreen's login
        // callbacks change its frame.
        screen.sprite = new SpriteX(resourcemanager, prefix + "anykey.sprite", images[spriteIndex]);
        //Initialize position
        setKeyListener(this);
        setPointerListener(this);

        int width = this.getWidth();
        int height = this.getHeight();
        int pageFooterHeight = 0;  // height for page footer
        // Footer margin by height: up to 320 gets 0, 321 to 479 gets 10, and 480 and above gets
        // 40.
        if (height > 320 && height < 480) {
            pageFooterHeight = 10;
        } else if (height >= 480) {
            pageFooterHeight = 40;
        }

        int titleY = 10 + pageFooterHeight;
        // align layout vertically
        int productY = height - 18 - pageFooterHeight ;
        int spriteY = productY - 20;
        
        int peopleStartY = titleY + images[titleIndex].getHeight();
        int peopleSpace = spriteY - titleY - images[titleIndex].getHeight();
        // The people image is centered in the gap between the bottom of the title and spriteY. If
        // it does not fit, it is shifted up by the overflow so that its bottom meets spriteY.
        // Example: a 100-pixel gap and an 80-pixel image start it 10 pixels below the title.
        if (peopleSpace < images[0].getHeight()) {
            peopleStartY = peopleStartY - (images[0].getHeight() - peopleSpace);                    
        } else {
            peopleStartY = peopleStartY + (peopleSpace - images[0].getHeight()) / 2;
        }

        // Each row is {image index, x, y}, and row order equals image index, so posis[spriteIndex]
        // is the sprite's row.
        posis = new int[][]{
            {0, (width - images[0].getWidth()) / 2, peopleStartY},
            {spriteIndex, (width - images[spriteIndex].getWidth()) >> 1, spriteY},
            {productIndex, ((width - images[productIndex].getWidth()) >> 1), productY},
            {titleIndex, (width - images[titleIndex].getWidth()) / 2, titleY},
        };
        screen.sprite.setPosition(posis[spriteIndex][1], posis[spriteIndex][2]);
    }

    public final boolean accept(final Entity entity) {
        return true;
    }

    public final boolean accept(final Position position) {
        return true;
    }

    protected final void paintContent(final Graphics g) {
        if (images == null)
            return;
        final int SCREEN_WIDTH = this.getWidth();
        final int SCREEN_HEIGTH = this.getHeight();

        UIUtil.fillArea(g, SCREEN_WIDTH, SCREEN_HEIGTH);
        for (int i = 0; i < posis.length; i++) {
            // The sprite row is skipped because the SpriteX draws it, and the people image is
            // hidden on screens 176 to 239 pixels wide.
            if(i != spriteIndex && !((i == 0) && (SCREEN_WIDTH >= 176 && SCREEN_WIDTH < 240))){
                g.drawImage(images[posis[i][0]], posis[i][1], posis[i][2], 0);	
            }	
        }
        // Creating the menu here releases SplashScreen.run from its wait loop.
        if (screen.menu == null)
            screen.menu = new PopupManager(this.getContainer());
        screen.sprite.update();
        screen.sprite.paint(g);
    }

    protected final void initialize() {
        PlatformApp.getGameLoop().popView(this);
        // Nulling the arrays makes any later paintContent return early.
        posis = null;
        images = null;
        screen.finish();
    }
}
