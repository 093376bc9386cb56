/*
 * Recolours the book-cover backgrounds in the bookcase RecyclerView. resetBookBgInBookcase paints
 * every visible cover black, and highlightBookCurrentRead paints yellow the visible cover whose
 * book id equals HDApplication.currentBookId. Both methods walk the layout positions from the
 * first to the last visible item.
 */
package com.example.zb.hongdu.common;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.adapter.BookcaseAdapter;

public class Highlight {

    /**
     * 书柜中的书，都变回黑色（主要是排除高亮的当前正在读的 那本）
     */
    public static void resetBookBgInBookcase() {
        RecyclerView bookcaseRV = (RecyclerView) HDApplication.roomFragmentActivity.findViewById(R.id.rvBooklistInBookcase);
        LinearLayoutManager llm = (LinearLayoutManager) bookcaseRV.getLayoutManager();
        int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = llm.findLastVisibleItemPosition();
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            // The range comes from the layout manager of the view found by id, but the holders are
            // taken from HDApplication.bookcaseRV.
            RecyclerView.ViewHolder bookCard = HDApplication.bookcaseRV.findViewHolderForLayoutPosition(i);
            // Positions with no bound holder return null and are skipped.
            if (bookCard != null) {
                ((BookcaseAdapter.BookViewHolder) bookCard).ivBookcoverInBookcase.setBackgroundColor(Color.BLACK);
            }
        }
    }

    /**
     * 书柜，当前正在读的在黑暗中高亮
     */
    public static void highlightBookCurrentRead() {
        RecyclerView bookcaseRV = (RecyclerView) HDApplication.roomFragmentActivity.findViewById(R.id.rvBooklistInBookcase);
        LinearLayoutManager llm = (LinearLayoutManager) bookcaseRV.getLayoutManager();

        int tmpPos;
        int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = llm.findLastVisibleItemPosition();
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            RecyclerView.ViewHolder bookCard = HDApplication.bookcaseRV.findViewHolderForLayoutPosition(i);
            if (bookCard != null) {
                // bookPos indexes HDApplication.booksForBookcase, the list whose bookId is
                // compared with the current book.
                tmpPos = ((BookcaseAdapter.BookViewHolder) bookCard).bookPos;
                // When currentBookId is null, no cover is highlighted; otherwise it is parsed with
                // Integer.valueOf before the comparison.
                if (
                        HDApplication.currentBookId != null
                        && HDApplication.booksForBookcase.get(tmpPos).bookId == Integer.valueOf(HDApplication.currentBookId)
                ) {
                    ((BookcaseAdapter.BookViewHolder) bookCard).ivBookcoverInBookcase.setBackgroundColor(Color.YELLOW);
                }
            }
        }
    }


}
