/*
 * Static helpers that drive the app's screens through views and state held in static fields of
 * HDApplication: the message tab badge and list, the reading page buttons, the desk toolbars, the
 * bookcase and room switching, and book cover styling. Room switching runs as a chain.
 * switchToHisRoom clears the open book, records the target room and calls switchRoom, which
 * selects bottom tab 1 and calls switchRoomNoSkip; that method relabels the screen, resets the
 * desk and, when a room is set, asks Data for that room's books. Two server writes, a blank page
 * and a room-entry record, are each built as a parameter map, serialized, encrypted, wrapped under
 * one parameter and posted by an AsyncTask. Many helpers look up views in roomFragmentActivity,
 * meFragmentActivity, msgFragmentActivity or mainActivity, so those must be set and laid out
 * before the helpers are called. The date helpers parse and compare strings in the "MM/dd/yy
 * HH:mm:ss" layout.
 */
package com.example.zb.hongdu.common;

import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.adapter.BookcaseAdapter;
import com.example.zb.hongdu.model.Book;
import com.example.zb.hongdu.tool.AccessNetwork;
import com.example.zb.hongdu.tool.CheckLogin;
import com.example.zb.hongdu.tool.Cryptography_Android;
import com.roughike.bottombar.BottomBarTab;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Miscellaneous {

    /**
     * Public no-argument constructor. switchToHisRoom creates an instance only to reach the
     * private instance method sendMsgEnter, because its inner AsyncTask class needs an enclosing
     * instance.
     */
    public Miscellaneous() {}

    /*
     * 把实体类中值为空字符串或字符串"null"的字段值置为null
     * @Context Object o	实体类
     */
    public static void setEmptyStrToNull(Object o) {
        // If o is null, the getClass call throws inside this try and the method returns with
        // nothing changed. Any other exception also ends the pass silently, leaving the remaining
        // fields untouched.
        try {
            // getFields returns only public fields, including inherited ones, so private or
            // protected String fields are left as they are.
            Field[] fields = o.getClass().getFields();
            for (Field f : fields) {
                // The type is matched by its exact class name, so only fields declared as String
                // are checked.
                if (f.getType().getName().equals("java.lang.String")) {
                    f.setAccessible(true);
                    Object value = f.get(o);
                    //字段值已为null则跳过
                    if (value == null) continue;
                    // The value is lower-cased before the test, so "NULL" and "Null" are cleared
                    // as well as "null" and the empty string.
                    String tmpStr = value.toString().toLowerCase();
                    //将字段值为空字符串或"null"的字段值置为null
                    if (tmpStr.equals("") || tmpStr.equals("null")) f.set(o, null);
                }
            }
        } catch (Exception e) {}
    }

    /*
     * 显示消息图标提示
     * @Context int msgNum
     */
    public static void showMsgBadge(int msgNum) {
        // Sets the badge count on the bottom bar tab with id tab_messages; HDApplication.bottomBar
        // must already be stored.
        BottomBarTab msgTab = HDApplication.bottomBar.getTabWithId(R.id.tab_messages);
        msgTab.setBadgeCount(msgNum);
    }

    /*
     * 不显示消息图标提示
     */
    public static void removeMsgBadge() {
        BottomBarTab msgTab = HDApplication.bottomBar.getTabWithId(R.id.tab_messages);
        msgTab.removeBadge();
    }

    /*
     * 判断消息数据是否为空，来调整【暂无消息】提示
     */
    public static void refreshMsgTab(View rootView) {
        /*
         * 该判断的前提：布局成功后才执行以下内容
         */
        if (rootView != null) {
            // Both views are looked up in the given root on every call, so the method works on
            // whichever message-tab layout is passed in.
            TextView tvMsgEmptyTip = (TextView) rootView.findViewById(R.id.tvMsgEmptyTip);
            RecyclerView msgsRV = (RecyclerView) rootView.findViewById(R.id.rvMsg);
            //是否有消息
            if (HDApplication.msgsList.size() > 0) {
                // The adapter is notified only when messages exist. In the empty case the list is
                // hidden instead, so its old rows are not seen.
                msgsRV.getAdapter().notifyDataSetChanged();
                msgsRV.setVisibility(View.VISIBLE);
                tvMsgEmptyTip.setVisibility(View.GONE);
            } else {
                msgsRV.setVisibility(View.GONE);
                tvMsgEmptyTip.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
     * 禁用读页面-上一页按钮
     */
    public static void disablePrevPageBtn() {
        TextView tvPrevPage = HDApplication.tvPrevPage;
        // Grey text plus setClickable(false) marks the button as disabled. Unlike the enable
        // methods, this one expects the view to be set.
        tvPrevPage.setTextColor(Color.parseColor("#757575"));
        tvPrevPage.setClickable(false);
    }

    /*
     * 禁用读页面-下一页按钮
     */
    public static void disableNextPageBtn() {
        TextView tvNextPage = HDApplication.tvNextPage;
        tvNextPage.setTextColor(Color.parseColor("#757575"));
        tvNextPage.setClickable(false);
    }

    /*
     * 启用读页面-上一页按钮
     */
    public static void enablePrevPageBtn() {
        TextView tvPrevPage = HDApplication.tvPrevPage;
        // If HDApplication holds no button yet, nothing happens, so this can be called at any
        // time.
        if (tvPrevPage != null) {
            tvPrevPage.setTextColor(Color.parseColor("#ffffff"));
            tvPrevPage.setClickable(true);
        }
    }

    /*
     * 启用读页面-下一页按钮
     */
    public static void enableNextPageBtn() {
        TextView tvNextPage = HDApplication.tvNextPage;
        if (tvNextPage != null) {
            tvNextPage.setTextColor(Color.parseColor("#ffffff"));
            tvNextPage.setClickable(true);
        }
    }

    /*
     * 显示书桌翻页工具条过渡时转动图标
     */
    public static void showPageInDeskLoading() {
        // Swaps the current-page icon for the loading icon. hiddenPageInDeskLoading undoes exactly
        // this swap, so calls should come in pairs.
        ImageView ivCurrentPageInBookdesk = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivCurrentPageInBookdesk);
        ImageView ivPageInDeskLoading = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivPageInDeskLoading);

        ivCurrentPageInBookdesk.setVisibility(View.GONE);
        ivPageInDeskLoading.setVisibility(View.VISIBLE);
    }

    /*
     * 隐藏书桌翻页工具条过渡时转动图标
     */
    public static void hiddenPageInDeskLoading() {
        ImageView ivCurrentPageInBookdesk = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivCurrentPageInBookdesk);
        ImageView ivPageInDeskLoading = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivPageInDeskLoading);

        ivCurrentPageInBookdesk.setVisibility(View.VISIBLE);
        ivPageInDeskLoading.setVisibility(View.GONE);
    }

    /*
     * 获取当前阅读的书籍
     */
    public static Book getCurrentBook() {
        // Returns null when no book is open, or when the open book's id is not among the books now
        // in booksForBookcase.
        if (HDApplication.currentBookId != null) {
            // currentBookId is kept as a String and parsed here, so a non-numeric value throws
            // NumberFormatException to the caller.
            int currentBookId = Integer.valueOf(HDApplication.currentBookId);

            // Linear scan: when ids are duplicated, the first match in list order wins.
            for (int i = 0; i < HDApplication.booksForBookcase.size(); i ++) {
                if (HDApplication.booksForBookcase.get(i).bookId == currentBookId)
                {
                    return HDApplication.booksForBookcase.get(i);
                }
            }

            return null;
        } else
            return null;
    }

    /*
     * 显示书桌右侧书页内容笔记工具条
     */
    public static void showNoteToolbar() {
        //检查是否已登入
        if (CheckLogin.hasLogined()) {
            // If no book is open, nothing happens and no message is shown.
            if (HDApplication.currentBookId != null) { //有阅读的书籍才显示
                // Type 1 is the document kind, which can get a blank page made on demand. Any
                // other type must already have a page before notes can be taken.
                if (HDApplication.currentBookType == 1) { //当前书籍是文档
                    if (HDApplication.currentPageId != null) { //已有书页则直接显示笔记工具条
                        showNoteToolbarCodeSnippet();
                    } else { //书页为空，则需要先给该书增加书页
                        // With no page yet, a blank page is saved on the server first. The toolbar
                        // is shown only when SaveNullPageAccessNetwork reports success.
                        MainActivity ma = HDApplication.mainActivity;
                        //添加至服务器
                        HashMap<String, String> dm = new HashMap<String, String>();
                        // The map names the page model and the save-page operation through string
                        // resources, then adds the user's phone from preferences and the book id.
                        // pageImg is null because the page is created without an image.
                        dm.put(ma.getString(R.string.server_index_model_tag), ma.getString(R.string.server_index_model_page));
                        dm.put(ma.getString(R.string.server_index_tag_operation_type), ma.getString(R.string.server_page_operation_tag_save_page));
                        dm.put("phone", HDApplication.sharedPreferences.getString("phone", null));
                        dm.put("bookId", HDApplication.currentBookId);
                        dm.put("pageImg", null);
                        // The request is encoded in two layers. The inner map becomes a post
                        // string and is encrypted; the cipher text is then the single value of the
                        // action parameter in a second post string.
                        String dataStr = AccessNetwork.getPostDataString(dm);
                        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                        HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                        dataMapPostParam.put(ma.getString(R.string.server_index_action_param_name), encrptDataStr);
                        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);

                        //添加默认书页
                        SaveNullPageAccessNetwork saveNullPageAccessNetwork = new SaveNullPageAccessNetwork();
                        // execute passes the server URL and the request body as params[0] and
                        // params[1]. The reply is handled later, on the UI thread, in
                        // onPostExecute.
                        saveNullPageAccessNetwork.execute(ma.getString(R.string.url), postParamStr);
                    }
                } else { //图片类书籍
                    if (HDApplication.currentPageId != null) { //已有书页则直接显示笔记工具条
                        showNoteToolbarCodeSnippet();
                    } else { //显示提示
                        Toast.makeText(HDApplication.hdContext, "先有书页，才能做笔记哦", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            Toast.makeText(HDApplication.hdContext, "登录后才能添加笔记，请到 我的资料 登录", Toast.LENGTH_LONG).show();
        }
    }

    /*
     * 显示书桌右侧书页内容笔记工具条代码部分
     */
    private static void showNoteToolbarCodeSnippet() {
        // Hides the decoration tools and shows the note tools in the same desk area. This method
        // and showDeskToolbar keep the two panels mutually exclusive.
        FrameLayout flMenuItemsInBookdesk = (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flMenuItemsInBookdesk);
        LinearLayout llNoteToolbar = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llNoteToolbar);

        flMenuItemsInBookdesk.setVisibility(View.GONE); //隐藏装饰工具
        llNoteToolbar.setVisibility(View.VISIBLE); //显示笔记工具
        LinearLayout llDeskToolbarWrapper = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llDeskToolbarWrapper);
        // forceLayout only marks the wrapper to be measured and laid out again on the next layout
        // pass, so its size follows the swapped child panels.
        llDeskToolbarWrapper.forceLayout();
    }

    /*
     * 显示书桌右侧书页内容装饰工具条
     */
    public static void showDeskToolbar() {
        /* 刷新装饰工具列表 */
        HDApplication.menuItemsInDeskRV.getAdapter().notifyDataSetChanged();

        // The decoration list is refreshed first. Then the decoration panel is shown and the note
        // panel hidden, the reverse of showNoteToolbarCodeSnippet.
        FrameLayout flMenuItemsInBookdesk = (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flMenuItemsInBookdesk);
        LinearLayout llNoteToolbar = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llNoteToolbar);

        flMenuItemsInBookdesk.setVisibility(View.VISIBLE); //显示装饰工具
        llNoteToolbar.setVisibility(View.GONE); //隐藏笔记工具
    }

    /*
     * 显示只能欣赏的书页内容装饰工具条
     */
    public static void showReadOnlyDeskToolbar() {
        /* 刷新装饰工具列表 */
        HDApplication.menuItemsInDeskRV.getAdapter().notifyDataSetChanged();

        // Makes the same view changes as showDeskToolbar, so both callers end with the same
        // visible result.
        FrameLayout flMenuItemsInBookdesk = (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flMenuItemsInBookdesk);
        LinearLayout llNoteToolbar = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llNoteToolbar);

        flMenuItemsInBookdesk.setVisibility(View.VISIBLE); //显示装饰工具
        llNoteToolbar.setVisibility(View.GONE); //隐藏笔记工具
    }

    /*
     * 显示书房
     */
    public static void showMyRoom() {
        HDApplication.bottomBar.setVisibility(View.VISIBLE);
        LinearLayout llRoom = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llRoom);
        llRoom.setVisibility(View.VISIBLE);
    }

    /*
     * 隐藏书房，以便展开内容笔记
     */
    public static void hiddenMyRoom() {
        // showMyRoom reverses exactly these two visibility changes, so the pair must be balanced
        // to bring the room back.
        HDApplication.bottomBar.setVisibility(View.GONE);
        LinearLayout llRoom = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llRoom);
        llRoom.setVisibility(View.GONE);
    }

    /*
     * 显示笔记对话框
     */
    public static void showNoteBig() {
        // flNoteBig is found among the room fragment's views, so the room screen must already be
        // loaded.
        FrameLayout flNoteBig = (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flNoteBig);
        flNoteBig.setVisibility(View.VISIBLE);
    }

    /*
     * 隐藏笔记对话框
     */
    public static void hiddenNoteBig() {
        FrameLayout flNoteBig = (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flNoteBig);
        flNoteBig.setVisibility(View.GONE);
    }

    /*
     * 退出书籍阅读
     */
    public static void stopReadingTheBook() {
        // Clearing the id makes getCurrentBook return null and makes showNoteToolbar do nothing.
        // Type 0 is not the document type 1.
        HDApplication.currentBookId = null;
        HDApplication.currentBookType = 0;

        //重置书架
        resetBookcoverBg();
        // resetDesk reads currentBookRoomId, so the desk is reloaded for whichever room is current
        // when this runs.
        resetDesk();
    }

    /**
     * 配置书籍默认封面样式
     * @params BookData
     *
     */
    public static void setDefaultBookcover(Book bookData, FrameLayout flBookcover, TextView tvBookname, TextView tvAuthor) {
        //封面背景
        if (bookData.bookCoverBg != 0) {
            // Each of the four colors treats 0 as unset and falls back to a resource color, so a
            // stored value of exactly 0 (transparent black) never reaches the views. Further down,
            // the author line gets the bian suffix only when bookBianOrZhu equals
            // HDApplication.bookBian; null or any other value gets the zhu suffix.
            flBookcover.setBackgroundColor(bookData.bookCoverBg);
        } else {
            flBookcover.setBackgroundColor(ContextCompat.getColor(HDApplication.hdContext, R.color.bookcover_light));
        }

        //书名背景
        if (bookData.bookNameBg != 0) {
            tvBookname.setBackgroundColor(bookData.bookNameBg);
        } else {
            tvBookname.setBackgroundColor(ContextCompat.getColor(HDApplication.hdContext, R.color.bookcover_dark));
        }

        //书名颜色
        if (bookData.bookNameColor != 0) {
            tvBookname.setTextColor(bookData.bookNameColor);
        } else {
            tvBookname.setTextColor(ContextCompat.getColor(HDApplication.hdContext, R.color.textColorPrimary));
        }

        //作者颜色
        if (bookData.authorNameColor != 0) {
            tvAuthor.setTextColor(bookData.authorNameColor);
        } else {
            tvAuthor.setTextColor(ContextCompat.getColor(HDApplication.hdContext, R.color.textDark));
        }

        //标题
        tvBookname.setText(bookData.bookname);

        //作者
        if (bookData.bookBianOrZhu != null && bookData.bookBianOrZhu.equals(HDApplication.bookBian))
            tvAuthor.setText(bookData.authorname + HDApplication.mainActivity.getString(R.string.bian));
        else
            tvAuthor.setText(bookData.authorname + HDApplication.mainActivity.getString(R.string.zhu));
    }

    /**
     * 显示或隐藏封面颜色选择按钮
     * @params showBtn 是否显示
     *
     */
    public static void switchColorPickBtn(boolean showBtn) {
        // The four color-pick buttons live in mainActivity's layout and are always shown or hidden
        // together.
        TextView tvChgBookcoverBg = (TextView) HDApplication.mainActivity.findViewById(R.id.tvChgBookcoverBg);
        TextView tvChgBooknameBg = (TextView) HDApplication.mainActivity.findViewById(R.id.tvChgBooknameBg);
        TextView tvChgBooknameColor = (TextView) HDApplication.mainActivity.findViewById(R.id.tvChgBooknameColor);
        TextView tvChgAuthorColor = (TextView) HDApplication.mainActivity.findViewById(R.id.tvChgAuthorColor);

        if (showBtn) {
            tvChgBookcoverBg.setVisibility(View.VISIBLE);
            tvChgBooknameBg.setVisibility(View.VISIBLE);
            tvChgBooknameColor.setVisibility(View.VISIBLE);
            tvChgAuthorColor.setVisibility(View.VISIBLE);
        } else {
            tvChgBookcoverBg.setVisibility(View.GONE);
            tvChgBooknameBg.setVisibility(View.GONE);
            tvChgBooknameColor.setVisibility(View.GONE);
            tvChgAuthorColor.setVisibility(View.GONE);
        }
    }

    /**
     * 重置封面背景
     */
    public static void resetBookcoverBg() {
        // The cast assumes bookcaseRV uses a LinearLayoutManager. Only positions currently on
        // screen are reset, so off-screen cards are not changed here.
        LinearLayoutManager llm = (LinearLayoutManager) HDApplication.bookcaseRV.getLayoutManager();
        int firstVisibleItemPosition = llm.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = llm.findLastVisibleItemPosition();
        RecyclerView.ViewHolder bookCard;

        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            bookCard = HDApplication.bookcaseRV.findViewHolderForLayoutPosition(i);
            // A position in the visible range may have no bound holder, so null results are
            // skipped before the cast to BookViewHolder.
            if (bookCard != null) {
                ((BookcaseAdapter.BookViewHolder) bookCard).bookCard.setBackgroundColor(Color.BLACK);
            }
        }
    }

    /**
     * 重置书桌
     */
    public static void resetDesk() {
        //隐藏阅读区
        LinearLayout llDeskRead = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llDeskRead);
        // The reading area is hidden before the desk is reloaded.
        llDeskRead.setVisibility(View.GONE);

        //重置书桌
        Data data = new Data();
        // Reloads the desk scenery for the current room id. This method does not clear that id, so
        // it still names the room being viewed.
        data.getDeskGarden(HDApplication.currentBookRoomId);

        //隐藏装饰工具
        FrameLayout flMenuItemsInBookdesk = (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flMenuItemsInBookdesk);
        // Both toolbars end up hidden, so neither decoration tools nor note tools stay visible
        // from the closed book.
        flMenuItemsInBookdesk.setVisibility(View.GONE);

        //隐藏笔记工具
        LinearLayout llNoteToolbar = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llNoteToolbar);
        llNoteToolbar.setVisibility(View.GONE);
    }

    /**
     * 去他书房
     * @Param heId 他的ID
     * @Param heNickname 他的昵称
     * @Param heAvatar 他的头像
     */
    public static void switchToHisRoom(int heId, String heNickname, String heAvatar) {
        // Without the room screen, nothing changes except a prompt to open it.
        if (HDApplication.roomFragmentActivity != null) {
            // Runs before the room id changes, so the desk is reset while the previous room is
            // still current.
            stopReadingTheBook();

            //Room id
            HDApplication.currentBookRoomId = String.valueOf(heId);
            // The nickname and avatar are stored for setRoomToHe, which builds its titles from the
            // nickname.
            HDApplication.currentBookRoomNickname = heNickname;
            HDApplication.currentBookRoomAvatar = heAvatar;

            TextView tvShoucang = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvShoucang);
            boolean isFav = false;
            // The favorite label is chosen by scanning favorites for a matching userId; the scan
            // stops at the first match.
            for (int i = 0; i < HDApplication.favorites.size(); i++) {
                if (HDApplication.favorites.get(i).userId == heId) {
                    isFav = true;
                    break;
                }
            }
            if (isFav)
                tvShoucang.setText("取消收藏");
            else
                tvShoucang.setText("收藏");

            // currentBookRoomId is set by now, so switchRoom loads this user's room, or the user's
            // own room if heId equals uid.
            switchRoom();

            // sendMsgEnter is an instance method, so a throwaway instance is created to post the
            // room-entry record.
            Miscellaneous miscellaneous = new Miscellaneous();
            miscellaneous.sendMsgEnter(heId);
        } else {
            Toast.makeText(HDApplication.hdContext, "请先打开您的书屋", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 选择书屋Tab并切换当前书房
     */
    public static void switchRoom() {
        // Position 1 is the room tab, the same tab that setRoomToMe and setRoomToHe retitle.
        HDApplication.bottomBar.selectTabAtPosition(1);
        switchRoomNoSkip();
    }

    /**
     * 切换到我的书房
     */
    private static void setRoomToMe() {
        // All these views are looked up in roomFragmentActivity, which switchRoomNoSkip has
        // already checked for null.
        TextView tvTitleOfBookcase = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvTitleOfBookcase);
        TextView tvTitleOfBookdesk = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvTitleOfBookdesk);
        TextView tvAddBook = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvAddBook);
        LinearLayout llOthersBookcaseToolbar = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llOthersBookcaseToolbar);
        BottomBarTab roomTab = HDApplication.bottomBar.getTabAtPosition(1);

        tvTitleOfBookcase.setText("我的书橱");
        tvTitleOfBookdesk.setText("我的书桌");
        tvAddBook.setVisibility(View.VISIBLE);
        roomTab.setTitle("我的书屋");
        llOthersBookcaseToolbar.setVisibility(View.GONE);

        Data data = new Data();
        // Loads the desk for the user's own uid, whatever currentBookRoomId holds.
        data.getDeskGarden(HDApplication.uid);
    }

    /**
     * 切换其他人房间
     */
    private static void setRoomToHe() {
        TextView tvTitleOfBookcase = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvTitleOfBookcase);
        TextView tvTitleOfBookdesk = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvTitleOfBookdesk);
        TextView tvAddBook = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvAddBook);
        LinearLayout llOthersBookcaseToolbar = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llOthersBookcaseToolbar);
        BottomBarTab roomTab = HDApplication.bottomBar.getTabAtPosition(1);

        // Titles use at most 8 characters of the nickname. A longer name is cut and given a
        // trailing ellipsis.
        String nickname = HDApplication.currentBookRoomNickname;
        if (HDApplication.currentBookRoomNickname.length() > 8)
            try {
                // substring counts each non-ASCII character as 2, so a name of nine Chinese
                // characters such as "一二三四五六七八九" keeps four of them (weight 8) and becomes
                // "一二三四⋅⋅⋅".
                nickname = substring(HDApplication.currentBookRoomNickname, 8) + "⋅⋅⋅";
            } catch (UnsupportedEncodingException e) {
                // Reached only if UTF-8 is reported as unsupported; the first 9 characters are
                // then kept.
                nickname = HDApplication.currentBookRoomNickname.substring(0, 9) + "⋅⋅⋅";
            }

        tvTitleOfBookcase.setText(nickname + " 的书橱");
        tvTitleOfBookdesk.setText(nickname + " 的书桌");
        tvAddBook.setVisibility(View.GONE);
        roomTab.setTitle("他的书屋");
        llOthersBookcaseToolbar.setVisibility(View.VISIBLE);

        Data data = new Data();
        data.getDeskGarden(HDApplication.currentBookRoomId);
    }

    /**
     * 切换当前书房而没有选择Tab
     */
    public static void switchRoomNoSkip() {
        // Without the room screen, the whole switch is skipped.
        if (HDApplication.roomFragmentActivity != null) {
            // The desk is cleared below, so no book stays open across the switch.
            HDApplication.currentBookId = null;
            //刷新书籍
            TextView emptyBookcaseTip = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvNoBookTip);
            //是否有当前书房
            if (HDApplication.currentBookRoomId != null) {
                // When a room id is set, the bookcase list is shown and the no-books tip hidden.
                emptyBookcaseTip.setVisibility(View.GONE);
                HDApplication.bookcaseRV.setVisibility(View.VISIBLE);
                // The room id is compared with the user's uid to decide which titles, add-book
                // button and toolbar apply.
                if (HDApplication.currentBookRoomId.equals(HDApplication.uid)) {
                    //我的房间
                    setRoomToMe();
                } else {
                    //他的房间
                    setRoomToHe();
                }
                //清空所有
                resetDesk();
                // Books are requested after resetDesk, so the bookcase is refilled for the room
                // just selected.
                Data data = new Data();
                data.getMyBooks(HDApplication.currentBookRoomId);
            } else {
                // A null room id is treated as logged out: own-room labels are shown and the
                // bookcase is emptied.
                setRoomToMe();
                emptyBookcaseTip.setVisibility(View.VISIBLE);
                // The list is cleared and the adapter notified before the view is hidden, so no
                // old books remain when it is shown again.
                HDApplication.booksForBookcase.clear();
                HDApplication.bookcaseRV.getAdapter().notifyDataSetChanged();
                HDApplication.bookcaseRV.setVisibility(View.GONE);
                //清空所有
                resetDesk();
                Toast.makeText(HDApplication.hdContext, "登录后才能看到书籍", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * 显示他人书屋转动图标
     */
    public static void showOthersToolbarLoading() {
        // Hides the other-room toolbar and shows a spinner in its place; hideOthersToolbarLoading
        // reverses both changes.
        LinearLayout llOthersBookcaseToolbar = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llOthersBookcaseToolbar);
        ImageView ivOthersActionLoading = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivOthersActionLoading);

        llOthersBookcaseToolbar.setVisibility(View.GONE);
        ivOthersActionLoading.setVisibility(View.VISIBLE);
    }

    /*
     * 隐藏他人书屋转动图标
     */
    public static void hideOthersToolbarLoading() {
        LinearLayout llOthersBookcaseToolbar = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llOthersBookcaseToolbar);
        ImageView ivOthersActionLoading = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivOthersActionLoading);

        llOthersBookcaseToolbar.setVisibility(View.VISIBLE);
        ivOthersActionLoading.setVisibility(View.GONE);
    }

    /**
     * 显示宣纸详细信息Panel
     */
    public static void showDsDetailPanel() {
        // This method brings back the wallet and the link to the list and hides the list itself.
        // hideDsDetailPanel does the opposite with the same three views in meFragmentActivity.
        LinearLayout llWallet = (LinearLayout) HDApplication.meFragmentActivity.findViewById(R.id.llWallet);
        FrameLayout flDsList = (FrameLayout) HDApplication.meFragmentActivity.findViewById(R.id.flDsList);
        TextView tvViewDsList = (TextView) HDApplication.meFragmentActivity.findViewById(R.id.tvViewDsList);

        llWallet.setVisibility(View.VISIBLE);
        tvViewDsList.setVisibility(View.VISIBLE);
        flDsList.setVisibility(View.GONE);
    }

    /**
     * 隐藏宣纸详细信息Panel
     */
    public static void hideDsDetailPanel() {
        LinearLayout llWallet = (LinearLayout) HDApplication.meFragmentActivity.findViewById(R.id.llWallet);
        FrameLayout flDsList = (FrameLayout) HDApplication.meFragmentActivity.findViewById(R.id.flDsList);
        TextView tvViewDsList = (TextView) HDApplication.meFragmentActivity.findViewById(R.id.tvViewDsList);

        llWallet.setVisibility(View.GONE);
        tvViewDsList.setVisibility(View.GONE);
        flDsList.setVisibility(View.VISIBLE);
    }

    /*
     * 日期位置Tip翻译器
     * 声明的变量过多是为了减少下面转译代码量
     */
    public static String dateTimeTipTranslater(String dtStr) {
        // The result is a short time label. s stays null and null is returned if parsing fails at
        // any step, for example when the input has no space or too few fields.
        String s = null;

        try {
            Date now = new Date(); //得到系统当前时间
            // Now is formatted in the same "MM/dd/yy HH:mm:ss" layout that dtStr is expected to
            // use, so both strings split the same way.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
            String nowStr = sdf.format(now); //当前时间字符串格式

            // Splitting on a single space gives the date and the time. The date then splits on "/"
            // into month, day and year, and the time on ":" into hour, minute and seconds.
            String[] dtArr = dtStr.split(" ");
            String[] nowArr =  nowStr.split(" ");
            String[] dtMDYArr = dtArr[0].split("/");
            String[] nowMDYArr = nowArr[0].split("/");
            String[] dtHMArr = dtArr[1].split(":");
            String[] nowHMArr = nowArr[1].split(":");
            String dtY = dtMDYArr[2];
            String dtM = dtMDYArr[0];
            String dtD = dtMDYArr[1];
            String dtH = dtHMArr[0];
            String dtMin = dtHMArr[1];
            String nowY = nowMDYArr[2];
            String nowM = nowMDYArr[0];
            String nowD = nowMDYArr[1];
            String nowH = nowHMArr[0];
            String nowMin = nowHMArr[1];

            boolean showYear = true;
            // Single-digit parts are zero-padded, so "3" and "03" compare equal and print the same
            // way.
            if (dtY.length() < 2) dtY = "0" + dtY;
            if (nowY.length() < 2) nowY = "0" + nowY;
            // The year is shown only when the two years differ.
            if (dtY.equals(nowY)) showYear = false;

            if (dtH.length() < 2) dtH = "0" + dtH;
            if (dtMin.length() < 2) dtMin = "0" + dtMin;
            // The label starts as hour:minute; for example "3/15/24 9:5:00" gives "09:05".
            s = dtH + ":" + dtMin;

            //不是今天则加上月日，不是今年再加上年
            if (dtM.length() < 2) dtM = "0" + dtM;
            if (nowM.length() < 2) nowM = "0" + nowM;
            if (dtD.length() < 2) dtD = "0" + dtD;
            if (nowD.length() < 2) nowD = "0" + nowD;

            // A date with today's month and day in this year shows only the time. Any other day
            // this year adds month and day, and another year adds the year too; with now at
            // 03/15/24, "01/02/23 09:05:00" gives "23年01月02日 09:05".
            if (showYear || !(dtM.equals(nowM) && dtD.equals(nowD))) {
                String mdStr = dtM + "月" + dtD + "日";
                if (showYear) {
                    s = dtY + "年" + mdStr + " " + s;
                } else {
                    s = mdStr + " " + s;
                }
            }

            return s;
        } catch (Exception e) {
            s = null;
        }
        return s;
    }

    /*
     * 获取从date2到date1相差多少小时
     */
    static int getDiffHoursToNow(String date1Str, String date2Str) {
        // -1 is returned when either string fails to parse.
        int i = -1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
            Date date1 = sdf.parse(date1Str);
            Date date2 = sdf.parse(date2Str);
            //date1减去date2的差的绝对值 时间单位：ms
            long difference = Math.abs(date1.getTime() - date2.getTime());
            // The absolute difference is truncated to whole hours, so argument order does not
            // matter; 10:00:00 and 12:59:59 on the same day give 2.
            int hours = (int) (difference / (3600 * 1000));
            return hours;
        } catch (Exception e) {}
        return i;
    }

    /*
     * 比较时间大小 dateStr1晚于dateStr2返回1，早于返回-1，相同返回0
     */
    public int compareDate(String dateStr1, String dateStr2) {
        // A parse failure returns 0, the same value as for equal times.
        int i = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
            Date date1 = sdf.parse(dateStr1);
            Date date2 = sdf.parse(dateStr2);
            //date1减去date2的差 时间单位：ms
            long difference = date1.getTime() - date2.getTime();
            // Maps the millisecond difference to its sign: 1, -1 or 0.
            i = (difference > 0) ? 1 : ((difference < 0) ? -1 : 0);
        } catch (Exception e) {}
        return i;
    }

    /*
     * 判断是否是中文
     */
    private static boolean isChineseChar(char c) {
        try {
            // Any character whose UTF-8 form is longer than one byte counts, so every non-ASCII
            // character is treated as wide, not only Chinese ones.
            return String.valueOf(c).getBytes("UTF-8").length > 1;
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /*
     * 按字节数截取字符串，中文字符每个多占一个计数
     */
    private static String substring(String orignal, int count) throws UnsupportedEncodingException {
        // 原始字符不为null，也不是空字符串
        if (orignal != null && !"".equals(orignal)) {
            // Null or empty input is returned unchanged. Trimming happens only when count is
            // positive and smaller than the string's UTF-8 byte length; otherwise the string comes
            // back as is.
            orignal = new String(orignal.getBytes(), "UTF-8");
            // 要截取的字节数大于0，且小于原始字符串的字节数
            if (count > 0 && count < orignal.getBytes("UTF-8").length) {
                StringBuffer buff = new StringBuffer();
                char c;
                // count drops by one for each wide character, so the loop ends sooner. With count
                // 8 and "ab一二三四五六", the loop keeps "ab一二三" (weight 2 + 6 = 8) and stops when i
                // reaches the reduced count of 5.
                for (int i = 0; i < count; i++) {
                    System.out.println(count);
                    c = orignal.charAt(i);
                    buff.append(c);
                    if (isChineseChar(c)) {
                        // 遇到中文汉字，截取字节总数减1
                        --count;
                    }
                }
                orignal = new String(buff.toString().getBytes(), "UTF-8");
            }
        }
        return orignal;
    }


    /**
     * 显示消息即时对话 中大图
     */
    public static void showMsgImgBig(String imgName) {
        // Hides the message list and the bottom bar so the full-size image has the screen; this
        // method does not restore them.
        HDApplication.msgRV.setVisibility(View.GONE);
        HDApplication.bottomBar.setVisibility(View.GONE);
        ImageView ivMsgImgBig = (ImageView) HDApplication.msgFragmentActivity.findViewById(R.id.ivMsgImgBig);
        // The URL is the server URL from resources plus the Home/getLyImg path, with imgName as
        // the query value. Glide loads it asynchronously into the view.
        Glide.with(HDApplication.hdContext).load(HDApplication.mainActivity.getString(R.string.url) + "Home/getLyImg?lyImgName=" + imgName).into(ivMsgImgBig);
        ivMsgImgBig.setVisibility(View.VISIBLE);
    }

    /**
     * 显示消息类型Imgage
     * 消息类型，C：内容，K：知识点，E：用户经历，A：分析，G：个人收获，T：文字，S：个人分刊（盖), ?: 有未知图片
     */
    public static void setNoteTypeImg(String type, ImageView iv) {
        // A switch on a null String throws NullPointerException, so type must not be null.
        switch (type)
        {
            case "C":
                //内容
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_c).into(iv);
                break;
            case "K":
                //知识点
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_k).into(iv);
                break;
            case "E":
                //用户经历
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_e).into(iv);
                break;
            case "A":
                //分析
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_a).into(iv);
                break;
            case "G":
                //个人收获
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_g).into(iv);
                break;
            case "?":
                //未知
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_question_mark).into(iv);
                break;
            case "S":
                //个人分刊
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_s).into(iv);
                break;
            case "T":
                //文字
                Glide.with(HDApplication.hdContext).load(R.drawable.ic_t).into(iv);
                break;
            // Any other code leaves the ImageView showing whatever it showed before.
            default:
                break;
        }
    }

    /**
     * 添加我的进入该房间记录，或更新Time为当前时间
     */
    private void sendMsgEnter(int heId) {
        //添加至服务器
        HashMap<String, String> dm = new HashMap<String, String>();
        // The map names the message model and the save-message operation through string resources.
        dm.put(HDApplication.mainActivity.getString(R.string.server_index_model_tag), HDApplication.mainActivity.getString(R.string.server_index_model_msg));
        dm.put(HDApplication.mainActivity.getString(R.string.server_index_tag_operation_type), HDApplication.mainActivity.getString(R.string.server_msg_operation_tag_save_msg));
        // A room-entry record: the server adds a new one or updates its time.
        dm.put("msgType", String.valueOf(HDApplication.msgEnter)); //1:进入房间
        dm.put("meId", HDApplication.uid); //发出者ID 我
        dm.put("heId", String.valueOf(heId)); //接收者ID 他

        // Uses the same two-layer encoding as showNoteToolbar: the map is serialized and
        // encrypted, then wrapped as the action parameter.
        String dataStr = AccessNetwork.getPostDataString(dm);
        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
        HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
        dataMapPostParam.put(HDApplication.mainActivity.getString(R.string.server_index_action_param_name), encrptDataStr);
        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);

        //保存进入房间记录
        SaveMsgEnterAccessNetwork saveMsgEnterAccessNetwork = new SaveMsgEnterAccessNetwork();
        // Posted asynchronously; switchToHisRoom does not wait for the reply.
        saveMsgEnterAccessNetwork.execute(HDApplication.mainActivity.getString(R.string.url), postParamStr);
    }

    /*
     * 向服务器请求添加默认书页（文档类书籍专用）的异步访问网络类
     */
    private static class SaveNullPageAccessNetwork extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread. params[0] is the URL and params[1] the encoded body passed
            // to execute.
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // A null or empty string means the server gave no reply.
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    // The reply must parse into a map with a "result" key. A missing key throws,
                    // and the catch below reports the failure.
                    if (hm.get("result").equals("success")) {
                        // the new page is read back, so notes are saved on it
                        Data d = new Data();
                        d.getNewestPage(HDApplication.currentBookId);
                        //添加成功后显示笔记工具条
                        showNoteToolbarCodeSnippet();
                    } else {
                        // The failure message includes the server's "msg" value from the parsed
                        // reply.
                        Toast.makeText(HDApplication.hdContext, "添加默认书页出错，请稍后重试\n" + hm.get("msg"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(HDApplication.hdContext, "添加默认书页出错，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
     * 向服务器请求保存我的进入该房间记录，或更新Time为当前时间
     */
    private class SaveMsgEnterAccessNetwork extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread with the URL and encoded body from sendMsgEnter as params[0]
            // and params[1].
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                try {
                    result.equals("");
                } catch (Exception e) {}
            }
        }
    }


}
