/*
 * Base for widgets. The constructor resolves a style, builds the Size state from it, registers the
 * view under an id, and then lets the subclass read its own attributes through applyAttributes2.
 * Touch and key input go to an optional script handler first. Otherwise that input drives press
 * and release, which set selected and active and run the action handler. Subclasses supply measure
 * and applyAttributes2, and remeasure lets a MeasureHandler replace measure.
 */
package com.lannetra.ui.widget;

import com.lannetra.log.Logger;
import com.lannetra.d.entity.Entity;
import com.lannetra.d.entity.Position;
import com.lannetra.d.geom.Point2;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;

public abstract class BaseView2 extends TaggedView {

	static {
		Logger.getLogger("View");
	}

	protected ViewGroup container;
	protected ResourceRegistry registry;
	protected Size state;
	protected boolean active;
	protected String text;
	protected int vGap;
	protected int hGap;

	private PointHandler pointHandler;
	private KeyHandler keyHandler;
	private TouchHandler touchHandler;
	private MeasureHandler measureHandler;
	private ActionHandler actionHandler;

	private Point2 touchEvent;

	/**
	 * The style comes from the argument, else from the registry by styleName, else a new empty
	 * style that is added to the registry.
	 */
	protected BaseView2(ResourceRegistry registry, String styleName, Style attributes) {
		super(styleName);
		this.registry = registry;
		if (attributes == null)
			attributes = registry.getStyle(styleName);
		if (attributes == null) {
			attributes = new Style(styleName);
			registry.addStyle(attributes);
		}
		state = new Size(attributes);
		applyAttributes(attributes);
		// applyAttributes2 is called from here, so it runs before any field initializers of the
		// subclass; such an initializer would overwrite what it sets.
		applyAttributes2(attributes);
	}

	/**
	 * Make this ready to recalculate itself/redraw.
	 */
	public void refresh() {
		// invalidate rebuilds state from the style and reapplies it before the container is asked
		// to refresh.
		invalidate();
		if (container != null)
			container.refresh();
	}

	protected abstract void measure(int maxWidth, int maxHeight);

	@Override
	protected final void applyAttributes(Style attributes) {
		super.applyAttributes(attributes);
		// An id is drawn from the registry only when the view has none, while the view is added to
		// the registry on each call.
		if (getId() == null) {
			setId(registry.nextId());
		}
		registry.addView(this);
	}

	/**
	 * Sets the container of this view.
	 * 
	 * @param container
	 *            the container of this view
	 */
	public void setContainer(ViewGroup container) {
		this.container = container;
	}

	public final void setState(Size state) {
		this.state = state;
	}

	public final void setActionHandler(ActionHandler actionHandler) {
		this.actionHandler = actionHandler;
		// focusable is only ever set to true here and never cleared, so passing null later leaves
		// the view focusable; a MeasureHandler does not affect it.
		focusable |= keyHandler != null || touchHandler != null || this.actionHandler != null || pointHandler != null;
	}

	public final void setPointHandler(PointHandler pointHandler) {
		this.pointHandler = pointHandler;
		focusable |= keyHandler != null || touchHandler != null || actionHandler != null || this.pointHandler != null;
	}

	public final void setKeyHandler(KeyHandler keyHandler) {
		this.keyHandler = keyHandler;
		focusable |= this.keyHandler != null || touchHandler != null || actionHandler != null || pointHandler != null;
	}

	public final void setMeasureHandler(MeasureHandler measureHandler) {
		this.measureHandler = measureHandler;
	}

	public final void setTouchHandler(TouchHandler touchHandler) {
		this.touchHandler = touchHandler;
		focusable |= keyHandler != null || this.touchHandler != null || actionHandler != null || pointHandler != null;
	}

	/**
	 * The touch handler sees every event first and may consume it. A press stores its point, and
	 * later moves reach handlePoint as offsets from it: a press at (10,20) then a move to (15,32)
	 * gives handlePoint(5,12). With no stored press the raw coordinates are passed.
	 */
	public boolean dispatchTouch(Position e) {
		if (touchHandler != null) {
			if (touchHandler.onTouch(e)) {
				return true;
			}
		}
		if (e.isPressed()) {
			touchEvent = e.toPoint();
			return press();
		}
		if (e.isReleased()) {
			touchEvent = null;
			return release();
		}
		return handlePoint(e.getX() - (touchEvent == null ? 0 : touchEvent.x), e.getY() - (touchEvent == null ? 0 : touchEvent.y));
	}

	public boolean dispatchKey(BaseView2 container, Entity key) {
		if (keyHandler != null) {
			if (keyHandler.onKey(key)) {
				return true;
			}
		}
		// Only a key whose getY is 8 is handled: isIdle presses and isActive releases. Every other
		// key returns false.
		switch (key.getY()) {
		case 8:
			if (key.isIdle())
				return press();
			if (key.isActive())
				return release();
			break;
		}
		return false;
	}

	public final Size getState() {
		return state;
	}

	/**
	 * Return the displayed string for this leaf node.
	 * 
	 * @return the text string
	 */
	public final String getText() {
		return text;
	}

	/**
	 * Return the container of this view.
	 * 
	 * @return parent viewgroup node
	 */
	public final ViewGroup getContainer() {
		return container;
	}

	public final boolean isActive() {
		return active;
	}

	public void activate() {
		setSelected(true);
	}

	public final boolean press() {
		// A repeated down while selected and active returns false and changes nothing.
		if (selected && active) {
			return false;
		}
		setSelected(true);
		active = true;
		return true;
	}

	public final boolean release() {
		// active is cleared before the action runs, and true is returned whether or not an action
		// handler exists or succeeds.
		if (active) {
			active = false;
			performAction();
			return true;
		}
		return false;
	}

	protected abstract void applyAttributes2(Style attributes);

	public boolean performAction() {
		return actionHandler != null ? actionHandler.perform(this) : false;
	}

	public void setText(String text) {
		this.text = text != null ? text.trim() : text;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public final void invalidate() {
		// A Size set through setState is replaced here by one rebuilt from the style.
		// applyAttributes is not rerun, so the id and the registry entry stay.
		super.invalidate();
		state = new Size(getAttributes());
		applyAttributes2(getAttributes());
	}

	public void deactivate() {
		setSelected(false);
		active = false;
	}

	public final void remeasure(int maxWidth, int maxHeight) {
		// A MeasureHandler returning true takes over; otherwise, or with no handler, the subclass
		// measure runs.
		if (measureHandler == null || !measureHandler.onMeasure(maxWidth, maxHeight)) {
			measure(maxWidth, maxHeight);
		}
	}

	public final boolean handlePoint(int x, int y) {
		if (pointHandler != null) {
			if (pointHandler.handle(x, y)) {
				return true;
			}
		}
		// An unconsumed move clears active, so the following release returns false and performs no
		// action.
		active = false;
		return false;
	}

	@Override
	public String toString() {
		return "ID=" + getId() + ",hash=" + hashCode();
	}
}
