package com.example.zb.hongdu;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.model.Garden;

import java.util.List;
import java.util.function.ToIntFunction;

import static com.example.zb.hongdu.AppHarness.*;
import static org.junit.Assert.assertTrue;

/** Steps of the room-visiting tests: two readers, going into each other's rooms through the app. */
final class VisitSteps {

    private VisitSteps() {
    }

    /** A reader registered through the app. */
    static final class Reader {
        final String phone, uid, nickname;

        Reader(String phone, String uid) {
            this.phone = phone;
            this.uid = uid;
            this.nickname = "读者" + phone.substring(7);
        }

        int id() {
            return Integer.parseInt(uid);
        }
    }

    /** Registers a new reader (left logged in); the app's requests are counted from here on. */
    static Reader reader(MainActivity a) {
        RoomSteps.countRequests();
        String phone = register(a);
        return new Reader(phone, HDApplication.uid);
    }

    /** The reader logged in now. */
    static Reader me() {
        return new Reader(HDApplication.sharedPreferences.getString("phone", null), HDApplication.uid);
    }

    /** Logs out whoever is in and logs the reader in; an open room turns into the reader's own. */
    static void become(MainActivity a, Reader r) {
        logout(a);
        login(a, r.phone, r.phone.substring(5));
        RoomSteps.settle();
        assertTrue(HDApplication.roomFragmentActivity == null || inRoomOf(r));
    }

    static boolean inRoomOf(Reader r) {
        Garden g = HDApplication.currentGarden;
        return r.uid.equals(HDApplication.currentBookRoomId) && g != null && g.ownerId == r.id();
    }

    /** Waits until the room shown, its books and plant, are the reader's. */
    static void waitForRoomOf(Reader r) {
        RoomSteps.settle();
        waitUntil("the room of " + r.nickname, () -> inRoomOf(r));
    }

    /** Waits for the list to hold the reader and taps the view tapId in the reader's row. */
    static <T> void tapRowOf(MainActivity a, Reader r, List<T> list, ToIntFunction<T> id, int listId, int tapId) {
        RoomSteps.settle();
        int at = 0;
        while (at < list.size() && id.applyAsInt(list.get(at)) != r.id()) {
            at++;
        }
        RoomSteps.item(a, listId, at).findViewById(tapId).performClick();
        idle();
    }

    /** Registers a reader who writes a note on a new page of a new book; left in that room. */
    static Reader readerWithANote(MainActivity a, String text) {
        Reader owner = reader(a);
        HomeSteps.atDesk(a);
        RoomSteps.writeNote(a, 0, text);
        return owner;
    }

    /** Goes into the reader's room from the favourites tab's list of all readers. */
    static void visitFromUserList(MainActivity a, Reader r) {
        MsgSteps.visit(a, r.nickname);
        waitForRoomOf(r);
    }
}
