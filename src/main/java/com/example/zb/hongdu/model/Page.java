package com.example.zb.hongdu.model;

public class Page {
    // 数据表属性：pageId, bookId, pageImg, addDate, lastReadDate。
    public int pageId;
    public int bookId;
    /**
     * Holds either a remote URL or a local file path.
     */
    public String pageImg;  // 图片路径。内容是网络图片url或本地已下载图片路径。
    public String addDate;
    public String lastReadDate;
}
