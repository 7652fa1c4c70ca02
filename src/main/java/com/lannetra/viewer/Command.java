/*
 * A soft-key command with a text label and a type byte that picks its side. Type 0 is left and
 * type 1 is right, unless the qk-reverseCmd attribute is true, which swaps them. Types other than
 * 0 and 1 belong to neither side.
 */
package com.lannetra.viewer;

import com.lannetra.api.PlatformApp;

import javax.microedition.graphics.Font;

public class Command {
    private static final boolean reversed;
    private byte type = 0;
    private String label = null;
    private String altLabel = null;

    /**
     * 构造带文字标签的命令
     *
     * @param label 命令标签
     * @param type  命令类型
     */
    public Command(String label, byte type) {
        this.label = label;
        this.type = type;
        this.altLabel = label;
    }

    /**
     * Leaves both labels null; AnimatedCommand uses this constructor and overrides the label and
     * size methods.
     */
    protected Command(byte type) {
        this.type = type;
    }

    /**
     * 说明：根据显示的命令字体返回命令所占据的长度.
     *
     * @param font 当前画布的text所使用的字体
     * @return 命令占据的长度
     */
    public int measureWidth(Font font) {
        return font.stringWidth(this.label);
    }

    public Object getLabel() {
        return this.label;
    }

    public int measureHeight(Font font) {
        return font.getHeight();
    }

    public Object getAltLabel() {
        return this.altLabel;
    }

    public final boolean isLeftSide() {
        return reversed ? this.type == 1 : this.type == 0;
    }

    public final boolean isRightSide() {
        return reversed ? this.type == 0 : this.type == 1;
    }

    static {
        // Read once when the class loads; a missing attribute means the sides are not reversed.
        reversed = PlatformApp.getAttribute("qk-reverseCmd") != null
                ? "true".equalsIgnoreCase(PlatformApp.getAttribute("qk-reverseCmd")) : false;
    }
}
