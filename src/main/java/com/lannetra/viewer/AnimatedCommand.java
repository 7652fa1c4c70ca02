/*
 * A command whose label is an image that alternates between two images as advance is fed elapsed
 * time. getLabel and getAltLabel always return opposite images. The size reported for layout
 * always comes from the first image.
 */
package com.lannetra.viewer;

import javax.microedition.graphics.Font;
import javax.microedition.graphics.Image;

/**
 * 说明：动画显示的Command，使用的时候调用advance方法来设置动画的状态切换.
 */
public final class AnimatedCommand extends Command {
    private Image first;
    private Image second;
    private long elapsed;
    private long period;
    private boolean toggled;

    /**
     * 说明：构造方法，动画播放
     *
     * @param first 第一个状态的图片，默认显示的状态
     * @param type  命令类型
     */
    public AnimatedCommand(Image first, byte type) {
        super(type);
        this.first = first;
        // With the same image in both slots, toggling has no visible effect.
        this.second = this.first;
    }

    /**
     * 说明：构造方法，两个状态的图片
     *
     * @param first  第一个状态的图片，默认显示的状态
     * @param second 第二个状态的图片
     * @param type   命令类型
     */
    public AnimatedCommand(Image first, Image second, byte type) {
        super(type);
        this.first = first;
        this.second = second;
    }

    /**
     * 说明：构造方法，指定间隔切换时间
     *
     * @param first  第一个状态的图片，默认显示的状态
     * @param second 第二个状态的图片
     * @param type   命令类型
     * @param period 切换间隔
     */
    public AnimatedCommand(Image first, Image second, byte type, long period) {
        super(type);
        this.first = first;
        this.second = second;
        this.period = period;
    }

    /**
     * 说明：返回命令所占据的长度，即第一个状态图片的宽度.
     *
     * @param font 当前画布的text所使用的字体
     * @return 命令占据的长度
     */
    @Override
    public final int measureWidth(Font font) {
        return this.first.getWidth();
    }

    @Override
    public final Object getLabel() {
        return this.toggled ? this.second : this.first;
    }

    /**
     * Example: period 500 and deltas of 200, 200, 200 give elapsed 200, 400, 600; at 600 the state
     * flips and elapsed goes back to 0. A negative delta forces the first image back but keeps
     * elapsed. With period left at 0, as in the first two constructors, every non-negative call
     * flips the state.
     */
    public final void advance(long delta) {
        if (delta < 0L) {
            this.toggled = false;
        } else {
            this.elapsed += delta;
            if (this.elapsed >= this.period) {
                this.elapsed = 0L;
                this.toggled = !this.toggled;
            }
        }

    }

    @Override
    public final int measureHeight(Font font) {
        return this.first.getHeight();
    }

    @Override
    public final Object getAltLabel() {
        return this.toggled ? this.first : this.second;
    }
}
