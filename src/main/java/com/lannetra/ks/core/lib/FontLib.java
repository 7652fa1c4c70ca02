/*
 * Exposes a Font to scripts as a table whose functions, named below, are dispatched by array
 * position in invoke. The library table from createFontLib carries the default font as its native
 * instance, so its getters describe that font. getFont builds other wrappers through createFont
 * and caches them per font in the state's objectCache. Each call casts the native instance to Font
 * and pushes the answer.
 */
package com.lannetra.ks.core.lib;

import com.lannetra.ks.core.vm.CallContext;
import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;

import javax.microedition.graphics.Font;

public final class FontLib extends LibBase {
    private static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);

    /**
     * Position here is the case number in invoke, so getFont is 0 and substringWidth is 14;
     * reordering names rebinds them to other cases.
     */
    private static final String[] methodNames = {
            "getFont", "getDefaultFont", "getStyle", "getSize", "getFace",
            "isPlain", "isBold", "isItalic", "isUnderlined", "getHeight",
            "getBaselinePosition", "charWidth", "charsWidth", "stringWidth",
            "substringWidth"
    };

    public static ScriptValue createFontLib(LuaState state) {
        return newNamedTable(state, "Font", defaultFont, methodNames, new FontLib().getClass());
    }

    /**
     * The native instance is cast to Font only when a function runs, so a wrong object fails then,
     * not here.
     */
    public static ScriptValue createFont(LuaState state, Object font) {
        return newTable(state, font, methodNames, new FontLib().getClass());
    }

    @Override
    public final int invoke(CallContext context, int nArgs) {
        Object font = getNativeInstance();
        int i = 0;
        switch(getFunctionIndex()) {
        case 0: {
            checkArgument(nArgs == 1 || nArgs == 3, "Number of Arguments Error.");
            Font key;
            if(nArgs == 1) {
                // The specifier argument is read but the default font is returned
                getInt(context, 0);
                key = Font.getDefaultFont();

                // A hit returns the cached table, so two getFont calls with the same key give the
                // same table; only a miss builds a new one.
                if(!state.objectCache.containsKey(key)) {
                    state.objectCache.put(key, createFont(state, key));
                }
                i = pushObject(context, state.objectCache.get(key));
            }
            else if(nArgs == 3) {
                // Arguments go to Font.getFont in order as face, style and size.
                key = Font.getFont(getInt(context, 0), getInt(context, 1), getInt(context, 2));

                if(!state.objectCache.containsKey(key)) {
                    state.objectCache.put(key, createFont(state, key));
                }
                i = pushObject(context, state.objectCache.get(key));
            }
            break;
        }

        case 1:
            // Bypasses objectCache, so each call wraps the static default font in a new table.
            i = pushObject(context, createFont(state, defaultFont));
            break;

        case 2:
            i = pushLong(context, ((Font) font).getStyle());
            break;

        case 3:
            i = pushLong(context, ((Font) font).getSize());
            break;

        case 4:
            i = pushNumber(context, ((Font) font).getFace());
            break;

        case 5:
            // Pushed without a helper, so the result count of 1 is set by hand. The whole style is
            // compared here, while the next three cases each mask one bit, so a bold italic font
            // is true for isBold and isItalic but not plain.
            context.push(LuaState.toBoolean(((Font) font).getStyle() == Font.STYLE_PLAIN));
            i = 1;
            break;

        case 6:
            i = pushBoolean(context, (((Font) font).getStyle() & Font.STYLE_BOLD) == Font.STYLE_BOLD);
            break;

        case 7:
            i = pushBoolean(context, (((Font) font).getStyle() & Font.STYLE_ITALIC) == Font.STYLE_ITALIC);
            break;

        case 8:
            i = pushBoolean(context, (((Font) font).getStyle() & Font.STYLE_UNDERLINED) == Font.STYLE_UNDERLINED);
            break;

        case 9:
            i = pushLong(context, ((Font) font).getHeight());
            break;

        case 10:
            i = pushLong(context, ((Font) font).getBaselinePosition());
            break;

        case 11:
            checkEquals(nArgs, 1, "Number of Arguments Error.");
            i = pushLong(context, ((Font) font).charWidth(getChar(context)));
            break;
        case 12:
            checkEquals(nArgs, 3, "Number of Arguments Error.");
            i = pushLong(context, ((Font) font).charsWidth(getChars(context), getInt(context, 1), getInt(context, 2)));
            break;

        case 13:
            checkEquals(nArgs, 1, "Number of Arguments Error.");
            i = pushLong(context, ((Font) font).stringWidth(getString(context, 0)));
            break;

        case 14:
            checkEquals(nArgs, 3, "Number of Arguments Error.");
            i = pushLong(context, ((Font) font).substringWidth(getString(context, 0), getInt(context, 1), getInt(context, 2)));
            break;
        }
        return i;
    }
}
