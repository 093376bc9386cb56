/*
 * Reads the login flag from the app-wide SharedPreferences held in HDApplication. Only the exact
 * string "true" stored under "logined" counts as logged in.
 */
package com.example.zb.hongdu.tool;

import com.example.zb.hongdu.HDApplication;

/**
 * 该类用于统一封装与获取保存在sp中的用户登录状态及相关信息和属性的相关方法。
 */
public class CheckLogin {
    private final static String spLoginedTag = "logined";
    private final static String spPhoneTag = "phone";
    private final static String spNicknameTag = "nickname";
    private final static String spAvatarTag = "avatar";

    /**
     * 获取sp中保存的登录状态tag，判断用户是否已登录。
     * @return boolean类型的登录与否的状态。
     */
    public static boolean hasLogined() {
        // A missing key gives null and so false. Any other stored value, including "TRUE", also
        // returns false.
        String loginedTag = HDApplication.sharedPreferences.getString(spLoginedTag, null);
        if (loginedTag != null && loginedTag.equals("true")) {
            return true;
        } else {
            return false;
        }
    }
}
