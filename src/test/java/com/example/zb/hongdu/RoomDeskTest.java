package com.example.zb.hongdu;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.example.zb.hongdu.AppHarness.*;
import static com.example.zb.hongdu.RoomSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RoomDeskTest {

    @Test
    public void writeANoteOnAPage() throws Exception {
        MainActivity a = launch();
        register(a);
        openMyRoom(a);
        Book b = addCoverBook(a, "书C", "王");
        openBook(a, positionOf(b));
        String page = addPage(a);
        assertTrue(shown(a, R.id.llDeskRead));
        int id = writeNote(a, 1, "要点");
        assertEquals(page, String.valueOf(noteOnDesk("要点").pageId));
        assertEquals("K", noteOnDesk("要点").type);
    }
}
