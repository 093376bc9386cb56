/*
 * Runs the home tab end to end under Robolectric, building every state through the app's own
 * screens rather than by seeding data: a new reader registers, writes notes on the desk, and the
 * app restarts onto the feed. Tests then act through HomeSteps, RoomSteps and AppHarness and check
 * both views and the static fields of HDApplication (feed pages, bookmark list, argument lists,
 * pending upload name). Those statics are shared by the app and every helper, so most assertions
 * read them right after a settle, pause or toast wait has let the main looper run the work a tap
 * started.
 */
package com.example.zb.hongdu;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.adapter.NoteListInHomeAdapter.NoteViewHolder;
import com.example.zb.hongdu.model.LogicWord;
import com.example.zb.hongdu.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.example.zb.hongdu.AppHarness.*;
import static com.example.zb.hongdu.HomeSteps.*;
import static com.example.zb.hongdu.RoomSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home jobs H1-H12: the note feed, arguments (lunzheng) under a note, and bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * Returns the list behind the cards: the bookmark list while bookmark mode is on, otherwise
     * the page the feed is paging through. Reading it lets a test reach notes whose cards are not
     * laid out.
     */
    private static List<Note> shownNotes() {
        return HDApplication.isLookSq ? HDApplication.sqNotes : HDApplication.ci.currentNotesData;
    }

    /** A feed of 甲 and 乙 with 甲 bookmarked first, then 乙. */
    private static MainActivity bothBookmarked() throws Exception {
        // 乙 is the newest note and sits at position 0, so the first tap bookmarks it; scrolling to
        // position 1 brings 甲 into view for the second tap, making 甲 the latest bookmark.
        MainActivity a = feedWith("甲", "乙");
        tap(a, R.id.tvAddNotemarkInHome);
        expectToast("书签添加成功");
        scrollTo(a, 1);
        tap(a, R.id.tvAddNotemarkInHome);
        expectToast("书签添加成功");
        return a;
    }

    /** A reader with no avatar argues under 论证过 (and bookmarks it), then writes newer notes. */
    private static MainActivity arguedUnderAnOlderNote(boolean bookmark, String... newer) throws Exception {
        // The argument is written while the note is the only card. The newer notes written
        // afterwards push it down the feed, and the restart fetches the feed again with them on
        // top.
        MainActivity a = feedWith("论证过");
        argue(a, "因为", "我来论证");
        if (bookmark) {
            tap(a, R.id.tvAddNotemarkInHome);
            expectToast("书签添加成功");
        }
        backToDesk(a);
        writeNotes(a, newer);
        return restart();
    }

    /** The reader picks a new avatar on the Me tab and goes back to the home tab. */
    private static void newAvatar(MainActivity a) {
        // The settle after returning lets the home tab redraw its cards with the changed avatar
        // before the caller looks at them.
        tap(a, R.id.tab_me);
        pickPicture(a, R.id.ivYourAvatar);
        waitForToast("头像修改成功");
        tap(a, R.id.tab_home);
        settle();
    }

    /**
     * Besides newest-first order, the logic words must come sorted by num from highest to lowest
     * (equal neighbours allowed), and the first chip must show the top word.
     */
    @Test
    public void theFeedShowsTheNewestNotesFirstWithTheLogicWordsAbove() throws Exception {
        MainActivity a = feedWith("甲", "乙");
        assertEquals("乙", head(a, 0));
        assertEquals("《书H》", card(a, 0).tvBooknameInHome.getText().toString());
        assertEquals("甲", head(a, 1));
        assertFalse(shown(a, R.id.ivNoteInHomeLoading));
        List<LogicWord> words = HDApplication.logicWordArrayList;
        assertEquals(8, words.size());
        for (int i = 1; i < words.size(); i++) {
            assertTrue(words.get(i - 1).num >= words.get(i).num);
        }
        assertEquals(words.get(0).text, ((TextView) item(a, R.id.rvWordListInHome, 0)
                .findViewById(R.id.tvWordOfLogistic)).getText().toString());
    }

    @Test
    public void theNextPageContinuesWhereTheFirstStopped() throws Exception {
        // 26 notes exceed the 25-card first page: 页25 down to 页1 fill positions 0 to 24, and 页0 is
        // left for the next page.
        String[] texts = new String[26];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "页" + i;
        }
        MainActivity a = feedWith(texts);
        assertEquals(25, feed(a).getAdapter().getItemCount());
        assertEquals("页25", head(a, 0));
        assertEquals("页1", shownNotes().get(24).text);

        // Reaching the last card fetches a second page, held next to the first in allNotesData.
        // That page begins with 页1, the card the first page ended on, followed by 页0, with note
        // ids falling along the page.
        scrollTo(a, 24);
        List<Note> page = HDApplication.ci.currentNotesData;
        assertEquals(2, HDApplication.allNotesData.size());
        assertEquals("页1", head(a, 0));
        assertEquals("页0", head(a, 1));
        for (int i = 1; i < page.size(); i++) {
            assertTrue(page.get(i).noteId < page.get(i - 1).noteId);
        }

        // Scrolling back to the top switches the paging index back to the first page.
        scrollTo(a, 0);
        assertEquals(0, HDApplication.ci.index);
        assertEquals("页25", shownNotes().get(0).text);
    }

    @Test
    public void newerNotesArriveWhenTheFeedIsPulledAtItsFirstCard() throws Exception {
        // Going back to the home tab does not fetch: 旧二 stays on top until the feed is pulled at
        // its first card. scrollTo nudges the feed by one pixel when that card is already shown.
        MainActivity a = feedWith("旧一", "旧二");
        backToDesk(a);
        writeNote(a, 0, "新");
        tap(a, R.id.tab_home);
        settle();
        assertEquals("旧二", head(a, 0));

        // The newer note is put in front as a page of its own, and the feed keeps 旧二, now at
        // position 1, as its first visible card.
        scrollTo(a, 0);
        assertEquals(Arrays.asList("新", "旧二"), Arrays.asList(shownNotes().get(0).text, shownNotes().get(1).text));
        assertEquals(2, HDApplication.allNotesData.size());
        assertEquals(1, ((LinearLayoutManager) feed(a).getLayoutManager()).findFirstVisibleItemPosition());
    }

    /**
     * Tapping toggles between three lines and unlimited lines, for the note text and for an
     * argument's text alike.
     */
    @Test
    public void tappingATextExpandsAndCollapsesIt() throws Exception {
        MainActivity a = feedWith("长文");
        argue(a, "例如", "论证长文");
        NoteViewHolder c = card(a, 0);
        c.tvNoteTextInHome.performClick();
        assertEquals(Integer.MAX_VALUE, c.tvNoteTextInHome.getMaxLines());
        c.tvNoteTextInHome.performClick();
        assertEquals(3, c.tvNoteTextInHome.getMaxLines());

        TextView lz = row(c, 0).findViewById(R.id.tvTextOfLz);
        lz.performClick();
        assertEquals(Integer.MAX_VALUE, lz.getMaxLines());
        lz.performClick();
        assertEquals(3, lz.getMaxLines());
    }

    @Test
    public void anArgumentWrittenUnderACardIsListedWithItsLogicWord() throws Exception {
        // While the argument panel is open, the bottom bar is hidden and the panel shows the
        // chip's word.
        MainActivity a = feedWith("甲");
        chip(a, "所以");
        assertTrue(shown(a, R.id.flEditLz));
        assertEquals("所以", text(a, R.id.tvLzNewOfWord));
        assertFalse(shown(a, R.id.bottomBar));
        type(a, R.id.etLzNewTxt, "因此成立");
        tap(a, R.id.tvLzNewOK);
        expectToast("保存成功");
        pause(600);

        // Saving lists the argument as "word text", raises the note's argument count to 1, closes
        // the panel and brings the bottom bar back.
        assertEquals(Collections.singletonList("所以 因此成立"), arguments(card(a, 0)));
        assertEquals(1, shownNotes().get(0).lunzhengNum);
        assertFalse(shown(a, R.id.flEditLz));
        assertTrue(shown(a, R.id.bottomBar));
    }

    @Test
    public void openingABranchShowsTheArgumentWithItsOwnChildren() throws Exception {
        MainActivity a = feedWith("甲");
        argue(a, "因为", "论据一");
        NoteViewHolder c = card(a, 0);

        // Opening a branch puts the argument's text in the card's head, hides the book name, shows
        // the up arrow and lists the argument's own children, none so far.
        row(c, 0).findViewById(R.id.ivBranch).performClick();
        settle();
        assertEquals("论据一", c.tvNoteTextInHome.getText().toString());
        assertEquals(View.GONE, c.llBooknameInHome.getVisibility());
        assertEquals(View.VISIBLE, c.ivUpBranch.getVisibility());
        assertEquals(View.VISIBLE, c.rvLogisticInHome.getVisibility());
        assertEquals(Collections.emptyList(), arguments(c));

        // With the branch open, the new argument goes under 论据一, and the argument on top of the
        // card's tree stack counts one child.
        argue(a, "而且", "子论据");
        assertEquals(Collections.singletonList("而且 子论据"), arguments(c));
        assertEquals(1, c.treeStack.peek().lzs.get(0).childrenNum);

        // A second reader taps the avatar of the newest arguer on the same card. The room that
        // opens must be the first reader's, whose uid was saved before logging out.
        String arguer = HDApplication.uid;
        logout(a);
        register(a);
        openMyRoom(a);
        tap(a, R.id.tab_home);
        c.civAvatarOfNewestLzer.performClick();
        settle();
        assertEquals(arguer, HDApplication.currentBookRoomId);
    }

    @Test
    public void climbingUpShowsTheNoteAndItsArgumentsAgain() throws Exception {
        MainActivity a = feedWith("甲");
        argue(a, "因为", "论据一");
        NoteViewHolder c = card(a, 0);
        row(c, 0).findViewById(R.id.ivBranch).performClick();
        settle();
        argue(a, "而且", "子论据");

        // Going up pops the branch: the note, its book name and its single argument come back, and
        // the up arrow hides.
        c.ivUpBranch.performClick();
        idle();
        assertEquals("甲", c.tvNoteTextInHome.getText().toString());
        assertEquals(View.VISIBLE, c.llBooknameInHome.getVisibility());
        assertEquals(View.GONE, c.ivUpBranch.getVisibility());
        assertEquals(Collections.singletonList("因为 论据一"), arguments(c));
    }

    @Test
    public void aCardScrolledAwayFromAnOpenBranchShowsItsNextNoteAtTheRoot() throws Exception {
        // Six cards let scrolling to the last one rebind the card that had a branch open to
        // another note. Every card laid out afterwards must start at its root, with an empty tree
        // stack and no up arrow.
        MainActivity a = feedWith("一", "二", "三", "四", "五", "六");
        argue(a, "因为", "论据一");
        row(card(a, 0), 0).findViewById(R.id.ivBranch).performClick();
        settle();
        assertEquals(View.VISIBLE, card(a, 0).ivUpBranch.getVisibility());

        scrollTo(a, 5);
        RecyclerView rv = feed(a);
        for (int i = 0; i < rv.getChildCount(); i++) {
            NoteViewHolder c = (NoteViewHolder) rv.getChildViewHolder(rv.getChildAt(i));
            assertTrue(c.treeStack.empty());
            assertEquals(View.GONE, c.ivUpBranch.getVisibility());
        }
    }

    @Test
    public void aPictureOpensFullSizeAndClosesWithATap() throws Exception {
        // The picture loads after the card is bound, so the test waits for it to show before
        // tapping it.
        MainActivity a = readerAtDesk();
        writePictureNote(a, "有图");
        MainActivity home = restart();
        NoteViewHolder c = card(home, 0);
        waitUntil("the note's picture", () -> c.ivNoteImgInHome.getVisibility() == View.VISIBLE);

        c.ivNoteImgInHome.performClick();
        idle();
        assertTrue(shown(home, R.id.ivImgBigInHome));
        assertFalse(shown(home, R.id.bottomBar));
        tap(home, R.id.ivImgBigInHome);
        assertFalse(shown(home, R.id.ivImgBigInHome));
        assertTrue(shown(home, R.id.bottomBar));
    }

    @Test
    public void aPictureAttachedToAnArgumentIsKeptWithIt() throws Exception {
        // The attached picture is uploaded before the argument is saved, and its name waits in
        // tmpImgName until then.
        MainActivity a = feedWith("甲");
        chip(a, "例如");
        pickPicture(a, R.id.tvLzNewAttachImg);
        expectToast("图片上传成功");
        String picture = HDApplication.tmpImgName;
        assertFalse(shown(a, R.id.tvUploadLzImgProgress));
        type(a, R.id.etLzNewTxt, "如图");
        tap(a, R.id.tvLzNewOK);
        expectToast("保存成功");
        pause(600);

        // Saving clears the pending name, stores it on the new argument (the first argument of the
        // first argument list), and the row then shows the picture.
        assertNull(HDApplication.tmpImgName);
        assertEquals(picture, HDApplication.lzsList.get(0).get(0).image);
        assertTrue(served("getLzImg?lzImgName=", picture));
        View image = row(card(a, 0), 0).findViewById(R.id.ivImgOfLz);
        waitUntil("the argument's picture", () -> image.getVisibility() == View.VISIBLE);
    }

    @Test
    public void anArgumentPictureStillLoadingWhenItsRowShowsAnotherArgumentStaysOffThatRow() throws Exception {
        MainActivity a = feedWith("甲");
        // The latch keeps the picture load of the first argument from finishing until a second
        // argument has been saved. The newer one takes row 0, moving 如图 to row 1.
        CountDownLatch loads = holdPictureLoads();
        chip(a, "例如");
        pickPicture(a, R.id.tvLzNewAttachImg);
        expectToast("图片上传成功");
        type(a, R.id.etLzNewTxt, "如图");
        tap(a, R.id.tvLzNewOK);
        expectToast("保存成功");
        pause(600);
        argue(a, "因为", "无图");
        // Once the held load completes, the picture must land only on the row whose argument owns
        // it. Row 0, the argument without a picture, keeps its image hidden.
        loads.countDown();
        picturesLoaded();
        NoteViewHolder c = card(a, 0);
        assertEquals(Arrays.asList("因为 无图", "例如 如图"), arguments(c));
        assertEquals(View.GONE, row(c, 0).findViewById(R.id.ivImgOfLz).getVisibility());
        assertEquals(View.VISIBLE, row(c, 1).findViewById(R.id.ivImgOfLz).getVisibility());
    }

    @Test
    public void discardingAnArgumentDraftDropsItsPicture() throws Exception {
        MainActivity a = feedWith("甲");
        chip(a, "但是");
        pickPicture(a, R.id.tvLzNewAttachImg);
        expectToast("图片上传成功");
        String picture = HDApplication.tmpImgName;
        type(a, R.id.etLzNewTxt, "草稿");

        // Cancelling a draft clears its text and its pending picture name and closes the panel. No
        // picture name reaches the argument list, and the picture is not reported as served.
        tap(a, R.id.tvLzNewCancel);
        settle();
        pause(600);
        assertFalse(served("getLzImg?lzImgName=", picture));
        assertNull(HDApplication.tmpImgName);
        assertEquals("", text(a, R.id.etLzNewTxt));
        assertFalse(shown(a, R.id.flEditLz));
        assertTrue(shown(a, R.id.bottomBar));
        assertEquals(Collections.emptyList(), arguments(card(a, 0)));
    }

    @Test
    public void aBookmarkedNoteIsListedInBookmarkMode() throws Exception {
        // After the bookmark is added, the loading indicator is hidden and the add button can be
        // tapped again.
        MainActivity a = feedWith("甲");
        tap(a, R.id.tvAddNotemarkInHome);
        expectToast("书签添加成功");
        assertFalse(shown(a, R.id.ivNoteInHomeLoading));
        assertTrue(a.findViewById(R.id.tvAddNotemarkInHome).isClickable());

        tap(a, R.id.tvLookNotemarkInHome);
        settle();
        assertEquals(1, feed(a).getAdapter().getItemCount());
        assertEquals("甲", head(a, 0));
        // A positive notemarkId shows that the listed note carries the server's bookmark record.
        assertTrue(HDApplication.sqNotes.get(0).notemarkId > 0);
    }

    @Test
    public void bookmarkModeListsTheLatestBookmarkFirstAndLeadsBackToTheFeed() throws Exception {
        // In bookmark mode the toggle shows its close label, adding is hidden, and the latest
        // bookmark, 甲, comes first.
        MainActivity a = bothBookmarked();

        tap(a, R.id.tvLookNotemarkInHome);
        settle();
        assertEquals(a.getString(R.string.close_look_sq), text(a, R.id.tvLookNotemarkInHome));
        assertFalse(shown(a, R.id.tvAddNotemarkInHome));
        assertEquals(2, feed(a).getAdapter().getItemCount());
        assertEquals("甲", head(a, 0));
        assertEquals("乙", head(a, 1));

        // Leaving bookmark mode restores the feed at the card the reader left, with 甲 at position
        // 1 as the first visible card.
        tap(a, R.id.tvLookNotemarkInHome);
        settle();
        assertEquals(a.getString(R.string.look_sq), text(a, R.id.tvLookNotemarkInHome));
        assertTrue(shown(a, R.id.tvAddNotemarkInHome));
        assertEquals(1, ((LinearLayoutManager) feed(a).getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("甲", head(a, 1));
    }

    @Test
    public void removingBookmarksOneByOneLeavesBookmarkMode() throws Exception {
        // Bookmarks are removed from the card in view; once the last one goes, bookmark mode
        // switches itself off and the toggle shows its look label again.
        MainActivity a = bothBookmarked();
        tap(a, R.id.tvLookNotemarkInHome);
        settle();

        scrollTo(a, 1);
        assertTrue(shown(a, R.id.tvCancelNotemarkInHome));
        tap(a, R.id.tvCancelNotemarkInHome);
        expectToast("书签删除成功");
        assertEquals(1, feed(a).getAdapter().getItemCount());
        assertEquals("甲", head(a, 0));

        scrollTo(a, 0);
        tap(a, R.id.tvCancelNotemarkInHome);
        expectToast("书签删除成功");
        assertFalse(HDApplication.isLookSq);
        assertEquals(a.getString(R.string.look_sq), text(a, R.id.tvLookNotemarkInHome));

        // Looking again fetches the now empty list and only shows the no-bookmarks toast.
        tap(a, R.id.tvLookNotemarkInHome);
        expectToast("您还没有添加书签");
    }

    @Test
    public void withNoBookmarksTheFeedStaysAndTheNextLookFetchesAgain() throws Exception {
        // A look that finds no bookmarks leaves the feed in place and untouched, so scrolling
        // still shows 甲 at position 1.
        MainActivity a = feedWith("甲", "乙");
        tap(a, R.id.tvLookNotemarkInHome);
        expectToast("您还没有添加书签");

        scrollTo(a, 1);
        assertEquals("甲", head(a, 1));

        // Resetting the toasts makes the second wait match only a toast shown by the second look,
        // so an empty result is not kept between looks.
        ShadowToast.reset();
        tap(a, R.id.tvLookNotemarkInHome);
        expectToast("您还没有添加书签");
    }

    @Test
    public void aReaderLoggedOutIsAskedToLogInToArgueOrBookmark() throws Exception {
        // Without registering, the app starts logged out.
        MainActivity a = launch();
        settle();
        String tip = a.getString(R.string.no_login_tip);
        for (Runnable r : new Runnable[]{() -> chip(a, "因为"), () -> tap(a, R.id.tvAddNotemarkInHome),
                () -> tap(a, R.id.tvLookNotemarkInHome)}) {
            // The reset before each action ties the latest toast to that action alone. None of
            // them may open the argument panel or switch on bookmark mode.
            ShadowToast.reset();
            r.run();
            assertEquals(tip, ShadowToast.getTextOfLatestToast());
        }
        assertFalse(shown(a, R.id.flEditLz));
        assertFalse(HDApplication.isLookSq);
    }

    @Test
    public void anArgumentWithoutTextIsNotSent() throws Exception {
        // A save with empty text is refused before anything is sent, and the panel stays open with
        // the draft.
        MainActivity a = feedWith("甲");
        chip(a, "总之");
        tap(a, R.id.tvLzNewOK);
        expectToast("论证文字不能为空");
        assertTrue(shown(a, R.id.flEditLz));
    }

    @Test
    public void aBookmarkOutsideTheFeedIsNotGivenTheArguerOfAnotherNote() throws Exception {
        // The reader picks an avatar first, so arguments they write carry one.
        MainActivity a = launch();
        register(a);
        pickPicture(a, R.id.ivYourAvatar);
        waitForToast("头像修改成功");
        writeNotes(atDesk(a), "书签笔记", "被论证");
        a = restart();
        // The argument goes under 被论证, the newest card. The bookmark goes on 书签笔记 at position 1, a
        // note without arguments.
        argue(a, "因为", "我来论证");
        scrollTo(a, 1);
        tap(a, R.id.tvAddNotemarkInHome);
        expectToast("书签添加成功");

        backToDesk(a);
        // Twenty-four newer notes fill positions 0 to 23, leaving 被论证 at position 24 on the first
        // page.
        String[] newer = new String[24];
        Arrays.fill(newer, "更新");
        writeNotes(a, newer);
        a = restart();
        assertEquals("被论证", shownNotes().get(24).text);
        tap(a, R.id.tvLookNotemarkInHome);
        settle();
        // Waiting for every picture load lets a late avatar load reach the bookmarked card before
        // its avatar is checked. A note without arguments must keep the arguer avatar hidden.
        picturesLoaded();
        NoteViewHolder marked = card(a, 0);
        assertEquals("书签笔记", marked.tvNoteTextInHome.getText().toString());
        assertEquals(View.GONE, marked.civAvatarOfNewestLzer.getVisibility());
    }

    @Test
    public void anArguerAvatarThatCannotBeLoadedShowsTheDefaultAvatar() throws Exception {
        // The feed now shows 新 at position 0 and 论证过 at position 1. This tap bookmarks 新 as well,
        // so in bookmark mode 新 comes first and 论证过 second.
        MainActivity a = arguedUnderAnOlderNote(true, "新");
        tap(a, R.id.tvAddNotemarkInHome);
        expectToast("书签添加成功");
        newAvatar(a);
        tap(a, R.id.tvLookNotemarkInHome);
        settle();
        // the bookmarks listed name the avatar the server drops when the reader picks another
        newAvatar(a);
        // The card must show the bundled default avatar resource instead of the failed picture.
        NoteViewHolder c = card(a, 1);
        picturesLoaded();
        assertEquals("论证过", c.tvNoteTextInHome.getText().toString());
        assertEquals(View.VISIBLE, c.civAvatarOfNewestLzer.getVisibility());
        assertEquals(R.drawable.default_avatar, shadowOf(c.civAvatarOfNewestLzer.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aCardReboundInAFastScrollDropsTheAvatarItWasLoading() throws Exception {
        // Five newer notes leave 论证过 at position 5, and the avatar change follows the argument.
        MainActivity a = arguedUnderAnOlderNote(false, "一", "二", "三", "四", "五");
        newAvatar(a);
        NoteViewHolder c = card(a, 5);
        assertEquals("论证过", c.noteData.text);
        // Requests positions 0 to 4 in turn, at most 20 times, until the holder that showed 论证过 is
        // bound to another note. The assertion after the loop fails if that never happens.
        for (int i = 0; i < 20 && c.noteData.text.equals("论证过"); i++) {
            item(a, R.id.rvNoteListInHome, i % 5);
        }
        assertNotEquals("论证过", c.noteData.text);
        // After the avatar load started for 论证过 ends, the rebound card, whose note has no
        // arguments, must keep the avatar hidden.
        picturesLoaded();
        assertEquals(View.GONE, c.civAvatarOfNewestLzer.getVisibility());
    }
}
