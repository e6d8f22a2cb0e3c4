/*
 * Tests a string for null or zero length.
 */
package bof.util;

/**
 * 字符串工具。
 */
public class StringUtil {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

}
