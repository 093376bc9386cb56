/*
 * Binds the notes of the current page, held in the shared HDApplication.notesForAPage list, to
 * cards in a RecyclerView. Each card loads its picture with Glide and tints the text background
 * from the picture's dark muted colour. A tap fills the big-note views of the room activity,
 * records the note id and fetches its replies. A long press in the user's own room opens a delete
 * dialog whose Runnable posts an encrypted request through DeleteNoteAccessNetwork, which reloads
 * the page on success. All state outside the holders lives in static HDApplication fields.
 */
package com.example.zb.hongdu.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.common.Data;
import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.model.Note;
import com.example.zb.hongdu.tool.AccessNetwork;
import com.example.zb.hongdu.tool.CheckLogin;
import com.example.zb.hongdu.tool.Cryptography_Android;
import com.example.zb.hongdu.tool.DeleteDialog;

import java.util.HashMap;

public class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.NoteViewHolder>{
    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated against the parent for its layout params but not attached, since
        // RecyclerView attaches item views itself.
        View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.card_of_note,parent,false);
        return new NoteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NoteViewHolder holder, int position) {
        // The whole bind is in one try, so any exception (for example a position past the end of a
        // list that shrank) is swallowed and leaves the card with whatever an earlier bind set.
        try{
        final Note noteData = HDApplication.notesForAPage.get(position);
        // A picture load still running for the note this card showed before is cancelled, so it
        // cannot land on this note.
        if(holder.imgTarget!=null){
            Glide.clear(holder.imgTarget);
        }
        //博客类型
        Miscellaneous.setNoteTypeImg(noteData.type,holder.ivNoteTypeInDesk);

        // A null or empty image name means a text-only card.
        if(noteData.image!=null&&!noteData.image.equals("")) {//博客图片
            // The loading indicator stays visible until the bitmap arrives or the load fails; the
            // last note's picture is taken down meanwhile.
            holder.ivNoteLoading.setVisibility(View.VISIBLE);
            holder.ivNoteImgInDesk.setImageResource(0);
            // The URL is the base URL resource plus the note-image endpoint and the image name;
            // asBitmap is needed because Palette works on a Bitmap, not a Drawable.
            holder.imgTarget = Glide.with(HDApplication.hdContext)
                    .load(HDApplication.mainActivity.getString(R.string.url) + "Home/getNoteImg?noteImgName=" + noteData.image)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The target is kept on the holder, whose next bind cancels it, so a
                            // slow load cannot land on a holder already rebound to another note.
                            holder.ivNoteImgInDesk.setImageBitmap(resource);
                            holder.ivNoteLoading.setVisibility(View.GONE);
                            if(resource!=null) {
                                Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                    public void onGenerated(Palette pal) {
                                        // The dark muted swatch, falling back to black, gives the
                                        // text a background that matches the image; 0.8 alpha lets
                                        // the picture show through slightly. A load cancelled since
                                        // (the card shows another note now) colours nothing.
                                        int c1 = pal.getDarkMutedColor(ContextCompat.getColor(HDApplication.mainActivity, android.R.color.black));
                                        if(getRequest()!=null) {
                                            holder.tvNoteTextInDesk.setBackgroundColor(c1);
                                            holder.tvNoteTextInDesk.setAlpha((float)0.8);
                                        }
                                    }
                                });
                            }


                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // On failure only the indicator is hidden; the image view stays
                            // cleared.
                            holder.ivNoteLoading.setVisibility(View.GONE);
                        }
                    });

        }else{//无图片
            // A recycled holder may still carry the 0.8 alpha and tint of a pictured note, so the
            // text-only branch resets it to opaque black.
            holder.ivNoteLoading.setVisibility(View.GONE);
            holder.tvNoteTextInDesk.setBackgroundColor(Color.BLACK);
            holder.tvNoteTextInDesk.setAlpha((float) 1);
            holder.ivNoteImgInDesk.setImageResource(0);
        }
        holder.tvNoteTextInDesk.setText(noteData.text);//博客正文
        // The badge shows only for notes with unread replies; opening the note hides it again.
        if(noteData.hasUnreadRev) {
            holder.ivNoteCommentInDesk.setVisibility(View.VISIBLE);
        }else{
            holder.ivNoteCommentInDesk.setVisibility(View.GONE);
        }
        // The new text can change the card's size, so the card is marked to be measured again on
        // the next layout pass.
        holder.cvNoteInDesk.forceLayout();
        holder.cvNoteInDesk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // These big-note views belong to the room activity, not to the card, and are
                // looked up on every tap.
                ImageView ivNoteBgImgBig=(ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivNoteBgImgBig);
                final TextView tvNoteTxtBig=(TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvNoteTxtBig);
                final TextView tvNoteHiddenTxt=(TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvNoteHiddenTxt);

                if(noteData.image!=null&&!noteData.image.equals("")) {
                    // Same URL and same Palette tint as the card, applied to the big background
                    // and big text.
                    Glide.with(HDApplication.hdContext)
                            .load(HDApplication.mainActivity.getString(R.string.url) + "Home/getNoteImg?noteImgName=" + noteData.image)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    ivNoteBgImgBig.setImageBitmap(resource);
                                    if(resource!=null) {
                                        Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                            public void onGenerated(Palette pal) {
                                                int c1 = pal.getDarkMutedColor(ContextCompat.getColor(HDApplication.mainActivity, android.R.color.black));
                                                tvNoteTxtBig.setBackgroundColor(c1);
                                                tvNoteTxtBig.setAlpha((float) 0.8);
                                            }
                                        });
                                    }
                                }
                            });
                    // The hide-text toggle is offered only when there is a picture behind the
                    // text.
                    tvNoteHiddenTxt.setVisibility(View.VISIBLE);

                }else{//无图片
                    tvNoteTxtBig.setBackgroundColor(Color.BLACK);
                    tvNoteTxtBig.setAlpha((float) 1);
                    ivNoteBgImgBig.setImageResource(0);
                    tvNoteHiddenTxt.setVisibility(View.INVISIBLE);
                }
                tvNoteTxtBig.setText(noteData.text);//博客正文

                Miscellaneous.hiddenMyRoom();
                Miscellaneous.showNoteBig();


                // A toggle left at "显示文字" from an earlier note is reset to "隐藏文字", matching the
                // text being made visible on the next line.
                if(tvNoteHiddenTxt.getText().toString().equals("显示文字")){
                    tvNoteHiddenTxt.setText("隐藏文字");
                }
                tvNoteTxtBig.setVisibility(View.VISIBLE);
                //超过3行时顶部对齐，否则居中
                tvNoteTxtBig.post(new Runnable() {
                    @Override
                    public void run() {
                        if(tvNoteTxtBig.getLineCount()>3){
                            tvNoteTxtBig.setGravity(Gravity.NO_GRAVITY);
                        }else{
                            tvNoteTxtBig.setGravity(Gravity.CENTER);
                        }
                    }
                });

                // The id is stored as a string before the reply fetch is started.
                HDApplication.currentNoteId=String.valueOf(noteData.noteId);
                //获取回复
                Data data=new Data();
                data.getRevsOfCurrentNote();

                // Opening the note clears the unread badge on the card straight away.
                holder.ivNoteCommentInDesk.setVisibility(View.GONE);

            }
        });

        //长按删除
        holder.cvNoteInDesk.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Deletion is offered only when the room shown belongs to the signed-in user;
                // otherwise false leaves the long press unhandled.
                if (HDApplication.currentBookRoomId.equals(HDApplication.uid)){
                    DeleteDialog deleteDialog=new DeleteDialog(HDApplication.hdContext,R.style.MyDialogStyle);
                    // delNote only builds the Runnable here; the dialog decides when to run it,
                    // and nothing is sent before that.
                    deleteDialog.showNormalDialog("确定要删除这个笔记吗？",delNote(noteData.noteId));
                    // Consumed, so no click opens the note behind the dialog.
                    return true;
                }
                return false;
            }
        });
        }catch (Exception e){

        }

    }

    /**
     * Returns a Runnable that captures the note id, so the request is built at the moment it runs
     * rather than when the dialog opens.
     */
    private Runnable delNote(final int noteId){

        return new Runnable() {
            @Override
            public void run() {
                // The login check happens when the Runnable runs, not when the card was
                // long-pressed.
                if (CheckLogin.hasLogined()) {//已登录
                    //内容
                    HashMap<String,String> dm=new HashMap<>();
                    // The inner map holds the model and operation tags from string resources, the
                    // stored phone and the note id; it is serialized and then encrypted as one
                    // string.
                    dm.put(HDApplication.mainActivity.getString(R.string.server_index_model_tag),HDApplication.mainActivity.getString(R.string.server_index_model_note));//model
                    dm.put(HDApplication.mainActivity.getString(R.string.server_index_tag_operation_type),HDApplication.mainActivity.getString(R.string.server_note_operation_tag_delete_note));//operation
                    dm.put("phone",HDApplication.sharedPreferences.getString("phone",null));//phone
                    dm.put("noteId",String.valueOf(noteId));
                    String dataStr= AccessNetwork.getPostDataString(dm);
                    String encrptDataStr= Cryptography_Android.MyEncrypt(dataStr,HDApplication.hdContext);
                    //整合postdata
                    HashMap<String,String> dataMapPostParam=new HashMap<>();
                    // The encrypted string becomes the single value of the outer post parameter.
                    dataMapPostParam.put(HDApplication.mainActivity.getString(R.string.server_index_action_param_name),encrptDataStr);
                    String postParamStr=AccessNetwork.getPostDataString(dataMapPostParam);

                    // A fresh task each time, because an AsyncTask instance can be executed only
                    // once.
                    DeleteNoteAccessNetwork deleteNoteAccessNetwork=new DeleteNoteAccessNetwork();
                    // params[0] is the server URL and params[1] the encoded body, as
                    // doInBackground reads them.
                    deleteNoteAccessNetwork.execute(HDApplication.mainActivity.getString(R.string.url),postParamStr);//开启异步线程链接网络

                }else {
                    Toast.makeText(HDApplication.hdContext,"登录后才能删除笔记，请到 我的资料 登录",Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        // Falls back to 0 when the shared list cannot be read, such as before the first page has
        // loaded.
        int num=0;
        try{
            num=HDApplication.notesForAPage.size();
        }catch (Exception e){}
        return num;
    }

    /**
     * Looks up the card's views once per inflated card, so binds only set values.
     */
    public class NoteViewHolder extends RecyclerView.ViewHolder{
        public CardView cvNoteInDesk;
        public ImageView ivNoteImgInDesk;
        public ImageView ivNoteTypeInDesk;
        public TextView tvNoteTextInDesk;
        public ImageView ivNoteLoading;
        public ImageView ivNoteCommentInDesk;
        // The picture load started at the last bind, kept so the next bind can cancel it.
        SimpleTarget<Bitmap> imgTarget;
        public NoteViewHolder(View itemView) {
            super(itemView);
            cvNoteInDesk=(CardView) itemView.findViewById(R.id.cvNoteInDesk);
            ivNoteImgInDesk=(ImageView) itemView.findViewById(R.id.ivNoteImgInDesk);
            ivNoteTypeInDesk=(ImageView)itemView.findViewById(R.id.ivNoteTypeInDesk);
            tvNoteTextInDesk=(TextView)itemView.findViewById(R.id.tvNoteTextInDesk);
            ivNoteLoading=(ImageView)itemView.findViewById(R.id.ivNoteLoading);
            ivNoteCommentInDesk=(ImageView)itemView.findViewById(R.id.ivNoteCommentInDesk);
        }
    }

    //定义删除笔记的异步线程
    private class DeleteNoteAccessNetwork extends AsyncTask<String,String,String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread and returns the raw response text for onPostExecute.
            return AccessNetwork.doAccess(params[0],params[1]);
        }
        /**
         * 此方法在主线程中执行，在doInBackground方法后执行
         * @param result doInBackground方法执行后返回的结果
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null or empty response shows no message at all.
            if(result!=null&&!result.equals("")) {
                try{
                    HashMap<String, String> dataMap = AccessNetwork.getHashMapFromString(result);
                    String res = dataMap.get("result");
                    // Any other result value, or a missing one (thrown and caught), counts as
                    // failure and is told as such.
                    if (res.equals("success")) {
                        Data data = new Data();
                        // The current page is reloaded so the deleted note drops out of the list;
                        // the toast appears while that reload runs.
                        data.getNotesOfCurrentPage(HDApplication.currentPageId);//刷新数据
                        Toast.makeText(HDApplication.hdContext,"笔记删除成功",Toast.LENGTH_SHORT).show();
                    } else {//删除失败
                        Toast.makeText(HDApplication.hdContext,"笔记删除失败",Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    Toast.makeText(HDApplication.hdContext,"笔记删除失败",Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
}
