/*
 * Plain holder of a note button's label text and its type string.
 */
package com.example.zb.hongdu.model;

/**
 * 存放笔记按钮封装的各种数据。
 */
public class NoteButton {
    public String text;

    public String type; // 有打赏按钮、评论按钮，并标记已阅。
}
