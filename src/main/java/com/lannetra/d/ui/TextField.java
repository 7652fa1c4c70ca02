/*
 * Shows text in a fixed-size bordered box and edits it through a ConfirmDialog run on a separate
 * thread. handleAction turns input actions into the armed, pressed and focused flags; actions 1
 * (while armed) and 4 start run(), which blocks on the dialog and, on confirmation, stores the
 * text through setText and notifies the listener. paint draws the lines kept by setText, or
 * asterisks for the first line in password mode. The focused flag stops a second dialog thread
 * from starting until run() clears it.
 */
package com.lannetra.d.ui;

import com.lannetra.d.geom.ConfirmDialog;
import com.lannetra.d.geom.UIUtil;
import com.lannetra.log.StringUtils;
import java.util.Vector;
import javax.microedition.graphics.Graphics;

public final class TextField extends Widget implements Runnable {
  private String[] textLines;
  private boolean editing;
  private TextListener textListener;
  private String initialText;
private int textWidth;
private int textHeight;
private boolean passwordMode;
  private ConfirmDialog inputBox;
  
  /**
   * Construct a new text field with the given width and height in pixel.
   *
   * @param height height
   * @param width  with
   */
  public TextField(int width, int height) {
    this( width, height, 0 );
  }

  public TextField(int width, int height, int inputType) {
    this.initialText = "";
    this.textWidth = width;
    this.textHeight = height;
    passwordMode = false;
    setFocusable( true );
    applyTheme("textfield");

    // Adds border, margin and padding on both sides plus 6 pixels; e.g. textWidth 100, border 1,
    // margin 2, padding 3 gives 100 + 2 + 4 + 6 + 6 = 118, and the height formula adds 3 instead
    // of 6.
    this.width = this.textWidth + (borderSize << 1) + (marginSize << 1) + (paddingSize << 1) + 6;
    this.height = this.textHeight + (borderSize << 1) + (marginSize << 1) + (paddingSize << 1) + 3;
    try {
      // getText, setText and run all use inputBox, which stays null if this construction throws.
      inputBox = new ConfirmDialog( initialText, "", inputType );
  } catch (Exception e) {
      System.out.println( "ERROR WHEN CREATE INPUTBOX" );
      e.printStackTrace();
  }

  }

  // --------------------------------------------------------------------- public api
  public final String getText() {
  	 // Reads the dialog's text, not the wrapped lines that paint draws.
  	 return inputBox.getText();
  }
  /**
   * Once set, paint draws each line as outlined text in one of two colours chosen by pressed,
   * instead of plain drawString.
   */
  public final void startEditing () {
    editing = true;
  }

  // --------------------------------------------------------------------- over rides
  @Override
  public final void layout() {
    // the size is fixed in the constructor
  }

  @Override
  public final void shift( int dx, int dy ) {
    textWidth += dx;
    width += dx;
  }

  public final void setTextListener(TextListener tl) {
    this.textListener = tl;
  }

  @Override
  public final boolean handleAction(Widget w, int action) {
    // actions 1 and 4 open the input box in a separate thread
    if (1 == action && armed) {
      if (armed && !focused) {
        focused = true;
        // showAndWait blocks, so the dialog runs on its own thread; focused stays true until run()
        // finishes.
        new Thread(this).start();
      }
      armed = false;
    } else if (action == 0) {
      setArmed(true);
    } else if (4 == action) {
      setArmed(false);
      if (!focused) {
        focused = true;
        new Thread(this).start();
      }
    } else if (2 == action) {
      if (focusable)
        pressed = true;
    } else if (3 == action) {
      pressed = false;
      setArmed(false);
    }

    return true;
  }

  @Override
  public final void paint(Graphics g) {
    int y = this.y;
    int x = this.x;

    if (!pressed && fillBackground) {
      g.setColor(bgColor);
      g.fillRect(borderSize + x, borderSize + y, textWidth, textHeight);
    }

    if (pressed && fillFocusedBackground) {
      g.setColor(focusedBgColor);
      g.fillRect(borderSize + x, borderSize + y, textWidth, textHeight);
    }

    // draw the border if any
    if (borderSize > 0) {
      if (pressed) {
        g.setColor(focusedBorderColor);
      } else {
        g.setColor(borderColor);
      }
      // Starts at offset 1, so each border rectangle sits one pixel further in and is drawn one
      // pixel larger.
      for (int i = 1; i <= borderSize; i++)
        g.drawRect(x + i, y + i, textWidth + i, textHeight + i);
    }

    g.setFont(font);
    if (pressed) {
      g.setColor(focusedFgColor);
    } else {
      g.setColor(fgColor);
    }
    y++;
    if (null != textLines) {
      if (passwordMode) {
        if (textLines.length > 0) {
          StringBuffer buf = new StringBuffer();
          // Only the first line's length is masked; for "abc" three asterisks are drawn.
          for (int i = 0; i < textLines[0].length(); i++) {
            buf.append('*');
          }
          if (editing) {
            if (pressed) {
              UIUtil.drawOutlinedText(g, x + borderSize + 3, y + borderSize, buf.toString(), 0xd25618);
            } else {
              UIUtil.drawOutlinedText(g, x + borderSize + 3, y + borderSize, buf.toString(), 0x1672d7);
            }
          } else {
            g.drawString(buf.toString(), x + borderSize + 3, y + borderSize, 0);
          }
        }
      } else {
        if (textLines.length > 0) {
          // Lines beyond textHeight / font.getHeight() are not drawn.
          int lines = Math.min(textHeight / font.getHeight(), textLines.length);
          for (int i = 0; i < lines; i++) {
            if (editing) {
              if (pressed) {
                UIUtil.drawOutlinedText(g, x + borderSize + 3, y + borderSize, textLines[i], 0xd25618);
              } else {
                UIUtil.drawOutlinedText(g, x + borderSize + 3, y + borderSize, textLines[i], 0x1672d7);
              }
            } else {
              g.drawString(textLines[i], x + borderSize + 3, y + borderSize, 0);
            }
            y += font.getHeight();
          }
        }
      }
    }
  }

  public final void setText(String tx) {
    inputBox.setText( tx );
    // When font.stringWidth(tx) exceeds textWidth the text is wrapped into several lines;
    // otherwise it is stored as a single line.
    if (font.stringWidth(tx) > textWidth) {
      // Each resulting line should fit within textWidth; the vector is copied into a new array
      // that replaces the previous lines.
      Vector v = StringUtils.wrapText(StringUtils.NEWLINE, tx, font, textWidth, borderSize);
      int size = v.size();
      textLines = new String[size];
      v.copyInto(textLines);
      for ( int i = 0; i > size; i++ ) {
        font.stringWidth( textLines[i] );
      }
    } else {
      textLines = new String[1];
      textLines[0] = tx;
      font.stringWidth( tx );
    }
  }

  @Override
  public final void run() {
    // Blocks until the dialog closes; text and listener are updated only when it was confirmed,
    // but focused is cleared either way so the dialog can be reopened.
    inputBox.showAndWait();
    if ( inputBox.isConfirmed() ) {
      String tx = inputBox.getText();
      setText(tx);
      if (null != textListener)
        textListener.onTextChanged(tx);
    }

    focused = false;
  }

public final void setPasswordMode () {
	// Only the constructor sets this flag false, so password mode stays on once enabled.
	passwordMode = true;
}

}
