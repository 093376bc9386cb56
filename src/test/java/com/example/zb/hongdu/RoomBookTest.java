/*
 * Robolectric tests of the reader's own room: the empty bookcase and plant, the book panel for
 * adding and editing, colour and uploaded covers, deletion through a long-press dialog, and covers
 * that load late or not at all. Each test starts in the room, drives the panel with RoomSteps
 * helpers, and reads the bookcase from HDApplication.booksForBookcase, finding a book's card
 * through positionOf. Uploaded pictures are checked on the server with served, and tmpImgName
 * holds an uploaded cover only until the draft is saved or discarded. Late-load cases hold picture
 * loads on a latch, change the bookcase while they wait, then release them and check that each
 * card shows only its own cover.
 */
package com.example.zb.hongdu;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import hdserver.Store;

import static com.example.zb.hongdu.AppHarness.*;
import static com.example.zb.hongdu.RoomSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Room jobs R1-R7: the bookcase, and adding, designing, editing and deleting books. */
@RunWith(RobolectricTestRunner.class)
public class RoomBookTest {

    /**
     * Finds the book's card by its position in the bookcase list and returns the text of one of
     * its views.
     */
    private static String cardText(MainActivity a, Book b, int id) {
        return ((TextView) item(a, R.id.rvBooklistInBookcase, positionOf(b)).findViewById(id)).getText().toString();
    }

    @Test
    public void openingMyRoomShowsAnEmptyBookcaseAndANewPlant() throws Exception {
        MainActivity a = startInMyRoom();
        assertTrue(shown(a, R.id.tvNoBookTip));
        assertTrue(shown(a, R.id.flGardenWrapper));
        // A new plant has no waterer, no watering date and a water value of 100%.
        assertEquals("浇水人：无", text(a, R.id.tvWatererTip));
        assertEquals("无", text(a, R.id.tvWaterDate));
        assertEquals("100%", text(a, R.id.tvWaterValue));
    }

    @Test
    public void aBookAddedIsListedWithItsNameAndAuthor() throws Exception {
        MainActivity a = startInMyRoom();
        tap(a, R.id.tvAddBook);
        // The new-book panel replaces the room layout while it is open.
        assertTrue(shown(a, R.id.flBookNewContainer));
        assertFalse(shown(a, R.id.llRoom));
        tap(a, R.id.tvUseDefaultBookcover);
        Book b = saveBook(a, "书B", "李");
        assertEquals(1, HDApplication.booksForBookcase.size());
        assertEquals("书B", cardText(a, b, R.id.tvNameOfBookInBookcase));
        // A book saved without the edited-type button shows its author followed by " 著"; the later
        // colour-cover test shows " 编" after that button.
        assertEquals("李 著", cardText(a, b, R.id.tvAuthorNameOfBookInBookcase));
        assertFalse(shown(a, R.id.flBookNewContainer));
        assertFalse(shown(a, R.id.tvNoBookTip));
    }

    @Test
    public void anUploadedCoverIsKeptWithTheBook() throws Exception {
        MainActivity a = startInMyRoom();
        Book b = addCoverBook(a, "书C", "张");
        // An uploaded cover keeps bookType 0, while the colour-cover test selects the edited-type
        // button and gets 1.
        assertEquals(0, b.bookType);
        assertTrue(served("getBookcover?bookcoverName=", b.bookcover));
        // The upload progress text is hidden again once the upload is done.
        assertFalse(shown(a, R.id.tvUploadBookcoverProgress));
    }

    @Test
    public void aColourCoverIsSavedAsDesigned() throws Exception {
        MainActivity a = startInMyRoom();
        tap(a, R.id.tvAddBook);
        tap(a, R.id.tvUseDefaultBookcover);
        // After the tap, the button's label becomes the not_use_default_bookcover string, and the
        // colour controls appear.
        assertEquals(a.getString(R.string.not_use_default_bookcover), text(a, R.id.tvUseDefaultBookcover));
        assertEquals("书名", text(a, R.id.tvNameOfBookInAdd));
        assertTrue(shown(a, R.id.tvChgAuthorColor));
        tap(a, R.id.tvChgBooknameColor);
        View picker = a.findViewById(R.id.cpColorPicker);
        // hue 0 at the left edge, half-way down: full red
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, Math.max(1, picker.getHeight()) / 2f, 0));
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.tvNameOfBookInAdd)).getCurrentTextColor());
        tap(a, R.id.tvColorPickClose);
        tap(a, R.id.rbBianInNewBook);
        Book b = saveBook(a, "书R", "周");
        assertEquals(1, b.bookType);
        assertEquals(Color.RED, b.bookNameColor);
        assertEquals("周 编", cardText(a, b, R.id.tvAuthorNameOfBookInBookcase));
        // The colour chosen in the panel is saved with the book and used on its card.
        assertEquals(Color.RED, ((TextView) item(a, R.id.rvBooklistInBookcase, positionOf(b))
                .findViewById(R.id.tvNameOfBookInBookcase)).getCurrentTextColor());
    }

    @Test
    public void aDiscardedDraftDropsItsUploadedCover() throws Exception {
        MainActivity a = startInMyRoom();
        tap(a, R.id.tvAddBook);
        pickPicture(a, R.id.ivUploadBookcover);
        expectToast("封面上传成功");
        String cover = HDApplication.tmpImgName;
        assertTrue(served("getBookcover?bookcoverName=", cover));
        tap(a, R.id.tvBookNewCancel);
        settle();
        // Cancelling deletes the uploaded cover from the server and empties tmpImgName, and no
        // book is added.
        assertFalse(served("getBookcover?bookcoverName=", cover));
        assertNull(HDApplication.tmpImgName);
        assertFalse(shown(a, R.id.flBookNewContainer));
        assertTrue(shown(a, R.id.llRoom));
        assertTrue(HDApplication.booksForBookcase.isEmpty());
    }

    @Test
    public void editedDetailsReplaceTheBooks() throws Exception {
        MainActivity a = startInMyRoom();
        Book b = addColourBook(a, "书A", "王");
        openBook(a, positionOf(b));
        menu(a, "书信息");
        assertTrue(shown(a, R.id.flBookNewContainer));
        assertEquals("书A", text(a, R.id.etBooknameInNewBook));
        Book edited = saveBook(a, "书A2", "王");
        // The edited book keeps its bookId and the bookcase still holds one book, so it was
        // replaced rather than added.
        assertEquals(b.bookId, edited.bookId);
        assertEquals(1, HDApplication.booksForBookcase.size());
        assertEquals("书A2", cardText(a, edited, R.id.tvNameOfBookInBookcase));
    }

    @Test
    public void aConfirmedDeletionRemovesTheBook() throws Exception {
        MainActivity a = startInMyRoom();
        Book b = addColourBook(a, "书D", "赵");
        // The dialog's negative button cancels, and the book stays listed.
        longPress(bookCover(a, positionOf(b))).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(1, HDApplication.booksForBookcase.size());

        // longPressAndConfirm returns the dialog's message, and confirming deletes the book with a
        // toast.
        assertEquals("确定要删除这本书吗？", longPressAndConfirm(bookCover(a, positionOf(b))));
        assertEquals("书籍删除成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(HDApplication.booksForBookcase.isEmpty());
        assertTrue(shown(a, R.id.tvNoBookTip));
    }

    @Test
    public void aCoverStillLoadingWhenItsCardShowsAnotherBookStaysOffThatCard() throws Exception {
        MainActivity a = startInMyRoom();
        addCoverBook(a, "封面书", "甲");
        // From here picture loads wait on the latch, so the cover book's picture is still pending
        // while two colour books are added and the cards are bound again.
        CountDownLatch loads = holdPictureLoads();
        Book one = addColourBook(a, "色一", "乙");
        Book two = addColourBook(a, "色二", "丙");
        loads.countDown();
        HomeSteps.picturesLoaded();
        for (Book b : new Book[]{one, two}) {
            View card = item(a, R.id.rvBooklistInBookcase, positionOf(b));
            // Each colour book's card shows the colour cover and hides the picture view, so the
            // released picture did not land on a card now showing another book.
            assertEquals(b.bookname, View.VISIBLE, card.findViewById(R.id.flDefaultBookcoverInBookcase).getVisibility());
            assertEquals(b.bookname, View.GONE, card.findViewById(R.id.ivBookcoverInBookcase).getVisibility());
        }
    }

    @Test
    public void aBookDeletedWhileCoversLoadLeavesTheOtherListed() throws Exception {
        MainActivity a = startInMyRoom();
        Book cover = addCoverBook(a, "封面书", "甲");
        CountDownLatch loads = holdPictureLoads();
        Book colour = addColourBook(a, "色书", "乙");
        // The book is deleted while the cover book's picture is still held.
        longPressAndConfirm(bookCover(a, positionOf(colour)));
        loads.countDown();
        HomeSteps.picturesLoaded();
        assertEquals(1, HDApplication.booksForBookcase.size());
        // After the release, the remaining cover book still shows its picture.
        assertEquals(View.VISIBLE, item(a, R.id.rvBooklistInBookcase, positionOf(cover))
                .findViewById(R.id.ivBookcoverInBookcase).getVisibility());
    }

    @Test
    public void aCoverTheServerNoLongerHasShowsAsTheBooksColourCover() throws Exception {
        MainActivity a = startInMyRoom();
        Book b = addCoverBook(a, "失封面", "丁");
        // The picture is removed through reflection from the server store's images map, so the
        // server no longer has the cover when the bookcase shows it again.
        Field images = Store.class.getDeclaredField("images");
        images.setAccessible(true);
        ((Map<?, ?>) images.get(server().store)).remove(b.bookcover);
        // Adding a colour book makes the bookcase show its books again.
        addColourBook(a, "色书", "戊");
        HomeSteps.picturesLoaded();
        View card = item(a, R.id.rvBooklistInBookcase, positionOf(b));
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.flDefaultBookcoverInBookcase).getVisibility());
        assertEquals("失封面", cardText(a, b, R.id.tvNameOfBookInBookcase));
        // The card stays visible with the colour cover and the book's name, and the loading
        // indicator is gone.
        assertFalse(shown(a, R.id.ivBookcaseLoading));
    }

    @Test
    public void theBookPanelRefusesIncompleteBooksAndReadersLoggedOut() throws Exception {
        MainActivity a = startInMyRoom();
        tap(a, R.id.tvAddBook);
        type(a, R.id.etBooknameInNewBook, "书");
        type(a, R.id.etAuthorInNewBook, "吴");
        // The panel checks the cover first, then the name, then the author, each refusal giving
        // its own toast.
        tap(a, R.id.tvBookNewOK);
        expectToast("请上传书籍封面");
        tap(a, R.id.tvUseDefaultBookcover);
        type(a, R.id.etBooknameInNewBook, "");
        tap(a, R.id.tvBookNewOK);
        expectToast("请输入书名");
        type(a, R.id.etBooknameInNewBook, "书");
        type(a, R.id.etAuthorInNewBook, "");
        tap(a, R.id.tvBookNewOK);
        expectToast("请输入作者");
        tap(a, R.id.tvBookNewCancel);
        // After cancelling, no book was saved by any of the refused attempts.
        assertTrue(HDApplication.booksForBookcase.isEmpty());

        tap(a, R.id.tab_me);
        tap(a, R.id.btnLoginInOrOut);
        expectToast("注销成功");
        tap(a, R.id.tvAddBook);
        // Once logged out, adding a book is refused with a toast and the panel stays closed.
        expectToast("登录后才能添加书籍，请到 我的资料 登录");
        assertFalse(shown(a, R.id.flBookNewContainer));
    }
}
