/*
 * Robolectric tests of the messages tab, run against the app's server, where one activity plays
 * two or more readers in turn by registering, logging out and logging back in. One reader visits,
 * favourites or writes to another's room, and the test then logs in as the receiver and checks the
 * tab's badge count, the rows' tips and texts, text folding, message pictures and paging. Results
 * are read from static HDApplication fields such as msgsList and sharedPreferences, which the app
 * fills in the background, so checks poll with waitUntil. Each sender's action waits for its
 * success toast before the next logout, so the receiver's first fetch already holds it.
 */
package com.example.zb.hongdu;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.zb.hongdu.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static com.example.zb.hongdu.AppHarness.*;
import static com.example.zb.hongdu.MsgSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MsgTabTest {

    /**
     * Reads the tip text of the row at this position in the messages list; position 0 is the
     * newest message.
     */
    private static String tip(MainActivity a, int position) {
        return rowText(a, R.id.rvMsg, position, R.id.tvMsgTip);
    }

    @Test
    public void resumedSessionFillsTheMeHomeAndBadgesWhatCameWhileAway() throws Exception {
        // Reader B is registered first, and B's saved login is copied while B is still logged in.
        MainActivity a = launch();
        String bPhone = register(a);
        String b = nickname(a);
        // Copied into a new map, so the logout and second registration that follow, which rewrite
        // the preferences, leave this snapshot as it was.
        Map<String, ?> bsPhone = new HashMap<>(HDApplication.sharedPreferences.getAll());
        logout(a);
        register(a);
        visit(a, b);

        // Back on B's own phone, where B stayed logged in: the saved login is B's.
        SharedPreferences.Editor e = HDApplication.sharedPreferences.edit().clear();
        // Each saved value is cast to String, so a preference of another type would throw
        // ClassCastException here.
        bsPhone.forEach((k, v) -> e.putString(k, (String) v));
        // commit writes synchronously, so the saved login is B's before the next launch reads it.
        e.commit();
        MainActivity again = launch();
        // The only thing that came while B was away is the second reader's one visit, hence a
        // count of 1.
        waitUntil("the badge", () -> "消息 (1)".equals(badge(again)));
        tap(again, R.id.tab_me);
        assertEquals("手机号: " + bPhone, text(again, R.id.tvYourPhoneNum));
        assertEquals("昵称: " + b, text(again, R.id.tvYourNickname));
        assertEquals("注销", text(again, R.id.btnLoginInOrOut));
    }

    @Test
    public void messagesTabListsWhatOthersDidWithTheirNames() throws Exception {
        MainActivity a = launch();
        String bPhone = register(a);
        String b = nickname(a);
        logout(a);
        register(a);
        String me = nickname(a);
        visit(a, b);
        tap(a, R.id.tvShoucang);
        waitForToast("收藏成功");
        send(a, "你好");
        logout(a);
        // The password passed is the phone number from its sixth character on.
        login(a, bPhone, bPhone.substring(5));
        // Three messages reach B: the visit, the favourite and the text message.
        waitUntil("the badge", () -> "消息 (3)".equals(badge(a)));

        tap(a, R.id.tab_messages);
        assertTrue(shown(a, R.id.rvMsg));
        assertFalse(shown(a, R.id.tvMsgEmptyTip));
        // Rows are newest first, so the order is the reverse of the actions: message at 0,
        // favourite at 1, visit at 2.
        assertEquals("给你留言", tip(a, 0));
        assertEquals("你好", rowText(a, R.id.rvMsg, 0, R.id.tvMsgRelateTxt));
        assertEquals("收藏了你的书屋", tip(a, 1));
        assertEquals("来过你的书屋", tip(a, 2));
        // The sender's avatar leads to the sender's bookcase, whose title is built from the
        // nickname read before the visit.
        RoomSteps.item(a, R.id.rvMsg, 0).findViewById(R.id.ivMsgHisAva).performClick();
        waitUntil("the sender's room", () -> (me + " 的书橱").equals(text(a, R.id.tvTitleOfBookcase)));
    }

    @Test
    public void badgeCountsOnlyMessagesNewSinceTheLastFetchAndGoesWhenTheTabOpens() throws Exception {
        MainActivity a = launch();
        String bPhone = register(a);
        String b = nickname(a);
        logout(a);
        String aPhone = register(a);
        visit(a, b);
        logout(a);
        login(a, bPhone, bPhone.substring(5));
        waitUntil("the badge", () -> "消息 (1)".equals(badge(a)));
        // Opening the tab clears the badge, leaving only the plain title.
        tap(a, R.id.tab_messages);
        assertEquals("消息", badge(a));

        logout(a);
        login(a, aPhone, aPhone.substring(5));
        visit(a, b);
        tap(a, R.id.tvShoucang);
        waitForToast("收藏成功");
        logout(a);
        login(a, bPhone, bPhone.substring(5));
        // The second visit replaces the first: two messages, both new.
        waitUntil("the badge", () -> "消息 (2)".equals(badge(a)));
        tap(a, R.id.tab_messages);
        // Only two messages are kept, so the first visit was not listed again beside the second.
        waitUntil("two messages", () -> HDApplication.msgsList.size() == 2);
        // The favourite came after the second visit, so it is the newest and is listed first.
        assertEquals("收藏了你的书屋", tip(a, 0));
        assertEquals("来过你的书屋", tip(a, 1));
    }

    @Test
    public void tappingAMessageTextShowsItWholeAndTappingAgainFoldsIt() throws Exception {
        MainActivity a = launch();
        register(a);
        String other = nickname(a);
        logout(a);
        register(a);
        visit(a, other);
        // Thirty copies of an eleven-character sentence, 330 characters, too long to fit in three
        // lines.
        String txt = "一二三四五六七八九十。".repeat(30);
        send(a, txt);
        waitUntil("my message fetched", () -> HDApplication.msgsList.size() == 1);
        // A message the reader sent himself is fetched but does not raise the badge.
        assertEquals("消息", badge(a));
        tap(a, R.id.tab_messages);

        TextView mine = (TextView) RoomSteps.item(a, R.id.rvMsg, 0).findViewById(R.id.tvMsgMyLyTxt);
        assertEquals(txt, mine.getText().toString());
        // A long text starts folded at three lines; each tap switches between Integer.MAX_VALUE
        // and three.
        assertEquals(3, mine.getMaxLines());
        mine.performClick();
        assertEquals(Integer.MAX_VALUE, mine.getMaxLines());
        mine.performClick();
        assertEquals(3, mine.getMaxLines());
    }

    /** A new reader visits another and sends him a message with a picture; returns its name. */
    private static String sendAPictureMessage(MainActivity a) {
        register(a);
        String other = nickname(a);
        logout(a);
        register(a);
        visit(a, other);
        tap(a, R.id.tvSendLy);
        RoomSteps.pickPicture(a, R.id.tvSendLyMsgAttachImg);
        waitForToast("图片上传成功");
        // The uploaded picture's name is taken as soon as the upload toast shows, so the caller
        // can compare it with the fetched message's image.
        String uploaded = HDApplication.tmpImgName;
        type(a, R.id.etSendMsg, "看图");
        tap(a, R.id.tvSendLyMsgOK);
        waitForToast("消息发送成功");
        waitUntil("my message fetched", () -> HDApplication.msgsList.size() == 1);
        return uploaded;
    }

    @Test
    public void messagePictureOpensFullSizeAndClosesBackToTheList() throws Exception {
        MainActivity a = launch();
        String uploaded = sendAPictureMessage(a);
        tap(a, R.id.tab_messages);

        assertEquals(uploaded, HDApplication.msgsList.get(0).image);
        // The server is asked directly for that picture; a non-empty body shows it was kept, and
        // try-with-resources closes the stream.
        try (InputStream in = new URL(a.getString(R.string.url) + "Home/getLyImg?lyImgName=" + uploaded).openStream()) {
            assertNotEquals(0, in.readAllBytes().length);
        }
        RoomSteps.item(a, R.id.rvMsg, 0).findViewById(R.id.ivMsgMyLyImg).performClick();
        assertTrue(shown(a, R.id.ivMsgImgBig));
        // The full-size picture covers the screen, so the bottom bar is hidden until it is tapped
        // away.
        assertFalse(shown(a, R.id.bottomBar));
        tap(a, R.id.ivMsgImgBig);
        assertFalse(shown(a, R.id.ivMsgImgBig));
        assertTrue(shown(a, R.id.bottomBar));
        assertTrue(shown(a, R.id.rvMsg));
    }

    @Test
    public void aPictureStillLoadingWhenItsRowShowsAnotherMessageStaysOffThatRow() throws Exception {
        MainActivity a = launch();
        sendAPictureMessage(a);
        CountDownLatch loads = holdPictureLoads();
        tap(a, R.id.tab_messages);
        // Binding row 0 to the picture message here starts its picture load while the latch still
        // holds it.
        RoomSteps.item(a, R.id.rvMsg, 0);
        tap(a, R.id.tab_room);
        Thread.sleep(1000); // the server dates messages to the second; the newest is listed first
        send(a, "文字");
        waitUntil("both fetched", () -> HDApplication.msgsList.size() == 2);
        tap(a, R.id.tab_messages);
        // The newer text message now takes row 0, while the earlier picture load for that row is
        // still pending.
        RoomSteps.item(a, R.id.rvMsg, 0);
        // Releasing the latch lets the old load finish late; picturesLoaded waits for it.
        loads.countDown();
        HomeSteps.picturesLoaded();
        assertEquals("文字", rowText(a, R.id.rvMsg, 0, R.id.tvMsgMyLyTxt));
        // The late picture did not land on the text message's row, and its own message, now at row
        // 1, shows it.
        assertEquals(View.GONE, RoomSteps.item(a, R.id.rvMsg, 0).findViewById(R.id.ivMsgMyLyImg).getVisibility());
        assertEquals(View.VISIBLE, RoomSteps.item(a, R.id.rvMsg, 1).findViewById(R.id.ivMsgMyLyImg).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsOlderMessages() throws Exception {
        MainActivity a = launch();
        register(a);
        String other = nickname(a);
        logout(a);
        String phone = register(a);
        visit(a, other);
        // Thirty-one messages are one more than the first fetch returns.
        for (int i = 1; i <= 31; i++) {
            send(a, "第" + i + "条");
        }
        logout(a);
        login(a, phone, phone.substring(5));
        // After login only the newest 30 are fetched.
        waitUntil("the newest 30", () -> HDApplication.msgsList.size() == 30);
        tap(a, R.id.tab_messages);
        assertEquals("第31条", rowText(a, R.id.rvMsg, 0, R.id.tvMsgMyLyTxt));

        RecyclerView rv = (RecyclerView) a.findViewById(R.id.rvMsg);
        // Position 29 is the last row loaded, so reaching it asks for older messages.
        rv.smoothScrollToPosition(29);
        // Five seconds of main-looper time let the smooth scroll finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil("the older one", () -> HDApplication.msgsList.size() == 31);
        // The oldest message, the first sent, is appended after the 30 at position 30.
        assertEquals("第1条", rowText(a, R.id.rvMsg, 30, R.id.tvMsgMyLyTxt));
    }
}
