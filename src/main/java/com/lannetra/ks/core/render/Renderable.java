package com.lannetra.ks.core.render;

import javax.microedition.graphics.Graphics;

/**
 * 可渲染对象接口。
 * <p>
 * 专门定义可渲染对象里的常用属性和方法，以方便访问。
 */
interface Renderable {

    /**
     * 将对象绘制到指定的图形中。
     * @param pen 目标图形。
     */
    public abstract void draw(Graphics pen);

    /**
     * 获取对象的当前有效标志。
     * @return 对象是否有效，根据约定如果标识为无效，渲染动作将被忽略。
     */
    public abstract boolean isActive();

    /**
     * 获取对象的当前可见标志。
     * @return 对象是否可见，根据约定如果标识为不可见，渲染动作将被忽略。
     */
    public abstract boolean isVisible();
}
