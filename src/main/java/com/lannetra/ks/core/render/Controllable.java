package com.lannetra.ks.core.render;

import com.lannetra.ks.core.vm.CallContext;

/**
 * 可控制对象接口。
 * <p>
 * 专门定义可控制对象里的常用属性和方法，以方便访问。
 */
interface Controllable {

    /**
     * 按 <code>ctx</code> 中的参数重新设置对象。
     * @param ctx 脚本对象。
     */
    public abstract void apply(CallContext ctx);

    /**
     * 使用指定对象的特定方法执行特定的命令。
     * @param ctx 脚本对象。
     * @param id 命令 ID。
     */
    public abstract void applyCommand(CallContext ctx, int id);

    /**
     * 设置对象的有效标志。
     * <p>
     * 在每一次渲染开始之前，都应该检查对象的“有效”属性是否存在。对于“无效”对象，
     * 渲染动作应该被忽略。
     * @param active 有效标志，<code>false</code> 表示对象无效，所有渲染动作将被忽略。
     */
    public abstract void setActive(boolean active);

    /**
     * 设置对象的可见标志。
     * <p>
     * 在每一次渲染开始之前，都应该检查对象的“可见”属性是否存在。对于“不可见”对象，
     * 渲染动作应该被忽略。
     * @param visible 可见标志，<code>false</code> 表示对象不需要被绘制，应忽略所有渲染动作。
     */
    public abstract void setVisible(boolean visible);

    /**
     * 按 <code>ctx</code> 中的参数移除对象中的元素。
     * @param ctx 脚本对象。
     */
    public abstract void remove(CallContext ctx);
}
