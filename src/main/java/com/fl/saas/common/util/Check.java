/*
 * Null-tolerant search for a list's first non-null element.
 */
package com.fl.saas.common.util;

import java.util.List;

public class Check {

    /**
     * The first element that is not null; null when there is none or the list is null.
     */
    public static <T> T findFirstNonNull(List<T> list) {
        if (list == null) {
            return null;
        }
        for (T t : list) {
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
