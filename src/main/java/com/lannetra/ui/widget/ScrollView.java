/*
 * Lays out children like its LinearLayout parent but shows them through a viewport the size of the
 * content area, shifted by scrollX and scrollY. The scroll helpers keep these offsets at or above
 * the negated maximum scroll and rebuild the cached visibleItems list whenever an offset changes.
 * Key input and selectNext/selectPrevious go to the focus* methods. These run the find* searches
 * over visibleItems to move the selection in a direction, and fall back to scrolling by
 * scrollSteps when nothing lies that way. syncScrollbar pushes the offset into the Scrollbar and
 * moves the selection off a child that has left the viewport. Touch input goes first to a
 * TouchController, then to the selected child, then to item hit testing. applyAttributes2 must run
 * before anything that uses the controller, because it creates it.
 */
package com.lannetra.ui.widget;

import com.lannetra.log.Logger;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.Position;
import com.lannetra.d.geom.Rectangle;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.d.geom.Fonts;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.graphics.Graphics;

public final class ScrollView extends LinearLayout {
	
	/**
	 * Horizontal content offset in pixels; children are drawn and hit-tested at o.x + scrollX, so
	 * scrolling right drives it from 0 down towards -getMaxScrollX(), e.g. -40 shifts content 40
	 * pixels left.
	 */
	private int scrollX = 0;
	
	/**
	 * Vertical content offset, used like scrollX: a child at y 300 with scrollY -250 appears 50
	 * pixels below the viewport top.
	 */
	private int scrollY = 0;
	
	/**
	 * Offset last seen by syncScrollbar; when scrollX differs from it, syncScrollbar rebuilds
	 * visibleItems, which catches offsets set without a rebuild, such as through setScrollX.
	 */
	private int lastScrollX = scrollX;
	
	private int lastScrollY = scrollY;

	/**
	 * Created by enableScrollbar and set to null by removeScrollbar; while present it narrows
	 * getValidWidth in vertical layout or getValidHeight in horizontal layout.
	 */
	private Scrollbar scrollbar;
	
	/**
	 * When set, deactivate returns both offsets to zero.
	 */
	private boolean resetScrollWhenBlur;
	
	// set while the touch controller owns the current pointer sequence
	private boolean pointerCaptured = false;
	
	/**
	 * Colour of a border around the selected child; paintContent skips the border when it equals
	 * 0xFF000000, which is the default from applyAttributes2.
	 */
	private int selectedBoundsColor;
	
	/**
	 * Children that meet the viewport at the offsets in force when it was last rebuilt; the find*
	 * searches, painting and pointer hit tests look only at these.
	 */
	private Vector visibleItems;
	
	/**
	 * Pixels moved by one scroll step; applyAttributes2 defaults it to the small font's height.
	 */
	private int scrollSteps;

	/**
	 * When set, a focus move on the axis that is not the layout orientation may fall back to the
	 * parent's selectNext/selectPrevious when there is nothing to scroll.
	 */
	private boolean allowFallback;
	
	/**
	 * Extra translation used only when painting the scrollbar; children and hit tests ignore it.
	 */
	private int contentOffsetX;
	
	private int contentOffsetY;

	/**
	 * Created in applyAttributes2; layoutScrollbar, enableScrollbar and removeScrollbar call it
	 * without a null check.
	 */
	private TouchController controller;

	// set while a press that started inside the selected child is in progress
	private boolean childPressed;
	
	static {
		Logger.getLogger("ScrollView");
	}
	
	public ScrollView(ResourceRegistry registry, Style attrs) {	
		this(registry, "ScrollView", attrs);
	}
	
	private ScrollView(ResourceRegistry registry, String selector, Style attrs) {
		super(registry, selector, attrs);
	}

	/**
	 * Runs after measure and after clearChildren. With at least one child it zeroes the offsets,
	 * syncs the scrollbar, resizes the scrollbar to the content height and places it, then
	 * attaches the controller. With no children it changes nothing, not even the controller
	 * attachment.
	 */
	private void layoutScrollbar() {
		if(getChildCount() > 0) {
			scrollY = scrollX = 0;
			
			if(this.scrollbar!=null)
				syncScrollbar();
			
			if(scrollbar != null) {
				final int iw = scrollbar.getMaxImageWidth();
				final int h = getContentHeight();
				scrollbar.remeasure(iw, h);
				// The bar sits flush with the inner right edge: width 240, border/padding 4 and
				// image width 8 give x 228.
				int x = getWidth() - getBorderPaddingWidth() - iw;
				int y = getContentHeight();
				if(1 == getOrientation()) // vertical
					scrollbar.setLocation(x, 0);
				else if(getOrientation() == 0) // horizontal
					scrollbar.setLocation(0, y);
			}
			
			controller.attach(this, scrollbar);
		}
	}
	
	private void updateVisibleItems() {
		// Builds a new Vector and assigns it to the field only at the end, so the list in use is
		// replaced rather than edited in place.
		Vector visibleItems = new Vector();
	      for (final Enumeration en = super.getChildren(); en.hasMoreElements(); ) {
	    	  final BaseView2 o = (BaseView2) en.nextElement();
		      // A child at y 300 and height 40 with scrollY -250 starts at 50, inside a 200-high
		      // viewport, so it is kept; null children are skipped.
		      if (o == null ? false : UIUtil
								.rectsIntersect(o.x + scrollX, o.y + scrollY,
										o.getWidth(), o.getHeight(), 
										super.getContentWidth(), 
										super.getContentHeight())) {
	    		  visibleItems.addElement(o);
	    	  }
	      }
		this.visibleItems = visibleItems;
	}
	
	
	/**
	 * Picks the visible, focusable child whose top-left corner is closest, by squared distance, to
	 * the centre of the selection, skipping the selection itself; with no selection the reference
	 * point is 0,0. Returns null when there is no candidate.
	 */
	private BaseView2 findNearest(BaseView2 selectedChild) {
		BaseView2 nearest = null;
		int xpos = selectedChild != null ? selectedChild.x + (selectedChild.getWidth() >> 1) : 0;
		int ypos = selectedChild != null ? selectedChild.y + (selectedChild.getHeight() >> 1) : 0;
		final Enumeration en = visibleItems.elements();
		int closestDist = Integer.MAX_VALUE;
		do {
			if (!en.hasMoreElements()) {
				break;
			}
			final BaseView2   o    = (BaseView2) en.nextElement();			
			if (o == selectedChild || !ViewUtils.isVisibleAndFocusable(o)) {
				continue;
			}
			else {
				final int dist = UIUtil.distanceSquared(xpos, ypos, o.x, o.y);
				if (dist < closestDist) {
					closestDist = dist;
					nearest = o;
				}
			}
		} while (true);
		return nearest;
	}

	/**
	 * Measures from the mid-point of the selection's left edge and keeps only visible, focusable
	 * children with a smaller x, scoring each by squared distance to its top-left. Meeting the
	 * selection in list order ends the search once a candidate exists, so children listed after it
	 * count only when none came before.
	 */
	private BaseView2 findLeft(BaseView2 selectedChild) {
		BaseView2 left = null;
		int xpos = 0;
		int ypos = 0;
		int closestDist = Integer.MAX_VALUE;
		final Enumeration en = visibleItems.elements();
		if (selectedChild != null) {
			xpos = selectedChild.x;
			ypos = selectedChild.y + (selectedChild.getHeight() >> 1);
		}
		do {
			if (!en.hasMoreElements()) {
				break;
			}
			final BaseView2 o = (BaseView2) en.nextElement();
			if (o == selectedChild) {
				if (left != null) 
					break;
			}
			else if (((selectedChild != null) && (o.x >= xpos)) || !ViewUtils.isVisibleAndFocusable(o)) {
				continue;
			}
			else {
				final int dist = UIUtil.distanceSquared(xpos, ypos, o.x, o.y);
				if (dist < closestDist) {
					closestDist = dist;
					left = o;
				}
			}
		} while (true);
		return left;
		
	}

	/**
	 * Measures from the mid-point of the selection's right edge; a candidate must start at or
	 * beyond that x and its right edge must pass it. With no selection the reference is 0,0, and
	 * only children whose right edge lies at or left of 0 are dropped.
	 */
	private BaseView2 findRight(BaseView2 selectedChild) {
		BaseView2 right = null;
		int xpos = 0;
		int ypos = 0;
		int closestDist = Integer.MAX_VALUE;
		final Enumeration en = visibleItems.elements();
		if (selectedChild != null) {
			xpos = selectedChild.x + selectedChild.getWidth();
			ypos = selectedChild.y + (selectedChild.getHeight() >> 1);
		}
		do {
			if (!en.hasMoreElements()) {
				break;
			}
			final BaseView2 o = (BaseView2) en.nextElement();
			
			if (o == selectedChild)
				continue;
			else if(((selectedChild != null) && (o.x < xpos))
					|| (o.x + o.getWidth() <= xpos))
				continue;

			if (ViewUtils.isVisibleAndFocusable(o) == false) {
				continue;
			}

			final int dist = UIUtil.distanceSquared(xpos, ypos, o.x, o.y);
			if (dist < closestDist) {
				closestDist = dist;
				right = o;
			}
			
		} while (true);
		return right;
	}

	/**
	 * The reference is the selection's top-left corner, and candidates must start strictly above
	 * it; the nearest top-left by squared distance wins.
	 */
	private BaseView2 findUp(BaseView2 selectedChild) {
		BaseView2 up = null;
		int xpos = 0;
		int ypos = 0;
		final Enumeration en = visibleItems.elements();
		int closestDist = Integer.MAX_VALUE;
		if (selectedChild != null) {
			xpos = selectedChild.x;
			ypos = selectedChild.y;
		}
		do {
			if (!en.hasMoreElements()) {
				break;
			}
			final BaseView2 o = (BaseView2) en.nextElement();
			if ((o == selectedChild) || ((selectedChild != null) && (o.y >= ypos))
					|| !ViewUtils.isVisibleAndFocusable(o)) {
				continue;
			}
			final int dist = UIUtil.distanceSquared(xpos, ypos, o.x, o.y);
			if (dist < closestDist) {
				closestDist = dist;
				up = o;
			}
		} while (true);
		
		return up;
	}

	/**
	 * The reference is the selection's last pixel row at its left x: a selection at y 100 and
	 * height 30 gives 129, so a child at y 130 qualifies and one at y 129 does not.
	 */
	private BaseView2 findDown(BaseView2 selectedChild) {
		BaseView2 down = null;
		int xpos = 0;
		int ypos = 0;
		final Enumeration en = visibleItems.elements();
		int closestDist = Integer.MAX_VALUE;
		if (selectedChild != null) {
			xpos = selectedChild.x;
			ypos = selectedChild.y + selectedChild.getHeight() - 1;
		}
		do {
			if (!en.hasMoreElements()) {
				break;
			}
			final BaseView2 o = (BaseView2) en.nextElement();
			if (o == selectedChild || ((selectedChild != null) && (o.y <= ypos))
					|| ViewUtils.isVisibleAndFocusable(o) == false) 
				continue;
			else {
				final int dist = UIUtil.distanceSquared(xpos, ypos, o.x, o.y);
				if (dist < closestDist) {
					closestDist = dist;
					down = o;
				}
			}
		} while (true);
		return down;
	}
	
	/**
	 * Subtracts the step and clamps from below at -getMaxScrollY(). Returns true only when the
	 * offset changed, after rebuilding visibleItems. Example: scrollY -180, step 30, max 200 gives
	 * -210, which is clamped to -200.
	 */
	private boolean scrollDownBy(int scrollStep) {
		int oldY = scrollY;
		int newY = scrollY - scrollStep;
		
		int tmp = Math.max(-getMaxScrollY(), newY);
		scrollY = tmp;
		
		if(oldY != scrollY) {
			updateVisibleItems();
			return true;
		}
		else return false;
	}
	
	/**
	 * Adds the step and clamps to -getMaxScrollY()..0, so a call at the top returns false, and the
	 * focus methods use that to tell that nothing moved.
	 */
	private boolean scrollUpBy(int scrollStep) {
		int oldY = scrollY;
		int newY = scrollY + scrollStep;
		
		newY = Math.max(-getMaxScrollY(), Math.min(0,newY));
		scrollY = newY;
		
		if(oldY != scrollY) {
			updateVisibleItems();
			return true;
		}
		else return false;
	}	
	
	/**
	 * Horizontal counterpart of scrollDownBy, clamped from below at -getMaxScrollX().
	 */
	private boolean scrollRightBy(int scrollStep) {
		int oldX = scrollX;
		int newX = scrollX - scrollStep;
		
		newX = Math.max(-getMaxScrollX(), newX);
		scrollX = newX;
		
		if(oldX != scrollX) {
			updateVisibleItems();
			return true;
		}
		else return false;
	}
	
	/**
	 * Horizontal counterpart of scrollUpBy, clamped to -getMaxScrollX()..0.
	 */
	private boolean scrollLeftBy(int scrollStep) {
		int oldX = scrollX;
		int newX = scrollX + scrollStep;
		
		newX = Math.max(-getMaxScrollX(), Math.min(0,newX));
		scrollX = newX;
		
		if(oldX != scrollX) {
			updateVisibleItems();
			return true;
		}
		else return false;
	}
	
	@Override
	public void clearRendering() {
		// Painting and hit tests then find nothing until measure or a scroll change rebuilds the
		// list.
		if (this.visibleItems != null) {
			this.visibleItems.removeAllElements();
		}
	}

	public void enableScrollbar() {
		// A scrollbar is created only if none exists, and it is sized at once when it is not yet
		// valid. The controller is attached on every call, even when the scrollbar stays null
		// because the orientation is neither 0 nor 1.
		if(scrollbar == null) {
			if(1==getOrientation()) { // vertical
				scrollbar = new Scrollbar(registry, getAttributes(), 1);
				if(!scrollbar.isValid()) {
					final int iw = scrollbar.getMaxImageWidth();
					final int h = getContentHeight();
					scrollbar.remeasure(iw, h);
				}
			}
			else if(getOrientation() == 0) { // horizontal
				scrollbar = new Scrollbar(registry, getAttributes(), 0);
				if(!scrollbar.isValid()) {
					final int w = getContentWidth();
					final int ih = scrollbar.getMaxImageHeight();
					scrollbar.remeasure(w, ih);
				}
			}
		}
		controller.attach(this, scrollbar);
	}
	
	public void removeScrollbar() {
		this.scrollbar = null;
		// With the controller detached, dispatchTouch routes unclaimed events to
		// handleItemPointer.
		controller.detach();
	}
	
	public int getScrollY() {
		return scrollY;
	}
	
	public int getScrollX() {
		return scrollX;
	}
	
	public int getViewportWidth() {
		return super.getContentWidth();
	}
	
	public int getViewportHeight() {
		return super.getContentHeight();
	}
	
	@Override
	public void clearChildren() {
		super.clearChildren();
		// layoutScrollbar does nothing when no children remain, so in that case the offsets keep
		// their previous values.
		if(controller!=null)
			controller.reset();
		layoutScrollbar();
	}
	
	public int getContentOffsetX() {
		return contentOffsetX;
	}
	
	public int getContentOffsetY() {
		return contentOffsetY;
	}
	
	// /// SCROLLING ////
	
	@Override
	public boolean selectNext() {
		// Tries a horizontal move first, then a vertical one, then a plain scroll down when
		// content is taller than the viewport, and only then the parent's sequential selection;
		// the finally block syncs the scrollbar and visible list on every return path.
		try {
			if (focusRight()) {
				return true;
			}
			
			boolean result = false;
			if (focusDown()) {
				result = true;
			}
			else if(getMaxScrollY() > 0) {
				scrollDownBy(scrollSteps);
				result = true;
			}
			else {
				result = super.selectNext();
			}
			
			return result;
		}
		finally {
			syncScrollbar();
		}
	}
	
	@Override
	public boolean selectPrevious() {
		// Mirror of selectNext: left, then up, then a scroll up, then the parent's previous
		// selection.
		try {
			if (focusLeft()) {
				return true;
			}
			
			boolean result = false;
			if (focusUp()) {
				result = true;	
			}
			else if (getMaxScrollY() > 0) {
				scrollUpBy(scrollSteps);
				result = true;
			}
			else {
				result = super.selectPrevious();
			}
			
			return result;
		}
		finally {
			syncScrollbar();
		}
	}

	/**
	 * With no vertical overflow it defers to the parent's selectNext, always in vertical layout
	 * and only with allowFallback otherwise. Otherwise a child below is focused directly. With
	 * nothing below and the selection in view, it scrolls one step and searches again from the
	 * current selection. With the selection out of view, it focuses the nearest visible child or
	 * just scrolls.
	 */
	public boolean focusDown() {
		boolean result = false;
 		if (getMaxScrollY() <= 0) { // we don't need to scroll
			if (getOrientation() == 1) { // vertical
				result = super.selectNext();
			}
			else {
				result = allowFallback ? super.selectNext() : false;
			}
		}
		else {
			final BaseView2 selected = getSelectedChild();
			final BaseView2 below = findDown(selected);
			if(below==null) {
				if(isItemVisible(selected)) {
					if(scrollDownBy(scrollSteps)) {
						tryFocusItem(findDown(getSelectedChild()));
						result=true;
					}
					else {
						// below is null on this path, so tryFocusItem returns false and the key is
						// reported unhandled when the bottom is reached with nothing below.
						result=tryFocusItem(below);
					}
				}				
				else if(tryFocusItem(findNearest(selected))) {
					result=true;
				}																
				else {
					// This last fallback reports true even if the offset was already at its limit.
					scrollDownBy(scrollSteps);
					result=true;
				}
			}
			else if(selected != below) {
				result=tryFocusItem(below);
			}		
		}
		return result;
	}

	/**
	 * Same scheme as focusDown along x, using findRight and scrollRightBy; horizontal layout
	 * defers to selectNext when there is no horizontal overflow.
	 */
	public boolean focusRight() {
		boolean result = false;
		if (getMaxScrollX() <= 0) {
			if (getOrientation() == 0) { // horizontal
				result = super.selectNext();
			}
			else {
				result = allowFallback ? super.selectNext() : false;
			}
		}
		else {
			final BaseView2 selected = getSelectedChild();
			final BaseView2 right = findRight(selected);
			if((right==null) && getMaxScrollX() > 0) {
				if(isItemVisible(selected)) {
					if(scrollRightBy(scrollSteps)) {
						tryFocusItem(findRight(getSelectedChild()));
						result=true;
					}
					else {
						result=tryFocusItem(right);
					}
				}
				else if(tryFocusItem(findNearest(selected))) {
					result=true;
				}			
				else {
					scrollRightBy(scrollSteps);
					result=true;
				}
			}
			else if(selected != right) {
				result=tryFocusItem(right);
			}
		}
		return result;		
	}

	public boolean focusUp() {
		// Mirror of focusDown towards the top; because scrollUpBy clamps at zero, at the top with
		// nothing above the result is false.
		boolean result = false;
		if(getMaxScrollY() <= 0) {
			if (this.getOrientation() == 1) { // vertical
				result = super.selectPrevious();
			}
			else {
				result = allowFallback ? super.selectPrevious() : false;
			}
		}
		else {
			// scrolling is possible: try to focus the item above
			final BaseView2 selected = getSelectedChild();
			final BaseView2 above = findUp(selected);
			if(above==null) {	
				// check if selection is visible atm
				if(isItemVisible(selected)) {
					// can we scroll up?
					if(scrollUpBy(scrollSteps)) {
						tryFocusItem(findUp(getSelectedChild()));
						result=true;
					}
					else result=tryFocusItem(above);

				}
				// selection is not in viewport
				// try to find nearest item to current selection
				else if(tryFocusItem(findNearest(selected))) {
					result=true;
				}			
				// finally just scroll up
				else {
					this.scrollUpBy(scrollSteps);
					result=true;
				}
				
			}
			else if(selected != above) {
				result = tryFocusItem(above);
			}			
		}
		return result;
	}
		
	public boolean focusLeft() {
		// Same scheme as focusUp along x, using findLeft and scrollLeftBy.
		boolean result = false;
		if(getMaxScrollX() <= 0) {
			if (this.getOrientation() == 0) { // horizontal
				result = super.selectPrevious();
			}
			else {
				result = allowFallback ? super.selectPrevious() : false;
			}
		}
		else {
			final BaseView2 selected = getSelectedChild();
			final BaseView2 left = findLeft(selected);
			if((left==null) && getMaxScrollX() > 0) {			
				if(isItemVisible(selected)) {
					if(scrollLeftBy(scrollSteps)) {						
						tryFocusItem(findLeft(getSelectedChild()));
						result=true;
					}
					else {
						result=tryFocusItem(left);
					}
				}
				else if(tryFocusItem(findNearest(selected))) {
					result=true;
				}				
				else {
					scrollLeftBy(scrollSteps);
					result=true;
				}
			}
			else if(selected != left) {
				result = tryFocusItem(left);
			}
		}
		return result;
	}
	
	public boolean isAllowFallback() {
		return allowFallback;
	}
	
	void syncScrollbar() {
		if(1 == getOrientation()) { // vertical
			if(scrollbar != null) {
				// Passes the offset and the negated maximum, both zero or negative, so
				// Scrollbar.setValue gets a positive ratio: scrollY -100 with max 400 gives (-100,
				// -400), a quarter of the track.
				scrollbar.setValue(scrollY, -getMaxScrollY());
			}
			if(lastScrollY != scrollY) {
				lastScrollY = scrollY;
				// The list is rebuilt only when the offset changed since the last sync, so
				// repeated syncs do not rescan the children.
				updateVisibleItems();
			}
		}
		else {
			if(scrollbar != null)
				scrollbar.setValue(scrollX, -getMaxScrollX());

			if(lastScrollX != scrollX) {
				lastScrollX = scrollX;
				updateVisibleItems();					
			}						
		}
		

		BaseView2 selected = super.getSelectedChild();
		// A selection that has scrolled out of view is handed to moveSelection with -1 so focus
		// does not stay on an invisible child.
		if(selected!=null && !isItemVisible(selected)) {
			moveSelection(super.getSelectedIndex(), -1);
		}				
		
	}
	
	public int getScrollSteps() {
		return this.scrollSteps;
	}
	
	@Override
	public int getValidWidth() {
		int w = super.getValidWidth();
		// a vertical scrollbar takes its width from the view
		return scrollbar != null && getOrientation() == 1 ? w - scrollbar.getWidth() : w;
	}
	
	@Override
	protected void measure(int wms, int hms) {
		// Order matters: layoutScrollbar zeroes the offsets and sizes the scrollbar from the new
		// measurements, updateVisibleItems then computes the list at those zero offsets, and
		// validate comes last.
		super.measure(wms, hms);
		layoutScrollbar();
		updateVisibleItems();
		validate();
	}
	
	@Override
	public boolean dispatchTouch(final Position p) {
		boolean handled;
		// A press that the controller's hit test accepts gives the controller the whole sequence
		// until release. Otherwise the selected child gets events inside it, and a press it
		// handles is echoed to an attached controller. A press that began inside the child keeps
		// receiving moves and the release even outside it. Anything left goes to an attached
		// controller, or else to handleItemPointer.
		if (p.isPressed() && controller != null && controller.hitTest(p)) {
			// the touch controller takes over this pointer sequence
			childPressed = false;
			pointerCaptured = true;
			handled = controller.onTouch(p);
		}
		else {
			// The release that ends a captured sequence goes only to the controller, never to the
			// child.
			if (p.isReleased() && pointerCaptured) {
				pointerCaptured = false;
				if (controller != null && controller.isAttached()) {
					return controller.onTouch(p);
				}
			}
			final BaseView2 selected = getSelectedChild();
			if (selected != null && !pointerCaptured) {
				if (selected.isInside(p.getX() - super.x - scrollX, p.getY() - super.y - scrollY)) {
					if (p.isPressed() && !childPressed) {
						childPressed = true;
					}
					handled = selected.dispatchTouch(p.offset(super.x + scrollX, super.y + scrollY));
					if (handled) {
						if (p.isPressed() && controller != null && controller.isAttached()) {
							controller.onTouch(p);
						}
						return handled;
					}
				}
				else if (childPressed && !p.isPressed()) {
					// keep feeding a press that started inside the selected child
					boolean childHandled = selected.dispatchTouch(p.offset(super.x + scrollX, super.y + scrollY));
					if (p.isReleased()) {
						childPressed = false;
					}
					if (childHandled) {
						return true;
					}
				}
			}
			// Reaching this point ends any child press, so a later move outside the child is no
			// longer forwarded to it.
			childPressed = false;
			if (controller != null && controller.isAttached()) {
				handled = controller.onTouch(p);
			}
			else {
				handled = handleItemPointer(p);
			}
		}
		return handled;
	}
	
	@Override
	public boolean dispatchKey(BaseView2 source, Entity e) {
		// The selected child sees the key first. Only unhandled idle entities with one of the four
		// direction codes move focus, each syncing the scrollbar in its finally block, and
		// everything else goes to the parent.
		final BaseView2 selected = getSelectedChild();
		boolean result;
		if (selected != null && selected.dispatchKey(this, e)) {
			result = true;
		}
		else {
			if (e.isIdle()) {
				// game action codes: 1 up, 2 left, 5 right, 6 down
				switch (e.getY()) {
				case 1:
					try {
						return focusUp();
					}
					finally {
						syncScrollbar();
					}
				case 2:
					try {
						return focusLeft();
					}
					finally {
						syncScrollbar();
					}
				case 5:
					try {
						return focusRight();
					}
					finally {
						syncScrollbar();
					}
				case 6:
					try {
						return focusDown();
					}
					finally {
						syncScrollbar();
					}
				default:
					break;
				}
			}
			result = super.dispatchKey(source, e);
		}
		return result;
	}
	
	public int getScrollbarWidth() {
		return scrollbar!=null ? scrollbar.getWidth() : 0; 
	}
	
	public int getScrollbarHeight() {
		return scrollbar!=null ? scrollbar.getHeight() : 0;
	}
	
	public int getMaxScrollY() {
		// How far content extends past the viewport, never negative: a stacked height of 600 in a
		// 200 content height gives 400, so scrollY ranges over -400..0.
		return Math.max(0, getStackedHeight() - getContentHeight());
	}
	
	public int getMaxScrollX() {
		return Math.max(0, getStackedWidth() - getContentWidth());
	}

	@Override
	public int selectChild(BaseView2 w) {
		// Lets the parent change the selection, then scrolls if the new child is outside the
		// viewport: one step up if it lies above, or scrollDownBy with its viewport y if it lies
		// below. The new index is returned only in that scrolled case; otherwise the earlier index
		// is returned, including when the selection changed to a child already in view.
		int oldSelection = super.getSelectedIndex();
		int selection = super.selectChild(w);
		
		if(oldSelection!=selection) {			
			boolean res = false;
			if(w != null) {
				if(!UIUtil.rectsIntersect(w.x + scrollX, w.y + scrollY, w.getWidth(), w.getHeight(), super.getContentWidth(), super.getContentHeight())) {
					int wy = w.y + scrollY;					
					if(wy < 0)
						scrollUpBy(scrollSteps);
					else if(wy >= super.getContentHeight()) 
						scrollDownBy(wy);
					res = true;
					syncScrollbar();
				}				
			}
			if(res)
				return selection;
		}
		
		return oldSelection;
	}
	
	public void setContentOffset(int contentOffsetX, int contentOffsetY) {
		// These offsets move only the painted scrollbar.
		this.contentOffsetX = contentOffsetX;
		this.contentOffsetY = contentOffsetY;
	}


	@Override
	protected void applyAttributes2(final Style attrs) {
		super.applyAttributes2(attrs);
		// controller must exist before enableScrollbar attaches it; layoutScrollbar and
		// removeScrollbar also dereference it.
		controller = new TouchController(super.getOrientation());
		// Starts empty, so painting and hit tests find nothing until measure fills it.
		visibleItems = new Vector();
		selectedBoundsColor = attrs.getInt("selectedBoundsColor", 0xFF000000);
		scrollSteps = attrs.getInt("scrollSteps", Fonts.fontSmall.getHeight());
		enableScrollbar();
	}

	
	@Override
	public synchronized void paintContent(Graphics g) {
		// Steps the controller, clips to the view and translates by the offsets. It paints every
		// visible child except the selected one, then the selected child on top with an optional
		// border. It then undoes the offset translation and paints a vertical scrollbar in
		// unscrolled coordinates.
		if(controller!=null)
			controller.update();		
		
	  	final Rectangle oldClipG = UIUtil.setClipTo(g, this);
	  
	  	try {
	  		if(scrollX != 0 || scrollY != 0) {
	  			g.translate(scrollX, scrollY);
	  		}
	  		
			  if (!(visibleItems.isEmpty())) {
					final BaseView2 selected = getSelectedChild();
					boolean placed = false;
					
					for (final Enumeration en = visibleItems.elements(); en.hasMoreElements(); ) {
						final BaseView2 o = (BaseView2) en.nextElement();
				
						if(o == null || selected == o) {
							continue;
						}
												
			            final int x = o.x;
			            final int y = o.y;
			            
			            // The viewport is checked again against the current offsets, since
			            // visibleItems may have been built at other offsets, for example after
			            // setScrollY.
			            if ((y + scrollY > super.getContentHeight()) || (y
			                            + o.getHeight() + scrollY < 0)) {
			                    continue;
			            }
					if ((x + scrollX) > super.getContentWidth() || (x + o.getWidth()
			                            + scrollX) < 0) {
			                    continue;
			            }
						
						// A child that is not valid is placed again, with all the others from
						// offset 0, so it keeps its place in the stack. One pass a paint places them
						// all.
						if(o.isValid() == false && !placed) {
							// refresh runs at most once per paint, however many children are
							// invalid.
							refresh();
							placed = true;
						}
						
						if(x != 0 || y !=0) 
							g.translate(x, y);
						try {
							o.paint(g);
						}
						finally {
							if(x != 0 || y !=0) 
								g.translate(-x, -y);
						}
					}
			  }

			  // Painting the selection after the loop keeps it above overlapping siblings.
			  final BaseView2 selected = getSelectedChild();
			  if(selected != null) {
				  final int x = selected.x;
				  final int y = selected.y;
					if ((y + scrollY > super.getContentHeight()) || (y
						+ selected.getHeight() + scrollY < 0)) {
						
					}	
					else if ((x + scrollX) > super.getContentWidth()
						|| (x + selected.getWidth() + scrollX) < 0) {
			
					}
					else {
						// The selected child is marked selected whenever it is painted in view.
						if (selected.isSelected() == false) {
							selected.setSelected(true);
						}
						g.translate(x, y);
						  try {
							  selected.paint(g);
						  }
						  finally {
							  g.translate(-x, -y);
						  }
						if (selectedBoundsColor != 0xFF000000) {
							// The border uses the child's own x and y because the scroll
							// translation is still in effect here.
							UIUtil.drawBorder(
								g, selectedBoundsColor, 
								selected.x, // xp
								selected.y, // yp
								selected.getWidth() - 1, selected.getHeight() - 1);
						}
					}
			  }
		  }
		  finally {
		  	if(scrollX != 0 || scrollY != 0) {
		  		g.translate(-scrollX, -scrollY);
		  	}
		  }
	  	
			// only a vertical scrollbar is painted
			if(scrollbar != null && 1 == scrollbar.getOrientation()) {
				try {
					// Painting after the scroll translation is undone keeps the scrollbar fixed
					// while the content moves.
					g.translate(contentOffsetX + scrollbar.x, contentOffsetY + scrollbar.y);
					scrollbar.paint(g);
				}
				finally {
					g.translate(-contentOffsetX - scrollbar.x, -contentOffsetY - scrollbar.y);
				}
			}
		  
		  UIUtil.setClipRect(g, oldClipG);		
	}

	/**
	 * Hit-tests visible items from last to first, so the child listed later wins where children
	 * overlap. A press on an unselected focusable child moves the selection, and a release on the
	 * already selected child requests focus for it; either consumes the event. Example: a press at
	 * 50,130 on a view at 10,20 with scrollY -100 tests content point 40,210.
	 */
	boolean handleItemPointer(final Position p) {
		final int x = p.getX();
		final int y = p.getY();
		int px = x - super.x - scrollX;
		int py = y - super.y - scrollY;
		final BaseView2 selected = getSelectedChild();
		for(int i=visibleItems.size()-1;i>=0;i--) {
			final BaseView2 o = (BaseView2) visibleItems.elementAt(i);
			if(o.isFocusable() && o.isInside(px, py)) {
				if(p.isPressed()) {
					if(selected!=o) {
						super.switchSelection(selected, o);
						return true;
					}
				}
				else if(p.isReleased()) {
					if(selected==o) {
						super.requestChildFocus(o);
						return true;
					}
				}

			}			
		}
		
		return false;
	}
	
	/**
	 * Like handleItemPointer, but passes the hit child a new Position in content coordinates and
	 * selects that child for any action. It returns the child's result, or false when nothing is
	 * hit.
	 */
	public boolean dispatchPointer(final Position p) {
		final int x = p.getX();
		final int y = p.getY();
		int px = (x - super.x) - scrollX;
		int py = (y - super.y) - scrollY;
		boolean result=false;
		for(int i=visibleItems.size()-1;i>=0;i--) {
			final BaseView2 o = (BaseView2) visibleItems.elementAt(i);
			if(o.isFocusable() && o.isInside(px, py)) {
				final BaseView2 selected = getSelectedChild();				
				result = o != null ? o.dispatchTouch(new Position(px, py, p.getAction())) : true;
				
				if(selected!=o) {
					super.switchSelection(selected, o);
				}
				break;
			}			
		}
				
		return result;
	}

	public boolean tryFocusItem(BaseView2 item) {
		if(item == null)
			return false;
		
		final int oldS = super.getSelectedIndex();						
		// Calls the parent's selectChild directly, bypassing this class's override and its
		// scroll-into-view step; the result is true only when the selection changed to an item now
		// in the viewport.
		int newS = super.selectChild(item);
		// selection changed!										
		if(oldS != newS && isItemVisible(item)) 
		{
			return true;															
		}			
		return false;
	}
	
	public void setAllowFallback(boolean allowFallback) {
		this.allowFallback = allowFallback;
	}

	public boolean isItemVisible(BaseView2 o) {		
		// Uses the same intersection test as updateVisibleItems but against the current offsets,
		// so it does not depend on the cached list.
		return o == null ? false : UIUtil.rectsIntersect(o.x + scrollX, o.y + scrollY,
				o.getWidth(), o.getHeight(), super.getContentWidth(), super.getContentHeight());
	}

	public void setResetScrollWhenBlur(boolean resetScrollWhenBlur) {
		this.resetScrollWhenBlur = resetScrollWhenBlur;
	}

	@Override
	public int getValidHeight() {
		int h = super.getValidHeight();
		// Only a horizontal scrollbar takes height from the view.
		if(scrollbar != null) {
			int or = getOrientation();
			if(or == 0) { // horizontal
				h -= scrollbar.getHeight();
			}
		}
		return h;
	}
	
	/**
	 * Clears a half-finished child press so it cannot continue into the next activation. Offsets
	 * reset only when resetScrollWhenBlur is set.
	 */
	@Override
	public void deactivate() {
		super.deactivate();
		if(resetScrollWhenBlur) {
			scrollY = scrollX = 0;
		}
		this.childPressed = false;
	}

	public void setScrollX(int scrollX) {
		// Stores the value without clamping or rebuilding visibleItems; the next syncScrollbar
		// sees the difference from lastScrollX and rebuilds the list.
		this.scrollX = scrollX;
	}

	public void setScrollY(int scrollY) {
		// Like setScrollX, with the rebuild left to syncScrollbar comparing against lastScrollY.
		this.scrollY = scrollY;
	}

	public void setScrollSteps(int scrollSteps) {
		this.scrollSteps = scrollSteps;
	}
	
}
