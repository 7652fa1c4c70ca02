/*
 * Editable text field that draws its text at a fixed 3-pixel offset and shows asterisks in
 * password mode. performAction opens a blocking ConfirmDialog on a new thread. The dialog is built
 * on the first measure, so run and startEditing rely on measure having run. On confirm the text
 * goes through setText to the view and the dialog, then to the InputCallbacks; on cancel only the
 * callbacks hear of it.
 */
package com.lannetra.ui.widget;

import com.lannetra.d.geom.ConfirmDialog;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.ui.style.ResourceRegistry;
import com.lannetra.ui.style.Style;
import javax.microedition.graphics.Graphics;

public final class EditTextView extends TextView implements Runnable {

  private ConfirmDialog editor;

  private boolean editing;

  private boolean password;

  private InputCallbacks listener;

  private String inputBoxTitle = "";

  private int textLines;

  private int textType;

  public EditTextView(final ResourceRegistry pool, final Style attrs) {
    this(pool, "EditText", attrs);
  }

  private EditTextView(final ResourceRegistry pool, final String tag, final Style attrs) {
    super(pool, tag, attrs);
  }

  /**
   * Besides the TextView keys, reads the line count used for the wrap-content height (default 1)
   * and the input type given to the dialog. It also sets its own border colors and a border with a
   * default of 1.
   */
  @Override
  protected final void applyAttributes2(final Style attributes) {
    super.applyAttributes2(attributes);
    textLines = attributes.getInt("textLines", 1);
    attributes.getInt("maxEms", 32767);
    textType = attributes.getInputType("textType");

    this.setBorderColor(attributes.getInt("colorBorder", 0));

    this.setFocusedBorderColor(attributes.getInt(
        "colorFocusedBorder", 0xff0000));

    this.setBorder(attributes.getPadding("border", 1));
  }

  public final void setInputBoxTitle(final String title) {
    this.inputBoxTitle = title;
  }

  @Override
  protected final void drawLines(final Graphics g) {
    // Password mode draws only the first line, one asterisk per character, at offset 3,3.
    if (password) {
      if (lines.length > 0) {
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines[0].length(); i++) {
          sb.append('*');
        }
        if (shadow) {
          if (selected) {
            UIUtil.drawOutlinedText(g, 3, 3, sb.toString(), 0xd25618);
          } else {
            UIUtil.drawOutlinedText(g, 3, 3, sb.toString(), 0x1672d7);
          }
        } else {
          g.drawString(sb.toString(), 3, 3, 0);
        }
      }
    } else {
      if (lines.length > 0) {
        // Draws only the lines that fit: content height 40 with a 12-pixel font gives 3, capped by
        // the number of lines; each next line sits one font height plus vGap lower.
        final int max = Math.min(getContentHeight() / font.getHeight(), lines.length);
        int y = 3;
        for (int i = 0; i < max; ++i) {
          if (shadow) {
            if (selected) {
              UIUtil.drawOutlinedText(g, 3, y, lines[i], 0xd25618);
            } else {
              UIUtil.drawOutlinedText(g, 3, y, lines[i], 0x1672d7);
            }
          } else {
            g.drawString(lines[i], 3, y, 0);
          }
          y += font.getHeight() + vGap;
        }
      }
    }
  }

  @Override
  protected final void measure(final int w, final int h) {
    super.measure(w, h);
    if (this.editor == null) {
      // Created once on first measure with inputBoxTitle; setInputBoxTitle after that does not
      // reach it.
      this.editor = new ConfirmDialog(this.inputBoxTitle, "", textType);
    }
    // Only wrap content (-2) is sized here: content height becomes font height times textLines,
    // for example 12 times 3 gives 36.
    if (this.state.height != -1) {
      if (this.state.height == -2) {
        setContentHeight(this.font.getHeight() * textLines);
      }
    }
  }

  public final void setInputCallbacks(final InputCallbacks listener) {
    this.listener = listener;
  }

  @Override
  public final void deactivate() {
    super.deactivate();
    this.editing = false;
  }

  @Override
  public final void paint(final Graphics g) {
    // Width is refreshed on each paint: -1 takes the container's valid width, a positive value is
    // used as is, and -2 or zero leaves the current width.
    if (state.width != -1) {
      if (state.width > 0) {
        setWidth(state.width);
      }
    }
    else {
      setWidth(container.getValidWidth());
    }
    super.paint(g);
  }

  /**
   * Runs on the thread started by performAction; showAndWait blocks it until the dialog closes,
   * and the finally clears editing so another edit can start.
   */
  @Override
  public final void run() {
    try {
      startEditing();
      if (editor.isConfirmed()) {
        final String text = editor.getText();
        setText(text);
        if (listener != null) {
          listener.onConfirm(text);
        }
      }
      else {
        if (listener != null) {
          listener.onCancel();
        }
      }
    }
    catch (Exception e) {
    }
    finally {
      editing = false;
    }
  }

  @Override
  public final boolean performAction() {
    // Starts an edit only when the superclass did not handle the action and no edit is running; it
    // always reports the action as handled.
    if (!super.performAction()) {
      if (!this.editing) {
        new Thread(this).start();
      }
    }
    return true;
  }

  public final void startEditing() {
    this.editing = true;
    this.editor.showAndWait();
  }

  @Override
  public final void setText(final String text) {
    super.setText(text);
    if (editor != null) {
      editor.setText(text);
    }
  }

  public final void setPassword(final boolean password) {
    this.password = password;
  }
}
