/*
 * Robolectric tests that drive the room desk through RoomSteps and AppHarness. Each test registers
 * a new reader, adds and opens a book, then adds, turns, enlarges or deletes its pages. It checks
 * the views shown, the ids HDApplication holds in static fields and, through served(), whether the
 * server still has a page picture. Every step settles after its taps, so the assertions read the
 * state left once the server's replies were handled.
 */
package com.example.zb.hongdu;

import android.graphics.Color;
import android.widget.TextView;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static com.example.zb.hongdu.AppHarness.*;
import static com.example.zb.hongdu.RoomSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Room jobs R8-R13: opening a book on the desk, its pages, and the rules of paging. */
@RunWith(RobolectricTestRunner.class)
public class RoomDeskTest {

    /** A new reader in their room, reading a new book with an uploaded cover. */
    private static MainActivity readingANewBook() throws Exception {
        MainActivity a = startInMyRoom();
        // positionOf finds the book by id in HDApplication.booksForBookcase, so the tap hits its
        // cover wherever the list placed it.
        Book b = addCoverBook(a, "书页", "钱");
        openBook(a, positionOf(b));
        return a;
    }

    @Test
    public void aBookOpensOnItsNewestPageAndClosesBackToThePlant() throws Exception {
        MainActivity a = readingANewBook();
        // A book with no page shows the empty tip instead of the reading view, and no page id is
        // held yet.
        assertTrue(shown(a, R.id.flBookEmptyTip));
        assertFalse(shown(a, R.id.llDeskRead));
        assertNull(HDApplication.currentPageId);
        String page = addPage(a);
        // The picture name sits in a hidden text view; it is kept here to check that reopening
        // shows the same picture.
        String image = text(a, R.id.tvHiddenPageImgName);

        // This reader owns one book, so position 0 is its cover. Tapping the open book's cover
        // closes it, shows the desk plant and clears the book id.
        openBook(a, 0);
        assertFalse(shown(a, R.id.llDeskRead));
        assertTrue(shown(a, R.id.flDefaultDesk));
        assertNull(HDApplication.currentBookId);

        // Reopening lands on the newest page, here the only one, with its picture and no notes.
        openBook(a, 0);
        assertTrue(shown(a, R.id.llDeskRead));
        assertFalse(shown(a, R.id.flDefaultDesk));
        assertEquals(page, HDApplication.currentPageId);
        assertEquals(image, text(a, R.id.tvHiddenPageImgName));
        assertTrue(shown(a, R.id.tvNotesEmptyTip));
    }

    @Test
    public void aTapOnACoverOpensItsBookUnlessItIsTheOpenOne() throws Exception {
        MainActivity a = startInMyRoom();
        openBook(a, positionOf(addColourBook(a, "甲书", "钱")));
        // The first reader leaves a book open before logging out. A freshly registered reader's
        // first tap must still open their own book.
        logout(a);
        register(a);
        openMyRoom(a);
        Book first = addColourBook(a, "乙书", "孙");
        openBook(a, positionOf(first));
        assertEquals(String.valueOf(first.bookId), HDApplication.currentBookId);

        Book second = addColourBook(a, "丙书", "李");
        openBook(a, positionOf(second));
        // A tap on another cover switches books rather than closing. first has no pages, so the
        // empty tip shows.
        openBook(a, positionOf(first));
        assertEquals(String.valueOf(first.bookId), HDApplication.currentBookId);
        assertTrue(shown(a, R.id.flBookEmptyTip));
    }

    @Test
    public void pagesTurnUntilTheFirstAndTheLastPage() throws Exception {
        MainActivity a = readingANewBook();
        String older = addPage(a);
        String newer = addPage(a);
        assertEquals(newer, HDApplication.currentPageId);

        // Pages run newest first, so 下一页 moves to the older page. On the last page another tap
        // leaves the page unchanged, and the item greys out while 上一页 stays tappable.
        menu(a, "下一页");
        assertEquals(older, HDApplication.currentPageId);
        menu(a, "下一页");
        assertEquals(older, HDApplication.currentPageId);
        assertGreyedOut(HDApplication.tvNextPage);
        assertTrue(HDApplication.tvPrevPage.isClickable());

        menu(a, "上一页");
        assertEquals(newer, HDApplication.currentPageId);
        assertTrue(HDApplication.tvNextPage.isClickable());
        menu(a, "上一页");
        assertEquals(newer, HDApplication.currentPageId);
        assertGreyedOut(HDApplication.tvPrevPage);
    }

    /**
     * A disabled item must be both drawn in the grey text colour and unclickable; either alone
     * fails.
     */
    private static void assertGreyedOut(TextView item) {
        assertEquals(Color.parseColor("#757575"), item.getCurrentTextColor());
        assertFalse(item.isClickable());
    }

    @Test
    public void aPageAddedIsTheOneTheDeskShows() throws Exception {
        MainActivity a = readingANewBook();
        menu(a, "加新页");
        assertTrue(shown(a, R.id.flPageNewContainer));
        pickPicture(a, R.id.ivUploadNewPage);
        expectToast("书页上传成功");
        // The upload leaves the picture's name in tmpImgName before the page is saved.
        String image = HDApplication.tmpImgName;
        List<Map<String, String>> received = server().received;
        // The count of requests so far marks where the save's own requests begin for the check
        // below.
        int before = received.size();
        tap(a, R.id.tvPageNewOK);
        expectToast("保存成功");
        assertEquals(image, text(a, R.id.tvHiddenPageImgName));
        assertTrue(shown(a, R.id.llDeskRead));
        assertFalse(shown(a, R.id.flPageNewContainer));
        assertTrue(served("getPage?pageName=", image));
        // J-A1: saving the page sends no picture delete afterwards
        for (Map<String, String> request : received.subList(before, received.size())) {
            assertFalse(request.toString(), "/Home/DeleteImg".equals(request.get("path")));
        }
    }

    @Test
    public void aDiscardedPageDraftDropsItsPicture() throws Exception {
        MainActivity a = readingANewBook();
        menu(a, "加新页");
        pickPicture(a, R.id.ivUploadNewPage);
        expectToast("书页上传成功");
        String image = HDApplication.tmpImgName;
        tap(a, R.id.tvPageNewCancel);
        // settle() waits for the cancel's requests, so served() sees the server after it answered.
        settle();
        assertFalse(served("getPage?pageName=", image));
        assertNull(HDApplication.tmpImgName);
        assertFalse(shown(a, R.id.flPageNewContainer));
        assertTrue(shown(a, R.id.llRoom));
        assertTrue(shown(a, R.id.flBookEmptyTip));
    }

    @Test
    public void thePageOpensFullSizeAndClosesToWhereItWasOpened() throws Exception {
        MainActivity a = readingANewBook();
        addPage(a);
        tap(a, R.id.ivCurrentPageInBookdesk);
        assertTrue(shown(a, R.id.flPageBig));
        assertFalse(shown(a, R.id.llRoom));
        tap(a, R.id.flPageBig);
        assertFalse(shown(a, R.id.flPageBig));
        assertTrue(shown(a, R.id.llRoom));

        // When the page is opened from the new-note panel, closing it returns to that panel
        // instead of the room.
        startNote(a, 0);
        tap(a, R.id.tvNoteNewLookPage);
        assertTrue(shown(a, R.id.flPageBig));
        tap(a, R.id.flPageBig);
        assertTrue(shown(a, R.id.flNoteNew));
        assertFalse(shown(a, R.id.llRoom));
    }

    @Test
    public void aConfirmedPageDeletionShowsThePageBefore() throws Exception {
        MainActivity a = readingANewBook();
        String older = addPage(a);
        addPage(a);
        String image = text(a, R.id.tvHiddenPageImgName);
        // With two pages the desk shows the newer. Confirming its deletion moves the desk to the
        // older page and removes the picture from the server.
        assertEquals("确定要删除这页吗？", longPressAndConfirm(a.findViewById(R.id.ivCurrentPageInBookdesk)));
        assertEquals("书页删除成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(older, HDApplication.currentPageId);
        assertFalse(served("getPage?pageName=", image));
    }

    @Test
    public void pagesAndNotesNeedTheirPicture() throws Exception {
        MainActivity a = readingANewBook();
        // Without a page, 做笔记 is refused and the toolbar stays hidden. A page saved with no
        // picture is refused too, so the book stays empty.
        menu(a, "做笔记");
        expectToast("先有书页，才能做笔记哦");
        assertFalse(shown(a, R.id.llNoteToolbar));
        menu(a, "加新页");
        tap(a, R.id.tvPageNewOK);
        expectToast("请上传书页封面");
        assertTrue(shown(a, R.id.flBookEmptyTip));
    }
}
