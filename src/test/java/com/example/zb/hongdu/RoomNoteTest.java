/*
 * Robolectric tests of notes on the room desk. Each test starts a new reader at a book with one
 * page and writes, opens, deletes or lists notes through RoomSteps. It checks the note lists
 * HDApplication keeps (notesForAPage, notesForABook), the RecyclerView rows, and, via served(),
 * whether a note picture remains on the server. Page notes and the book's note list both show the
 * newest first.
 */
package com.example.zb.hongdu;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.model.Book;
import com.example.zb.hongdu.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import static com.example.zb.hongdu.AppHarness.*;
import static com.example.zb.hongdu.RoomSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Room jobs R14-R18 and R23: notes on a page, their pictures, and all notes of a book. */
@RunWith(RobolectricTestRunner.class)
public class RoomNoteTest {

    /** A new reader in their room, reading a new book with an uploaded cover at its first page. */
    private static MainActivity atAPage() throws Exception {
        MainActivity a = startInMyRoom();
        // bookWithAPage adds a cover book, opens it and adds one page, so notes can be written at
        // once.
        bookWithAPage(a, "笔记本", "孙");
        return a;
    }

    /**
     * item() lays the list out first when the row has no view holder yet, so rows can be read
     * before any drawing.
     */
    private static String rowText(MainActivity a, int list, int position, int id) {
        return ((TextView) item(a, list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void aNoteWrittenIsListedOnItsPage() throws Exception {
        MainActivity a = atAPage();
        menu(a, "做笔记");
        assertTrue(shown(a, R.id.llNoteToolbar));
        // The note toolbar takes the desk menu's place while it is shown.
        assertFalse(shown(a, R.id.flMenuItemsInBookdesk));
        startNote(a, 1);
        // Type index 1 gives the panel title for that type, and the saved note carries type code
        // K.
        assertEquals("新笔记——知识点", text(a, R.id.tvNoteNewTitle));
        type(a, R.id.etNoteNewTxt, "要点");
        tap(a, R.id.tvNoteNewOK);
        expectToast("保存成功，获得一杯水");
        Note n = noteOnDesk("要点");
        assertEquals("K", n.type);
        // The note is tied to the page the desk shows, compared as text because currentPageId is a
        // String.
        assertEquals(HDApplication.currentPageId, String.valueOf(n.pageId));
        assertEquals("要点", rowText(a, R.id.rvNotelistInBookdesk, 0, R.id.tvNoteTextInDesk));
        assertFalse(shown(a, R.id.flNoteNew));
        assertFalse(shown(a, R.id.tvNotesEmptyTip));
    }

    @Test
    public void aPictureAttachedIsSavedWithTheNote() throws Exception {
        MainActivity a = atAPage();
        String image = writePictureNote(a, "有图");
        // The picture name from the upload becomes the note's image and stays on the server.
        assertEquals(image, noteOnDesk("有图").image);
        assertTrue(served("getNoteImg?noteImgName=", image));
    }

    @Test
    public void aNotePictureStillLoadingWhenItsCardShowsAnotherNoteStaysOffThatCard() throws Exception {
        MainActivity a = atAPage();
        CountDownLatch loads = holdPictureLoads();
        // While picture loads are held, a plain note is written after the picture note. Being
        // newest, it takes row 0, the card that first showed the picture note.
        writePictureNote(a, "有图");
        writeNote(a, 0, "无图");
        // Once the loads are let go, the late picture must land only on row 1. Row 0 keeps no
        // drawable and fully opaque text.
        loads.countDown();
        HomeSteps.picturesLoaded();
        assertEquals("无图", rowText(a, R.id.rvNotelistInBookdesk, 0, R.id.tvNoteTextInDesk));
        View plain = item(a, R.id.rvNotelistInBookdesk, 0);
        assertNull(((ImageView) plain.findViewById(R.id.ivNoteImgInDesk)).getDrawable());
        assertEquals(1f, plain.findViewById(R.id.tvNoteTextInDesk).getAlpha(), 0f);
        assertNotNull(((ImageView) item(a, R.id.rvNotelistInBookdesk, 1).findViewById(R.id.ivNoteImgInDesk)).getDrawable());
    }

    @Test
    public void aDiscardedNoteDraftDropsItsPicture() throws Exception {
        MainActivity a = atAPage();
        startNote(a, 0);
        // The picture uploads before the note exists. Cancelling must delete it on the server,
        // clear tmpImgName and leave the page with no notes.
        pickPicture(a, R.id.tvNoteNewAttachImg);
        expectToast("图片上传成功");
        String image = HDApplication.tmpImgName;
        type(a, R.id.etNoteNewTxt, "草稿");
        tap(a, R.id.tvNoteNewCancel);
        settle();
        assertFalse(served("getNoteImg?noteImgName=", image));
        assertNull(HDApplication.tmpImgName);
        assertFalse(shown(a, R.id.flNoteNew));
        assertTrue(shown(a, R.id.llRoom));
        assertTrue(HDApplication.notesForAPage.isEmpty());
    }

    @Test
    public void aNoteOpensFullSizeWithItsReviewCount() throws Exception {
        MainActivity a = atAPage();
        // A fresh note of any type, here index 6, opens full size with a review count of 0.
        int id = writeNote(a, 6, "笔记一");
        // The tap goes to the card view inside the row; settle() lets any request it starts finish
        // before the checks.
        item(a, R.id.rvNotelistInBookdesk, 0).findViewById(R.id.cvNoteInDesk).performClick();
        settle();
        assertTrue(shown(a, R.id.flNoteBig));
        assertFalse(shown(a, R.id.llRoom));
        assertEquals("笔记一", text(a, R.id.tvNoteTxtBig));
        assertEquals(String.valueOf(id), HDApplication.currentNoteId);
        assertEquals("0", text(a, R.id.tvRevNumOfNote));
        tap(a, R.id.tvNoteBigClose);
        assertFalse(shown(a, R.id.flNoteBig));
        assertTrue(shown(a, R.id.llRoom));
    }

    @Test
    public void aConfirmedNoteDeletionTakesItOffThePage() throws Exception {
        MainActivity a = atAPage();
        writeNote(a, 0, "留下");
        writeNote(a, 0, "删掉");
        // Row 0 is the newer note, 删掉, so the older one must be all that is left.
        View card = item(a, R.id.rvNotelistInBookdesk, 0).findViewById(R.id.cvNoteInDesk);
        assertEquals("确定要删除这个笔记吗？", longPressAndConfirm(card));
        assertEquals("笔记删除成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(1, HDApplication.notesForAPage.size());
        assertEquals("留下", HDApplication.notesForAPage.get(0).text);
    }

    @Test
    public void aLongPressOnANoteAsksToDeleteItAndOpensNothing() throws Exception {
        MainActivity a = atAPage();
        writeNote(a, 0, "长按");
        View card = item(a, R.id.rvNotelistInBookdesk, 0).findViewById(R.id.cvNoteInDesk);
        // Real touch events held past the long-press timeout, instead of performLongClick, check
        // that releasing after a long press does not also open the note.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        HomeSteps.pause(ViewConfiguration.getLongPressTimeout() + 300);
        card.dispatchTouchEvent(MotionEvent.obtain(0, 900, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shown(a, R.id.flNoteBig));
    }

    @Test
    public void allNotesOfTheBookAreListedNewestFirst() throws Exception {
        MainActivity a = atAPage();
        menu(a, "看笔记");
        // With no notes, the book's list shows the no_notes tip.
        assertEquals(a.getString(R.string.no_notes), text(a, R.id.tvTipReadNotsForABook));
        tap(a, R.id.tvCloseBrowseNotesOfABook);
        writeNote(a, 0, "第一页的");
        addPage(a);
        // The second page's note is written after addPage, so it is the newer of the two.
        writeNote(a, 2, "第二页的");

        menu(a, "看笔记");
        assertTrue(shown(a, R.id.llBrowseNotesOfABook));
        assertFalse(shown(a, R.id.tvTipReadNotsForABook));
        // Row 0 holds the later note with order 2 and row 1 the earlier with 1.
        assertEquals("2", rowText(a, R.id.rvBrowseNotesOfABook, 0, R.id.tvNoteOrder));
        assertEquals("第二页的", rowText(a, R.id.rvBrowseNotesOfABook, 0, R.id.tvNoteTextInBrowse));
        assertEquals("1", rowText(a, R.id.rvBrowseNotesOfABook, 1, R.id.tvNoteOrder));
        assertEquals("第一页的", rowText(a, R.id.rvBrowseNotesOfABook, 1, R.id.tvNoteTextInBrowse));
        tap(a, R.id.tvCloseBrowseNotesOfABook);
        // Closing the list empties notesForABook, so the next opening reloads it.
        assertTrue(HDApplication.notesForABook.isEmpty());
        assertTrue(shown(a, R.id.llRoom));
    }

    @Test
    public void aNoteListedWhereAnExpandedOneWasStartsFolded() throws Exception {
        MainActivity a = atAPage();
        writeNote(a, 0, "旧的");
        menu(a, "看笔记");
        TextView old = item(a, R.id.rvBrowseNotesOfABook, 0).findViewById(R.id.tvNoteTextInBrowse);
        // A click expands the row to unlimited lines. The new note then takes row 0 and must start
        // folded at three lines, not keep the old row's expansion.
        old.performClick();
        assertEquals(Integer.MAX_VALUE, old.getMaxLines());
        tap(a, R.id.tvCloseBrowseNotesOfABook);
        writeNote(a, 0, "新的");
        menu(a, "看笔记");
        TextView fresh = item(a, R.id.rvBrowseNotesOfABook, 0).findViewById(R.id.tvNoteTextInBrowse);
        assertEquals("新的", fresh.getText().toString());
        assertEquals(3, fresh.getMaxLines());
    }

    @Test
    public void aDocumentBookGetsOneEmptyPageForItsNotes() throws Exception {
        MainActivity a = startInMyRoom();
        Book b = addColourBook(a, "文档", "郑");
        openBook(a, positionOf(b));
        assertTrue(shown(a, R.id.flBookEmptyTip));
        // J-A2: the empty page made for the first note is read back, so the note goes onto it
        writeNote(a, 0, "甲");
        // Closing the toolbar makes the second writeNote go through 做笔记 again. Both notes must
        // share one page id, so no second empty page is made.
        tap(a, R.id.tvCloseNoteToolbar);
        writeNote(a, 0, "乙");
        assertEquals(noteOnDesk("甲").pageId, noteOnDesk("乙").pageId);
    }

    @Test
    public void aNoteNeedsText() throws Exception {
        MainActivity a = atAPage();
        // A note with no text is refused; the panel stays open and nothing is added to the page.
        startNote(a, 3);
        tap(a, R.id.tvNoteNewOK);
        expectToast("笔记内容不能为空");
        assertTrue(shown(a, R.id.flNoteNew));
        assertTrue(HDApplication.notesForAPage.isEmpty());
    }
}
