/*
 * Plain user record with public fields; the three last-add times are kept as strings, not parsed
 * dates.
 */
package com.example.zb.hongdu.model;

public class User {
    // 数据表属性: userId, nickname, booknum, phoneNum, avatar。
    public int userId;
    public String nickname;
    public int booknum;
    public String lastAddBookTime;
    public String lastAddPageTime;
    public String lastAddNoteTime;
    public String phoneNum;
    public String avatar;
}
