package com.example.zb.hongdu.model;

/**
 * Logic word entry. num counts its references, with tier thresholds listed below.
 */
public class LogicWord {
    // 数据表属性: wordId, text, num。
    public int wordId;
    public String text;
    // 该词条被引用的次数。1、5、10、20、50、100
    public int num; // 1-青铜、...
}
