/*
 * Plain holder pairing an int type code with its display text.
 */
package com.example.zb.hongdu.model;

/**
 * 存放书桌菜单项封装的各种数据。
 */
public class DeskMenuItem {
    public int type;
    public String text;
}
