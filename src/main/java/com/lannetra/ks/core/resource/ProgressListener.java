/*
 * Reports how far a load has come as a value against a set maximum.
 */
package com.lannetra.ks.core.resource;

/**
 * Receives the progress of a load.
 */
public interface ProgressListener {

    void setProgress(int progress);

    int getProgress();

    void setMaxProgress(int max);

    int getMaxProgress();
}
