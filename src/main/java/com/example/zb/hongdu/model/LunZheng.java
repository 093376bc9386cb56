package com.example.zb.hongdu.model;

/**
 * One node in a reply tree. parentIdOfBeLzed is the direct parent and rootIdOfBeLzed is the tree
 * root.
 */
public class LunZheng {
    // 数据表属性: lzId, type, idOfLzer, parentIdOfBeLzed, rootIdOfBeLzed, date, isLeaf,
    //            childrenNum, footprintNum, text, image, logicWordId。
    public int lzId;
    public int idOfLzer;
    public int parentIdOfBeLzed;
    public String date;
    /**
     * A leaf has no replies, so childrenNum should then be 0.
     */
    public boolean isLeaf; // 是否为叶子。
    public int childrenNum; // 直接子圆正数量。
    public int footprintNum; // 被访问的次数。
    public String text;
    public String image;
    public int logicWordId;
    public int rootIdOfBeLzed;

    // 其它属性。
    public String nicknameOfLzer; // 圆证人姓名。
    public String avaOfLzer; // 头像url。
    public String txtOfLogicWord; // 圆正中逻辑词部分显示的文字。

    /**
     * The newest… fields describe the latest leaf reply under this node, for display.
     */
    public int newestIdOfLeafLzer;
    public String newestNicknameOfLeafLzer;
    public String newestAvatarOfLeafLzer;
    public int newestIdOfLeafLz;
    public String newestDateOfLeafLz;
    public boolean isNewestBranch; // 是否为最新分支。

    // constructor
    public LunZheng() {

    }
}
