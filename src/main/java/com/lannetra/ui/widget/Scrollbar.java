/*
 * Draws a scrollbar from style images: a repeated fill track, a thumb image, and optional top and
 * bottom end images. It maps a scroll value to the thumb's offset along the track.
 * applyAttributes2 loads the images, measure sizes a vertical bar from them and the height it is
 * given, and setValue, called by the owner on each scroll sync, moves the thumb. Hit-test helpers
 * report whether a point falls in the end areas or the bar, and convert a y to a fraction of the
 * track.
 */
package com.lannetra.ui.widget;

import com.lannetra.d.geom.UIUtil;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public final class Scrollbar extends BaseView2 {

	/**
	 * Progress Position
	 */
	private int position;
	
	private int range;
	
	/**
	 * The orientation of the scrollbar: 1 vertical, 0 horizontal.
	 */
	private int orientation;
	
	/**
	 * Pixels from the bottom of the top image to the thumb, set by setValue; always zero for a
	 * horizontal bar.
	 */
	private int thumbOffset;

	/**
	 * Room left for the thumb to travel: the measured height minus both end images and the thumb
	 * itself.
	 */
	private int trackLength;

	private int thickness;
	
	private int savedCenterSize;
	
	private Image centerImage;
	
	private Image topImage;
	
	private Image fillImage;
	
	private Image bottomImage;


	public Scrollbar(ResourceRegistry registry, Style attrs, int orientation) {		
		super(registry, "Scrollbar", attrs);
		this.orientation = orientation;
	}
	
	
	private int getTopHeight() {
		return this.topImage == null ? 0 : this.topImage.getHeight();
	}
	
	private int getBottomHeight() {
		return this.bottomImage == null ? 0 : this.bottomImage.getHeight();
	}
	
	private int getFillHeight() {
		return this.fillImage == null ? 0 : this.fillImage.getHeight();
	}
	
	private int getCenterHeight() {
		return this.centerImage == null ? 0 : this.centerImage.getHeight();
	}


	/**
	 * Largest height among the loaded images, or 0 when none are loaded; the owner uses it as a
	 * horizontal bar's thickness.
	 */
	public int getMaxImageHeight() {
		final int top = getTopHeight();
		final int bottom = getBottomHeight();
		final int fill = getFillHeight();
		final int center = getCenterHeight();
		int result = 0; 
		result = Math.max(result, top);
		result = Math.max(result, bottom);
		result = Math.max(result, fill);
		result = Math.max(result, center);
		return result;
	}
	
	public int getOrientation() {
		return orientation;
	}
	
	public int getMaxImageWidth() {
		final int t = ((this.topImage == null) ? 0 : this.topImage.getWidth());
		final int b = ((this.bottomImage == null) ? 0 : this.bottomImage.getWidth());		
		final int cen = ((this.fillImage == null) ? 0 : this.fillImage.getWidth());
		final int cen2 = ((this.centerImage == null) ? 0 : this.centerImage.getWidth());
		
		int result = 0; 
		result = Math.max(result, t);
		result = Math.max(result, b);
		result = Math.max(result, cen);
		result = Math.max(result, cen2);		
		return result;
	}
	
	@Override
	protected  void measure(int wms, int hms) {
		// Only a vertical bar is sized here. Width is the widest image plus border and padding,
		// height is set to the requested height, and the track is what remains after the ends and
		// the thumb. For example, hms 200 with 10-pixel ends and a 20-pixel thumb leaves 160.
		if(1 == orientation) { // vertical
			try {
				savedCenterSize = this.getCenterHeight();
				thickness = getMaxImageWidth();
				this.trackLength = savedCenterSize;
				width = thickness + getBorderPaddingWidth();
			}
			catch(Exception ex) {
				thickness = savedCenterSize;
				this.trackLength = savedCenterSize;
				width = this.savedCenterSize + getBorderPaddingWidth();
			}
			
			height =  getTopHeight() + getBottomHeight() + Math.max(getFillHeight(), getCenterHeight());
			trackLength = hms - getTopHeight() - getBottomHeight() - getCenterHeight();
				
			this.height = hms;
		}
		// Resets the thumb to the top of the track after every measure.
		setValue(0, 100);
		validate();
	}
	
	/**
	 * Set the scroll position and range and place the thumb accordingly.
	 * @param curValue The new position on the scale.
	 * @param maxValue The new range of the scale; 0 is treated as 100.
	 */
	public void setValue(int curValue, int maxValue) {
		this.position = curValue;
		this.range = maxValue == 0 ? 100 : maxValue;
		if(1 == orientation) { // vertical
			// Equivalent to position * trackLength / range in integer arithmetic: position -100,
			// range -400 and a 160 track put the thumb 40 pixels down.
			this.thumbOffset = (position * 100 * trackLength / range) / 100;
		}
		else if(0 == orientation) { // horizontal
			this.thumbOffset = 0;
		}
	}


	@Override
	protected void applyAttributes2(Style styleResolver) {
		String ti = styleResolver.getString("scrollBarTop", null);
		String bi = styleResolver.getString("scrollBarBottom", null);
		String fi = styleResolver.getString("scrollBarFill", null);
		String ci = styleResolver.getString("scrollBarCenter", null);
		
		this.topImage = registry.getImage(ti);
		this.bottomImage = registry.getImage(bi);
		this.fillImage = registry.getImage(fi);
		this.centerImage = registry.getImage(ci);
	}
	
	@Override
	protected void paintContent(Graphics g) {
		// Nothing is drawn unless both the fill and thumb images are loaded.
		if(fillImage == null || centerImage == null) {
			return;
		}

		final int topHeight = getTopHeight();
		int trackSpace = height - getTopHeight() - getBottomHeight();
		// Rounds up so the tiles cover the whole track: a 163-pixel track with a 10-pixel fill
		// needs 17 tiles.
		int count = (trackSpace / (getFillHeight())) + ((trackSpace % (getFillHeight()) > 0 ) ? 1 : 0); 
		
		UIUtil.tileImage(g, fillImage, 0, topHeight, count, 1);
		
		g.drawImage(centerImage, (width - centerImage.getWidth()) / 2, topHeight + thumbOffset, 0);

		// The end images are drawn after the fill, so they cover any tile that runs past the
		// track.
		if(topImage != null) {
			g.drawImage(topImage, 0, 0, 0);
		}

		if(bottomImage != null) {
			g.drawImage(bottomImage, 0, height - getBottomHeight(), 0);
		}
	}
	
	public boolean isInTopArrow(int x, int y) {
		// Compares against the bar's own position in its parent's coordinates, so the point must
		// be in that space; all bounds are inclusive.
		return x >= super.x && 
		y >= super.y &&
		x <= super.x + width && 
		y <= super.y + getTopHeight();
		
	}

	public boolean isInBottomArrow(int x, int y) {
		return x >= super.x && 
		y >= super.y + height - getTopHeight() - getBottomHeight() &&  
		x <= super.x + width && 
		y <= super.y + height;
	}
	
	public boolean isInBar(int x, int y) {
		return x >= super.x && 
		y >= super.y &&
		x <= super.x + width &&
		y <= super.y + height;
	}
	
	public double getValueAt(int y) {		
		// Gives 0 at the top of the track and 1 at its bottom, with values outside that range
		// beyond the ends: a bar at y 0 with 10-pixel ends and height 200 gives 90/180 = 0.5 for y
		// 100.
		double trackSpace = (height - getTopHeight() - getBottomHeight()); 
		double val  = (y - (super.y + getTopHeight())) / trackSpace;
		return val;
	}

}
