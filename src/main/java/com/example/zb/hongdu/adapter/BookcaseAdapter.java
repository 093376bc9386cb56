/*
 * Shows the books of the shared HDApplication.booksForBookcase list as cards and handles taps and
 * long presses on them. Books of type 0 get a cover fetched from the server through Glide. Every
 * other type gets a drawn default cover. Each book's bookcoverLoaded flag lets the last finished
 * load trigger Highlight.resetBookBgInBookcase. A tap opens the book on the desk, or stops reading
 * if it is already open. A long press lets the room owner delete the book with an encrypted POST,
 * sent by an AsyncTask, and the book list is reloaded after a success reply. All state is shared
 * through static fields of HDApplication.
 */
package com.example.zb.hongdu.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.common.Data;
import com.example.zb.hongdu.common.DeskGarden;
import com.example.zb.hongdu.common.Highlight;
import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.model.Book;
import com.example.zb.hongdu.tool.AccessNetwork;
import com.example.zb.hongdu.tool.CheckLogin;
import com.example.zb.hongdu.tool.Cryptography_Android;
import com.example.zb.hongdu.tool.DeleteDialog;

import java.util.HashMap;

/**
 * Keeps no item data of its own: the count and every bound card are read from
 * HDApplication.booksForBookcase when RecyclerView asks, so they follow whatever that list holds
 * at that moment.
 */
public class BookcaseAdapter extends RecyclerView.Adapter<BookcaseAdapter.BookViewHolder>{

    public BookcaseAdapter(){

    }

    /**
     * Holds one book card; bookPos travels with the recycled holder, not with the book it
     * currently shows.
     */
    public class BookViewHolder extends RecyclerView.ViewHolder{
        public CardView bookCard;
        public ImageView ivBookcoverInBookcase;
        FrameLayout flDefaultBookcoverInBookcase;
        TextView tvNameOfBookInBookcase;
        TextView tvAuthorNameOfBookInBookcase;

        public int bookPos;
        // The cover load started at the last bind, kept so the next bind can cancel it.
        SimpleTarget<Bitmap> coverTarget;

        public BookViewHolder(View itemView) {
            super(itemView);
            bookCard = (CardView) itemView.findViewById(R.id.cvBookInBookcase);
            ivBookcoverInBookcase = (ImageView) itemView.findViewById(R.id.ivBookcoverInBookcase);
            flDefaultBookcoverInBookcase = (FrameLayout) itemView.findViewById(R.id.flDefaultBookcoverInBookcase);
            tvNameOfBookInBookcase = (TextView) itemView.findViewById(R.id.tvNameOfBookInBookcase);
            tvAuthorNameOfBookInBookcase = (TextView) itemView.findViewById(R.id.tvAuthorNameOfBookInBookcase);

            // -1 marks a holder that has not been bound yet; onBindViewHolder overwrites it with
            // the adapter position.
            bookPos = -1;
        }
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated with attachToRoot false because RecyclerView adds the view to the
        // parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_of_bookcover,parent,false);
        BookViewHolder bvh = new BookViewHolder(v);
        return bvh;
    }

    @Override
    public void onBindViewHolder(final BookViewHolder holder, final int position) {

        // The position comes from RecyclerView and must lie below the size getItemCount reported
        // for the same list.
        final Book bookData = HDApplication.booksForBookcase.get(position);
        holder.bookPos = position;
        // A cover load still running for the book this card showed before is cancelled, so it
        // cannot land on the book shown now.
        if(holder.coverTarget!=null){
            Glide.clear(holder.coverTarget);
        }
        // The card stays hidden until its cover is settled, so a recycled card does not briefly
        // show the cover of its previous book. Both branches below make it visible again.
        holder.bookCard.setVisibility(View.INVISIBLE);
        //设置封皮
        if(bookData.bookType==0){
            // The loading indicator belongs to the room activity and is shared by all cards. Each
            // type-0 bind shows it, and any finished load in onResourceReady hides it again.
            final ImageView ivBookcaseLoading = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivBookcaseLoading);
            ivBookcaseLoading.setVisibility(View.VISIBLE);
            // Clearing the flag makes the all-loaded scan below wait for this book's load to
            // finish.
            HDApplication.booksForBookcase.get(position).bookcoverLoaded = false;
            //得到书籍的封皮
            holder.coverTarget = Glide.with(HDApplication.hdContext)
                    .load(HDApplication.mainActivity.getString(R.string.url)+"Home/getBookcover?bookcoverName="
                            +bookData.bookcover)
                    .asBitmap()
                    .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            holder.ivBookcoverInBookcase.setImageBitmap(resource);
                            // The bound book is marked: the list may have been replaced while the
                            // load ran.
                            bookData.bookcoverLoaded = true;
                            holder.ivBookcoverInBookcase.setVisibility(View.VISIBLE);
                            holder.flDefaultBookcoverInBookcase.setVisibility(View.GONE);
                            holder.bookCard.setVisibility(View.VISIBLE);
                            // Example: with three books flagged true, false, true, the scan stops
                            // at index 1 and no reset happens. Only the load that leaves no false
                            // flag calls the reset.
                            boolean allCoverLoaded=true;
                            //所有封皮都加载完后，重设书籍的背景颜色
                            for(int i=0;i<HDApplication.booksForBookcase.size();i++){
                                if(HDApplication.booksForBookcase.get(i).bookcoverLoaded==false){
                                    allCoverLoaded=false;
                                    break;
                                }
                            }
                            if(allCoverLoaded){
                                Highlight.resetBookBgInBookcase();
                            }
                            ivBookcaseLoading.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // A cover that can't be had is finished like a loaded one, then drawn
                            // as this book's default cover in its place.
                            onResourceReady(null, null);
                            // onResourceReady has just shown the image view with a null bitmap;
                            // hiding it here lets the default cover set up next take its place.
                            holder.ivBookcoverInBookcase.setVisibility(View.GONE);
                            Miscellaneous.setDefaultBookcover(bookData, holder.flDefaultBookcoverInBookcase,
                                    holder.tvNameOfBookInBookcase, holder.tvAuthorNameOfBookInBookcase);
                            holder.flDefaultBookcoverInBookcase.setVisibility(View.VISIBLE);
                        }
                    });
        }else{
            // Resource 0 clears any bitmap left in a recycled holder from an earlier type-0 book.
            holder.ivBookcoverInBookcase.setImageResource(0);
            holder.ivBookcoverInBookcase.setVisibility(View.GONE);
            Miscellaneous.setDefaultBookcover(
                    bookData,
                    holder.flDefaultBookcoverInBookcase,
                    holder.tvNameOfBookInBookcase,
                    holder.tvAuthorNameOfBookInBookcase);
            holder.flDefaultBookcoverInBookcase.setVisibility(View.VISIBLE);
            holder.bookCard.setVisibility(View.VISIBLE);
        }
        //设置最近一次阅读过书籍的背景颜色
        if( HDApplication.currentBookId!=null && Integer.parseInt(HDApplication.currentBookId)==bookData.bookId){
            holder.bookCard.setBackgroundColor(Color.YELLOW);
        }else{
            holder.bookCard.setBackgroundColor(Color.BLACK);
        }

        //设置点击的监听器和响应
        holder.ivBookcoverInBookcase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the open book's card stops reading; any other card opens its book.
                if(!String.valueOf(bookData.bookId).equals(HDApplication.currentBookId)){
                    readingTheBook(holder,bookData);
                }else{
                    Miscellaneous.stopReadingTheBook();
                }
            }
        });
        holder.flDefaultBookcoverInBookcase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!String.valueOf(bookData.bookId).equals(HDApplication.currentBookId)){
                    readingTheBook(holder,bookData);
                }else{
                    Miscellaneous.stopReadingTheBook();
                }
            }
        });
        holder.ivBookcoverInBookcase.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press that offers the deletion is consumed, so no click follows behind
                // the dialog; elsewhere it goes on to the click listener.
                showDeleteBookDialog(bookData.bookId);
                return HDApplication.currentBookRoomId.equals(HDApplication.uid);
            }
        });
        holder.flDefaultBookcoverInBookcase.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteBookDialog(bookData.bookId);
                return HDApplication.currentBookRoomId.equals(HDApplication.uid);
            }
        });
    }

    @Override
    public int getItemCount() {
        // With a null list, or any exception thrown while reading its size, the adapter reports 0
        // items.
        int result=0;
        try{
            if(HDApplication.booksForBookcase!=null){
                result=HDApplication.booksForBookcase.size();
            }
        }catch(Exception e){

        }
        return result;
    }

    /**
     * For anyone but the room owner (currentBookRoomId differs from uid) nothing is shown and the
     * long press does nothing.
     */
    private void showDeleteBookDialog(final int bookId) {
        //只有房间主人才可以删除书籍
        if(HDApplication.currentBookRoomId.equals(HDApplication.uid)){
            DeleteDialog myDialog = new DeleteDialog(HDApplication.hdContext, R.style.MyDialogStyle);
            // delBook only builds the Runnable here. No request is sent until the dialog runs it.
            myDialog.showNormalDialog("确定要删除这本书吗？", delBook(bookId));
        }
    }

    /**
     * Marks this card as the open book and sets up the desk to read it.
     */
    private void readingTheBook(final BookViewHolder holder,final Book bookData){
        //设置点击的背景颜色
        Miscellaneous.resetBookcoverBg();
        holder.bookCard.setBackgroundColor(Color.YELLOW);

        //显示书桌的工具栏，则可以动笔等操作了
        if (HDApplication.uid.equals(HDApplication.currentBookRoomId)) {
            Miscellaneous.showDeskToolbar();
        } else {
            Miscellaneous.showReadOnlyDeskToolbar();
        }
        //设置当前阅读的书籍
        HDApplication.currentBookId = String.valueOf(bookData.bookId);
        HDApplication.currentBookType = bookData.bookType;
        //隐藏书架
        DeskGarden.hiddenGarden();
        Data dataHelper = new Data();
        dataHelper.getNewestPage(HDApplication.currentBookId);
    }

    /**
     * Returns a Runnable that sends the delete request for bookId when it is run.
     */
    private Runnable delBook(final int bookId){
        Runnable result=new Runnable() {
            @Override
            public void run() {
                // Login is checked when the Runnable runs, not when the dialog is built.
                if(CheckLogin.hasLogined()){
                    /*发送删除书籍的请求*/
                    HashMap<String, String> dm = new HashMap<String, String>();
                    /*设置操作模块*/
                    dm.put(HDApplication.mainActivity.getString(R.string.server_index_model_tag), HDApplication.mainActivity.getString(R.string.server_index_model_book));
                    /*设置操作类型*/
                    dm.put(HDApplication.mainActivity.getString(R.string.server_index_tag_operation_type), HDApplication.mainActivity.getString(R.string.server_book_operation_tag_delete_book));
                    //设置参数
                    String phone = HDApplication.sharedPreferences.getString("phone", null);
                    // phone is null when shared preferences hold no "phone" entry.
                    dm.put("phone", phone);
                    dm.put("bookId", String.valueOf(bookId));
                    // The module, operation type, phone and bookId are encoded as one POST string
                    // and encrypted. The result is then sent as the value of a single parameter,
                    // encoded again below.
                    String dataStr = AccessNetwork.getPostDataString(dm);
                    //加密
                    String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                    HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                    dataMapPostParam.put(HDApplication.mainActivity.getString(R.string.server_index_action_param_name), encrptDataStr);
                    String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);

                    //访问网络，发出请求
                    DeleteBookAccessNetwork deleteBookAccessNetwork = new DeleteBookAccessNetwork();
                    // The base url and the encoded body arrive in doInBackground as param[0] and
                    // param[1].
                    deleteBookAccessNetwork.execute(HDApplication.mainActivity.getString(R.string.url), postParamStr);
                }else{
                    Toast.makeText(HDApplication.hdContext,"登录后才能删除书籍，请到 我的资料 登录",Toast.LENGTH_LONG).show();
                }

            }
        };
        return result;
    }

    /**
     * The request runs on a background thread, and the reply is handled on the UI thread in
     * onPostExecute.
     */
    private class DeleteBookAccessNetwork extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(String... param) {
            return AccessNetwork.doAccess(param[0], param[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null or empty reply ends the task without any message to the user.
            if (result != null && !(result.equals(""))) {
                try {
                    HashMap<String, String> responseMap = AccessNetwork.getHashMapFromString(result);
                    String correct = responseMap.get("result");
                    // A reply without a "result" key throws here, and the catch below tells it as
                    // a failure.
                    if (correct.equals("success")) {
                        //获取书籍
                        Data dataHelper = new Data();
                        // After a successful delete, the book list of the current user is fetched
                        // again and reading stops, since the deleted book may be the open one.
                        dataHelper.getMyBooks(HDApplication.uid);
                        //隐藏书桌的工具栏
                        Miscellaneous.stopReadingTheBook();
                        Toast.makeText(HDApplication.hdContext, "书籍删除成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(HDApplication.hdContext, "书籍删除失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ie) {
                    Toast.makeText(HDApplication.hdContext, "书籍删除失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
