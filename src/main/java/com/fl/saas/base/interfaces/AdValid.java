/*
 * Optional adapter interface reporting whether its loaded ad is still usable.
 */
package com.fl.saas.base.interfaces;

/**
 * An adapter whose loaded ad can expire (the cache drops it when it is no longer valid).
 */
public interface AdValid {
    boolean isValid();
}
