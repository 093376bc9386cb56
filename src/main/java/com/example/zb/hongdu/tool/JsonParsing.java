/*
 * Turns JSON text from strings into the app's model objects and turns date strings into readable
 * text or Date values. Each array parser wraps the raw array text as the value of a fixed key,
 * reads it back as a JSONArray, and passes each element to the matching single-object parser. The
 * single-object parsers read every key, URL-decode string values as UTF-8, and then pass the
 * filled object to Miscellaneous.setEmptyStrToNull. None of the instance methods throws: any
 * exception becomes a null result. The two static date methods share the "MM/dd/yy HH:mm:ss"
 * pattern, so the text one produces can be read back by the other.
 */
package com.example.zb.hongdu.tool;

import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.model.Book;
import com.example.zb.hongdu.model.Dashang;
import com.example.zb.hongdu.model.Garden;
import com.example.zb.hongdu.model.LogicWord;
import com.example.zb.hongdu.model.LunZheng;
import com.example.zb.hongdu.model.Msg;
import com.example.zb.hongdu.model.Note;
import com.example.zb.hongdu.model.Page;
import com.example.zb.hongdu.model.Review;
import com.example.zb.hongdu.model.User;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParsing {
    // json 解析
    public String parseString(String strJson) {
        // Reads one JSON value by making it the value of key str. For example, the input "a%20b"
        // becomes {str:"a%20b"}, and decoding then yields "a b". A literal "+" in the value also
        // decodes to a space.
        try {
            String jstr = "{str:" + strJson + "}"; // 包一层对象，再按字段取出
            JSONObject jobj = new JSONObject(jstr);
            String value = jobj.getString("str");
            value = URLDecoder.decode(value, "UTF-8");
            // The text "null", in any letter case, is treated as no value. This maps a JSON null
            // that arrives as a string to Java null.
            if (value == null || value.toLowerCase().equals("null")) return null;
            return value;
        }
        catch (Exception ex) {
            // A parse or decode failure also returns null, so callers can't tell it apart from a
            // null value.
            return null;
        }
    }

    /**
     * Takes the text of a single object. Every key is required, so one missing key, wrong type or
     * bad percent escape sends control to the catch, and the caller gets null instead of a partly
     * filled Garden.
     */
    public Garden parseToGarden(String strJson) {
        Garden g = null;
        try {
            JSONObject jobj = new JSONObject(strJson);
            g = new Garden();
            g.gardenId = jobj.getInt("id");
            g.ownerId = jobj.getInt("ownerId");
            g.ownerAvatar = URLDecoder.decode(jobj.getString("ownerAvatar"), "UTF-8");
            g.ownerNickname = URLDecoder.decode(jobj.getString("ownerNickname"), "UTF-8");
            g.lastWatererId = jobj.getInt("lastWatererId");
            g.lastWatererAvatar = URLDecoder.decode(jobj.getString("lastWatererAvatar"), "UTF-8");
            g.lastWatererNickname = URLDecoder.decode(jobj.getString("lastWatererNickname"), "UTF-8");
            g.waterValue = jobj.getInt("waterValue");
            g.lastWaterDate = URLDecoder.decode(jobj.getString("lastWaterDate"), "UTF-8");
            g.isFullOfCup1 = jobj.getBoolean("isFullOfCup1");
            g.isFullOfCup2 = jobj.getBoolean("isFullOfCup2");
            g.isFullOfCup3 = jobj.getBoolean("isFullOfCup3");

            // Runs last so that it sees every decoded field.
            Miscellaneous.setEmptyStrToNull(g);
        }
        catch (Exception ex) { g = null; }
        return g;
    }

    /**
     * strJson must be the text of a JSON array. "[]" gives a zero-length array, not null. Because
     * parseToLz catches its own errors, a bad element leaves null at its index while the other
     * elements still parse; only failures at the array level null the whole result.
     */
    public LunZheng[] parseLzsJson(String strJson) {
        LunZheng[] lzs = null;
        try{
            String jstr = "{lzs:" + strJson + "}"; // 把数组包进对象里再解析
            JSONObject jobj = new JSONObject(jstr);
            JSONArray jarry = jobj.getJSONArray("lzs");
            lzs = new LunZheng[jarry.length()];

            for (int i = 0; i < jarry.length(); ++i){
                JSONObject tmp = jarry.getJSONObject(i);
                lzs[i] = parseToLz(tmp);
            }
        }
        catch(Exception ex) { lzs = null; }
        return lzs;
    }

    /**
     * Maps one element object from an array that parseLzsJson has already parsed. The int fields
     * use getInt and the text fields are decoded strings, and any failure returns null for this
     * element only.
     */
    public LunZheng parseToLz(JSONObject jobj) {
        LunZheng lz = null;
        try {
            lz = new LunZheng();
            lz.lzId = jobj.getInt("id");
            lz.rootIdOfBeLzed = jobj.getInt("rootIdOfBeLzed");
            lz.parentIdOfBeLzed = jobj.getInt("parentIdOfBeLzed");
            lz.idOfLzer = jobj.getInt("idOfLzer");
            lz.nicknameOfLzer = URLDecoder.decode(jobj.getString("nicknameOfLzer"), "UTF-8");
            lz.avaOfLzer = URLDecoder.decode(jobj.getString("avaOfLzer"), "UTF-8");
            lz.logicWordId = jobj.getInt("logicWordId");
            lz.txtOfLogicWord = URLDecoder.decode(jobj.getString("txtOfLogicWord"), "UTF-8");
            lz.text = URLDecoder.decode(jobj.getString("text"), "UTF-8");
            lz.image = URLDecoder.decode(jobj.getString("image"), "UTF-8");
            lz.date = URLDecoder.decode(jobj.getString("date"), "UTF-8");
            lz.newestIdOfLeafLz = jobj.getInt("newestIdOfLeafLz");
            lz.newestIdOfLeafLzer = jobj.getInt("newestIdOfLeafLzer");
            lz.newestAvatarOfLeafLzer = URLDecoder.decode(jobj.getString("newestAvatarOfLeafLzer"), "UTF-8");
            lz.newestNicknameOfLeafLzer = URLDecoder.decode(jobj.getString("newestNicknameOfLeafLzer"), "UTF-8");
            lz.newestDateOfLeafLz = URLDecoder.decode(jobj.getString("newestDateOfLeafLz"), "UTF-8");
            lz.isLeaf = jobj.getBoolean("isLeaf");
            lz.childrenNum = jobj.getInt("childrenNum");
            lz.footprintNum = jobj.getInt("footprintNum");
            // isNewestBranch is not read from the JSON; every parsed object starts with it false.
            lz.isNewestBranch = false;

            Miscellaneous.setEmptyStrToNull(lz);
        }
        catch (Exception ex){ lz = null; }

        return lz;
    }

    /**
     * Same wrap-and-loop pattern as parseLzsJson. A failing element becomes a null entry, and a
     * failure at the array level returns null.
     */
    public LogicWord[] parseWordsJson(String strJson) {
        LogicWord[] words = null;
        try {
            String jstr = "{words:" + strJson + "}"; // 把数组包进对象里再解析
            JSONObject jobj = new JSONObject(jstr);
            JSONArray jarry = jobj.getJSONArray("words");
            words = new LogicWord[jarry.length()];

            for (int i = 0; i < jarry.length(); ++i){
                JSONObject tmp = jarry.getJSONObject(i);
                words[i] = parseToLogicWord(tmp);
            }
        }
        catch (Exception ex){ words = null; }
        return words;
    }

    /**
     * Requires the keys id, text and num. A missing key gives null.
     */
    public LogicWord parseToLogicWord(JSONObject jobj) {
        LogicWord word = null;
        try {
            word = new LogicWord();
            word.wordId = jobj.getInt("id");
            word.text = URLDecoder.decode(jobj.getString("text"), "UTF-8");
            word.num = jobj.getInt("num");

            Miscellaneous.setEmptyStrToNull(word);
        }
        catch (Exception ex) { word = null; }
        return word;
    }

    /**
     * Same wrap-and-loop pattern, with a null entry for each element that parseToMsg can't read.
     */
    public Msg[] parseMsgsJson(String strJson) {
        Msg[] msgs = null;
        try{
            String jstr = "{msgs:" + strJson + "}"; // 把数组包进对象里再解析
            JSONObject jobj = new JSONObject(jstr);
            JSONArray jarry = jobj.getJSONArray("msgs");
            msgs = new Msg[jarry.length()];

            for (int i = 0; i < jarry.length(); ++i){
                JSONObject tmp = jarry.getJSONObject(i);
                msgs[i] = parseToMsg(tmp);
            }
        }
        catch (Exception ex){ msgs = null; }
        return msgs;
    }

    /**
     * Every key is read without a fallback, whichever msgType it is. The note, book, argument and
     * reward fields must all be present in each message, or the whole Msg is null.
     */
    public Msg parseToMsg(JSONObject jobj) {
        Msg msg = null;
        try {
            msg = new Msg();
            msg.msgId = jobj.getInt("msgId");
            msg.msgType = jobj.getInt("msgType");
            msg.msgDate = URLDecoder.decode(jobj.getString("msgDate"), "UTF-8");
            msg.heId = jobj.getInt("heId");
            msg.heNickname = URLDecoder.decode(jobj.getString("heNickname"), "UTF-8");
            msg.heAvatar = URLDecoder.decode(jobj.getString("heAvatar"), "UTF-8");
            msg.noteId = jobj.getInt("noteId");
            msg.noteText = URLDecoder.decode(jobj.getString("noteText"), "UTF-8");
            msg.noteImg = URLDecoder.decode(jobj.getString("noteImg"), "UTF-8");
            msg.bookId = jobj.getInt("bookId");
            msg.bookName = URLDecoder.decode(jobj.getString("bookName"), "UTF-8");
            msg.lzId = jobj.getInt("lzId");
            msg.lzText = URLDecoder.decode(jobj.getString("lzText"), "UTF-8");
            msg.lzImg = URLDecoder.decode(jobj.getString("lzImg"), "UTF-8");
            msg.text = URLDecoder.decode(jobj.getString("text"), "UTF-8");
            msg.image = URLDecoder.decode(jobj.getString("image"), "UTF-8");
            msg.sendByMe = jobj.getBoolean("sendByMe");
            msg.dsId = jobj.getInt("dsId");
            // dsSum is read here as a JSON number. parseToDashang instead keeps its sum as decoded
            // text.
            msg.dsSum = jobj.getDouble("dsSum");

            Miscellaneous.setEmptyStrToNull(msg);
        }
        catch (Exception ex) { msg = null; }
        return msg;
    }

    /**
     * isToMe is passed unchanged to every element, so one call reads the same user-id key from all
     * of them.
     */
    public Dashang[] parseDashangsJson(String strJson, boolean isToMe) {
        Dashang[] dashangs = null;
        try {
            String jstr = "{dss:" + strJson + "}"; // 把数组包进对象里再解析
            JSONObject jobj = new JSONObject(jstr);
            JSONArray jarry = jobj.getJSONArray("dss");
            dashangs = new Dashang[jarry.length()];

            for (int i = 0; i < jarry.length(); ++i){
                JSONObject tmp = jarry.getJSONObject(i);
                dashangs[i] = parseToDashang(tmp, isToMe);
            }
        }
        catch (Exception ex){ dashangs = null; }
        return dashangs;
    }

    public Dashang parseToDashang(JSONObject jobj, boolean isToMe) {
        Dashang ds = null;
        try {
            ds = new Dashang();
            ds.dsId = jobj.getInt("dsId");
            // sum and tax are kept as decoded strings, not numbers, so any formatting the server
            // applies survives.
            ds.dsSum = URLDecoder.decode(jobj.getString("sum"), "UTF-8");
            ds.tax = URLDecoder.decode(jobj.getString("tax"), "UTF-8");
            ds.dsDate = URLDecoder.decode(jobj.getString("date"), "UTF-8");
            // isToMe picks the key that fills heId, either userIdOfToDs or userIdOfBeDs. The other
            // key is never read and may be absent.
            if (isToMe) ds.heId = jobj.getInt("userIdOfToDs");
            else ds.heId = jobj.getInt("userIdOfBeDs");
            ds.heNickname = URLDecoder.decode(jobj.getString("nickname"), "UTF-8");
            ds.heAvatar = URLDecoder.decode(jobj.getString("avatar"), "UTF-8");

            Miscellaneous.setEmptyStrToNull(ds);
        }
        catch (Exception ex) { ds = null; }
        return ds;
    }

    /**
     * Same wrap-and-loop pattern, with null entries for users that fail to parse.
     */
    public User[] parseUsersJson(String strJson) {
        User[] users = null;
        try {
            String jstr = "{users:" + strJson + "}"; // 把数组包进对象里再解析
            JSONObject jobj = new JSONObject(jstr);
            JSONArray jarry = jobj.getJSONArray("users");
            users = new User[jarry.length()];

            for (int i = 0; i < jarry.length(); ++i){
                JSONObject tmp = jarry.getJSONObject(i);
                users[i] = parseToUser(tmp);
            }
        }
        catch (Exception ex){ users = null; }
        return users;
    }

    /**
     * Several JSON keys differ from the field names: phone fills phoneNum, and lastAddNewBookDate,
     * lastAddPageDate and lastAddNoteDate fill the three last-add time fields.
     */
    public User parseToUser(JSONObject jobj) {
        User user = null;
        try {
            user = new User();
            user.userId = jobj.getInt("id");
            user.phoneNum = URLDecoder.decode(jobj.getString("phone"), "UTF-8");
            user.avatar = URLDecoder.decode(jobj.getString("avatar"), "UTF-8");
            user.nickname = URLDecoder.decode(jobj.getString("nickname"), "UTF-8");
            user.booknum = jobj.getInt("booknum");
            user.lastAddBookTime = URLDecoder.decode(jobj.getString("lastAddNewBookDate"), "UTF-8");
            user.lastAddPageTime = URLDecoder.decode(jobj.getString("lastAddPageDate"), "UTF-8");
            user.lastAddNoteTime = URLDecoder.decode(jobj.getString("lastAddNoteDate"), "UTF-8");

            Miscellaneous.setEmptyStrToNull(user);
        }
        catch (Exception ex) { user = null; }
        return user;
    }

    /**
     * Same wrap-and-loop pattern, with null entries for books that fail to parse.
     */
    public Book[] parseBooksJson(String strJson) {
        Book[] books = null;
        try {
            String jstr = "{books:" + strJson + "}"; // 把数组包进对象里再解析
            JSONObject jobj = new JSONObject(jstr);
            JSONArray jarry = jobj.getJSONArray("books");
            books = new Book[jarry.length()];

            for (int i = 0; i < jarry.length(); ++i){
                JSONObject tmp = jarry.getJSONObject(i);
                books[i] = parseToBook(tmp);
            }
        }
        catch (Exception ex){ books = null; }
        return books;
    }

    public Book parseToBook(JSONObject jobj) {
        Book book = null;
        try {
            book = new Book();
            book.bookId = jobj.getInt("id");
            book.ownerId = jobj.getInt("ownerId");
            book.bookcover = URLDecoder.decode(jobj.getString("bookCover"), "UTF-8");
            book.bookname = URLDecoder.decode(jobj.getString("bookName"), "UTF-8");
            book.authorname = URLDecoder.decode(jobj.getString("authorName"), "UTF-8");
            // bookType is read without URL-decoding and reduced to two values. Missing-as-"null"
            // or "0" gives 0, and any other text, such as "1" or "2", gives 1.
            String tmp = jobj.getString("bookType");
            if (tmp == null || tmp.equals("null") || tmp.equals("0")) book.bookType = 0;
            else book.bookType = 1;
            book.bookBianOrZhu = URLDecoder.decode(jobj.getString("bookBianOrZhu"), "UTF-8");
            book.addDate = URLDecoder.decode(jobj.getString("addDate"), "UTF-8");
            book.lastReadDate = URLDecoder.decode(jobj.getString("lastReadDate"), "UTF-8");

            // The four style keys are read only for type 1 books. A type 0 book never reads them,
            // so they may be absent, and its style fields keep their default values.
            if (book.bookType == 1) {
                tmp = URLDecoder.decode(jobj.getString("bookCoverBg"), "UTF-8");
                // Empty or "null" text maps to 0. Otherwise Integer.valueOf must parse it: "12"
                // gives 12, while non-numeric text throws NumberFormatException, which the catch
                // turns into a null Book.
                if (tmp == null || tmp.equals("") || tmp.toLowerCase().equals("null")) book.bookCoverBg = 0;
                else book.bookCoverBg = Integer.valueOf(tmp);
                tmp = URLDecoder.decode(jobj.getString("bookNameBg"), "UTF-8");
                if (tmp == null || tmp.equals("") || tmp.toLowerCase().equals("null")) book.bookNameBg = 0;
                else book.bookNameBg = Integer.valueOf(tmp);
                tmp = URLDecoder.decode(jobj.getString("bookNameColor"), "UTF-8");
                if (tmp == null || tmp.equals("") || tmp.toLowerCase().equals("null")) book.bookNameColor = 0;
                else book.bookNameColor = Integer.valueOf(tmp);
                tmp = URLDecoder.decode(jobj.getString("authorNameColor"), "UTF-8");
                if (tmp == null || tmp.equals("") || tmp.toLowerCase().equals("null")) book.authorNameColor = 0;
                else book.authorNameColor = Integer.valueOf(tmp);
            }
            Miscellaneous.setEmptyStrToNull(book);
        }
        catch (Exception ex) { book = null; }
        return book;
    }

    /**
     * Unlike the other single-object parsers, this one takes raw text and parses it itself. The
     * pageSnapshot key fills pageImg.
     */
    public Page parseToPage(String strJson) {
        Page page = null;
        try {
            JSONObject jobj = new JSONObject(strJson);
            page = new Page();
            page.pageId = jobj.getInt("id");
            page.bookId = jobj.getInt("bookId");
            page.pageImg = URLDecoder.decode(jobj.getString("pageSnapshot"), "UTF-8");
            page.addDate = URLDecoder.decode(jobj.getString("addDate"), "UTF-8");
            page.lastReadDate = URLDecoder.decode(jobj.getString("lastReadDate"), "UTF-8");

            Miscellaneous.setEmptyStrToNull(page);
        }
        catch (Exception ex) { page = null; }
        return page;
    }

    /**
     * Same wrap-and-loop pattern, with null entries for notes that fail to parse.
     */
    public Note[] parseNotesJson(String strJson) {
        Note[] n = null;
        try{
            String str = "{notes:" + strJson + "}"; // 把数组包进对象里再解析
            JSONObject jobj = new JSONObject(str);
            JSONArray jarry = jobj.getJSONArray("notes");
            n = new Note[jarry.length()];

            for (int i = 0; i < jarry.length(); ++i){
                JSONObject tmp = jarry.getJSONObject(i);
                n[i] = parseToNote(tmp);
            }
        }
        catch(Exception ex) { n = null; }
        return n;
    }

    public Note parseToNote(JSONObject jobj){
        Note note = null;
        try {
            note = new Note();
            note.noteId = jobj.getInt("id");
            note.pageId = jobj.getInt("pageId");
            note.bookName = URLDecoder.decode(jobj.getString("bookName"), "UTF-8");
            note.bookId =  jobj.getInt("bookId");
            note.ownerId = jobj.getInt("ownerId");
            note.ownerNickname = URLDecoder.decode(jobj.getString("ownerNickname"), "UTF-8");
            note.ownerAvatar = URLDecoder.decode(jobj.getString("ownerAvatar"), "UTF-8");
            note.newestIdOfLz = jobj.getInt("newestIdOfLz");
            note.newestLzerId = jobj.getInt("newestLzerId");
            note.newestLzerNickname = URLDecoder.decode(jobj.getString("newestLzerNickname"), "UTF-8");
            note.newestLzerAvatar = URLDecoder.decode(jobj.getString("newestLzerAvatar"), "UTF-8");
            // The key here is newestDateOfLunzheng, not the field's own name.
            note.newestDateOfLz = URLDecoder.decode(jobj.getString("newestDateOfLunzheng"), "UTF-8");
            note.text = URLDecoder.decode(jobj.getString("text"), "UTF-8");
            note.image = URLDecoder.decode(jobj.getString("image"), "UTF-8");
            note.type = URLDecoder.decode(jobj.getString("type"), "UTF-8");
            note.addDate = URLDecoder.decode(jobj.getString("addDate"), "UTF-8");
            note.hasUnreadRev = jobj.getBoolean("hasUnreadRev");
            // The count is first read as a string. Text equal to "null" stores -1 as the no-value
            // marker; any other value is read again with getInt.
            if (!jobj.getString("lunzhengNum").equals("null")) note.lunzhengNum = jobj.getInt("lunzhengNum");
            else note.lunzhengNum = -1;
            if (!jobj.getString("footprintNum").equals("null")) note.footprintNum = jobj.getInt("footprintNum");
            else note.footprintNum = -1;
            note.notemarkId = jobj.getInt("notemarkId");
            // clientOrder does not come from the JSON; it starts at 0 for every parsed note.
            note.clientOrder = 0;

            Miscellaneous.setEmptyStrToNull(note);
        }
        catch (Exception ex) { note = null; }
        return note;
    }

    /**
     * Same wrap-and-loop pattern, with null entries for reviews that fail to parse.
     */
    public Review[] parseRevsJson(String strJson) {
        Review[] revs = null;
        try{
            String jstr = "{revs:" + strJson + "}"; // 把数组包进对象里再解析
            JSONObject jobj = new JSONObject(jstr);
            JSONArray jarry = jobj.getJSONArray("revs");
            revs = new Review[jarry.length()];

            for (int i = 0; i < jarry.length(); ++i){
                JSONObject tmp = jarry.getJSONObject(i);
                revs[i] = parseToRev(tmp);
            }
        }
        catch (Exception ex){ revs = null; }
        return revs;
    }

    /**
     * Requires all nine keys, including the boolean hasReaded. Any missing key returns null.
     */
    public Review parseToRev(JSONObject jobj) {
        Review rev = null;
        try {
            rev = new Review();
            rev.revId = jobj.getInt("id");
            rev.userId = jobj.getInt("userId");
            rev.userAvatar = URLDecoder.decode(jobj.getString("userAvatar"), "UTF-8");
            rev.userNickname = URLDecoder.decode(jobj.getString("userNickname"), "UTF-8");
            rev.noteId = jobj.getInt("noteId");
            rev.text = URLDecoder.decode(jobj.getString("text"), "UTF-8");
            rev.image = URLDecoder.decode(jobj.getString("image"), "UTF-8");
            rev.hasReaded = jobj.getBoolean("hasReaded");
            rev.addDate = URLDecoder.decode(jobj.getString("addDate"), "UTF-8");

            Miscellaneous.setEmptyStrToNull(rev);
        }
        catch (Exception ex) { rev = null; }
        return rev;
    }

    // 把 "/Date(毫秒+时区)/" 格式转成 "MM/dd/yy HH:mm:ss"
    public static String parseDate(String date) {
        // Example: "/Date(1500000000000+0800)/" is stripped to "1500000000000+0800", and the
        // digits before '+' are the epoch milliseconds. The zone part is dropped, and formatting
        // uses the device's default time zone. Text without a '+' makes indexOf return -1, so
        // substring throws to the caller, because this method catches nothing.
        String millisAndZone = date.replace("/Date(", "");
        millisAndZone = millisAndZone.replace(")/", "");
        String temp = millisAndZone.substring(0, millisAndZone.indexOf('+'));
        Long time = Long.valueOf(temp);
        Date date1 = new Date(time);
        // The year has two digits, so parseToDate must resolve the century when it reads the text
        // back.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
        return simpleDateFormat.format(date1);
    }

    /**
     * Reads text in the format parseDate produces. Unparseable or null input is caught and returns
     * null. For the two-digit year, SimpleDateFormat picks a century within 80 years before and 20
     * years after the time the formatter is created.
     */
    public static Date parseToDate(String date) {
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
        Date d = null;
        try {
            d = df.parse(date);
        }
        catch (Exception ex) { }
        return d;
    }
}
