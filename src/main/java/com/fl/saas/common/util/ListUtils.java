/*
 * Null-safe access to a list's last element.
 */
package com.fl.saas.common.util;

import java.util.List;

public class ListUtils {

    /**
     * The last element; null for a null or empty list.
     */
    public static <T> T getLastElement(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
