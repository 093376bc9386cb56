/*
 * Part of the stand-in for the app's server: the state it keeps in memory and every operation the
 * app sends, dispatched on the (model, operation) pair. Each answer is computed from the state.
 *
 * A new user's initial password is the last six digits of the phone number; the wallet starts
 * with 100.00.
 */
package hdserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class Store {

    static class User {
        int id;
        String phone, password, nickname, avatar;
        BigDecimal balance = new BigDecimal("100.00");
        long lastAddNewBookDate, lastAddPageDate, lastAddNoteDate;
    }

    static class Book {
        int id, ownerId, bookType;
        String cover, name, author, bianOrZhu = "0";
        String coverBg = "", nameBg = "", nameColor = "", authorColor = "";
        long addDate, lastReadDate;
    }

    static class Page {
        int id, bookId;
        String image;
        long addDate, lastReadDate;
    }

    static class Note {
        int id, ownerId, bookId, pageId, footprintNum;
        String type, text, image;
        long addDate;
    }

    static class Lz {
        int id, rootId, parentId, lzerId, wordId, footprintNum;
        String text, image;
        long date;
    }

    static class Review {
        int id, noteId, userId;
        String text, image;
        boolean readed;
        long addDate;
    }

    static class Msg {
        int id, ownerId, type, heId, noteId, bookId, lzId, dsId;
        boolean sendByMe, delivered;
        double dsSum;
        String noteText = "", noteImg = "", bookName = "", lzText = "", lzImg = "", text = "", image = "";
        long date;
    }

    static class Notemark {
        int id, userId, noteId;
    }

    static class Dashang {
        int id, fromId, toId;
        BigDecimal sum, tax = new BigDecimal("0.00");
        long date;
    }

    static class Garden {
        int id, ownerId, waterValue = 100, lastWatererId;
        long lastWaterDate;
        boolean[] cups = new boolean[3];
    }

    static class Word {
        int id, num;
        String text;
    }

    static class Fav {
        int userId, heId;
    }

    private final Map<Integer, User> users = new TreeMap<>();
    private final Map<Integer, Book> books = new TreeMap<>();
    private final Map<Integer, Page> pages = new TreeMap<>();
    private final Map<Integer, Note> notes = new TreeMap<>();
    private final Map<Integer, Lz> lzs = new TreeMap<>();
    private final Map<Integer, Review> reviews = new TreeMap<>();
    private final Map<Integer, Msg> msgs = new TreeMap<>();
    private final Map<Integer, Notemark> notemarks = new TreeMap<>();
    private final Map<Integer, Dashang> dashangs = new TreeMap<>();
    private final Map<Integer, Garden> gardens = new TreeMap<>();
    private final Map<Integer, Word> words = new TreeMap<>();
    private final List<Fav> favs = new ArrayList<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private int nextId = 1;

    private int newestVersionCode = 1;
    private String newestVersionName = "1.0";
    private final Map<String, byte[]> apks = new LinkedHashMap<>();

    public Store() {
        for (String text : new String[]{"因为", "所以", "但是", "而且", "例如", "然而", "总之", "反之"}) {
            Word w = new Word();
            w.id = nextId++;
            w.text = text;
            words.put(w.id, w);
        }
    }

    /** A new release of the app, offered by the update check from now on. */
    public synchronized void publishVersion(int versionCode, String versionName, byte[] apk) {
        newestVersionCode = versionCode;
        newestVersionName = versionName;
        apks.put("hongdu-" + versionName + ".apk", apk);
    }

    // ---------------------------------------------------------------- transport-facing entries

    synchronized Map<String, Object> dispatch(Map<String, String> p) {
        String model = p.get("model"), op = p.get("operation");
        try {
            switch (model + "/" + op) {
                case "user/reg": return reg(p);
                case "user/login": return login(p);
                case "user/loginout": userByPhone(p); return ok();
                case "user/nickname": userByPhone(p).nickname = p.get("NewNickname"); return ok();
                case "user/pwd": return changePwd(p);
                case "user/qianbao_sum": return ok("qianbaoSum", userByPhone(p).balance.toPlainString());
                case "user/user_list": return ok("users", usersJson(users.values().stream()
                        .filter(u -> u.id != optInt(p.get("meId"), 0)).collect(Collectors.toList())));
                case "book/get_books": return getBooks(p);
                case "book/save_book": return saveBook(p, new Book());
                case "book/update_book": return saveBook(p, ownBook(p, userByPhone(p)));
                case "book/delete_book": deleteBook(ownBook(p, userByPhone(p))); return ok();
                case "page/get_page": return getPage(p);
                case "page/save_page": return savePage(p);
                case "page/delete_page": return deletePage(p);
                case "note/get_notes": return ok("notes", notesJson(notesWhere(n -> n.pageId == num(p.get("pageId")))));
                case "note/get_notes_of_a_book": return ok("notes", notesJson(notesWhere(n -> n.bookId == num(p.get("bookId")))));
                case "note/get_notes_for_home": return notesForHome(p);
                case "note/save_note": return saveNote(p);
                case "note/delete_note": return deleteNote(p);
                case "lunzheng/get_root_children": return rootChildren(p);
                case "lunzheng/get_branch_children": return branchChildren(p);
                case "lunzheng/save": return saveLz(p);
                case "review/get_revs": return getRevs(p);
                case "review/save_rev": return saveRev(p);
                case "review/set_revs_readed": return setRevsReaded(p);
                case "msg/get_msgs": return getMsgs(p);
                case "msg/save_msg": return saveMsg(p);
                case "shoucang/save": return saveFav(p);
                case "shoucang/delete": return deleteFav(p);
                case "shoucang/get_all": return getFavs(p);
                case "dashang/save": return dashang(p);
                case "dashang/get_to_me": return ok("dsToMe", dashangsJson(num(p.get("uid")), true));
                case "dashang/get_from_me": return ok("dsFromMe", dashangsJson(num(p.get("uid")), false));
                case "notemark/save": return saveNotemark(p);
                case "notemark/get": return getNotemarks(p);
                case "notemark/delete": return deleteNotemark(p);
                case "garden/get": return gardenAnswer(garden(num(p.get("ownerId"))));
                case "garden/update": return updateGarden(p);
                case "word/get": return getWords();
                default: return fail("未知操作: " + model + "/" + op);
            }
        } catch (Refusal r) {
            return fail(r.getMessage());
        }
    }

    synchronized Map<String, Object> saveImage(Map<String, String> p, byte[] bytes) {
        String previousKey;
        String prefix;
        switch (p.get("model") + "/" + p.get("operation")) {
            case "user/avatar": previousKey = "avatar"; prefix = "a"; break;
            case "book/modify_bookcover": previousKey = "bookcover"; prefix = "c"; break;
            case "page/upload_pageimg": previousKey = "pageImg"; prefix = "p"; break;
            case "note/upload_noteimg": previousKey = "noteImg"; prefix = "n"; break;
            case "lunzheng/uploadimg": previousKey = "lzImg"; prefix = "lz"; break;
            case "review/upload_revimg": previousKey = "revImg"; prefix = "r"; break;
            case "msg/upload_msgimg": previousKey = "lyImg"; prefix = "ly"; break;
            default: return fail("未知上传");
        }
        try {
            User u = userByPhone(p);
            String name = prefix + "_" + (nextId++) + (bytes.length > 0 && bytes[0] == (byte) 0x89 ? ".png" : ".jpg");
            images.put(name, bytes);
            if (prefix.equals("a")) {
                u.avatar = name;
            }
            dropIfUnused(p.get(previousKey));
            return ok("msg", name);
        } catch (Refusal r) {
            return fail(r.getMessage());
        }
    }

    synchronized Map<String, Object> deleteImage(Map<String, String> p) {
        for (String key : new String[]{"bookcover", "pageImg", "noteImg", "lzImg", "revImg", "lyImg"}) {
            dropIfUnused(p.get(key));
        }
        return ok();
    }

    synchronized byte[] image(String name) {
        return name == null ? null : images.get(name);
    }

    synchronized Map<String, Object> newestVersion() {
        Map<String, Object> m = ok("versionCode", String.valueOf(newestVersionCode));
        m.put("versionName", newestVersionName);
        m.put("apkName", "hongdu-" + newestVersionName + ".apk");
        return m;
    }

    synchronized byte[] apk(String name) {
        return name == null ? null : apks.get(name);
    }

    // ---------------------------------------------------------------- user

    private Map<String, Object> reg(Map<String, String> p) {
        String phone = p.get("phone");
        if (blank(phone)) {
            return fail("手机号不能为空");
        }
        if (findByPhone(phone) != null) {
            return fail("该手机号已注册，请直接登录");
        }
        User u = new User();
        u.id = nextId++;
        u.phone = phone;
        u.password = phone.length() > 6 ? phone.substring(phone.length() - 6) : phone;
        u.nickname = "读者" + phone.substring(Math.max(0, phone.length() - 4));
        users.put(u.id, u);
        Map<String, Object> m = ok("uid", String.valueOf(u.id));
        m.put("nickname", StandInServer.encrypt(enc(u.nickname)));
        return m;
    }

    private Map<String, Object> login(Map<String, String> p) {
        User u = findByPhone(p.get("phone"));
        if (u == null) {
            return fail("该手机号还没有注册");
        }
        if ("pwd".equals(p.get("loginType")) && !u.password.equals(p.get("pwd"))) {
            return fail("密码错误");
        }
        Map<String, Object> m = ok("uid", String.valueOf(u.id));
        m.put("nickname", StandInServer.encrypt(enc(u.nickname)));
        if (u.avatar != null) {
            m.put("avaName", StandInServer.encrypt(u.avatar));
        }
        return m;
    }

    private Map<String, Object> changePwd(Map<String, String> p) {
        User u = userByPhone(p);
        if (!u.password.equals(p.get("oldPwd"))) {
            return fail("旧密码错误");
        }
        if (blank(p.get("newPwd"))) {
            return fail("新密码不能为空");
        }
        u.password = p.get("newPwd");
        return ok();
    }

    // ---------------------------------------------------------------- book, page

    private Map<String, Object> getBooks(Map<String, String> p) {
        int owner = num(p.get("uid"));
        List<Object> list = new ArrayList<>();
        for (Book b : desc(books)) {
            if (b.ownerId == owner) {
                list.add(bookJson(b));
            }
        }
        return ok("books", list);
    }

    private Map<String, Object> saveBook(Map<String, String> p, Book b) {
        User u = userByPhone(p);
        if (blank(p.get("bookname")) || blank(p.get("bookAuthorName"))) {
            return fail("书名和作者不能为空");
        }
        b.name = p.get("bookname");
        b.author = p.get("bookAuthorName");
        b.bookType = "1".equals(p.get("bookType")) ? 1 : 0;
        if (b.bookType == 0) {
            if (blank(p.get("bookcover")) || !images.containsKey(p.get("bookcover"))) {
                return fail("请上传书籍封面");
            }
            String old = b.cover;
            b.cover = p.get("bookcover");
            if (old != null && !old.equals(b.cover)) {
                dropIfUnused(old);
            }
        } else {
            String old = b.cover;
            b.cover = null;
            dropIfUnused(old);
            b.coverBg = orEmpty(p.get("bookCoverBg"));
            b.nameBg = orEmpty(p.get("bookNameBg"));
            b.nameColor = orEmpty(p.get("bookNameColor"));
            b.authorColor = orEmpty(p.get("authorNameColor"));
            b.bianOrZhu = "1".equals(p.get("bianOrZhu")) ? "1" : "0";
        }
        if (b.id == 0) {
            b.id = nextId++;
            b.ownerId = u.id;
            b.addDate = b.lastReadDate = now();
            u.lastAddNewBookDate = b.addDate;
            books.put(b.id, b);
        }
        return ok();
    }

    private Book ownBook(Map<String, String> p, User u) {
        Book b = books.get(num(p.get("bookId")));
        if (b == null || b.ownerId != u.id) {
            throw new Refusal("书籍不存在");
        }
        return b;
    }

    private void deleteBook(Book b) {
        for (Page page : new ArrayList<>(pages.values())) {
            if (page.bookId == b.id) {
                deletePageCascade(page);
            }
        }
        books.remove(b.id);
        dropIfUnused(b.cover);
    }

    private Map<String, Object> getPage(Map<String, String> p) {
        Book b = books.get(num(p.get("bookId")));
        if (b == null) {
            return fail("书籍不存在");
        }
        String nextPage = "0".equals(p.get("nextPage")) ? "0" : "1";
        int from = blank(p.get("pageId")) ? Integer.MAX_VALUE : num(p.get("pageId"));
        Page found = null;
        boolean any = false;
        for (Page page : pages.values()) {
            if (page.bookId != b.id) {
                continue;
            }
            any = true;
            if (nextPage.equals("1") && page.id < from && (found == null || page.id > found.id)) {
                found = page;
            }
            if (nextPage.equals("0") && page.id > from && (found == null || page.id < found.id)) {
                found = page;
            }
        }
        Map<String, Object> m = ok("pressNext", nextPage);
        m.put("emptyBook", String.valueOf(!any));
        if (found != null) {
            found.lastReadDate = b.lastReadDate = now();
            Map<String, Object> pj = new LinkedHashMap<>();
            pj.put("id", found.id);
            pj.put("bookId", found.bookId);
            pj.put("pageSnapshot", enc(found.image));
            pj.put("addDate", date(found.addDate));
            pj.put("lastReadDate", date(found.lastReadDate));
            m.put("page", pj);
        }
        return m;
    }

    private Map<String, Object> savePage(Map<String, String> p) {
        User u = userByPhone(p);
        Book b = ownBook(p, u);
        Page page = new Page();
        page.id = nextId++;
        page.bookId = b.id;
        page.image = blank(p.get("pageImg")) ? null : p.get("pageImg");
        page.addDate = page.lastReadDate = now();
        u.lastAddPageDate = page.addDate;
        pages.put(page.id, page);
        return ok();
    }

    private Map<String, Object> deletePage(Map<String, String> p) {
        User u = userByPhone(p);
        Page page = pages.get(num(p.get("pageId")));
        if (page == null || books.get(page.bookId).ownerId != u.id) {
            return fail("书页不存在");
        }
        deletePageCascade(page);
        return ok();
    }

    private void deletePageCascade(Page page) {
        for (Note n : new ArrayList<>(notes.values())) {
            if (n.pageId == page.id) {
                deleteNoteCascade(n);
            }
        }
        pages.remove(page.id);
        dropIfUnused(page.image);
    }

    // ---------------------------------------------------------------- note

    private Map<String, Object> notesForHome(Map<String, String> p) {
        int count = num(p.get("noteNumToGet"));
        boolean bigger = "true".equals(p.get("noteGetBigger"));
        int up = num(p.get("noteUpBoundaryId")), down = num(p.get("noteDownBoundaryId"));
        Set<Integer> got = new HashSet<>();
        for (String id : orEmpty(p.get("noteGettedIdList")).split(",")) {
            if (!id.isEmpty()) {
                got.add(Integer.valueOf(id));
            }
        }
        List<Note> batch = new ArrayList<>();
        List<Note> candidates = bigger ? new ArrayList<>(notes.values()) : desc(notes);
        for (Note n : candidates) {
            if (batch.size() < count && !got.contains(n.id) && (bigger ? n.id > up : n.id < down)) {
                batch.add(n);
            }
        }
        batch.sort(Comparator.comparingInt((Note n) -> n.id).reversed());
        Map<String, Object> m = ok("notes", notesJson(batch));
        if (!batch.isEmpty()) {
            m.put("boundaryId", String.valueOf(bigger ? batch.get(0).id : batch.get(batch.size() - 1).id));
        }
        return m;
    }

    private Map<String, Object> saveNote(Map<String, String> p) {
        User u = userByPhone(p);
        Page page = pages.get(num(p.get("pageId")));
        if (page == null) {
            return fail("书页不存在");
        }
        if (blank(p.get("noteText"))) {
            return fail("笔记内容不能为空");
        }
        Note n = new Note();
        n.id = nextId++;
        n.ownerId = u.id;
        n.pageId = page.id;
        n.bookId = page.bookId;
        n.type = orEmpty(p.get("noteType"));
        n.text = p.get("noteText");
        n.image = blank(p.get("noteImg")) ? null : p.get("noteImg");
        n.addDate = now();
        u.lastAddNoteDate = n.addDate;
        notes.put(n.id, n);
        Garden g = garden(u.id);
        for (int i = 0; i < g.cups.length; i++) {
            if (!g.cups[i]) {
                g.cups[i] = true;
                break;
            }
        }
        return ok();
    }

    private Map<String, Object> deleteNote(Map<String, String> p) {
        User u = userByPhone(p);
        Note n = notes.get(num(p.get("noteId")));
        if (n == null || n.ownerId != u.id) {
            return fail("笔记不存在");
        }
        deleteNoteCascade(n);
        return ok();
    }

    private void deleteNoteCascade(Note n) {
        for (Lz lz : new ArrayList<>(lzs.values())) {
            if (lz.rootId == n.id) {
                lzs.remove(lz.id);
                dropIfUnused(lz.image);
            }
        }
        for (Review r : new ArrayList<>(reviews.values())) {
            if (r.noteId == n.id) {
                reviews.remove(r.id);
                dropIfUnused(r.image);
            }
        }
        notemarks.values().removeIf(m -> m.noteId == n.id);
        notes.remove(n.id);
        dropIfUnused(n.image);
    }

    private List<Note> notesWhere(java.util.function.Predicate<Note> test) {
        return desc(notes).stream().filter(test).collect(Collectors.toList());
    }

    private List<Object> notesJson(List<Note> list) {
        List<Object> out = new ArrayList<>();
        for (Note n : list) {
            out.add(noteJson(n, 0));
        }
        return out;
    }

    private Map<String, Object> noteJson(Note n, int notemarkId) {
        User owner = users.get(n.ownerId);
        Book b = books.get(n.bookId);
        Lz newest = null;
        int count = 0;
        for (Lz lz : lzs.values()) {
            if (lz.rootId == n.id) {
                count++;
                newest = lz;
            }
        }
        boolean unread = false;
        for (Review r : reviews.values()) {
            unread |= r.noteId == n.id && !r.readed;
        }
        User lzer = newest == null ? null : users.get(newest.lzerId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", n.id);
        m.put("pageId", n.pageId);
        m.put("bookName", enc(b.name));
        m.put("bookId", n.bookId);
        m.put("ownerId", n.ownerId);
        m.put("ownerNickname", enc(owner.nickname));
        m.put("ownerAvatar", enc(owner.avatar));
        m.put("newestIdOfLz", newest == null ? 0 : newest.id);
        m.put("newestLzerId", lzer == null ? 0 : lzer.id);
        m.put("newestLzerNickname", lzer == null ? "" : enc(lzer.nickname));
        m.put("newestLzerAvatar", lzer == null ? "" : enc(lzer.avatar));
        m.put("newestDateOfLunzheng", newest == null ? "" : date(newest.date));
        m.put("text", enc(n.text));
        m.put("image", enc(n.image));
        m.put("type", enc(n.type));
        m.put("addDate", date(n.addDate));
        m.put("hasUnreadRev", unread);
        m.put("lunzhengNum", String.valueOf(count));
        m.put("footprintNum", String.valueOf(n.footprintNum));
        m.put("notemarkId", notemarkId);
        return m;
    }

    // ---------------------------------------------------------------- lunzheng

    private Map<String, Object> rootChildren(Map<String, String> p) {
        Note n = notes.get(num(p.get("rootId")));
        if (n == null) {
            return fail("笔记不存在");
        }
        n.footprintNum++;
        Map<String, Object> m = ok("lzs", lzsJson(n.id, -1));
        m.put("parentNote", noteJson(n, 0));
        return m;
    }

    private Map<String, Object> branchChildren(Map<String, String> p) {
        int root = num(p.get("rootId")), parent = optInt(p.get("parentId"), -1);
        Map<String, Object> m = ok("lzs", lzsJson(root, parent));
        Lz parentLz = lzs.get(parent);
        if (parentLz != null) {
            parentLz.footprintNum++;
            m.put("parentLz", lzJson(parentLz));
        }
        return m;
    }

    private Map<String, Object> saveLz(Map<String, String> p) {
        User u = users.get(optInt(p.get("meId"), 0));
        Note n = notes.get(optInt(p.get("rootId"), 0));
        Word w = words.get(optInt(p.get("logicWordId"), 0));
        int parent = optInt(p.get("parentId"), -1);
        if (u == null) {
            return fail("请重新登录");
        }
        if (n == null || w == null || (parent != -1 && (lzs.get(parent) == null || lzs.get(parent).rootId != n.id))) {
            return fail("论证对象不存在");
        }
        if (blank(p.get("lzTxt"))) {
            return fail("论证文字不能为空");
        }
        Lz lz = new Lz();
        lz.id = nextId++;
        lz.rootId = n.id;
        lz.parentId = parent;
        lz.lzerId = u.id;
        lz.wordId = w.id;
        lz.text = p.get("lzTxt");
        lz.image = blank(p.get("lzImg")) ? null : p.get("lzImg");
        lz.date = now();
        lzs.put(lz.id, lz);
        w.num++;
        Msg msg = message(n.ownerId, 5, u.id);
        if (msg != null) {
            aboutNote(msg, n);
            msg.lzId = lz.id;
            msg.lzText = lz.text;
            msg.lzImg = orEmpty(lz.image);
        }
        return ok();
    }

    private List<Object> lzsJson(int rootId, int parentId) {
        List<Object> out = new ArrayList<>();
        for (Lz lz : desc(lzs)) {
            if (lz.rootId == rootId && lz.parentId == parentId) {
                out.add(lzJson(lz));
            }
        }
        return out;
    }

    private Map<String, Object> lzJson(Lz lz) {
        User lzer = users.get(lz.lzerId);
        List<Lz> children = new ArrayList<>();
        Lz newest = null;
        for (Lz other : lzs.values()) {
            if (other.parentId == lz.id) {
                children.add(other);
            }
            if (other.id != lz.id && isDescendant(other, lz.id)) {
                newest = other;
            }
        }
        User leafer = newest == null ? null : users.get(newest.lzerId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", lz.id);
        m.put("rootIdOfBeLzed", lz.rootId);
        m.put("parentIdOfBeLzed", lz.parentId);
        m.put("idOfLzer", lz.lzerId);
        m.put("nicknameOfLzer", enc(lzer.nickname));
        m.put("avaOfLzer", enc(lzer.avatar));
        m.put("logicWordId", lz.wordId);
        m.put("txtOfLogicWord", enc(words.get(lz.wordId).text));
        m.put("text", enc(lz.text));
        m.put("image", enc(lz.image));
        m.put("date", date(lz.date));
        m.put("newestIdOfLeafLz", newest == null ? 0 : newest.id);
        m.put("newestIdOfLeafLzer", newest == null ? 0 : newest.lzerId);
        m.put("newestAvatarOfLeafLzer", leafer == null ? "" : enc(leafer.avatar));
        m.put("newestNicknameOfLeafLzer", leafer == null ? "" : enc(leafer.nickname));
        m.put("newestDateOfLeafLz", date(newest == null ? lz.date : newest.date));
        m.put("isLeaf", children.isEmpty());
        m.put("childrenNum", children.size());
        m.put("footprintNum", lz.footprintNum);
        return m;
    }

    private boolean isDescendant(Lz lz, int ancestorId) {
        for (Lz at = lz; at != null; at = lzs.get(at.parentId)) {
            if (at.parentId == ancestorId) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- review

    private Map<String, Object> getRevs(Map<String, String> p) {
        int noteId = num(p.get("noteId"));
        List<Object> out = new ArrayList<>();
        for (Review r : desc(reviews)) {
            if (r.noteId == noteId) {
                User u = users.get(r.userId);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", r.id);
                m.put("userId", r.userId);
                m.put("userAvatar", enc(u.avatar));
                m.put("userNickname", enc(u.nickname));
                m.put("noteId", r.noteId);
                m.put("text", enc(r.text));
                m.put("image", enc(r.image));
                m.put("hasReaded", r.readed);
                m.put("addDate", date(r.addDate));
                out.add(m);
            }
        }
        return ok("revs", out);
    }

    private Map<String, Object> saveRev(Map<String, String> p) {
        User u = userByPhone(p);
        Note n = notes.get(num(p.get("noteId")));
        if (n == null) {
            return fail("笔记不存在");
        }
        if (blank(p.get("revText"))) {
            return fail("留言内容不能为空");
        }
        Review r = new Review();
        r.id = nextId++;
        r.noteId = n.id;
        r.userId = u.id;
        r.text = p.get("revText");
        r.image = blank(p.get("revImg")) ? null : p.get("revImg");
        r.readed = u.id == n.ownerId;
        r.addDate = now();
        reviews.put(r.id, r);
        Msg msg = message(n.ownerId, 11, u.id);
        if (msg != null) {
            aboutNote(msg, n);
            msg.text = r.text;
            msg.image = orEmpty(r.image);
        }
        return ok();
    }

    private Map<String, Object> setRevsReaded(Map<String, String> p) {
        User u = userByPhone(p);
        Note n = notes.get(num(p.get("noteId")));
        if (n != null && n.ownerId == u.id) {
            for (Review r : reviews.values()) {
                if (r.noteId == n.id) {
                    r.readed = true;
                }
            }
        }
        return ok();
    }

    // ---------------------------------------------------------------- msg

    private Map<String, Object> getMsgs(Map<String, String> p) {
        int me = optInt(p.get("meId"), 0);
        int n = optInt(p.get("n"), 30);
        List<Msg> mine = desc(msgs).stream().filter(m -> m.ownerId == me).collect(Collectors.toList());
        List<Msg> batch;
        int fresh = 0;
        if ("1".equals(p.get("getTopMsg"))) {
            batch = mine.stream().limit(n).collect(Collectors.toList());
            for (Msg m : mine) {
                fresh += !m.delivered && !m.sendByMe ? 1 : 0;
                m.delivered = true;
            }
        } else {
            int below = optInt(p.get("minMsgIdOfClient"), -1);
            boolean newOnes = "1".equals(p.get("getNewMsg"));
            batch = mine.stream().filter(m -> newOnes ? !m.delivered : m.id < below && below > 0)
                    .limit(newOnes ? Integer.MAX_VALUE : n).collect(Collectors.toList());
            for (Msg m : batch) {
                fresh += !m.delivered && !m.sendByMe ? 1 : 0;
                m.delivered = true;
            }
        }
        List<Object> out = new ArrayList<>();
        for (Msg m : batch) {
            User he = users.get(m.heId);
            Map<String, Object> j = new LinkedHashMap<>();
            j.put("msgId", m.id);
            j.put("msgType", m.type);
            j.put("msgDate", date(m.date));
            j.put("heId", m.heId);
            j.put("heNickname", he == null ? "" : enc(he.nickname));
            j.put("heAvatar", he == null ? "" : enc(he.avatar));
            j.put("noteId", m.noteId);
            j.put("noteText", enc(m.noteText));
            j.put("noteImg", enc(m.noteImg));
            j.put("bookId", m.bookId);
            j.put("bookName", enc(m.bookName));
            j.put("lzId", m.lzId);
            j.put("lzText", enc(m.lzText));
            j.put("lzImg", enc(m.lzImg));
            j.put("text", enc(m.text));
            j.put("image", enc(m.image));
            j.put("sendByMe", m.sendByMe);
            j.put("dsId", m.dsId);
            j.put("dsSum", m.dsSum);
            out.add(j);
        }
        Map<String, Object> answer = ok("msgs", out);
        answer.put("newMsgsNum", String.valueOf(fresh));
        return answer;
    }

    private Map<String, Object> saveMsg(Map<String, String> p) {
        int me = optInt(p.get("meId"), 0), he = optInt(p.get("heId"), 0);
        if (!users.containsKey(me) || !users.containsKey(he)) {
            return fail("用户不存在");
        }
        if ("1".equals(p.get("msgType"))) {
            msgs.values().removeIf(m -> m.type == 1 && m.ownerId == he && m.heId == me);
            message(he, 1, me);
            return ok();
        }
        if (!"10".equals(p.get("msgType"))) {
            return fail("未知消息类型");
        }
        if (blank(p.get("lyText"))) {
            return fail("请输入消息内容");
        }
        Msg toHim = message(he, 10, me);
        if (toHim == null) {
            return fail("不能给自己发消息");
        }
        Msg copy = message(me, 10, he);
        copy.sendByMe = true;
        for (Msg m : new Msg[]{toHim, copy}) {
            m.text = p.get("lyText");
            m.image = orEmpty(p.get("lyImg"));
        }
        return ok();
    }

    /** A new message in owner's list about user he; none when the two are the same user. */
    private Msg message(int ownerId, int type, int heId) {
        if (ownerId == heId) {
            return null;
        }
        Msg m = new Msg();
        m.id = nextId++;
        m.ownerId = ownerId;
        m.type = type;
        m.heId = heId;
        m.date = now();
        msgs.put(m.id, m);
        return m;
    }

    private void aboutNote(Msg m, Note n) {
        m.noteId = n.id;
        m.noteText = n.text;
        m.noteImg = orEmpty(n.image);
        m.bookId = n.bookId;
        m.bookName = books.get(n.bookId).name;
    }

    // ---------------------------------------------------------------- shoucang, dashang

    private Map<String, Object> saveFav(Map<String, String> p) {
        User u = userByPhone(p);
        int he = num(p.get("heId"));
        if (!users.containsKey(he) || he == u.id) {
            return fail("不能收藏该用户");
        }
        if (favs.stream().noneMatch(f -> f.userId == u.id && f.heId == he)) {
            Fav f = new Fav();
            f.userId = u.id;
            f.heId = he;
            favs.add(f);
            message(he, 2, u.id);
        }
        return ok();
    }

    private Map<String, Object> deleteFav(Map<String, String> p) {
        User u = userByPhone(p);
        int he = num(p.get("heId"));
        if (favs.removeIf(f -> f.userId == u.id && f.heId == he)) {
            message(he, 3, u.id);
        }
        return ok();
    }

    private Map<String, Object> getFavs(Map<String, String> p) {
        int me = optInt(p.get("meId"), 0);
        List<User> list = new ArrayList<>();
        for (Fav f : favs) {
            if (f.userId == me) {
                list.add(users.get(f.heId));
            }
        }
        return ok("users", usersJson(list));
    }

    private Map<String, Object> dashang(Map<String, String> p) {
        User from = userByPhone(p);
        User to = users.get(optInt(p.get("heId"), 0));
        BigDecimal sum;
        try {
            sum = new BigDecimal(p.get("dsSum")).setScale(2, RoundingMode.DOWN);
        } catch (RuntimeException e) {
            return fail("打赏金额无效");
        }
        if (to == null || to.id == from.id) {
            return fail("不能打赏自己");
        }
        if (sum.signum() <= 0) {
            return fail("打赏金额无效");
        }
        if (from.balance.compareTo(sum) < 0) {
            return fail("钱包余额不足");
        }
        Dashang d = new Dashang();
        d.id = nextId++;
        d.fromId = from.id;
        d.toId = to.id;
        d.sum = sum;
        d.date = now();
        dashangs.put(d.id, d);
        from.balance = from.balance.subtract(sum);
        to.balance = to.balance.add(sum.subtract(d.tax));
        Msg m = message(to.id, 4, from.id);
        m.dsId = d.id;
        m.dsSum = sum.doubleValue();
        return ok("qianbaoSum", from.balance.toPlainString());
    }

    private List<Object> dashangsJson(int uid, boolean toMe) {
        List<Object> out = new ArrayList<>();
        for (Dashang d : desc(dashangs)) {
            if ((toMe ? d.toId : d.fromId) == uid) {
                User other = users.get(toMe ? d.fromId : d.toId);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("dsId", d.id);
                m.put("sum", d.sum.toPlainString());
                m.put("tax", d.tax.toPlainString());
                m.put("date", date(d.date));
                m.put(toMe ? "userIdOfToDs" : "userIdOfBeDs", other.id);
                m.put("nickname", enc(other.nickname));
                m.put("avatar", enc(other.avatar));
                out.add(m);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- notemark

    private Map<String, Object> saveNotemark(Map<String, String> p) {
        User u = users.get(optInt(p.get("meId"), 0));
        Note n = notes.get(optInt(p.get("noteId"), 0));
        if (u == null || n == null) {
            return fail("笔记不存在");
        }
        if (notemarks.values().stream().anyMatch(m -> m.userId == u.id && m.noteId == n.id)) {
            return fail("已经加过书签了");
        }
        Notemark mark = new Notemark();
        mark.id = nextId++;
        mark.userId = u.id;
        mark.noteId = n.id;
        notemarks.put(mark.id, mark);
        Msg msg = message(n.ownerId, 6, u.id);
        if (msg != null) {
            aboutNote(msg, n);
        }
        return ok();
    }

    private Map<String, Object> getNotemarks(Map<String, String> p) {
        int me = optInt(p.get("meId"), 0);
        List<Object> out = new ArrayList<>();
        for (Notemark mark : notemarks.values()) {
            if (mark.userId == me) {
                out.add(noteJson(notes.get(mark.noteId), mark.id));
            }
        }
        return ok("notes", out);
    }

    private Map<String, Object> deleteNotemark(Map<String, String> p) {
        int me = optInt(p.get("meId"), 0);
        Notemark mark = notemarks.get(optInt(p.get("notemarkId"), 0));
        if (mark == null || mark.userId != me) {
            return fail("书签不存在");
        }
        notemarks.remove(mark.id);
        Note n = notes.get(mark.noteId);
        Msg msg = message(n.ownerId, 7, me);
        if (msg != null) {
            aboutNote(msg, n);
        }
        return ok();
    }

    // ---------------------------------------------------------------- garden, word

    private Garden garden(int ownerId) {
        if (!users.containsKey(ownerId)) {
            throw new Refusal("用户不存在");
        }
        for (Garden g : gardens.values()) {
            if (g.ownerId == ownerId) {
                return g;
            }
        }
        Garden g = new Garden();
        g.id = nextId++;
        g.ownerId = ownerId;
        gardens.put(g.id, g);
        return g;
    }

    private Map<String, Object> updateGarden(Map<String, String> p) {
        Garden g = gardens.get(optInt(p.get("gardenId"), 0));
        if (g == null) {
            return fail("盆栽不存在");
        }
        for (int i = 0; i < 3; i++) {
            g.cups[i] = "true".equals(p.get("isFullOfCup" + (i + 1)));
        }
        if ("true".equals(p.get("isWater"))) {
            int waterer = optInt(p.get("lastWatererId"), 0);
            if (!users.containsKey(waterer)) {
                return fail("用户不存在");
            }
            g.waterValue = Math.max(0, Math.min(100, optInt(p.get("waterValue"), g.waterValue)));
            g.lastWatererId = waterer;
            g.lastWaterDate = now();
            message(g.ownerId, 13, waterer);
        } else {
            int toucher = optInt(p.get("toucherId"), 0);
            if (users.containsKey(toucher)) {
                message(g.ownerId, 12, toucher);
            }
        }
        return gardenAnswer(g);
    }

    private Map<String, Object> gardenAnswer(Garden g) {
        User owner = users.get(g.ownerId), waterer = users.get(g.lastWatererId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", g.id);
        m.put("ownerId", g.ownerId);
        m.put("ownerAvatar", enc(owner.avatar));
        m.put("ownerNickname", enc(owner.nickname));
        m.put("lastWatererId", g.lastWatererId);
        m.put("lastWatererAvatar", waterer == null ? "" : enc(waterer.avatar));
        m.put("lastWatererNickname", waterer == null ? "" : enc(waterer.nickname));
        m.put("waterValue", g.waterValue);
        m.put("lastWaterDate", g.lastWaterDate == 0 ? "" : date(g.lastWaterDate));
        m.put("isFullOfCup1", g.cups[0]);
        m.put("isFullOfCup2", g.cups[1]);
        m.put("isFullOfCup3", g.cups[2]);
        Map<String, Object> answer = ok("garden", m);
        answer.put("now", date(now()));
        return answer;
    }

    private Map<String, Object> getWords() {
        List<Object> out = new ArrayList<>();
        for (Word w : words.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", w.id);
            m.put("text", enc(w.text));
            m.put("num", w.num);
            out.add(m);
        }
        return ok("words", out);
    }

    // ---------------------------------------------------------------- shared helpers

    private List<Object> usersJson(List<User> list) {
        List<Object> out = new ArrayList<>();
        for (User u : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", u.id);
            m.put("phone", "");
            m.put("avatar", enc(u.avatar));
            m.put("nickname", enc(u.nickname));
            m.put("booknum", (int) books.values().stream().filter(b -> b.ownerId == u.id).count());
            m.put("lastAddNewBookDate", date(u.lastAddNewBookDate));
            m.put("lastAddPageDate", date(u.lastAddPageDate));
            m.put("lastAddNoteDate", date(u.lastAddNoteDate));
            out.add(m);
        }
        return out;
    }

    private Map<String, Object> bookJson(Book b) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", b.id);
        m.put("ownerId", b.ownerId);
        m.put("bookCover", enc(b.cover));
        m.put("bookName", enc(b.name));
        m.put("authorName", enc(b.author));
        m.put("bookType", String.valueOf(b.bookType));
        m.put("bookBianOrZhu", b.bianOrZhu);
        m.put("addDate", date(b.addDate));
        m.put("lastReadDate", date(b.lastReadDate));
        if (b.bookType != 0) {
            m.put("bookCoverBg", b.coverBg);
            m.put("bookNameBg", b.nameBg);
            m.put("bookNameColor", b.nameColor);
            m.put("authorNameColor", b.authorColor);
        }
        return m;
    }

    private void dropIfUnused(String name) {
        if (blank(name) || !images.containsKey(name)) {
            return;
        }
        boolean used = users.values().stream().anyMatch(u -> name.equals(u.avatar))
                || books.values().stream().anyMatch(b -> name.equals(b.cover))
                || pages.values().stream().anyMatch(pg -> name.equals(pg.image))
                || notes.values().stream().anyMatch(n -> name.equals(n.image))
                || lzs.values().stream().anyMatch(l -> name.equals(l.image))
                || reviews.values().stream().anyMatch(r -> name.equals(r.image))
                || msgs.values().stream().anyMatch(m -> name.equals(m.image));
        if (!used) {
            images.remove(name);
        }
    }

    private User userByPhone(Map<String, String> p) {
        User u = findByPhone(p.get("phone"));
        if (u == null) {
            throw new Refusal("用户不存在，请重新登录");
        }
        return u;
    }

    private User findByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    private static <T> List<T> desc(Map<Integer, T> map) {
        List<T> list = new ArrayList<>(map.values());
        java.util.Collections.reverse(list);
        return list;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "success");
        return m;
    }

    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> m = ok();
        m.put(key, value);
        return m;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "fail");
        m.put("msg", msg);
        return m;
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty() || s.equalsIgnoreCase("null");
    }

    private static String orEmpty(String s) {
        return blank(s) ? "" : s;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            throw new Refusal("参数无效");
        }
    }

    private static int optInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String date(long millis) {
        return millis == 0 ? "" : enc(new SimpleDateFormat("MM/dd/yy HH:mm:ss").format(new Date(millis)));
    }

    private static class Refusal extends RuntimeException {
        Refusal(String msg) {
            super(msg);
        }
    }
}
