package com.example.zb.hongdu;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.model.Book;
import com.example.zb.hongdu.model.Note;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static com.example.zb.hongdu.AppHarness.idle;
import static com.example.zb.hongdu.AppHarness.shown;
import static com.example.zb.hongdu.AppHarness.tap;
import static com.example.zb.hongdu.AppHarness.type;
import static com.example.zb.hongdu.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the room tab through the app's own screens: open the room, add books, open them, add
 * pages and write notes. Every step ends when the requests it started were answered and their
 * replies handled (settle()), so a test reads the screen as the server's answers left it.
 */
public final class RoomSteps {

    private static final AtomicInteger inFlight = new AtomicInteger();
    private static final ExecutorService serial = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "room-steps-asynctask");
        t.setDaemon(true);
        return t;
    });
    private static File picture;

    private RoomSteps() {
    }

    /** From now on the app's AsyncTasks run one at a time (as on a device) and are counted. */
    public static void countRequests() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            inFlight.incrementAndGet();
            serial.execute(() -> {
                try {
                    task.run();
                } finally {
                    inFlight.decrementAndGet();
                }
            });
        });
    }

    /** Waits until every request the app started was answered and its reply handled. */
    public static void settle() {
        countRequests();
        do {
            waitUntil("the app's requests answered", () -> inFlight.get() == 0);
            idle();
        } while (inFlight.get() != 0);
    }

    /** settle(), then the latest toast must be this text. */
    public static void expectToast(String text) {
        settle();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Launches the app, registers a new reader through the Me tab and opens their room. */
    public static MainActivity startInMyRoom() throws Exception {
        MainActivity a = AppHarness.launch();
        countRequests();
        AppHarness.register(a);
        openMyRoom(a);
        return a;
    }

    /** Taps the room tab: the bookcase and the desk plant are loaded from the server. */
    public static void openMyRoom(MainActivity a) {
        countRequests();
        tap(a, R.id.tab_room);
        settle();
    }

    /** Adds a book with a colour (default) cover; returns it as the bookcase lists it. */
    public static Book addColourBook(MainActivity a, String name, String author) {
        countRequests();
        tap(a, R.id.tvAddBook);
        tap(a, R.id.tvUseDefaultBookcover);
        return saveBook(a, name, author);
    }

    /** Adds a book with an uploaded cover picture; returns it as the bookcase lists it. */
    public static Book addCoverBook(MainActivity a, String name, String author) {
        countRequests();
        tap(a, R.id.tvAddBook);
        pickPicture(a, R.id.ivUploadBookcover);
        expectToast("封面上传成功");
        return saveBook(a, name, author);
    }

    /** Types name and author into the open book panel and taps OK; returns the book as listed. */
    public static Book saveBook(MainActivity a, String name, String author) {
        type(a, R.id.etBooknameInNewBook, name);
        type(a, R.id.etAuthorInNewBook, author);
        tap(a, R.id.tvBookNewOK);
        expectToast("保存成功");
        for (Book b : HDApplication.booksForBookcase) {
            if (b.bookname.equals(name) && b.authorname.equals(author)) {
                return b;
            }
        }
        throw new AssertionError("book " + name + " not in the bookcase");
    }

    /** The position of the book in the bookcase. */
    public static int positionOf(Book book) {
        for (int i = 0; i < HDApplication.booksForBookcase.size(); i++) {
            if (HDApplication.booksForBookcase.get(i).bookId == book.bookId) {
                return i;
            }
        }
        throw new AssertionError("book " + book.bookId + " not in the bookcase");
    }

    /** The card of the book at this position in the bookcase. */
    public static View bookCover(MainActivity a, int position) {
        View card = item(a, R.id.rvBooklistInBookcase, position);
        View colour = card.findViewById(R.id.flDefaultBookcoverInBookcase);
        return colour.getVisibility() == View.VISIBLE ? colour : card.findViewById(R.id.ivBookcoverInBookcase);
    }

    /** Taps the cover at this position: opens the book (or closes it when it is open). */
    public static void openBook(MainActivity a, int position) {
        countRequests();
        bookCover(a, position).performClick();
        settle();
    }

    /**
     * Taps the desk menu item with this text (上一页, 下一页, 做笔记, 看笔记, 加新页, 书信息), closing the
     * note tools first when they are shown in its place.
     */
    public static void menu(MainActivity a, String text) {
        countRequests();
        if (shown(a, R.id.llNoteToolbar)) {
            tap(a, R.id.tvCloseNoteToolbar);
        }
        RecyclerView rv = a.findViewById(R.id.rvMenuItemsInBookdesk);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            TextView item = item(a, R.id.rvMenuItemsInBookdesk, i).findViewById(R.id.tvTextOfDeskMenuItem);
            if (item.getText().toString().equals(text)) {
                assertTrue("desk menu item " + text + " is not shown", shown(a, R.id.flMenuItemsInBookdesk)
                        && item.getVisibility() == View.VISIBLE);
                item.performClick();
                settle();
                return;
            }
        }
        fail("no desk menu item " + text);
    }

    /** In my room: adds a book with an uploaded cover, opens it and adds its first page. */
    public static Book bookWithAPage(MainActivity a, String name, String author) {
        Book b = addCoverBook(a, name, author);
        openBook(a, positionOf(b));
        addPage(a);
        return b;
    }

    /** Adds a page with a picture to the open book; returns the id of the page the desk shows. */
    public static String addPage(MainActivity a) {
        menu(a, "加新页");
        pickPicture(a, R.id.ivUploadNewPage);
        expectToast("书页上传成功");
        tap(a, R.id.tvPageNewOK);
        expectToast("保存成功");
        return HDApplication.currentPageId;
    }

    /**
     * Opens the new-note panel of the note type at typeIndex (0 概念, 1 知识点, 2 摘录, 3 注释,
     * 4 概括, 5 疑问, 6 感悟, 7 乱弹) on the desk's page, through 做笔记 when the note tools are not shown.
     */
    public static void startNote(MainActivity a, int typeIndex) {
        if (!shown(a, R.id.llNoteToolbar)) {
            menu(a, "做笔记");
        }
        item(a, R.id.rvNoteTypeButtonsInBookdesk, typeIndex).findViewById(R.id.cvNoteButtonByType).performClick();
        idle();
    }

    /** Writes a note of this type on the desk's page; returns its id. */
    public static int writeNote(MainActivity a, int typeIndex, String text) {
        startNote(a, typeIndex);
        type(a, R.id.etNoteNewTxt, text);
        tap(a, R.id.tvNoteNewOK);
        expectToast("保存成功，获得一杯水");
        return noteOnDesk(text).noteId;
    }

    /** Writes a 概念 note with a picked picture on the desk's page; returns the picture's name. */
    public static String writePictureNote(MainActivity a, String text) {
        startNote(a, 0);
        pickPicture(a, R.id.tvNoteNewAttachImg);
        expectToast("图片上传成功");
        String image = HDApplication.tmpImgName;
        type(a, R.id.etNoteNewTxt, text);
        tap(a, R.id.tvNoteNewOK);
        expectToast("保存成功，获得一杯水");
        return image;
    }

    /** The note with this text among the desk page's notes. */
    public static Note noteOnDesk(String text) {
        for (Note n : HDApplication.notesForAPage) {
            if (n.text.equals(text)) {
                return n;
            }
        }
        throw new AssertionError("note " + text + " not on the desk");
    }

    /**
     * Taps the view that starts the picture picker and answers it as the picker does: result code
     * 1 with the Uri of a small PNG file. The upload then runs; settle() or expectToast() follows.
     */
    public static void pickPicture(MainActivity a, int viewId) {
        shadowOf(a).receiveResult(startPicker(a, viewId), 1, new Intent().setData(pictureUri()));
        idle();
    }

    /** Taps the view that starts the picture picker; returns the Intent it started it with. */
    public static Intent startPicker(MainActivity a, int viewId) {
        ShadowActivity sa = shadowOf(a);
        while (sa.getNextStartedActivityForResult() != null) {
            // drop earlier starts
        }
        tap(a, viewId);
        ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
        assertNotNull("the picker was not started", started);
        return started.intent;
    }

    /** A file Uri of a small PNG picture. */
    public static Uri pictureUri() {
        try {
            if (picture == null) {
                BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 40; x++) {
                    for (int y = 0; y < 30; y++) {
                        image.setRGB(x, y, new Color(x * 6, y * 8, 120).getRGB());
                    }
                }
                picture = File.createTempFile("room", ".png");
                picture.deleteOnExit();
                ImageIO.write(image, "png", picture);
            }
            return Uri.fromFile(picture);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the server serves this picture, e.g. served("getPage?pageName=", name). */
    public static boolean served(String getter, String name) throws Exception {
        String url = HDApplication.hdContext.getString(R.string.url) + "Home/" + getter + name;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getResponseCode() == 200;
        } finally {
            c.disconnect();
        }
    }

    /** Long-presses the view; returns the confirmation dialog (tool.DeleteDialog) it opened. */
    public static AlertDialog longPress(View v) {
        countRequests();
        v.performLongClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Long-presses the view and confirms the deletion it asks for; returns the question. */
    public static String longPressAndConfirm(View v) {
        AlertDialog dialog = longPress(v);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return message;
    }

    /** The item view at this position of a list, laid out first when needed. */
    public static View item(MainActivity a, int listId, int position) {
        RecyclerView rv = a.findViewById(listId);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        if (h == null) {
            rv.scrollToPosition(position);
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            rv.layout(0, 0, rv.getMeasuredWidth(), rv.getMeasuredHeight());
            h = rv.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("no item " + position + " in " + a.getResources().getResourceEntryName(listId), h);
        return h.itemView;
    }
}
