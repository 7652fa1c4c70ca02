/*
 * Callback that SpriteGroup.update calls once all its sprites reach their targets.
 */
package com.lannetra.b;

public interface MoveListener {
    void onMoveFinished();
}
