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
public class RoomBookTest {

    @Test
    public void addAColourBook() throws Exception {
        MainActivity a = launch();
        register(a);
        openMyRoom(a);
        assertTrue(shown(a, R.id.tvNoBookTip));
        assertEquals("浇水人：无", text(a, R.id.tvWatererTip));
        assertEquals("100%", text(a, R.id.tvWaterValue));

        Book b = addColourBook(a, "书B", "李");
        assertEquals(1, HDApplication.booksForBookcase.size());
        android.view.View card = item(a, R.id.rvBooklistInBookcase, positionOf(b));
        assertEquals("书B", ((android.widget.TextView) card.findViewById(R.id.tvNameOfBookInBookcase)).getText().toString());
        assertEquals("李 著", ((android.widget.TextView) card.findViewById(R.id.tvAuthorNameOfBookInBookcase)).getText().toString());
    }
}
