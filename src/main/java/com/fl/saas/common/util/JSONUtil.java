/*
 * Turns a JSONArray into a List by passing each element through a mapper.
 */
package com.fl.saas.common.util;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class JSONUtil {

    /**
     * Each element of the array through the mapper; an absent array gives an empty list.
     */
    public static <T> List<T> jsonArrayToList(JSONArray array, Function<Object, T> mapper) {
        List<T> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            // opt gives the raw element (a nested object, a number, or JSONObject.NULL). The
            // mapper decides how to convert it, and a null it returns is still added.
            list.add(mapper.apply(array.opt(i)));
        }
        return list;
    }
}
