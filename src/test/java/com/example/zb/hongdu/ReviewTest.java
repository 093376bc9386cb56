/*
 * Robolectric tests of reviews under a note, with readers set up by the VisitSteps helpers and the
 * note opened from the desk of its book. A note opens full-size, its review count opens the review
 * panel, and a further tap opens the input for a new review, so that order of taps is kept
 * throughout. Results are read from HDApplication's static fields (notesForAPage, revsForANote,
 * msgsList, tmpImgName), and the server's picture endpoint is queried directly to see whether a
 * review picture is kept or deleted.
 */
package com.example.zb.hongdu;

import android.view.View;
import android.widget.TextView;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.model.Review;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import static com.example.zb.hongdu.AppHarness.*;
import static com.example.zb.hongdu.VisitSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Reviews under a note: reading them, writing one, with or without a picture. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    /** Taps the desk's note with this text: it opens full-size and its reviews are counted. */
    private static void openNote(MainActivity a, String text) {
        // The note's position comes from indexOf on the desk's note list, which works only if
        // noteOnDesk hands back an element equal to one in that list; otherwise the position would
        // be -1.
        int at = HDApplication.notesForAPage.indexOf(RoomSteps.noteOnDesk(text));
        RoomSteps.item(a, R.id.rvNotelistInBookdesk, at).findViewById(R.id.cvNoteInDesk).performClick();
        RoomSteps.settle();
        assertTrue(shown(a, R.id.flNoteBig));
    }

    /** Opens the note's reviews and the input under them. */
    private static void startReview(MainActivity a, String note) {
        openNote(a, note);
        // The review count must be tapped before the input's link, which sits in the review panel
        // it opens.
        tap(a, R.id.llRevNumOfNote);
        tap(a, R.id.tvSaySomeToNote);
    }

    /**
     * Types the text, saves it and waits for the save toast, so later checks see the saved review.
     */
    private static void saveReview(MainActivity a, String text) {
        type(a, R.id.etRevNewTxt, text);
        tap(a, R.id.tvRevNewOK);
        RoomSteps.expectToast("保存成功");
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the HTTP status of the review picture's URL: 200 while the server keeps the picture
     * and 404 once it is deleted.
     */
    private static int status(MainActivity a, String revImg) throws Exception {
        return ((HttpURLConnection) new URL(a.getString(R.string.url) + "Home/getRevImg?revImgName=" + revImg)
                .openConnection()).getResponseCode();
    }

    /** A reader with a note, and a second reader who visits the room and opens that book. */
    private static Reader ownerVisitedOnTheNotesBook(MainActivity a, String note) {
        // The owner writes the note, then a new reader opens their own room, visits the owner from
        // the user list and opens the book at position 0.
        Reader owner = readerWithANote(a, note);
        logout(a);
        reader(a);
        RoomSteps.openMyRoom(a);
        visitFromUserList(a, owner);
        RoomSteps.openBook(a, 0);
        return owner;
    }

    @Test
    public void reviewOnAnotherReadersNoteIsListedUnderIt() throws Exception {
        MainActivity a = launch();
        Reader owner = ownerVisitedOnTheNotesBook(a, "笔记");
        Reader visitor = me();
        startReview(a, "笔记");
        // The count starts at "0", and saving an empty review is refused with a toast before any
        // review is saved.
        assertEquals("0", text(a, R.id.tvRevNumOfNote));
        tap(a, R.id.tvRevNewOK);
        RoomSteps.expectToast("留言内容不能为空");
        saveReview(a, "好");

        assertEquals("1", text(a, R.id.tvRevNumOfNote));
        View row = RoomSteps.item(a, R.id.rvRevList, 0);
        assertEquals(visitor.nickname, rowText(row, R.id.tvReviewerNickname));
        assertEquals("好", rowText(row, R.id.tvRevText));
        // The reviewer is the reader logged in, so tapping the avatar leaves them in the owner's
        // room with the panel still shown.
        row.findViewById(R.id.ivReviewerAva).performClick();
        RoomSteps.settle();
        assertTrue(inRoomOf(owner));
        assertTrue(shown(a, R.id.flReviewPanel));
    }

    @Test
    public void ownerReadsTheReviewsMarksThemReadAndVisitsTheReviewer() throws Exception {
        MainActivity a = launch();
        Reader owner = ownerVisitedOnTheNotesBook(a, "笔记");
        Reader visitor = me();
        startReview(a, "笔记");
        saveReview(a, "写得好");

        // Logged in as the owner, the review also arrives as a message of type 11 from the visitor
        // holding the review's text; get throws if there is none, failing the test.
        become(a, owner);
        assertEquals("写得好", HDApplication.msgsList.stream().filter(m -> m.msgType == 11 && m.heId == visitor.id())
                .findFirst().get().text);
        RoomSteps.openBook(a, 0);
        // Before the owner opens the note, it is flagged as having an unread review.
        assertTrue(RoomSteps.noteOnDesk("笔记").hasUnreadRev);
        openNote(a, "笔记");
        assertEquals("1", text(a, R.id.tvRevNumOfNote));
        tap(a, R.id.llRevNumOfNote);
        assertTrue(shown(a, R.id.flReviewPanel));
        // The review panel replaces the full-size note, and closing it brings the note back.
        assertFalse(shown(a, R.id.flNoteBig));
        assertEquals(visitor.nickname, rowText(RoomSteps.item(a, R.id.rvRevList, 0), R.id.tvReviewerNickname));
        tap(a, R.id.tvRevReadClose);
        assertFalse(shown(a, R.id.flReviewPanel));
        assertTrue(shown(a, R.id.flNoteBig));

        tap(a, R.id.llRevNumOfNote);
        RoomSteps.item(a, R.id.rvRevList, 0).findViewById(R.id.ivReviewerAva).performClick();
        // The reviewer's avatar opens the visitor's room and closes the panel.
        waitForRoomOf(visitor);
        assertFalse(shown(a, R.id.flReviewPanel));

        tap(a, R.id.tvReturnToMyRoom);
        waitForRoomOf(owner);
        RoomSteps.openBook(a, 0);
        if (HDApplication.currentBookId == null) { // the cover's card still counted the book as open
            RoomSteps.openBook(a, 0);
        }
        // Having read the review, the owner sees the note's unread flag cleared.
        assertFalse(RoomSteps.noteOnDesk("笔记").hasUnreadRev);
    }

    @Test
    public void reviewPictureIsSavedWithTheReview() throws Exception {
        MainActivity a = launch();
        readerWithANote(a, "有图的笔记");
        startReview(a, "有图的笔记");
        RoomSteps.pickPicture(a, R.id.tvRevNewAttachImg);
        RoomSteps.expectToast("图片上传成功");
        // The uploaded picture's name is read before saving, since the save empties tmpImgName.
        String picture = HDApplication.tmpImgName;
        saveReview(a, "看图");

        Review saved = HDApplication.revsForANote.get(0);
        assertEquals("看图", saved.text);
        assertEquals(picture, saved.image);
        // The picture stays on the server once it belongs to a saved review.
        assertEquals(200, status(a, picture));
        assertNull(HDApplication.tmpImgName);
    }

    @Test
    public void aReviewPictureStillLoadingWhenItsRowShowsAnotherReviewStaysOffThatRow() throws Exception {
        MainActivity a = launch();
        readerWithANote(a, "笔记");
        CountDownLatch loads = holdPictureLoads();
        startReview(a, "笔记");
        RoomSteps.pickPicture(a, R.id.tvRevNewAttachImg);
        RoomSteps.expectToast("图片上传成功");
        saveReview(a, "有图");
        // The input is opened again for the second review, which is newer and so is listed at row
        // 0.
        tap(a, R.id.tvSaySomeToNote);
        saveReview(a, "无图");
        loads.countDown();
        HomeSteps.picturesLoaded();
        View plain = RoomSteps.item(a, R.id.rvRevList, 0);
        assertEquals("无图", rowText(plain, R.id.tvRevText));
        assertEquals(View.GONE, plain.findViewById(R.id.ivRevImg).getVisibility());
        // The first review's picture, released only after the second took row 0, shows on its own
        // row 1 and not on row 0.
        assertEquals(View.VISIBLE, RoomSteps.item(a, R.id.rvRevList, 1).findViewById(R.id.ivRevImg).getVisibility());
    }

    @Test
    public void discardedReviewDraftDeletesItsPicture() throws Exception {
        MainActivity a = launch();
        readerWithANote(a, "笔记");
        startReview(a, "笔记");
        RoomSteps.pickPicture(a, R.id.tvRevNewAttachImg);
        RoomSteps.expectToast("图片上传成功");
        String picture = HDApplication.tmpImgName;
        type(a, R.id.etRevNewTxt, "草稿");
        tap(a, R.id.tvRevNewCancel);
        RoomSteps.settle();
        assertEquals("", text(a, R.id.etRevNewTxt));
        // Cancelling the draft empties its text and deletes the uploaded picture from the server.
        assertEquals(404, status(a, picture));

        tap(a, R.id.tvSaySomeToNote);
        saveReview(a, "无图");
        // The next review saved carries no picture, so the discarded one is not attached to it.
        assertNull(HDApplication.revsForANote.get(0).image);
    }
}
