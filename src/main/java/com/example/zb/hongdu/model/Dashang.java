/*
 * Plain record of one Dashang entry; dsSum and tax are strings, not numbers.
 */
package com.example.zb.hongdu.model;

public class Dashang {
    public int dsId;
    public int heId;
    public String dsSum;
    public String tax;
    public String dsDate;

    // 其它属性。
    public String heAvatar;
    public String heNickname;
}
