/*
 * Callback with no arguments; onResult tells only that the result came.
 */
package com.fl.saas.base.interfaces;

public interface VideoVerifyRequstListener {
    void onResult();
}
