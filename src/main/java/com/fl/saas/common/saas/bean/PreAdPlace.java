/*
 * Immutable pair of a type position and an AdPlace, built only through create. Neither value is
 * checked, so a null AdPlace is kept as given.
 */
package com.fl.saas.common.saas.bean;

/**
 * A placement to preload with the ad type position it is loaded as.
 */
public class PreAdPlace {
    private final int position;
    private final AdPlace adPlace;

    private PreAdPlace(int position, AdPlace adPlace) {
        this.position = position;
        this.adPlace = adPlace;
    }

    public static PreAdPlace create(int position, AdPlace adPlace) {
        return new PreAdPlace(position, adPlace);
    }

    public AdPlace getAdPlace() {
        return adPlace;
    }

    public int getPosition() {
        return position;
    }
}
