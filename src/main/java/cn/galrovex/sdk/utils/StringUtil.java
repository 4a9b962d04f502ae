/*
 * Static string check where whitespace-only text counts as not empty.
 */
package cn.galrovex.sdk.utils;

/**
 * 字符串工具
 */
public class StringUtil {

    /**
     * True for null and for the empty string.
     */
    public static boolean isEmpty(String str){
        return str == null || str.length() == 0;
    }
}
