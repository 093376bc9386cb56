/*
 * Renders the desk menu as a RecyclerView list built from the shared HDApplication.DeskMenuItems
 * list. For each entry, its numeric type decides whether its text shows and what a tap does. The
 * adapter keeps no state of its own. It reads the book and room context from static HDApplication
 * fields (current book id, page id, book type, room owner id and the logged-in uid) and works
 * through views looked up in HDApplication.roomFragmentActivity, so those fields must be set
 * before binding or tapping. Page turns go through Data; the notes, new-page and edit-book entries
 * call Miscellaneous.hiddenMyRoom and then reveal a container in the room activity.
 */
package com.example.zb.hongdu.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.activity.RoomFragment;
import com.example.zb.hongdu.common.Data;
import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.model.Book;
import com.example.zb.hongdu.model.DeskMenuItem;
import com.example.zb.hongdu.tool.CheckLogin;

/**
 * The item count and the contents both come straight from HDApplication.DeskMenuItems, so after
 * that list changes the RecyclerView only sees it once the adapter is notified.
 */
public class DeskMenuItemAdapter extends RecyclerView.Adapter<DeskMenuItemAdapter.DeskMenuItemViewHolder>{
    @Override
    public DeskMenuItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself; the parent is
        // still passed so the card's layout params are resolved against it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_of_desk_menu_item, viewGroup, false);
        return new DeskMenuItemAdapter.DeskMenuItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DeskMenuItemViewHolder deskMenuItemViewHolder, int position) {
        // The entry is re-read from the shared list on every bind, so position must be a valid
        // index into HDApplication.DeskMenuItems at that moment.
        final DeskMenuItem data = HDApplication.DeskMenuItems.get(position);
        deskMenuItemViewHolder.tvTextOfDeskMenuItem.setText(data.text);
        // Holders are recycled, so a holder that an earlier bind set to GONE would stay hidden
        // without this reset; the prev/next branches rely on it because they never set VISIBLE
        // themselves.
        deskMenuItemViewHolder.tvTextOfDeskMenuItem.setVisibility(View.VISIBLE);
        // Types 0 to 5 each get their own visibility rule and listener; any other type shows its
        // text with no tap action.
        switch (data.type) {
            case 0:  // 返回上一页
                // A currentBookType of 1 hides page navigation entirely; every other book type
                // gets the previous-page button.
                if (HDApplication.currentBookType == 1) {
                    deskMenuItemViewHolder.tvTextOfDeskMenuItem.setVisibility(View.GONE);
                } else {
                    // Publishing the view in HDApplication.tvPrevPage lets code outside this
                    // adapter reach the same button; the tap makes it unclickable before asking
                    // Data for the page, so further taps cannot start a second request.
                    HDApplication.tvPrevPage = deskMenuItemViewHolder.tvTextOfDeskMenuItem;
                    deskMenuItemViewHolder.tvTextOfDeskMenuItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deskMenuItemViewHolder.tvTextOfDeskMenuItem.setClickable(false);
                            Data data = new Data();
                            // The boolean selects the direction: false here asks for the page
                            // before HDApplication.currentPageId in the current book, and the
                            // next-page entry passes true.
                            data.getNextOrPrevPage(HDApplication.currentBookId, HDApplication.currentPageId, false);
                        }
                    });
                }
                break;
            case 1:  // 进入下一页
                if (HDApplication.currentBookType == 1) {
                    deskMenuItemViewHolder.tvTextOfDeskMenuItem.setVisibility(View.GONE);
                } else {
                    // Same pattern as the previous-page entry, but the view is published in
                    // HDApplication.tvNextPage.
                    HDApplication.tvNextPage = deskMenuItemViewHolder.tvTextOfDeskMenuItem;
                    deskMenuItemViewHolder.tvTextOfDeskMenuItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            deskMenuItemViewHolder.tvTextOfDeskMenuItem.setClickable(false);
                            Data data = new Data();
                            data.getNextOrPrevPage(HDApplication.currentBookId, HDApplication.currentPageId, true);
                        }
                    });
                }
                break;
            case 2:  // 显示笔记工具栏
                // The entry is hidden only when a room owner id is set and differs from the
                // logged-in uid; a null room id counts as the user's own room. Example: room id 9
                // with uid 7 hides it, room id 7 with uid 7 shows it. The listener below is
                // attached in both cases.
                if (HDApplication.currentBookRoomId != null && !HDApplication.currentBookRoomId.equals(HDApplication.uid)) {
                    deskMenuItemViewHolder.tvTextOfDeskMenuItem.setVisibility(View.GONE);
                } else {
                    deskMenuItemViewHolder.tvTextOfDeskMenuItem.setVisibility(View.VISIBLE);
                }
                deskMenuItemViewHolder.tvTextOfDeskMenuItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opening the note toolbar is left entirely to
                        // Miscellaneous.showNoteToolbar.
                        Miscellaneous.showNoteToolbar();
                    }
                });
                break;
            case 3:  //当前书的所有笔记
                deskMenuItemViewHolder.tvTextOfDeskMenuItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tip text and the notes panel are made visible before the fetch
                        // starts, and only then does Data.getNotesOfCurrentBook run with the
                        // current book id.
                        TextView tvTipReadNotsForABook = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvTipReadNotsForABook);
                        tvTipReadNotsForABook.setText(HDApplication.mainActivity.getString(R.string.reading_notes_data));
                        tvTipReadNotsForABook.setVisibility(View.VISIBLE);
                        LinearLayout llBrowseNotesOfABook = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llBrowseNotesOfABook);
                        llBrowseNotesOfABook.setVisibility(View.VISIBLE);
                        Miscellaneous.hiddenMyRoom();
                        Data d = new Data();
                        d.getNotesOfCurrentBook(HDApplication.currentBookId);
                    }
                });
                break;
            case 4:  //新建页
                // The new-page entry combines both gates: book type 1 hides it outright, and
                // otherwise it is shown only in the user's own room, by the same owner test as the
                // note entry.
                if (HDApplication.currentBookType == 1) {
                    deskMenuItemViewHolder.tvTextOfDeskMenuItem.setVisibility(View.GONE);
                } else {
                    //当前查看的窗口不是自己的书架..
                    if (HDApplication.currentBookRoomId != null && !HDApplication.currentBookRoomId.equals(HDApplication.uid)) {
                        deskMenuItemViewHolder.tvTextOfDeskMenuItem.setVisibility(View.GONE);
                    } else {
                        deskMenuItemViewHolder.tvTextOfDeskMenuItem.setVisibility(View.VISIBLE);
                    }
                    deskMenuItemViewHolder.tvTextOfDeskMenuItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only a logged-in user reaches the form; otherwise only a long toast
                            // appears and nothing else changes.
                            if (CheckLogin.hasLogined()) {
                                // Clearing tmpImgName and reloading the placeholder drawable into
                                // the upload slot resets the new-page form, so no image from an
                                // earlier use shows up in it.
                                HDApplication.tmpImgName = null;
                                FrameLayout flPageNewContainer = (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flPageNewContainer);
                                ImageView ivUploadNewPage =
                                        (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivUploadNewPage);
                                Glide.with(HDApplication.roomFragmentActivity)
                                        .load(R.drawable.upload_page)
                                        .into(ivUploadNewPage);
                                Miscellaneous.hiddenMyRoom();
                                flPageNewContainer.setVisibility(View.VISIBLE);
                            } else {
                                //未登录
                                Toast.makeText(HDApplication.hdContext, "登录后才能添加新页，请到 我的资料 登录", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                break;

            case 5:  //修改书籍
                // Same ownership rule as the note-toolbar entry: it is hidden only when another
                // user's room is being viewed.
                if (HDApplication.currentBookRoomId != null && !HDApplication.currentBookRoomId.equals(HDApplication.uid)) {
                    //当前查看的窗口不是自己的书架..
                    deskMenuItemViewHolder.tvTextOfDeskMenuItem.setVisibility(View.GONE);
                } else {
                    deskMenuItemViewHolder.tvTextOfDeskMenuItem.setVisibility(View.VISIBLE);
                }

                deskMenuItemViewHolder.tvTextOfDeskMenuItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (CheckLogin.hasLogined()) {
                            // Any exception inside this block is swallowed, for example a book id
                            // that Integer.valueOf cannot parse or a cast on a missing view. The
                            // form then stays closed and no message is shown.
                            try {
                                // 判断当前书籍是否正确对接
                                HDApplication.isAddNewBook = false;
                                // Every form view is looked up in the room activity on each tap,
                                // so that activity's layout must contain all of these ids.
                                FragmentActivity rf = HDApplication.roomFragmentActivity;
                                FrameLayout flBookNewContainer = (FrameLayout) rf.findViewById(R.id.flBookNewContainer);
                                EditText etBooknameInNewBook = (EditText) rf.findViewById(R.id.etBooknameInNewBook);
                                EditText etAuthorInNewBook = (EditText) rf.findViewById(R.id.etAuthorInNewBook);
                                RadioGroup rgBianOrZhuInNewBook = (RadioGroup) rf.findViewById(R.id.rgBianOrZhuInNewBook);
                                AppCompatRadioButton rbZhuInNewBook = (AppCompatRadioButton) rf.findViewById(R.id.rbZhuInNewBook);
                                AppCompatRadioButton rbBianInNewBook = (AppCompatRadioButton) rf.findViewById(R.id.rbBianInNewBook);
                                TextView tvUseDefaultBookcover = (TextView) rf.findViewById(R.id.tvUseDefaultBookcover);
                                FrameLayout flBookCoverInAdd = (FrameLayout) rf.findViewById(R.id.flBookCoverInAdd);
                                ImageView ivUploadBookcover = (ImageView) rf.findViewById(R.id.ivUploadBookcover);
                                FrameLayout flDefaultBookcoverInAdd = (FrameLayout) rf.findViewById(R.id.flDefaultBookcoverInAdd);
                                TextView tvNameOfBookInAdd = (TextView) rf.findViewById(R.id.tvNameOfBookInAdd);
                                TextView tvAuthorNameOfBookInAdd = (TextView) rf.findViewById(R.id.tvAuthorNameOfBookInAdd);
                                // 从book数组中取出数据
                                Book currentBook = null;
                                // The current book id is converted to an int so it can be compared
                                // with each cached Book's bookId.
                                int bookId = Integer.valueOf(HDApplication.currentBookId);
                                Book tmpBook;
                                // Linear search of HDApplication.booksForBookcase in which the
                                // first match wins. If no book matches, currentBook stays null and
                                // the else branch shows a short toast instead of the form.
                                for(int m = 0; m < HDApplication.booksForBookcase.size(); m++){
                                    tmpBook = HDApplication.booksForBookcase.get(m);
                                    if(tmpBook.bookId == bookId){
                                        currentBook = HDApplication.booksForBookcase.get(m);
                                        break;
                                    }
                                }
                                if (currentBook != null) {
                                    etBooknameInNewBook.setText(currentBook.bookname);
                                    etAuthorInNewBook.setText(currentBook.authorname);
                                    // bookBian selects 编; null or any other value falls back to 著.
                                    if (currentBook.bookBianOrZhu != null && currentBook.bookBianOrZhu.equals(HDApplication.bookBian)) {
                                        rbBianInNewBook.setChecked(true);
                                    } else {
                                        rbZhuInNewBook.setChecked(true);
                                    }

                                    // Custom-cover path: it shows the uploaded-cover frame, hides
                                    // the generated cover and the radio group, and switches the
                                    // colour pickers off. It then loads the existing cover from
                                    // the server URL built from R.string.url plus
                                    // Home/getBookcover and the cover name.
                                    if (currentBook.bookType == 0) { //若是自定义封面
                                        HDApplication.isUsingDefaultBookcover = false; //true表示是自带封面，false表示用自定义封面
                                        tvUseDefaultBookcover.setText(HDApplication.mainActivity.getString(R.string.use_default_bookcover));
                                        flBookCoverInAdd.setVisibility(View.VISIBLE);
                                        flDefaultBookcoverInAdd.setVisibility(View.GONE);
                                        rgBianOrZhuInNewBook.setVisibility(View.GONE);
                                        Miscellaneous.switchColorPickBtn(false);
                                        //加载封面图片 to ivUploadBookcover
                                        Glide.with(HDApplication.roomFragmentActivity)
                                                .load(HDApplication.mainActivity.getString(R.string.url) + "Home/getBookcover?bookcoverName=" + currentBook.bookcover)
                                                .into(ivUploadBookcover);
                                        // The existing cover name is kept in tmpImgName here,
                                        // whereas the default-cover branch clears it to null.
                                        HDApplication.tmpImgName = currentBook.bookcover;
                                    } else { //若是自带封面非0
                                        HDApplication.isUsingDefaultBookcover = true; //true表示是自带封面，false表示用自定义封面
                                        // Default-cover path: it puts the placeholder into the
                                        // upload slot, shows the generated cover and radio group,
                                        // and switches the colour pickers on. It passes the book's
                                        // four stored colours to RoomFragment before
                                        // Miscellaneous.setDefaultBookcover fills the preview with
                                        // the book's name and author views.
                                        tvUseDefaultBookcover.setText(HDApplication.mainActivity.getString(R.string.not_use_default_bookcover));
                                        Glide.with(HDApplication.roomFragmentActivity)
                                                .load(R.drawable.upload_bookcover)
                                                .into(ivUploadBookcover);
                                        flBookCoverInAdd.setVisibility(View.GONE);
                                        flDefaultBookcoverInAdd.setVisibility(View.VISIBLE);
                                        rgBianOrZhuInNewBook.setVisibility(View.VISIBLE);
                                        if (currentBook.bookBianOrZhu != null && currentBook.bookBianOrZhu.equals(HDApplication.bookBian)) {
                                            rbBianInNewBook.setChecked(true);
                                        } else {
                                            rbZhuInNewBook.setChecked(true);
                                        }
                                        Miscellaneous.switchColorPickBtn(true);
                                        RoomFragment.setColorFields(currentBook.bookCoverBg, currentBook.bookNameBg, currentBook.bookNameColor, currentBook.authorNameColor);
                                        Miscellaneous.setDefaultBookcover(currentBook, flDefaultBookcoverInAdd, tvNameOfBookInAdd, tvAuthorNameOfBookInAdd);
                                        HDApplication.tmpImgName = null;
                                    }
                                    // This is reached only when a matching book was found. The
                                    // room is hidden first and then the filled-in form is shown.
                                    Miscellaneous.hiddenMyRoom();
                                    flBookNewContainer.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(HDApplication.hdContext, "未取得书籍数据", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                //do nothing
                            }
                        } else {
                            Toast.makeText(HDApplication.hdContext, "登录后才能修改书籍，请到 我的资料 登录", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
            default:
                // Text only: a listener left by the entry this holder showed before is dropped.
                deskMenuItemViewHolder.tvTextOfDeskMenuItem.setOnClickListener(null);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The count is read live from the shared list, so it always matches what onBindViewHolder
        // indexes into.
        return HDApplication.DeskMenuItems.size();
    }

    /**
     * The holder caches the card and its text view once per inflated view, so binds avoid repeated
     * findViewById calls.
     */
    public class DeskMenuItemViewHolder extends RecyclerView.ViewHolder {
        public CardView cvDeskMenuItem;
        public TextView tvTextOfDeskMenuItem;

        public DeskMenuItemViewHolder(View itemView) {
            super(itemView);
            cvDeskMenuItem = (CardView) itemView.findViewById(R.id.cvDeskMenuItem);
            tvTextOfDeskMenuItem = (TextView) itemView.findViewById(R.id.tvTextOfDeskMenuItem);
        }
    }
}
