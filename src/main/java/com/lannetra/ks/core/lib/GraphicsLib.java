/*
 * Exposes a Graphics object's drawing and state calls to Lua scripts. create builds the script
 * table, and each script call reaches invoke, which takes the Graphics out of the native
 * ValueHolder and hands the function index to dispatchCall. dispatchCall checks the argument
 * count, reads arguments by stack position, calls Graphics, and returns how many results it
 * pushed. Arc drawing and the stroke-style calls share the style value held by the Graphics. Any
 * exception is printed and rethrown as a LuaException.
 */
package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.resource.ValueHolder;
import com.lannetra.ks.core.util.ValueConverter;
import com.lannetra.ks.core.vm.LuaException;
import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

import javax.microedition.graphics.Font;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public final class GraphicsLib extends LibBase {

  /**
   * The index comments give each name's position, and that position is the case number
   * dispatchCall handles it under. For example, drawLine at 5 reaches case 5. Names whose index
   * has no case, such as getGrayScale at 24, do nothing and return no results.
   */
  private static final String[] methodNames = {
    // 0-1
    "clipRect", "copyArea",
    // 2-4
    "drawArc", "drawRGB", "drawChar",
    // 5-7
    "drawLine", "drawRect", "fillRect",
    // 8-9
    "drawChars", "drawImage",
    // 10
    "drawRegion",
    // 11-15
    "drawString", "drawRoundRect", "drawSubstring", "fillArc", "fillRoundRect",
    // 16
    "fillTriangle",
    // 17-19
    "getTranslateX", "getTranslateY", "getColor",
    // 20
    "getFont",
    // 21-23
    "getClipX", "getClipY", "getClipWidth",
    // 24
    "getGrayScale",
    // 25-30
    "getClipHeight", "getStrokeStyle", "getDisplayColor", "getRedComponent", "getBlueComponent", "getGreenComponent",
    // 31-33
    "translate", "setClip", "setFont",
    // 34-36
    "setColor", "setColorRGB", "setGrayScale",
    // 37
    "setStrokeStyle" };

  /**
   * Builds one script table for a Graphics through LibBase.newTable from the holder, the method
   * names and this class. invoke later reads the native instance back as a ValueHolder.
   */
  public static ScriptValue create(LuaState state, ValueHolder holder) {
    return LibBase.newTable(state, holder, methodNames, new GraphicsLib().getClass());
  }

  /**
   * <p/>
   * 函数执行接口，所有能够被Lua调用的标准库函数
   * 都将实现这个方法，方法参数 argCount表示输入的参数
   * 的个数，该参数将按照栈顺序逐一存放
   * </p>
   * 
   * @param argCount 输入参数的个数
   * @return 输出参数的个数
   */
  @Override
  public final int invoke(CallContext thread, int argCount) {
    // The holder's value must be a Graphics, or checkArgument fails before any dispatch.
    Object obj = ((ValueHolder) getNativeInstance()).getValue();
    checkArgument(obj instanceof Graphics, "Argument Cast Error.");
    // state is passed through only because getFont (case 20) needs it to build a font table.
    return dispatchCall(thread, argCount, getFunctionIndex(), (Graphics) obj, state);
  }

  /**
   * Arguments are read by zero-based stack position, so getInt(thread, 0) is the first script
   * argument. Setter cases break and return 0 results. Getter cases return the count from their
   * push helper directly.
   */
  private static int dispatchCall(CallContext thread, int argCount, int i, Graphics g, LuaState state) {
    try {

      // Declared before the switch so several cases can share them. Locals declared inside one
      // case (x_src, width, anchor, etc.) are also in scope for later cases, which only reassign
      // them.
      Image img;
      char[] chars;

      switch (i) {
        case 0:
          // #Method, [int]x, [int]y, [int]width, [int]height
          checkArgument(argCount == 4, "Number of Arguments Error.");
          g.intersectClip(getInt(thread, 0), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3));
          break;
        case 1:
          // #Method, [int]x_src, [int]y_src, [int]width, [int]height, [int]x_dest, [int]y_dest
          // The arguments are read, but nothing is copied.
          checkArgument(argCount == 7, "Number of Arguments Error.");
          int x_src = getInt(thread, 0);
          int y_src = getInt(thread, 1);
          int x_dest = getInt(thread, 2);
          int y_dest = getInt(thread, 3);
          int width = getInt(thread, 4);
          int height = getInt(thread, 5);
          getInt(thread, 6);
          Math.max(0, x_dest - width);
          Math.max(0, y_dest - height);
          break;
        case 2:
          // #Method, [int]xPos, [int]width, [int]yPos, [int]height, [int]startAngle, [int]arcAngle
          checkArgument(argCount == 6, "Number of Arguments Error.");
          // Style 1 draws the outline, also after a fill.
          g.setStyle(1);
          g.drawArcKeepStyle(getInt(thread, 0), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3), getInt(thread, 4), getInt(thread, 5));
          break;
        case 3:
          // Eight arguments: pixel data from getInts, then seven values from positions 1 to 7, the
          // last read as a boolean.
          checkArgument(argCount == 8, "Number of Arguments Error.");
          g.drawRGB(getInts(thread), getInt(thread, 1), getInt(thread, 2), getInt(thread, 3),
              getInt(thread, 4), getInt(thread, 5), getInt(thread, 6),
              getBoolean(thread, 7));
          break;
        case 4:
          // #Method, [String]char, [int]xPos, [int]yPos, [int]anchor
          checkArgument(argCount == 4, "Number of Arguments Error.");
          char ch = getChar(thread);
          int xPos = getInt(thread, 1);
          int yPos = getInt(thread, 2);
          int anchor = getInt(thread, 3);
          // Wraps the single character in a one-element array, so drawChars with offset 0 and
          // length 1 draws just that character.
          chars = new char[] { ch };
          g.drawChars(chars, 0, chars.length, xPos, yPos, anchor);
          break;
        case 5:
          // #Method, [int]x0, [int]y0, [int]x1, [int]y1
          checkArgument(argCount == 4, "Number of Arguments Error.");
          g.drawLine(getInt(thread, 0), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3));
          break;
        case 6:
          // #Method, [int]x, [int]y, [int]width, [int]height
          checkArgument(argCount == 4, "Number of Arguments Error.");
          g.drawRect(getInt(thread, 0), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3));
          break;
        case 7:
          // #Method, [int]x, [int]y, [int]width, [int]height
          checkArgument(argCount == 4, "Number of Arguments Error.");
          g.fillRect(getInt(thread, 0), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3));
          break;
        case 8:
          // #Method, [char]source(table of char from a string), [int]offset, [int]length, [int]x, [int]y, [int]anchor
          checkArgument(argCount == 6, "Number of Arguments Error.");
          g.drawChars(getChars(thread), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3), getInt(thread, 4), getInt(thread, 5));
          break;
        case 9:
          // #Method, [ImageLib]Image, [int]x, [int]y, [int]anchor
          // #Method, [Image]Image, [int]x, [int]y, [int]anchor
          checkArgument(argCount == 4, "Number of Arguments Error.");
          Object obj = getObject(thread, 0);
          // Here ValueConverter does the unwrapping, whereas drawRegion below unwraps the image
          // inline.
          img = ValueConverter.toImage(obj);

          // A value that cannot be turned into an Image stops the call before anything is drawn.
          checkNotNull(img, "Illegal Arguments Error.");
          int x = getInt(thread, 1);
          int y = getInt(thread, 2);
          anchor = getInt(thread, 3);
          g.drawImage(img, x, y, anchor);
          break;
        case 10:
          // #Method, [ImageLib]Image, [int]x_src, [int]y_src, [int]width, [int]height,trans,[int]x_dest, [int]y_dest, [int]anchor
          // #Method, [Image]Image, [int]x_src, [int]y_src, [int]width, [int]height,trans,[int]x_dest, [int]y_dest, [int]anchor
          checkArgument(argCount == 9, "Number of Arguments Error.");
          Object target = getObject(thread, 0);
          // Accepts an ImageLib, a raw Image, or a script table holding the image under
          // "__native_instance". Anything else leaves img null and fails checkNotNull.
          if (target instanceof ImageLib) {
            img = (Image) ((ImageLib) target).getNativeInstance();
          } else if (target instanceof Image) {
            img = (Image) target;
          } else if (target instanceof ScriptValue) {
            ScriptValue table = (ScriptValue) target;
            img = (Image) table.get("__native_instance");
          } else {
            img = null;
          }

          checkNotNull(img, "Illegal Arguments Error.");
          // These assignments reuse the variables declared in case 1. Only these assigned values
          // are used, because case 1 never runs on this path.
          x_src = getInt(thread, 1);
          y_src = getInt(thread, 2);
          width = getInt(thread, 3);
          height = getInt(thread, 4);
          int trans = getInt(thread, 5);
          x_dest = getInt(thread, 6);
          y_dest = getInt(thread, 7);
          anchor = getInt(thread, 8);
          // A trans of 0 draws straight from the source image. Any other value goes through
          // Image.createRegion first.
          if (trans == 0) {
            g.drawRegion(img, x_src, y_src, width, height, x_dest, y_dest, anchor);
          } else {
            // Graphics.drawRegion has no transform, so the region is cut out transformed first.
            g.drawImage(Image.createRegion(img, x_src, y_src, width, height, trans), x_dest, y_dest, anchor);
          }
          break;
        case 11:
          // #Method, [String]Str, [int]x, [int]y, [int]anchor
          checkArgument(argCount == 4, "Number of Arguments Error.");
          g.drawString(getString(thread, 0), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3));
          break;
        case 12:
          checkArgument(argCount == 6, "Number of Arguments Error.");
          g.drawRoundRect(getInt(thread, 0), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3), getInt(thread, 4), getInt(thread, 5));
          break;
        case 13:
          // #Method, [String]Str, [int]offset, [int]len, [int]x, [int]y, [int]anchor
          checkArgument(argCount == 6, "Number of Arguments Error.");
          g.drawSubstring(getString(thread, 0), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3), getInt(thread, 4), getInt(thread, 5));
          break;
        case 14:
          // #Method, [int]xPos, [int]width, [int]yPos, [int]height, [int]startAngle, [int]arcAngle
          checkArgument(argCount == 6, "Number of Arguments Error.");
          // Style 0 fills.
          g.setStyle(0);
          g.drawArcKeepStyle(getInt(thread, 0), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3), getInt(thread, 4), getInt(thread, 5));
          break;
        case 15:
          checkArgument(argCount == 6, "Number of Arguments Error.");
          g.fillRoundRect(getInt(thread, 0), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3), getInt(thread, 4), getInt(thread, 5));
          break;
        case 16:
          // #Method, [int]x1, [int]y1, [int]x2, [int]y2, [int]x3, [int]y3
          checkArgument(argCount == 6, "Number of Arguments Error.");
          // The name fillTriangle at index 16 leads here, passing the three corner points in
          // order.
          g.drawTriangle(getInt(thread, 0), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3), getInt(thread, 4), getInt(thread, 5));
          break;
        case 17:
          // # Method, Result(int)
          return pushNumber(thread, g.getTranslateX());
        case 18:
          // # Method, Result(int)
          return pushNumber(thread, g.getTranslateY());
        case 19:
          // # Method, Result(int)
          return pushLong(thread, g.getColor());
        case 20:
          // # Method, Result([Font]UserData)
          return pushObject(thread, FontLib.createFont(state, g.getFont()));
        case 21:
          // # Method, Result(int)
          return pushLong(thread, g.getClipX());
        case 22:
          // # Method, Result(int)
          return pushLong(thread, g.getClipY());
        case 23:
          // # Method, Result(int)
          return pushLong(thread, g.getClipWidth());
        // Index 24 (getGrayScale) has no case, so that call falls past the switch and returns 0
        // results.
        case 25:
          // # Method, Result(int)
          return pushLong(thread, g.getClipHeight());
        // Returns the style last set by setStrokeStyle. drawArc and fillArc also overwrite it (to
        // 1 and 0) and do not restore it, so after a fillArc this returns 0.
        case 26:
          // # Method, Result(int)
          return pushLong(thread, g.getStyle());
        case 31:
          // #Method, [int]x, [int]y
          checkArgument(argCount == 2, "Number of Arguments Error.");
          g.translate(getInt(thread, 0), getInt(thread, 1));
          break;
        case 32:
          // #Method, [int]x, [int]y, [int]width, [int]height
          checkArgument(argCount == 4, "Number of Arguments Error.");
          g.setClip(getInt(thread, 0), getInt(thread, 1), getInt(thread, 2),
              getInt(thread, 3));
          break;
        case 33:
          // #Method, font[Font]
          // #Method, face, style, size
          checkArgument(argCount == 3 || argCount == 1,
              "Number of Arguments Error.");
          Object fontStruct;
          // With one argument, a script table is unwrapped through "__native_instance" and a
          // FontLib through its native instance. Only a resulting Font is applied; any other value
          // is ignored without an error.
          if (argCount == 1) {
            fontStruct = getObject(thread, 0);
            if (fontStruct instanceof ScriptValue) {
              ScriptValue table = (ScriptValue) fontStruct;
              fontStruct = table.get("__native_instance");
            } else if (fontStruct instanceof FontLib) {
              fontStruct = ((FontLib) fontStruct).getNativeInstance();
            }

            if (fontStruct instanceof Font) {
              g.setFont((Font) fontStruct);
            }
          } else {
            // With three arguments, the values are taken as face, style and size, in that order,
            // for Font.getFont.
            g.setFont(Font.getFont(getInt(thread, 0), getInt(thread, 1),
                getInt(thread, 2)));
          }

          break;
        case 34:
          // #Method, [int]color or [int]R, [int]G, [int]B
          checkArgument(argCount == 1 || argCount == 3, "Number of Arguments Error.");
          if (argCount == 1) {
            // The single colour is read as a long and cast to int, which keeps the low 32 bits.
            // For example, 0xFFFF0000 (4294901760) becomes -65536 before reaching setColor.
            g.setColor((int) getLong(thread));
          } else if (argCount == 3) {
            // With three arguments, this behaves exactly like setColorRGB (case 35).
            g.setAlphaColor(getInt(thread, 0), getInt(thread, 1), getInt(thread, 2));
          }

          break;
        case 35:
          // #Method, [int]R, [int]G, [int]B
          checkArgument(argCount == 3, "Number of Arguments Error.");
          g.setAlphaColor(getInt(thread, 0), getInt(thread, 1), getInt(thread, 2));
          break;
        // Index 36 (setGrayScale) has no case. The style set here lasts only until the next
        // drawArc or fillArc, which each set their own.
        case 37:
          // #Method, [int]style
          checkArgument(argCount == 1, "Number of Arguments Error.");
          g.setStyle(getInt(thread, 0));
          break;
      }
      // functions without a case return nothing
      return 0;
    } catch (Exception e) {
      // The stack trace is printed first. The Lua error then carries only e.toString(), which is
      // the exception class name plus its message.
      e.printStackTrace();
      throw new LuaException(e.toString());
    }
  }

}
