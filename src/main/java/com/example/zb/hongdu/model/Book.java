package com.example.zb.hongdu.model;

/**
 * Fields above the blank line mirror table columns. The rest are display state filled on the
 * client.
 */
public class Book {
    // 数据表属性: bookId, ownerId, bookcover, bookType, bookRealName, addDate, lastReadDate,
    //            bookname, bookBianOrZhu, authorname。
    public int bookId;
    public int ownerId;
    public String bookcover;   // 封面图片路径。内容是网络图片url或本地已下载图片路径。
    /**
     * Only 0, 1 and 4 have a stated meaning here.
     */
    public int bookType;  // type表示书的类型。0-文件夹、1-文档、4-markdown。
    public String addDate;
    public String lastReadDate;
    public String bookname;
    /**
     * This is a String holding the code digit, not an int.
     */
    public String bookBianOrZhu;  // 0-不变、1-编、2-注。
    public String authorname;

    // 其它属性。
    public int bookCoverBg;  // 封面背景图id。
    /**
     * Lets a cover load once and not again.
     */
    public boolean bookcoverLoaded;  // 封面图片加载与否。
    public int authorNameColor;  // 作者姓名颜色。
    public int bookNameBg;  // 书名背景图id。
    public int bookNameColor;  // 书名颜色。
}
