/*
 * Paints a command bar for a CommandedComponent: a background strip, a left and a right command
 * slot, and between them the current ad or else an HH:MM:SS clock. The static block picks an image
 * folder by screen height, loads the icons and derives slot sizes from the menu icon, and the
 * constructor relies on these for the bar height and the banner's place. paint draws the
 * background, then either an open command list above the bar with ok and back icons in the slots,
 * or the two slots, and ends with paintClock. Each MenuScreen also creates an AdBanner and a
 * CacheFileHandler, so both start receiving events.
 */
package com.lannetra.menu;

import com.lannetra.api.PlatformApp;
import com.lannetra.viewer.AnimatedCommand;
import com.lannetra.viewer.Command;
import com.lannetra.viewer.CommandedComponent;
import com.lannetra.d.geom.Fonts;
import com.lannetra.d.geom.Rectangle;
import com.lannetra.d.geom.UIUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public final class MenuScreen extends CommandedComponent {
    /**
     * Layout gaps in pixels: an icon sits padding inside its item, an item sits spacing inside its
     * button or row, and the left slot starts inset from the bar's edge.
     */
    private static int padding = 2;
    private static int spacing = 2;
    private static int inset = 2;
    /**
     * Maps a command label to the icon drawn in place of its text; it is filled in the static
     * block.
     */
    private static final Hashtable iconMap = new Hashtable();
    private static Image digitSheet;
    private static Image frameBg;
    private static Image backIcon;
    private static Image menuIcon;
    private static Image exitIcon;
    private static Image cancelIcon;
    private static Image okIcon;
    private static int itemWidth;
    private static int itemHeight;
    private static int buttonWidth;
    private static int rowHeight;
    /**
     * Bar height, taken from frameBg's height in the static block and passed to the superclass
     * constructor.
     */
    public static int frameHeight;
    /**
     * Eight sheet cell indexes for HH:MM:SS, where 10 selects the colon cell; rebuilt on every
     * clock paint.
     */
    private int[] clockDigits = new int[8];
    private Image background;
    private AdBanner adBanner;

    /**
     * Draws one slot, left for col 0 and right otherwise. A column with several commands shows the
     * menu icon, a single command is drawn as its own entry, and an empty or null list leaves the
     * slot blank.
     */
    private void paintColumn(Graphics g, int col) {
        if (col == 0) {
            if (leftCommands != null) {
                if (leftCommands.size() > 1)
                    paintIconSlot(g, menuIcon, 0);
                else if (leftCommands.size() == 1)
                    paintEntry(g, (Command) leftCommands.firstElement(), 0);
            }
        } else {
            if (rightCommands != null) {
                if (rightCommands.size() > 1)
                    paintIconSlot(g, menuIcon, 1);
                else if (rightCommands.size() == 1)
                    paintEntry(g, (Command) rightCommands.firstElement(), 1);
            }
        }
    }

    private void paintClock(Graphics g, int x0, int y0) {
        // A running ad replaces the clock. The clock draws when there is no banner or paintAd
        // returns false, which includes the frame on which the ad's last line is dropped.
        if (adBanner != null && adBanner.paintAd(g))
            return;
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTime(new Date(System.currentTimeMillis()));
        int nHour = cal.get(Calendar.HOUR_OF_DAY);
        int nMin = cal.get(Calendar.MINUTE);
        int nSec = cal.get(Calendar.SECOND);
        if (nHour < 10) {
            clockDigits[0] = 0;
            clockDigits[1] = nHour;
        } else {
            // Splits a value into tens and units: 17 gives 7 and then (17 - 7) / 10 = 1. Values
            // under 10 get a leading 0 cell.
            clockDigits[1] = nHour % 10;
            clockDigits[0] = (nHour - clockDigits[1]) / 10;
        }
        clockDigits[2] = 10;
        if (nMin < 10) {
            clockDigits[3] = 0;
            clockDigits[4] = nMin;
        } else {
            clockDigits[4] = nMin % 10;
            clockDigits[3] = (nMin - clockDigits[4]) / 10;
        }
        clockDigits[5] = 10;
        if (nSec < 10) {
            clockDigits[6] = 0;
            clockDigits[7] = nSec;
        } else {
            clockDigits[7] = nSec % 10;
            clockDigits[6] = (nSec - clockDigits[7]) / 10;
        }
        // the digit sheet holds 0-9 and the colon, 11 cells side by side
        int IMG_W = digitSheet.getWidth() / 11;
        int IMG_H = digitSheet.getHeight();
        // Cell r is copied from source x digit * IMG_W and placed r cells to the right of x0;
        // anchor 20 is TOP | LEFT. With a 110-pixel sheet, IMG_W is 10, so a 7 in cell 3 comes
        // from x 70 and lands at x0 + 30.
        for (int r = 0; r < clockDigits.length; ++r)
            g.drawRegion(digitSheet, clockDigits[r] * IMG_W, 0, IMG_W, IMG_H, x0 + r * IMG_W, y0, 20);
    }

    /**
     * Same result as paintEntryState with state false, since both try a mapped icon first.
     */
    private void paintEntry(Graphics g, Command command1, int col) {
        Image image = (Image) iconMap.get(command1.getLabel());
        if (image != null)
            paintIconSlot(g, image, col);
        else
            paintEntryState(g, command1, col, false);
    }

    /**
     * state true draws an AnimatedCommand's alternate label image; text labels are drawn white
     * either way. An AnimatedCommand's label must be an Image and any other command's label a
     * String, or the casts below throw.
     */
    private void paintEntryState(Graphics g, Command command1, int col, boolean state) {
        Image image = (Image) iconMap.get(command1.getLabel());
        if (image != null) {
            paintIconSlot(g, image, col);
            return;
        }
        g.setFont(font);
        g.setClip(0, 0, width, height);
        // The left label is centred in buttonWidth and clamped so it never starts left of inset:
        // with inset 2, buttonWidth 30 and text 40 wide, x = 2 + (-10 >> 1) = -3, which becomes 2.
        // Images centre vertically in frameHeight, text in rowHeight.
        if (col == 0) {
            if (command1 instanceof AnimatedCommand) {
                int w = ((Image) command1.getLabel()).getWidth();
                int h = ((Image) command1.getLabel()).getHeight();
                int x = inset + (buttonWidth - w >> 1);
                int y = inset + (frameHeight - h >> 1);
                if (x < inset)
                    x = inset;
                if (state == true)
                    g.drawImage((Image) command1.getAltLabel(), x, y, 20);
                else
                    g.drawImage((Image) command1.getLabel(), x, y, 20);
            } else {
                int textWidth = font.stringWidth((String) command1.getLabel());
                int textHeight = font.getHeight();
                int x = inset + (buttonWidth - textWidth >> 1);
                int y = inset + (rowHeight - textHeight >> 1);
                if (x < inset)
                    x = inset;
                g.setColor(0xffffff);
                g.drawString((String) command1.getLabel(), x, y, 20);
            }
        } else {
            int textWidth;
            int textHeight;
            int width0 = getWidth();
            if (command1 instanceof AnimatedCommand) {
                textWidth = ((Image) command1.getLabel()).getWidth();
                textHeight = ((Image) command1.getLabel()).getHeight();
            } else {
                textWidth = font.stringWidth((String) command1.getLabel());
                textHeight = font.getHeight();
            }
            // The right label is right-aligned, not centred, ending inset + spacing + padding from
            // the right edge: width 240 and a 30-pixel label give x = 240 - 2 - 2 - 2 - 30 = 204.
            int x = getWidth() - inset - spacing - padding - textWidth;
            int y = inset + (rowHeight - textHeight >> 1);
            if (command1 instanceof AnimatedCommand) {
                if (state == true)
                    g.drawImage((Image) command1.getAltLabel(), x, y, 20);
                else    
                    g.drawImage((Image) command1.getLabel(), x, y, 20);
            } else {
                g.setColor(0xffffff);
                g.drawString((String) command1.getLabel(), x, y, 20);
            }
        }
    }

    /**
     * Text rows step by fontHeight. Animated rows step by their own image's getHeight(). The
     * selected animated row is advanced with the current time, and every other one with -1.
     */
    private void paintList(Graphics g, Vector items, int x0, int y0, int w, int h) {
        int fontHeight = g.getFont().getHeight();
        // drawRect covers w + 1 by h + 1 pixels, so after the fill only its right and bottom edges
        // remain visible as a border.
        g.setColor(0x5a5959);
        g.drawRect(x0, y0, w, h);
        g.setColor(0x2f2f2f);
        g.fillRect(x0, y0, w, h);
        // The menu's selected index is matched against positions in items, so it must refer to the
        // list being painted.
        int selectedItemIndex = commandMenu.getSelectedIndex();
        for (int i = 0; i < items.size(); i++) {
            Command cmd = (Command) items.elementAt(i);
            if (cmd instanceof AnimatedCommand) {
                final AnimatedCommand animatedCmd = (AnimatedCommand) cmd;
                if (i == selectedItemIndex) {
                    Image img = (Image) cmd.getAltLabel();
                    // A row's y is i times this row's own height, not a running total, so rows
                    // stack evenly only when all rows are the same height.
                    g.drawImage(img, x0, y0 + i * img.getHeight(), 0);
                    animatedCmd.advance(PlatformApp.getGameLoop().getRefreshInterval());
                } else {
                    Image img = (Image) cmd.getLabel();
                    g.drawImage(img, x0, y0 + i * img.getHeight(), 0);
                    animatedCmd.advance(-1);
                }
            } else {
                if (i == selectedItemIndex)
                    g.setColor(16755742);
                else
                    g.setColor(0xffffff);
                g.drawString((String) cmd.getLabel(), x0, y0 + i * fontHeight, 0);
            }
        }
    }

    public MenuScreen() {
        // frameHeight is already set here, because the static block runs before any instance is
        // built; capacity keeps it as the height for the background, slot centring and banner.
        super(PlatformApp.getGameLoop().getScreenWidth(), frameHeight);
        this.font = Fonts.fontSmall;
        this.capacity = frameHeight;
        int w = getWidth();
        getHeight();
        setSize(w, this.capacity);
        
        if (frameBg != null) {
            this.background = Image.createImage(getWidth(), this.capacity);
            Graphics g = this.background.getGraphics();
            // One extra copy covers a partial last tile: a 240-wide bar with a 50-wide tile gets
            // 240 / 50 + 1 = 5 copies, 250 pixels.
            int times = getWidth() / frameBg.getWidth() + 1;
            UIUtil.tileImage(g, frameBg, 0, 0, 1, times);
        } else {
            background = UIUtil.createGradientImage(getWidth(), this.capacity, 5, 30, 5, 30, 5, 30, 0xff, false);
        }
        // The banner fills the gap between the two buttons: width 240, buttonWidth 30 and inset 2
        // give x + 34 and a width of 240 - 60 - 8 = 172.
        this.adBanner = new AdBanner(x + (inset << 1) + buttonWidth,
                y, width - (buttonWidth << 1) - (inset << 2),
                capacity);
        
        // Kept in no field; it is built so that it registers for cache events.
        new CacheFileHandler();
    }

    private void paintIconLeft(Graphics g, Image image) {
        // rh is the larger of rowHeight and image.getHeight(). The vertical position still uses rowHeight.
        int rh = rowHeight > image.getHeight() ? rowHeight : image.getHeight();
        // Records the left slot's bounds, centred vertically: capacity 40 and rowHeight 32 give y
        // = (40 - 32) >> 1 = 4.
        setPrimaryBounds(inset, capacity - rowHeight >> 1, buttonWidth, rh);
        Rectangle r = getBounds();
        // The icon sits spacing + padding inside the bounds, matching how buttonWidth was built
        // from the icon size, with this.y taken off the bounds' y.
        g.drawImage(image, r.x + spacing + padding, r.y - y + spacing + padding, 0);
    }

    /**
     * Resets the font and the clip to the component's own area, so a clip left by an open list or
     * by the banner does not cut off the icon.
     */
    private void paintIconSlot(Graphics g, Image image, int col) {
        g.setFont(font);
        g.setClip(0, 0, width, height);
        if (col == 0)
            paintIconLeft(g, image);
        else
            paintIconRight(g, image);
    }

    /**
     * Pressed form of paintColumn: a single command is drawn with state true, while a column of
     * several still shows the plain menu icon.
     */
    private void paintColumnHighlighted(Graphics g, int col) {
        if (col == 0) {
            if (leftCommands != null) {
                if (leftCommands.size() > 1) {
                    paintIconSlot(g, menuIcon, 0);
                } else if (leftCommands.size() == 1) {
                    paintEntryState(g, (Command) leftCommands.firstElement(), 0, true);
                }
            }
        } else {
            if (rightCommands != null) {
                if (rightCommands.size() > 1) {
                    paintIconSlot(g, menuIcon, 1);
                } else if (rightCommands.size() == 1) {
                    paintEntryState(g, (Command) rightCommands.firstElement(), 1, true);
                }
            }
        }
    }

    private void paintIconRight(Graphics g, Image image) {
        // The right bounds start buttonWidth + spacing + inset from the right edge and use
        // rowHeight as the height, whatever the icon's height.
        setSecondaryBounds(
                getWidth() - inset - spacing - buttonWidth,
                capacity - rowHeight >> 1,
                buttonWidth, rowHeight);
        Rectangle r = getSecondaryBounds();
        g.drawImage(image, r.x + spacing + padding, r.y - y + spacing + padding, 0);
    }

    @Override
    public final void paint(Graphics graphics1) {
        // This return comes before the try, so without a command menu neither the clock nor the ad
        // is drawn.
        if (commandMenu == null)
            return;
        // The finally below draws the clock or ad after whichever branch ran, and also when a
        // branch throws, before the exception propagates.
        try {
            graphics1.drawImage(background, 0, 0, 0);
            graphics1.setFont(font);
            // Side 0 means the left list is open, 1 the right list, and any other value means no
            // list is open.
            switch (commandMenu.getActiveSide()) {
                case 0: { // left command list is open
                    int selectedItem = commandMenu.getSelectedIndex();
                    int maxWidth = 0;
                    int totalHeight = 0;
                    // Measures the list as paintList will draw it: the selected animated row by
                    // its alternate image, other animated rows by their label image, and text rows
                    // by measureWidth and measureHeight.
                    for (int i = leftCommands.size() - 1; i >= 0; i--) {
                        Command command2 = (Command) leftCommands.elementAt(i);
                        if (command2 instanceof AnimatedCommand) {
                            if (i == selectedItem) {
                                Image img = (Image) command2.getAltLabel();
                                totalHeight += img.getHeight();
                                maxWidth = Math.max(maxWidth, img.getWidth());
                            } else {
                                Image img = (Image) command2.getLabel();
                                totalHeight += img.getHeight();
                                maxWidth = Math.max(maxWidth, img.getWidth());
                            }
                        } else {
                            maxWidth = Math.max(maxWidth, command2.measureWidth(font));
                            totalHeight += command2.measureHeight(font);
                        }
                    }
                    // The list is drawn above the bar, from -totalHeight to 0, so the clip is
                    // widened far above and below the component; with totalHeight 60 the list
                    // covers -60 to 0.
                    graphics1.setClip(0, -16384, getWidth(), 32767);
                    paintList(graphics1, leftCommands, 0, -totalHeight, maxWidth, totalHeight);
                    // While a list is open, the slot on the list's side shows ok and the other
                    // slot shows back.
                    paintIconRight(graphics1, backIcon);
                    paintIconLeft(graphics1, okIcon);
                    break;
                }
                case 1: { // right command list is open
                    int selectedItem = commandMenu.getSelectedIndex();
                    int maxWidth = 0;
                    int totalHeight = 0;
                    for (int i = rightCommands.size() - 1; i >= 0; i--) {
                        Command command2 = (Command) rightCommands.elementAt(i);
                        if (command2 instanceof AnimatedCommand) {
                            if (i == selectedItem) {
                                Image img = (Image) command2.getAltLabel();
                                totalHeight += img.getHeight();
                                maxWidth = Math.max(maxWidth, img.getWidth());
                            } else {
                                Image img = (Image) command2.getLabel();
                                totalHeight += img.getHeight();
                                maxWidth = Math.max(maxWidth, img.getWidth());
                            }
                        } else {
                            maxWidth = Math.max(maxWidth, command2.measureWidth(font));
                            totalHeight += command2.measureHeight(font);
                        }
                    }
                    graphics1.setClip(0, -16384, getWidth(), 32767);
                    // The right list is right-aligned, with its left edge at getWidth() -
                    // maxWidth.
                    paintList(graphics1, rightCommands, getWidth() - maxWidth, -totalHeight, maxWidth, totalHeight);
                    paintIconLeft(graphics1, backIcon);
                    paintIconRight(graphics1, okIcon);
                }
                break;
                default:
                    graphics1.setColor(0xffffff);
                    // A pressed side draws its slot through paintColumnHighlighted.
                    if (commandMenu.isLeftPressed()) {
                        paintColumnHighlighted(graphics1, 0);
                    } else {
                        paintColumn(graphics1, 0);
                    }
                    if (commandMenu.isRightPressed()) {
                        paintColumnHighlighted(graphics1, 1);
                    } else {
                        paintColumn(graphics1, 1);
                    }
                    break;
            }
        } finally {
            // Division binds before <<, so (digitSheet.getWidth() / 11) << 3 is eight cells. The minus
            // binds before >>, which centres the clock. For example, (240 - 80) >> 1 gives 80.
            paintClock(graphics1, getWidth() - (digitSheet.getWidth() / 11 << 3) >> 1,
                    getHeight() - digitSheet.getHeight() >> 1);
        }
    }

    /**
     * @return Returns the adBanner.
     */
    public final AdBanner getAdBanner() {
        return adBanner;
    }

    static {
        // Image folder by screen height: up to 240 uses platform_240/, 480 or more uses
        // platform_480/, and anything between, such as 320, uses platform/.
        final int height = PlatformApp.getGameLoop().getScreenHeight();
        String path;
        if (height <= 240) {
            path = "platform_240/";
        } else if (height >= 480) {
            path = "platform_480/";
        } else {
            path = "platform/";
        }
        digitSheet = UIUtil.loadImage("/res/ui/" + path + "tm.png");
        frameBg = UIUtil.loadImage("/res/ui/" + path + "fillbg.png");
        backIcon = UIUtil.loadImage("/res/ui/" + path + "fanhui.png");
        menuIcon = UIUtil.loadImage("/res/ui/" + path + "caidan.png");
        exitIcon = UIUtil.loadImage("/res/ui/" + path + "tuichu.png");
        cancelIcon = UIUtil.loadImage("/res/ui/" + path + "quxiao.png");
        okIcon = UIUtil.loadImage("/res/ui/" + path + "queding.png");
        // Commands whose label equals one of these five strings are drawn as the matching icon
        // instead of text.
        iconMap.put("\u83dc\u5355", menuIcon);
        iconMap.put("\u8fd4\u56de", backIcon);
        iconMap.put("\u9000\u51fa", exitIcon);
        iconMap.put("\u53d6\u6d88", cancelIcon);
        iconMap.put("\u786e\u5b9a", okIcon);
        // Slot sizes grow out from the menu icon: a 24 by 24 icon with padding 2 and spacing 2
        // gives itemWidth 28, buttonWidth 32 and rowHeight 32.
        itemWidth = menuIcon.getWidth() + (padding << 1);
        itemHeight = menuIcon.getHeight() + (padding << 1);
        buttonWidth = itemWidth + (spacing << 1);
        rowHeight = itemHeight + (spacing << 1);
        frameHeight = frameBg.getHeight();
    }
}
