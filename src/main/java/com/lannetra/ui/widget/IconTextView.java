/*
 * Draws a view from an optional background layer and foreground layer, each a selector view or a
 * plain image, with text as the foreground fallback. applyAttributes2 reads the "background" and
 * "foreground" refs plus font, text and colour. When neither ref is set, it builds a selector from
 * the state_normal, state_selected and state_pressed strings, registers it under a generated id
 * and points foregroundRef at it. measure turns the refs into selector views or icons, sizes the
 * view from its state or its content, then validates. paintContent pushes the selected and active
 * flags into the selectors and draws the background first, then the foreground.
 */
package com.lannetra.ui.widget;

import com.lannetra.ks.core.layout.Alignment;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;

public class IconTextView extends BaseView2 {
  private String backgroundRef;

  private String foregroundRef;

  /**
   * Resolved background selector. It stays null until measure finds or builds one, and once set,
   * measure does not resolve the ref again.
   */
  private SelectorView backgroundImage;

  private SelectorView foregroundImage;

  public IconTextView(ResourceRegistry registry, Style style) {
    // Uses "ImageView" as the id.
    this(registry, "ImageView", style);
  }

  public IconTextView(ResourceRegistry registry, String id, Style style) {
    super(registry, id, style);
  }

  @Override
  protected final void measure(int availableWidth, int availableHeight) {
    // An "@img/" ref never fills backgroundImage, so this lookup and the image fetch below repeat
    // on each measure.
    if (this.backgroundImage == null && this.backgroundRef != null) {
      // The registry is tried first, which is how the selector that applyAttributes2 registers
      // under a generated id is found.
      this.backgroundImage = this.registry.getSelector(this.backgroundRef);
      if (this.backgroundImage != null)
        this.backgroundImage.remeasure(availableWidth, availableHeight);
      if (this.backgroundImage == null && this.backgroundRef != null) {
        if (this.backgroundRef.startsWith("@selector/")) {
          ViewFactory.getInstance();
          // The fallback selector is built from this view's own attributes, not from the ref
          // string.
          this.backgroundImage = ViewFactory.createSelector(this.registry, getAttributes());
          // Remeasured with the same space so its width and height are ready for the content
          // sizing below.
          if (this.backgroundImage != null)
            this.backgroundImage.remeasure(availableWidth, availableHeight);
        }
        if (this.backgroundRef.startsWith("@img/")) {
          javax.microedition.graphics.Image img = this.registry.getImage(this.backgroundRef);
          if (img != null) {
            // A background image is kept as leftIcon, which sizing and paintContent use when no
            // background selector exists.
            this.leftIcon = img;
            setGravity(3);
          }
        }
      }
    }
    if (this.foregroundImage == null && this.foregroundRef != null) {
      this.foregroundImage = this.registry.getSelector(this.foregroundRef);
      if (this.foregroundImage != null)
        this.foregroundImage.remeasure(availableWidth, availableHeight);
      if (this.foregroundImage == null) {
        if (this.foregroundRef.startsWith("@selector/")) {
          ViewFactory.getInstance();
          this.foregroundImage = ViewFactory.createSelector(this.registry, getAttributes());
          if (this.foregroundImage != null)
            this.foregroundImage.remeasure(availableWidth, availableHeight);
        }
        if (this.foregroundRef.startsWith("@img/")) {
          javax.microedition.graphics.Image img = this.registry.getImage(this.foregroundRef);
          // A foreground image becomes rightIcon, drawn aligned by gravity in paintContent.
          if (img != null)
            this.rightIcon = img;
        }
      }
    }

    // Width -1 takes the container's getValidWidth(), a positive value is used as is, and any other
    // value sizes to the content.
    if (this.state.width == -1)
      setWidth(this.container.getValidWidth());
    else if (this.state.width > 0)
      setWidth(this.state.width);
    else {
      // size taken from the content
      int contentWidth = 0;

      // compute based on background if it is an icon or static text
      if (this.backgroundImage != null) {
        // Content width is the larger of the background and foreground widths; for example, a
        // 40-pixel selector behind 25-pixel text gives 40.
        contentWidth = this.backgroundImage.getWidth();
      } else if (this.backgroundRef != null
          && this.backgroundRef.startsWith("@string/")) {
        // Measures backgroundRef as it stands, prefix included.
        contentWidth = this.font.stringWidth(this.backgroundRef);
      } else if (this.leftIcon != null)
        contentWidth = this.leftIcon.getWidth();

      // compute based on foreground if it is an icon or static text
      if (this.foregroundImage != null)
        contentWidth = Math.max(contentWidth, this.foregroundImage.getWidth());
      else if (this.text != null)
        contentWidth = Math.max(contentWidth, this.font.stringWidth(this.text));
      else if (this.rightIcon != null)
        contentWidth = Math.max(contentWidth, this.rightIcon.getWidth());
      super.setContentWidth(contentWidth);
    }

    // Height -1 takes the container's getValidHeight() minus its getBaseline().
    if (this.state.height == -1)
      setHeight(this.container.getValidHeight() - this.container.getBaseline());
    else if (this.state.height > 0)
      setHeight(this.state.height);
    else {
      // size taken from the content
      int contentHeight = 0;

      // compute based on background if it is an icon or static text
      if (this.backgroundImage != null) {
        // Height follows the same pattern, but its "@string/" case tests foregroundRef and
        // contributes one line of font height.
        contentHeight = this.backgroundImage.getHeight();
      } else if (this.foregroundRef != null
          && this.foregroundRef.startsWith("@string/")) {
        contentHeight = this.font.getHeight();
      } else if (this.leftIcon != null)
        contentHeight = this.leftIcon.getHeight();

      // compute based on foreground if it is an icon or static text
      if (this.foregroundImage != null)
        contentHeight = Math.max(contentHeight, this.foregroundImage.getHeight());
      else if (this.text != null)
        contentHeight = Math.max(contentHeight, this.font.getHeight());
      else if (this.rightIcon != null)
        contentHeight = Math.max(contentHeight, this.rightIcon.getHeight());
      setContentHeight(contentHeight);
    }

    // Runs only after both width and height are set.
    super.validate();
  }

  @Override
  protected final void applyAttributes2(Style style) {
    this.backgroundRef = style.getString("background", null);
    this.foregroundRef = style.getString("foreground", null);
    // Neither ref given: a selector is synthesized from the three state strings, any of which may
    // be null.
    if ((this.backgroundRef == null) && (this.foregroundRef == null)) {
      String normalStyle = style.getString("state_normal", null);
      String selectStyle = style.getString("state_selected", null);
      String pressedStyle = style.getString("state_pressed", null);

      String id = this.registry.nextId();
      // For example, a view id "ImageView" and next registry id "7" give "ImageView/#7".
      id = getId() + "/#" + id;
      this.foregroundRef = id;
      Style bg = new Style("Selector");
      bg.setString("state_normal", normalStyle, true);
      bg.setString("state_selected", selectStyle, true);
      bg.setString("state_pressed", pressedStyle, true);
      bg.setString("id", id, true);

      ViewFactory.getInstance();
      SelectorView selector = ViewFactory.createSelector(
          this.registry, bg);
      // Registering it lets measure find it through getSelector(foregroundRef).
      this.registry.addSelector(selector);
    }
    // Defaults are style 0, face 0 and size 8.
    int fontStyle = style.getInt("textStyle", 0);
    int fontFace = style.getInt("typeface", 0);
    int fontSize = style.getInt("textSize", 8);

    String text = style.getString("text", null);

    super.setFont(javax.microedition.graphics.Font.getFont(fontStyle, fontFace, fontSize));
    // An "@string/" foreground ref supplies the text ("@string/ok" gives "ok"), and the "text"
    // attribute is then ignored.
    if ((this.foregroundRef != null)
        && (this.foregroundRef.startsWith("@string/")))
      super.setText(this.foregroundRef.substring("@string/".length()));
    else {
      super.setText(text);
    }
    // Colour defaults to 0.
    super.setForegroundColor(style.getInt("textColor", 0));
  }

  @Override
  protected final void paintContent(javax.microedition.graphics.Graphics g) {
    // The background is a selector or, failing that, leftIcon drawn at 0,0.
    if (this.backgroundImage != null) {
      // Selectors take the current selected and active flags before every paint.
      this.backgroundImage.setSelected(this.selected);
      this.backgroundImage.setActive(this.active);
      this.backgroundImage.paint(g);
    } else if (this.leftIcon != null)
      g.drawImage(this.leftIcon, 0, 0, 0);
    // Only one foreground is drawn, chosen in this order: selector, rightIcon, text. Text
    // therefore shows only when neither of the others is present.
    if (this.foregroundImage != null) {
      this.foregroundImage.setSelected(this.selected);
      this.foregroundImage.setActive(this.active);
      this.foregroundImage.paint(g);
    } else if (this.rightIcon != null) {
      // Offsets within the content area come from Alignment, using the content size, the image
      // size and gravity.
      int tx = Alignment.computeHorizontal(getContentWidth(),
          this.rightIcon.getWidth(), this.gravity);
      int ty = Alignment.computeVertical(getContentHeight(),
          this.rightIcon.getHeight(), this.gravity);
      g.drawImage(this.rightIcon, tx, ty, 0);
    } else if (this.text != null) {
      g.setFont(this.font);
      // The focused colour applies only while selected and when it differs from 0xff000000.
      if ((this.selected) && (this.focusedForegroundColor != 0xff000000))
        g.setColor(this.focusedForegroundColor);
      else
        g.setColor(this.foregroundColor);
      // The text is placed the same way, using its string width and the font height.
      int tx = Alignment.computeHorizontal(getContentWidth(), this.font
          .stringWidth(this.text), this.gravity);
      int ty = Alignment.computeVertical(getContentHeight(), this.font.getHeight(),
          this.gravity);
      g.drawString(this.text, tx, ty, 0);
    }
  }
}
