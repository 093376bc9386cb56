/*
 * Robolectric tests that drive MainActivity as two registered readers. ownerAndVisitor registers
 * the owner, logs out and leaves a second reader logged in with his own room opened once;
 * visitFromUserList then takes that visitor into the owner's room. Each test acts there through
 * the app's own views (the favourite, reward and message panels) and checks the texts and toasts
 * that follow. The tests read the static state of HDApplication (currentGarden, favorites,
 * msgsList, tmpImgName) directly. Most of them end with become, which logs the owner in so that
 * message can find the notice the visitor's action left in his list.
 */
package com.example.zb.hongdu;

import android.view.View;
import android.widget.TextView;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.model.Msg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.example.zb.hongdu.AppHarness.*;
import static com.example.zb.hongdu.VisitSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Visiting another reader's room, and what a visitor does there: favourite, reward, message. */
@RunWith(RobolectricTestRunner.class)
public class RoomVisitTest {

    /** The owner, registered first, and the visitor, left logged in with the room opened once. */
    private static Reader[] ownerAndVisitor(MainActivity a) {
        Reader owner = reader(a);
        logout(a);
        Reader visitor = reader(a);
        // Opening the visitor's own room here matters: the home feed test shows that before it,
        // avatar taps and the favourites tab only show a lock tip.
        RoomSteps.openMyRoom(a);
        return new Reader[]{owner, visitor};
    }

    /** The newest message of a type from a reader in my list, once the requests were answered. */
    private static Msg message(int type, Reader from) {
        RoomSteps.settle();
        // findFirst keeps the first match in list order, and get() throws NoSuchElementException
        // when nothing matches, so a missing notice fails the calling test.
        return HDApplication.msgsList.stream().filter(m -> m.msgType == type && m.heId == from.id())
                .findFirst().get();
    }

    /**
     * Works only for a sum the app accepts, because it waits for the success toast and then
     * expects the reward panel to be closed.
     */
    private static void reward(MainActivity a, String sum) {
        tap(a, R.id.tvDashang);
        assertTrue(shown(a, R.id.flDashang));
        type(a, R.id.etDsSum, sum);
        tap(a, R.id.tvDsOk);
        waitForToast("打赏成功");
        assertFalse(shown(a, R.id.flDashang));
    }

    /**
     * Unlike reward, this expects the message panel to be open already, opened by the caller's tap
     * on tvSendLy, and the text to be accepted.
     */
    private static void sendMessage(MainActivity a, String text) {
        type(a, R.id.etSendMsg, text);
        tap(a, R.id.tvSendLyMsgOK);
        waitForToast("消息发送成功");
        assertFalse(shown(a, R.id.flSendMsg));
    }

    /**
     * Reaches the reward history through the me tab and the wallet; settle lets the given list and
     * the received list load before callers read their first rows.
     */
    private static void openRewardHistory(MainActivity a) {
        tap(a, R.id.tab_me);
        tap(a, R.id.tvWallet);
        tap(a, R.id.tvViewDsList);
        RoomSteps.settle();
    }

    @Test
    public void visitingAReaderFromTheListShowsHisRoomAndReturnLeadsBack() throws Exception {
        MainActivity a = launch();
        Reader[] r = ownerAndVisitor(a);
        visitFromUserList(a, r[0]);
        // In a visited room the titles and the tab label name the owner, the add-book button is
        // hidden and the visitor's toolbar is shown; its favourite toggle still reads 收藏 because
        // nothing has been favoured yet.
        assertEquals(r[0].nickname + " 的书橱", text(a, R.id.tvTitleOfBookcase));
        assertEquals(r[0].nickname + " 的书桌", text(a, R.id.tvTitleOfBookdesk));
        assertEquals(r[0].nickname, HDApplication.currentGarden.ownerNickname);
        assertEquals("他的书屋", text(a, R.id.tab_room));
        assertFalse(shown(a, R.id.tvAddBook));
        assertTrue(shown(a, R.id.llOthersBookcaseToolbar));
        assertEquals("收藏", text(a, R.id.tvShoucang));

        // Returning brings back the visitor's own room, and the same views flip back.
        tap(a, R.id.tvReturnToMyRoom);
        waitForRoomOf(r[1]);
        assertEquals("我的书橱", text(a, R.id.tvTitleOfBookcase));
        assertEquals("我的书屋", text(a, R.id.tab_room));
        assertTrue(shown(a, R.id.tvAddBook));
        assertFalse(shown(a, R.id.llOthersBookcaseToolbar));

        become(a, r[0]);
        // The visit alone leaves the owner a type-1 message from the visitor.
        message(1, r[1]);
    }

    @Test
    public void favouritingTheOwnerListsHimAndTellsHim() throws Exception {
        MainActivity a = launch();
        Reader[] r = ownerAndVisitor(a);
        visitFromUserList(a, r[0]);
        tap(a, R.id.tvShoucang);
        waitForToast("收藏成功");
        // Once the favourite is accepted, the toggle's label turns to 取消收藏.
        assertEquals("取消收藏", text(a, R.id.tvShoucang));

        tap(a, R.id.tab_favorites);
        // The owner's row is found by matching the userId of each entry in favorites against his
        // id, and tapping its card opens his room.
        tapRowOf(a, r[0], HDApplication.favorites, u -> u.userId, R.id.rvAllFavorites, R.id.cvUserInList);
        waitForRoomOf(r[0]);
        assertEquals("取消收藏", text(a, R.id.tvShoucang));
        tap(a, R.id.tvShoucang);
        waitForToast("取消收藏成功");
        assertEquals("收藏", text(a, R.id.tvShoucang));
        tap(a, R.id.tab_favorites);
        RoomSteps.settle();
        // After unfavouring, the favourites tab reloads and shows the empty tip, since its only
        // entry is gone.
        assertTrue(shown(a, R.id.tvEmptyFavsTip));

        become(a, r[0]);
        message(2, r[1]);
        // Favouring and unfavouring each leave a message of their own in the owner's list, types 2
        // and 3; the second is kept so its row can be found.
        Msg unfavoured = message(3, r[1]);
        tap(a, R.id.tab_messages);
        // The row position is the message's index in msgsList, so this relies on the message list
        // showing msgsList in the same order; the avatar in that row leads to the visitor's room.
        RoomSteps.item(a, R.id.rvMsg, HDApplication.msgsList.indexOf(unfavoured)).findViewById(R.id.ivMsgHisAva).performClick();
        waitForRoomOf(r[1]);
    }

    @Test
    public void rewardMovesMoneyFromTheVisitorToTheOwner() throws Exception {
        MainActivity a = launch();
        Reader[] r = ownerAndVisitor(a);
        visitFromUserList(a, r[0]);
        reward(a, "5");
        // The wallet starts at 100.00, so a reward of 5 leaves 95.00 right after the reward.
        assertEquals("95.00", text(a, R.id.tvQianbaoSum));

        become(a, r[0]);
        tap(a, R.id.tab_me);
        tap(a, R.id.tvWallet);
        RoomSteps.settle();
        // The owner receives the whole sum, 100.00 + 5 = 105.00.
        assertEquals("105.00", text(a, R.id.tvQianbaoSum));
        // His type-4 message carries the sum as 5.0, compared with no tolerance.
        assertEquals(5.0, message(4, r[1]).dsSum, 0);
    }

    @Test
    public void rewardAmountsOutsideTheBoundsOrTheWalletAreRefused() throws Exception {
        MainActivity a = launch();
        Reader[] r = ownerAndVisitor(a);
        visitFromUserList(a, r[0]);
        tap(a, R.id.tvDashang);
        tap(a, R.id.tvDsOk);
        // Confirming with an empty field is refused with a prompt.
        waitForToast("请输入打赏金额");
        type(a, R.id.etDsSum, "1.234");
        // The field itself limits input: 1.234 keeps only two decimals (1.23), a bare point
        // becomes 0., and typing 05 leaves just the leading 0.
        assertEquals("1.23", text(a, R.id.etDsSum));
        type(a, R.id.etDsSum, ".");
        assertEquals("0.", text(a, R.id.etDsSum));
        type(a, R.id.etDsSum, "05");
        assertEquals("0", text(a, R.id.etDsSum));
        // Each pair is a sum and the refusal it must bring: 0.04 is below the 0.05 minimum, 500.01
        // is above the 500 maximum, and 100.01 is within bounds but more than the 100.00 in the
        // wallet.
        for (String[] c : new String[][]{{"0.04", "打赏金额不得少于5分钱"}, {"500.01", "打赏金额不得超过500元"},
                {"100.01", "打赏失败\n钱包余额不足"}}) {
            type(a, R.id.etDsSum, c[0]);
            tap(a, R.id.tvDsOk);
            waitForToast(c[1]);
        }
        tap(a, R.id.tvDsCancel);
        assertFalse(shown(a, R.id.flDashang));
        tap(a, R.id.tab_me);
        tap(a, R.id.tvWallet);
        RoomSteps.settle();
        // The wallet still reading 100.00 shows that none of the refused attempts took money.
        assertEquals("100.00", text(a, R.id.tvQianbaoSum));
    }

    @Test
    public void rewardHistoryShowsGivenAndReceivedRewardsLeadingToTheOtherRoom() throws Exception {
        MainActivity a = launch();
        Reader[] r = ownerAndVisitor(a);
        visitFromUserList(a, r[0]);
        // The sum 2.5 is listed with two decimals, as 2.50.
        reward(a, "2.5");

        openRewardHistory(a);
        // The visitor has only given, so the received list shows its empty tip while the first
        // given row names the owner.
        assertTrue(shown(a, R.id.tvEmptyDsToMeTip));
        View given = RoomSteps.item(a, R.id.rvDashangFromMe, 0);
        assertEquals(r[0].nickname, ((TextView) given.findViewById(R.id.tvHeNicknameInList)).getText().toString());
        // Only the end of the line is compared; whatever comes before " 打赏 2.50 元" is left
        // unchecked.
        assertTrue(((TextView) given.findViewById(R.id.tvDsSumAndDate)).getText().toString().endsWith(" 打赏 2.50 元"));
        given.findViewById(R.id.cvDsDetail).performClick();
        waitForRoomOf(r[0]);

        become(a, r[0]);
        openRewardHistory(a);
        // For the owner the lists are the other way round: nothing given, and one reward received
        // from the visitor, whose room that row opens.
        assertTrue(shown(a, R.id.tvEmptyDsFromMeTip));
        View received = RoomSteps.item(a, R.id.rvDashangToMe, 0);
        assertEquals(r[1].nickname, ((TextView) received.findViewById(R.id.tvHeNicknameInList)).getText().toString());
        received.findViewById(R.id.cvDsDetail).performClick();
        waitForRoomOf(r[1]);
    }

    @Test
    public void messageReachesTheRoomOwner() throws Exception {
        MainActivity a = launch();
        Reader[] r = ownerAndVisitor(a);
        visitFromUserList(a, r[0]);
        tap(a, R.id.tvSendLy);
        assertTrue(shown(a, R.id.flSendMsg));
        tap(a, R.id.tvSendLyMsgOK);
        // Sending without text is refused with a prompt, and the same panel is then used for the
        // real message.
        waitForToast("请输入消息内容");
        sendMessage(a, "你好");
        // The sender keeps a copy of his own, a type-10 message whose heId is the owner and whose
        // sendByMe is true, looked up before he leaves the room.
        Msg sent = message(10, r[0]);
        assertTrue(sent.sendByMe);
        assertEquals("你好", sent.text);
        tap(a, R.id.tvReturnToMyRoom);
        tap(a, R.id.tab_messages);
        // In the sender's own copy the avatar to tap is ivMsgMyLyHisAva, and it opens the owner's
        // room.
        RoomSteps.item(a, R.id.rvMsg, HDApplication.msgsList.indexOf(sent)).findViewById(R.id.ivMsgMyLyHisAva).performClick();
        waitForRoomOf(r[0]);

        become(a, r[0]);
        Msg m = message(10, r[1]);
        assertEquals("你好", m.text);
        assertFalse(m.sendByMe);
        // The owner gets the same text with sendByMe false and no picture, since none was
        // attached.
        assertNull(m.image);
    }

    @Test
    public void messagePictureIsSentWithTheMessage() throws Exception {
        MainActivity a = launch();
        Reader[] r = ownerAndVisitor(a);
        visitFromUserList(a, r[0]);
        tap(a, R.id.tvSendLy);
        RoomSteps.pickPicture(a, R.id.tvSendLyMsgAttachImg);
        RoomSteps.expectToast("图片上传成功");
        // The name of the uploaded picture is read from tmpImgName right after the upload toast,
        // before sending, and the owner's message must carry that same name.
        String picture = HDApplication.tmpImgName;
        sendMessage(a, "看图");

        become(a, r[0]);
        assertEquals(picture, message(10, r[1]).image);
    }

    @Test
    public void discardedMessageDraftTakesItsPictureAlong() throws Exception {
        MainActivity a = launch();
        Reader[] r = ownerAndVisitor(a);
        visitFromUserList(a, r[0]);
        tap(a, R.id.tvSendLy);
        RoomSteps.pickPicture(a, R.id.tvSendLyMsgAttachImg);
        RoomSteps.expectToast("图片上传成功");
        type(a, R.id.etSendMsg, "草稿");
        tap(a, R.id.tvSendLyMsgCancel);
        assertFalse(shown(a, R.id.flSendMsg));
        // Cancelling the draft closes the panel and shows the room again.
        assertTrue(shown(a, R.id.llRoom));

        tap(a, R.id.tvSendLy);
        // Reopened, the panel starts empty, and the message sent now arrives with a null image, so
        // the picture picked for the discarded draft goes with it.
        assertEquals("", text(a, R.id.etSendMsg));
        sendMessage(a, "没有图");
        become(a, r[0]);
        Msg m = message(10, r[1]);
        assertEquals("没有图", m.text);
        assertNull(m.image);
    }

    @Test
    public void homeFeedAvatarsLeadToTheRoomsOfTheNotesOwnerAndItsArguersOnceMyRoomWasOpened() throws Exception {
        MainActivity a = launch();
        // The owner writes a note, so the home feed has a card with his avatar.
        Reader owner = readerWithANote(a, "首页笔记");
        logout(a);
        Reader visitor = reader(a);
        a = launch(); // started again, the feed begins with the newest note
        RoomSteps.settle();
        View card = RoomSteps.item(a, R.id.rvNoteListInHome, 0);
        assertEquals("首页笔记", ((TextView) card.findViewById(R.id.tvNoteTextInHome)).getText().toString());
        card.findViewById(R.id.civAvatarOfNoteOwner).performClick();
        // Before the visitor has ever opened his own room, the avatar shows only the button lock
        // tip and the favourites tab shows only the tab lock tip.
        waitForToast(a.getString(R.string.tip_of_btn_lock));
        tap(a, R.id.tab_favorites);
        waitForToast(a.getString(R.string.tip_of_tab_lock));

        RoomSteps.openMyRoom(a);
        tap(a, R.id.tab_home);
        // Once the room has been opened, the card captured earlier is tapped again, and its avatar
        // now leads to the owner's room.
        card.findViewById(R.id.civAvatarOfNoteOwner).performClick();
        waitForRoomOf(owner);
        tap(a, R.id.tab_home);
        // Tapping the first word in the home word list opens the argument editor, and the argument
        // is saved with the text 论据.
        RoomSteps.item(a, R.id.rvWordListInHome, 0).findViewById(R.id.tvWordOfLogistic).performClick();
        type(a, R.id.etLzNewTxt, "论据");
        tap(a, R.id.tvLzNewOK);
        RoomSteps.expectToast("保存成功");

        become(a, owner); // same app, the feed is not fetched again
        tap(a, R.id.tab_home);
        // On the owner's feed card, the newest arguer's avatar opens the visitor's room.
        RoomSteps.item(a, R.id.rvNoteListInHome, 0).findViewById(R.id.civAvatarOfNewestLzer).performClick();
        waitForRoomOf(visitor);
        tap(a, R.id.tvReturnToMyRoom);
        waitForRoomOf(owner);
        tap(a, R.id.tab_home);
        View argument = RoomSteps.item(a, R.id.rvLogisticInHome, 0);
        assertEquals("论据", ((TextView) argument.findViewById(R.id.tvTextOfLz)).getText().toString());
        // The first row of the home argument list shows the visitor's argument, and its avatar
        // leads to his room too.
        argument.findViewById(R.id.civAvaOfLzer).performClick();
        waitForRoomOf(visitor);
    }
}
