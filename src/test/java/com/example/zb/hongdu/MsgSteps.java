package com.example.zb.hongdu;

import android.widget.TextView;

import com.example.zb.hongdu.activity.MainActivity;

import org.robolectric.shadows.ShadowToast;

import static com.example.zb.hongdu.AppHarness.*;

/** Steps the favourites and messages tests share: readers' names, their rooms, message rows. */
final class MsgSteps {

    private MsgSteps() {
    }

    /** The logged-in reader's nickname as the me home shows it. */
    static String nickname(MainActivity a) {
        tap(a, R.id.tab_me);
        return text(a, R.id.tvYourNickname).substring("昵称: ".length());
    }

    static String rowText(MainActivity a, int listId, int position, int viewId) {
        return ((TextView) RoomSteps.item(a, listId, position).findViewById(viewId)).getText().toString();
    }

    /** Position of the reader named nick in a list of people (-1 if absent). */
    static int positionOf(java.util.List<com.example.zb.hongdu.model.User> people, String nick) {
        for (int i = 0; i < people.size(); i++) {
            if (nick.equals(people.get(i).nickname)) {
                return i;
            }
        }
        return -1;
    }

    /** From the favourites tab's list of everyone, into the room of the reader named nick. */
    static void visit(MainActivity a, String nick) {
        tap(a, R.id.tab_room);
        tap(a, R.id.tab_favorites);
        waitUntil(nick + " among all readers", () -> positionOf(HDApplication.usersAll, nick) >= 0
                && shown(a, R.id.rvAllUsers));
        RoomSteps.item(a, R.id.rvAllUsers, positionOf(HDApplication.usersAll, nick)).performClick();
        idle();
        waitUntil(nick + "'s room", () -> (nick + " 的书橱").equals(text(a, R.id.tvTitleOfBookcase)));
    }

    /** In someone's room: 发消息, type the text, send, and wait for the server's answer. */
    static void send(MainActivity a, String txt) {
        tap(a, R.id.tvSendLy);
        type(a, R.id.etSendMsg, txt);
        ShadowToast.reset();
        tap(a, R.id.tvSendLyMsgOK);
        waitForToast("消息发送成功");
    }

    /** The messages tab's title, with the badge count when there is one. */
    static String badge(MainActivity a) {
        return text(a, R.id.tab_messages);
    }
}
