package com.example.zb.hongdu.model;

public class Note {
    // 构成桥的组成数据。
    public int noteId;
    /**
     * noteId plus notemarkId together form the bridge record.
     */
    public int notemarkId;

    // 数据表属性: noteId, ownerId, bookId, pageId, clientOrder(客户端设置的排序), type, addDate,
    //            text, image。
    public int ownerId;
    public int bookId;
    public int pageId;
    public String type;
    public String addDate;  // 后期记录的是最后修改时间。
    public String text;
    public String image;

    // 其它属性。
    public int clientOrder; // 插入型排序编号，越小越靠前。

    public int lunzhengNum;
    public int footprintNum;

    /**
     * The newest… fields summarise the latest reply to this note.
     */
    public String newestDateOfLz;
    public int newestLzerId;
    public String newestLzerAvatar;
    public String newestLzerNickname;
    public int newestIdOfLz;

    public String ownerAvatar; // 头像url。不在数据表，暂时。
    public String ownerNickname; // 转赏者姓名。不在数据表，暂时。

    public boolean hasUnreadRev;

    public String bookName; // 专门为查看历史浏览笔记而添加。
}
