/*
 * String helpers: a null-or-empty check and case-insensitive wildcard matching of a whole string.
 */
package com.priravan.common.util;

import java.util.regex.Pattern;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 通配符匹配，'*'匹配任意长度的字符，例如"*.example.com"
     */
    public static boolean matchByWildcard(String host, String wildcard) {
        if (host == null || wildcard == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        // The limit -1 keeps empty leading and trailing parts. "*.example.com" gives "" and
        // ".example.com", so the regex requires something or nothing before ".example.com":
        // "a.example.com" matches, "example.com" does not.
        for (String part : wildcard.split("\\*", -1)) {
            // Pattern.quote("") is "\Q\E", which is not empty, so the separator is added even
            // after an empty first part.
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(host).matches();
    }
}
