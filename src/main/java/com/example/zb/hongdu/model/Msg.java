package com.example.zb.hongdu.model;

public class Msg {
    public int msgId;
    /**
     * One of HDApplication's message type codes, msgEnter (1) to msgWater (13).
     */
    public int msgType;
    public String msgDate;
    public boolean sendByMe;

    // 评论、点赞、圆正相关属性。
    public String text;
    public int heId;

    // 评论相关属性。
    public int noteId;
    public String noteText;
    public String noteImg;

    // 圆正相关属性。
    public int lzId;
    public String lzText;
    public String lzImg;

    // 打赏相关属性。
    public int dsId;  // identity
    public String image;
    /**
     * A double here, while Dashang keeps its amount as a String.
     */
    public double dsSum;  // 打赏总数。

    // 其它数据。
    public int bookId;
    public String bookName;
    public String heAvatar;
    public String heNickname;
}
