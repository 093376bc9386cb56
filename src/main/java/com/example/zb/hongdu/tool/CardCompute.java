/*
 * Snaps a linear RecyclerView to whichever of the first or last visible cards shows more along the
 * scroll axis, and returns that adapter position.
 */
package com.example.zb.hongdu.tool;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 需要在包含cardView的activity的onCreate里调用scrollToMaxVisibleCard()来设置页面居中。
 */
public class CardCompute {

    /**
     * 重新定位当前显示的那个卡片的位置，使其面积占屏最多。
     */
    public static int scrollToMaxVisibleCard(RecyclerView rv) {
        LinearLayoutManager lm = (LinearLayoutManager)rv.getLayoutManager();
        int firstVisiblePos = lm.findFirstVisibleItemPosition();
        int lastVisiblePos = lm.findLastVisibleItemPosition();

        try {
            OrientationHelper helper;
            // Picking the helper by direction makes start and end mean top and bottom, or left and
            // right, to match the list.
            if (lm.canScrollVertically()) {
                helper = OrientationHelper.createVerticalHelper(lm);
            } else {
                helper = OrientationHelper.createHorizontalHelper(lm);
            }
            int lmStart = helper.getStartAfterPadding();
            int lmEnd = helper.getEndAfterPadding();

            View firstVisibleCard = lm.findViewByPosition(firstVisiblePos);
            int cardEnd = helper.getDecoratedEnd(firstVisibleCard);

            // The left side is how much of the first card is showing, and the right side is the
            // rest of the viewport. With a viewport of 0..1000 and the first card ending at 600,
            // 600 > 400 keeps the first card. At 300 the last card is chosen, and so is a tie.
            if (cardEnd - lmStart > lmEnd - cardEnd) {
                rv.scrollToPosition(firstVisiblePos);
                return firstVisiblePos;
            } else {
                rv.scrollToPosition(lastVisiblePos);
                return lastVisiblePos;
            }
        } catch (Exception e) {
            rv.scrollToPosition(firstVisiblePos);
            return firstVisiblePos;
        }
    }

}
