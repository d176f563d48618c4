/*
 * Optional adapter interface. AdExample prints this text for the shown ad.
 */
package com.fl.saas.base.interfaces;

/**
 * An adapter that can describe its ad's material as JSON.
 */
public interface AdMaterialJson {
    String getMaterialJson();
}
