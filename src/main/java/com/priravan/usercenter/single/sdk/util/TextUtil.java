/*
 * Treats null, "" and whitespace-only text such as "  " as empty.
 */
package com.priravan.usercenter.single.sdk.util;

public class TextUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
