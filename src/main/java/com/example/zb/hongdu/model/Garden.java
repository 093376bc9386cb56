/*
 * Plain record of one garden: owner, accumulated waterValue, and the date and id of the last
 * waterer, plus display avatars and nicknames for both users.
 */
package com.example.zb.hongdu.model;

/**
 * 许愿池model. The three isFullOfCup flags are independent booleans.
 */
public class Garden {
    public int gardenId;
    public int ownerId;
    public int waterValue;
    public String lastWaterDate;
    /**
     * Goes with lastWatererAvatar and lastWatererNickname below.
     */
    public int lastWatererId;
    public boolean isFullOfCup1;
    public boolean isFullOfCup2;
    public boolean isFullOfCup3;

    // 其它成员。
    public String ownerAvatar;
    public String ownerNickname;
    public String lastWatererAvatar;
    public String lastWatererNickname;
}
