/*
 * Runtime annotation on a handler class, read reflectively. An empty extend means the handler
 * serves only the id given in value.
 */
package com.fl.saas.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a Bidding handler under its id; the advertisers of the classes in extend use it too.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BiddingHandler {

    int value();

    Class<?>[] extend() default {};
}
