/*
 * Optional adapter interface that receives a new track id.
 */
package com.fl.saas.base.interfaces;

/**
 * An adapter that keeps its own track id (updated when a cached ad is reused).
 */
public interface AdTrackId {
    void setTrackId(String trackId);
}
