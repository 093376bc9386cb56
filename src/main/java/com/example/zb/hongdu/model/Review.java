package com.example.zb.hongdu.model;

public class Review {
    // 数据表属性：revId, userId, noteId, text, image, addDate, hasReaded。
    public int revId;
    public int userId;
    public int noteId;
    public String text;
    public String image;
    public String addDate;
    /**
     * Marks whether the note owner has seen this review.
     */
    public boolean hasReaded;

    // 其它属性。
    public String userNickname;  // 评论者姓名。
    public String userAvatar;  // 头像url。
}
