package com.example.zb.hongdu;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.model.Garden;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.ToIntFunction;

import static com.example.zb.hongdu.AppHarness.*;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the room-visiting tests: two readers, going into each other's rooms through the app. */
final class VisitSteps {

    private VisitSteps() {
    }

    /** Waits until every request sent so far (AsyncTasks run one after another) is answered. */
    static void settle() {
        CountDownLatch reached = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(reached::countDown);
        waitUntil("the requests answered", () -> reached.getCount() == 0);
        idle();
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

    /** Registers a new reader (left logged in). */
    static Reader reader(MainActivity a) {
        String phone = register(a);
        return new Reader(phone, HDApplication.uid);
    }

    /** Logs out whoever is in and logs the reader in; an open room turns into the reader's own. */
    static void become(MainActivity a, Reader r) {
        Garden old = HDApplication.currentGarden;
        logout(a);
        login(a, r.phone, r.phone.substring(5));
        if (HDApplication.roomFragmentActivity != null) {
            waitUntil("my room", () -> inRoomOf(r) && HDApplication.currentGarden != old);
        }
        settle();
    }

    static boolean inRoomOf(Reader r) {
        Garden g = HDApplication.currentGarden;
        return r.uid.equals(HDApplication.currentBookRoomId) && g != null && g.ownerId == r.id();
    }

    /** Opens the room tab, on the reader's own room. */
    static void openRoom(MainActivity a, Reader me) {
        tap(a, R.id.tab_room);
        waitUntil("my room", () -> inRoomOf(me));
        settle();
    }

    /** The laid-out row at a position of a list. */
    static View row(MainActivity a, int listId, int position) {
        RecyclerView rv = (RecyclerView) a.findViewById(listId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for the list to hold the reader and taps the view tapId in the reader's row. */
    static <T> void tapRowOf(MainActivity a, Reader r, List<T> list, ToIntFunction<T> id, int listId, int tapId) {
        waitUntil(r.nickname + " listed", () -> list.stream().anyMatch(x -> id.applyAsInt(x) == r.id()));
        int at = 0;
        while (id.applyAsInt(list.get(at)) != r.id()) {
            at++;
        }
        row(a, listId, at).findViewById(tapId).performClick();
        idle();
    }

    /** Goes into the reader's room from the favourites tab's list of all readers. */
    static void visitFromUserList(MainActivity a, Reader r) {
        tap(a, R.id.tab_favorites);
        tapRowOf(a, r, HDApplication.usersAll, u -> u.userId, R.id.rvAllUsers, R.id.cvUserInList);
        waitUntil("the room of " + r.nickname, () -> inRoomOf(r));
        settle();
    }

    /** Picks the bundled avatar picture in the picker that tapping attachId opened. */
    static void attachPicture(MainActivity a, int attachId) throws Exception {
        tap(a, attachId);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        File png = File.createTempFile("pick", ".png");
        Files.copy(Paths.get("src/main/res/drawable-nodpi/default_avatar.png"), png.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(a).receiveResult(picker, 1, new Intent().setData(Uri.fromFile(png)));
        waitForToast("图片上传成功");
    }
}
