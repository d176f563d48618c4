/*
 * Runtime annotation that AdType.AdapterLoader reads by reflection to file a registered adapter
 * class under its adv_id.
 */
package com.fl.saas.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The advertiser id an adapter or handler answers to. value -1 means the id is custom().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Advertiser {

    int value() default -1;

    /**
     * Read only when value is -1, so leaving both at -1 files the class under -1.
     */
    int custom() default -1;
}
