/*
 * Checks Android runtime permissions. verifyPermissions judges the result array of a permission
 * request, and permissionChecker asks whether the app already holds one permission, using
 * HDApplication.hdContext, which must be set before the call.
 */
package com.example.zb.hongdu.tool;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.example.zb.hongdu.HDApplication;

public class Permission {
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty result array counts as not granted. Otherwise one denied entry is enough to
        // return false.
        if (grantResults.length >= 1) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public static boolean permissionChecker(String permission) {// 检查当前app是否有某个权限
        int permissionCheck = ContextCompat.checkSelfPermission(HDApplication.hdContext,
                permission);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {// 已获得权限
            return true;
        } else {// 还没有获得权限
            return false;
        }
    }
}
