package com.example.zb.hongdu;

import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.Engine;
import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.adapter.NoteListInHomeAdapter.NoteViewHolder;
import com.example.zb.hongdu.model.Book;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.example.zb.hongdu.AppHarness.launch;
import static com.example.zb.hongdu.AppHarness.register;
import static com.example.zb.hongdu.AppHarness.tap;
import static com.example.zb.hongdu.AppHarness.type;
import static com.example.zb.hongdu.AppHarness.waitUntil;
import static com.example.zb.hongdu.RoomSteps.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the home tab through the app's own screens: the feed of note cards, the arguments under
 * a card, the logic-word chips with the argument panel, and the bookmarks.
 */
final class HomeSteps {

    /** The book the reader of the current test writes in. */
    static Book book;

    private HomeSteps() {
    }

    /** Registers a new reader and opens a book of theirs with one page on the desk. */
    static MainActivity readerAtDesk() throws Exception {
        MainActivity a = launch();
        register(a);
        return atDesk(a);
    }

    /** The logged-in reader adds a book with one page and opens it on the desk. */
    static MainActivity atDesk(MainActivity a) {
        openMyRoom(a);
        book = bookWithAPage(a, "书H", "作者");
        return a;
    }

    /** Back in the room, the reader's book is opened again at its newest page. */
    static void backToDesk(MainActivity a) {
        openMyRoom(a);
        openBook(a, positionOf(book));
    }

    /** Writes these notes on the desk's page, in order (the last is the newest). */
    static void writeNotes(MainActivity a, String... texts) {
        for (String t : texts) {
            writeNote(a, 0, t);
        }
    }

    /** A new reader writes these notes, then the app starts again (still logged in) on the feed. */
    static MainActivity feedWith(String... texts) throws Exception {
        writeNotes(readerAtDesk(), texts);
        return restart();
    }

    /** Starts the app again; the home tab fetches the feed. */
    static MainActivity restart() throws Exception {
        MainActivity a = launch();
        settle();
        return a;
    }

    static void pause(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits until no picture load is running (a load's result reaches its view when it ends). */
    static void picturesLoaded() {
        waitUntil("picture loads", () -> {
            try {
                Field engine = Glide.class.getDeclaredField("engine");
                Field jobs = Engine.class.getDeclaredField("jobs");
                engine.setAccessible(true);
                jobs.setAccessible(true);
                return ((Map<?, ?>) jobs.get(engine.get(Glide.get(HDApplication.hdContext)))).isEmpty();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static RecyclerView feed(MainActivity a) {
        return a.findViewById(R.id.rvNoteListInHome);
    }

    /** The note card at this position of the feed. */
    static NoteViewHolder card(MainActivity a, int position) {
        return (NoteViewHolder) feed(a).getChildViewHolder(item(a, R.id.rvNoteListInHome, position));
    }

    static String head(MainActivity a, int position) {
        return card(a, position).tvNoteTextInHome.getText().toString();
    }

    /** Swipes the feed to this card (a slight swipe when it is shown) and lets the scroll come to rest. */
    static void scrollTo(MainActivity a, int position) {
        RecyclerView rv = feed(a);
        if (((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition() == position) {
            rv.smoothScrollBy(1, 0);
        } else {
            rv.smoothScrollToPosition(position);
        }
        int frames = 0;
        do {
            pause(100);
        } while (rv.getScrollState() != RecyclerView.SCROLL_STATE_IDLE && ++frames < 100);
        settle();
    }

    /** Taps the logic-word chip with this text: the argument panel opens. */
    static void chip(MainActivity a, String word) {
        RecyclerView words = a.findViewById(R.id.rvWordListInHome);
        for (int i = 0; i < words.getAdapter().getItemCount(); i++) {
            TextView w = item(a, R.id.rvWordListInHome, i).findViewById(R.id.tvWordOfLogistic);
            if (w.getText().toString().equals(word)) {
                w.performClick();
                pause(600);
                return;
            }
        }
        fail("no chip " + word);
    }

    /** Writes an argument with this logic word under the current card (or its open branch). */
    static void argue(MainActivity a, String word, String text) {
        chip(a, word);
        type(a, R.id.etLzNewTxt, text);
        tap(a, R.id.tvLzNewOK);
        expectToast("保存成功");
        pause(600);
    }

    /** The argument row at this position under the card. */
    static View row(NoteViewHolder card, int position) {
        RecyclerView rv = card.rvLogisticInHome;
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        if (h == null) {
            rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            rv.layout(0, 0, rv.getMeasuredWidth(), rv.getMeasuredHeight());
            h = rv.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("no argument row " + position, h);
        return h.itemView;
    }

    /** The arguments listed under the card, each as "logic word + text". */
    static List<String> arguments(NoteViewHolder card) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < card.rvLogisticInHome.getAdapter().getItemCount(); i++) {
            View r = row(card, i);
            out.add(((TextView) r.findViewById(R.id.tvWordOfLogisticInCard)).getText() + " "
                    + ((TextView) r.findViewById(R.id.tvTextOfLz)).getText());
        }
        return out;
    }
}
