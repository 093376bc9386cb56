/*
 * Strips line-feed characters from strings; carriage returns are left in place.
 */
package com.example.zb.hongdu.tool;

public class StringTools {

    public static String noLineBreak(String str) {

        return str.replace("\n", "");
    }
}
