package com.lannetra.b;

/**
 * Receives every header linked to a trigger index passed to TriggerRegistry.fire.
 */
public interface LayerListener {
    /**
     * Called when this layer is triggered.
     */
    public void onTrigger(LayerHeader layer);
}
