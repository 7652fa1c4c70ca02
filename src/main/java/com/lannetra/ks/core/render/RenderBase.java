package com.lannetra.ks.core.render;

import com.lannetra.ks.core.vm.LuaState;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.log.Logger;

/**
 * 可渲染对象基类。
 * <p>
 * 专门定义可渲染对象里的常用属性和方法，以方便访问。
 */
abstract class RenderBase implements Renderable, Controllable {

    protected boolean active;
    protected boolean visible;

    static {
        Logger.getLogger("RenderBase");
    }

    /**
     * 构造可渲染对象基类，默认情况下将对象标识为有效和可见。
     */
    public RenderBase() {
        // New renderers start active and visible, so RenderFactory draws them from the next paint.
        active = true;
        visible = true;
    }

    /**
     * 将脚本表中以 1 到表长度为键的元素依次取出，转为数组。
     * @param sprites 脚本表。
     * @return 一个 <code>ScriptValue</code> 数组。
     */
    protected static ScriptValue[] toSpriteArray(ScriptValue sprites) {
        // An empty table gives an empty array. Each element must be a ScriptValue, or the cast
        // fails.
        int length = sprites.length();
        ScriptValue[] arr = new ScriptValue[length];
        for (int ix = 0; ix < arr.length; ++ix) {
            arr[ix] = (ScriptValue) sprites.get(LuaState.toNumber(ix + 1));
        }
        return arr;
    }

    /**
     * 设置对象的有效标志。
     * <p>
     * 在每一次渲染开始之前，都应该检查对象的“有效”属性是否存在。对于“无效”对象，
     * 渲染动作应该被忽略。
     * @param acting 有效标志，<code>false</code> 表示对象无效，所有渲染动作将被忽略。
     */
    @Override
    public final void setActive(boolean acting) {
        // Setting false makes RenderFactory drop the object from its list at the next paint;
        // setting true afterwards does not bring it back.
        this.active = acting;
    }

    /**
     * 获取对象的当前有效标志。
     * @return 对象是否有效，根据约定如果标识为无效，渲染动作将被忽略。
     */
    @Override
    public final boolean isActive() {
        return this.active;
    }

    /**
     * 设置对象的可见标志。
     * <p>
     * 在每一次渲染开始之前，都应该检查对象的“可见”属性是否存在。对于“不可见”对象，
     * 渲染动作应该被忽略。
     * @param showing 可见标志，<code>false</code> 表示对象不需要被绘制，应忽略所有渲染动作。
     */
    @Override
    public final void setVisible(boolean showing) {
        // Invisible objects stay in the list and are simply not drawn.
        this.visible = showing;
    }

    /**
     * 获取对象的当前可见标志。
     * @return 对象是否可见，根据约定如果标识为不可见，渲染动作将被忽略。
     */
    @Override
    public final boolean isVisible() {
        return this.visible;
    }
}
