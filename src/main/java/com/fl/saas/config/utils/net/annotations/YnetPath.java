/*
 * Kept at run time so reflection can read it; allowed only on classes and interfaces.
 */
package com.fl.saas.config.utils.net.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The url a report bean is posted to (read by NetAPI at run time).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface YnetPath {
    String value();
}
