/*
 * Sends requests to the server and writes each reply into shared state held in HDApplication. Each
 * public method fills a map with a model tag, an operation tag and its arguments, serializes it
 * with AccessNetwork.getPostDataString, encrypts it with Cryptography_Android.MyEncrypt, wraps the
 * cipher text under one parameter name and starts a fresh AsyncTask with the server url. Each task
 * calls AccessNetwork.doAccess off the UI thread, then on the UI thread acts only on a "success"
 * result: it replaces or extends a shared list, sorts it, notifies the matching adapter and
 * toggles loading images and empty tips. The page reply chains the notes request.
 */
package com.example.zb.hongdu.common;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.adapter.NoteListInHomeAdapter;
import com.example.zb.hongdu.model.Book;
import com.example.zb.hongdu.model.Dashang;
import com.example.zb.hongdu.model.Garden;
import com.example.zb.hongdu.model.LogicWord;
import com.example.zb.hongdu.model.LunZheng;
import com.example.zb.hongdu.model.Msg;
import com.example.zb.hongdu.model.Note;
import com.example.zb.hongdu.model.NoteCardHeadAndLzList;
import com.example.zb.hongdu.model.Page;
import com.example.zb.hongdu.model.Review;
import com.example.zb.hongdu.model.User;
import com.example.zb.hongdu.tool.AccessNetwork;
import com.example.zb.hongdu.tool.CheckLogin;
import com.example.zb.hongdu.tool.Cryptography_Android;
import com.example.zb.hongdu.tool.JsonParsing;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/*管理所有从服务器获取的数据
*/
public class Data {
    //获取我的所有书籍
    public void getMyBooks(String uid){
        // A null uid sends nothing and only shows a toast. Otherwise the bookcase loading image is
        // shown when the room screen exists, and that view goes to the task so its reply can hide
        // it. The view is null when there is no room screen, and the task checks for that.
        if(uid!=null){
            ImageView ivBookcaseLoading = null;
            if(HDApplication.roomFragmentActivity!=null){
                //显示书架正在加载的图片
                ivBookcaseLoading = (ImageView)HDApplication.roomFragmentActivity.findViewById(R.id.ivBookcaseLoading);
                ivBookcaseLoading.setVisibility(View.VISIBLE);
            }
            //加密数据
            HashMap<String,String> dm = new HashMap<String, String>();
            dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                    HDApplication.hdApplication.getString(R.string.server_index_model_book));
            dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                    HDApplication.hdApplication.getString(R.string.server_book_operation_tag_get_books));
            dm.put("uid",uid);
            String dataStr = AccessNetwork.getPostDataString(dm);
            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr,HDApplication.hdContext);
            HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
            dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
            GetBooksAccessNetwork getBooksAccessNetwork = new GetBooksAccessNetwork(ivBookcaseLoading);
            // execute passes the url as params[0] and the wrapped post string as params[1], the
            // order doInBackground reads them in. An AsyncTask instance can run only once, so each
            // call builds a new task.
            getBooksAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
        }else{
            Toast.makeText(HDApplication.hdContext,"登录后才能看到书籍",Toast.LENGTH_SHORT).show();
        }

    }
    //发出请求，获取当前书中的最新一页page数据
    public void getNewestPage(String curBookId){
        // Reuses the page request, with the largest int, 2147483647, as the current page id and
        // the next-page direction. The reply is therefore handled by the same GetPageAccessNetwork
        // path as a tap on the next-page button.
        getNextOrPrevPage(curBookId,String.valueOf(Integer.MAX_VALUE),true);
    }

    //发出请求，获取上一页或下一页page数据
    public void getNextOrPrevPage(String curBookId,String curPageId,boolean nextPage){
        //加密数据
        HashMap<String,String> dm = new HashMap<String, String>();
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                HDApplication.hdApplication.getString(R.string.server_index_model_page));
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                HDApplication.hdApplication.getString(R.string.server_page_operation_tag_get_page));
        // Both ids go to the server as given. curPageId is a string, so the newest-page request
        // can pass its numeric value through unchanged.
        dm.put("bookId",curBookId);
        dm.put("pageId",curPageId);
        //nextPage是1，代表获取下一页，0代表获取上一页
        if(nextPage){
            dm.put("nextPage","1");
        }
        else{
            dm.put("nextPage","0");
        }
        String dataStr = AccessNetwork.getPostDataString(dm);
        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
        HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
        dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
        // This task shows the page loading image in onPreExecute, so the image appears as soon as
        // execute is called on the UI thread, before any network work starts.
        GetPageAccessNetwork getPageAccessNetwork = new GetPageAccessNetwork();
        getPageAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
    }

    //发出请求，获取当前页的所有Note
    public void getNotesOfCurrentPage(String curPageId){
        //加密数据
        HashMap<String,String> dm = new HashMap<String, String>();
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                HDApplication.hdApplication.getString(R.string.server_index_model_note));
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                HDApplication.hdApplication.getString(R.string.server_note_operation_tag_get_notes));
        // The page id sent is read from HDApplication.currentPageId. GetPageAccessNetwork sets
        // that field from the received page just before it calls this method.
        dm.put("pageId",HDApplication.currentPageId);
        String dataStr = AccessNetwork.getPostDataString(dm);
        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
        HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
        dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
        GetNotesAccessNetwork getNotesAccessNetwork = new GetNotesAccessNetwork();
        getNotesAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
    }

    //发出请求，获取当前书的所有Notes
    public void getNotesOfCurrentBook(String curBookId){
        //加密数据
        HashMap<String,String> dm = new HashMap<String, String>();
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                HDApplication.hdApplication.getString(R.string.server_index_model_note));
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                HDApplication.hdApplication.getString(R.string.server_note_operation_tag_get_notes_of_a_book));
        // The book id sent is read from HDApplication.currentBookId.
        dm.put("bookId",HDApplication.currentBookId);
        String dataStr = AccessNetwork.getPostDataString(dm);
        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
        HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
        dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
        GetNotesOfABookAccessNetwork getNotesOfABookAccessNetwork = new GetNotesOfABookAccessNetwork();
        getNotesOfABookAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
    }

    //发出请求，获取主页Note
    public void getNotesForHome(){
        //加密数据
        HashMap<String,String> dm = new HashMap<String, String>();
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                HDApplication.hdApplication.getString(R.string.server_index_model_note));
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                HDApplication.hdApplication.getString(R.string.server_note_operation_tag_get_notes_for_home));
        // The home feed request sends the paging state kept in HDApplication: how many notes to
        // fetch, the direction flag, the upper and lower boundary ids and the comma-separated ids
        // already fetched. GetNotesForHomeAccessNetwork updates the boundary ids and the id list
        // from each reply, so the next call continues where the last one stopped.
        dm.put("noteNumToGet",HDApplication.noteHomeNumToGet);
        dm.put("noteGetBigger",HDApplication.noteHomeGetBigger);
        dm.put("noteUpBoundaryId",HDApplication.noteUpBoundaryId);
        dm.put("noteDownBoundaryId",HDApplication.noteDownBoundaryId);
        dm.put("noteGettedIdList",HDApplication.noteGettedIdsStr);
        String dataStr = AccessNetwork.getPostDataString(dm);
        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr,HDApplication.hdContext);
        HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
        dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
        // noteHomeGetBigger is a string. Boolean.valueOf gives true only for "true" in any letter
        // case, and false for anything else, null included. The task keeps this flag to know
        // whether the new page goes before or after the pages already held.
        GetNotesForHomeAccessNetwork getNotesForHomeAccessNetwork = new GetNotesForHomeAccessNetwork(Boolean.valueOf(HDApplication.noteHomeGetBigger));
        getNotesForHomeAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
    }

    //发出请求，获取一个note的逻辑树根的孩子
    public void getLzOfANote(NoteListInHomeAdapter.NoteViewHolder nvh){
        //加密数据
        HashMap<String,String> dm = new HashMap<String, String>();
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                HDApplication.hdApplication.getString(R.string.server_index_model_lunzheng));
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                HDApplication.hdApplication.getString(R.string.server_lunzheng_operation_tag_get_root_children));
        // The note id is sent as rootId, so the reply holds the children of the note's own tree
        // root. The view holder goes to the task, which writes into lzsList at the holder's
        // position and refreshes the holder's inner list.
        dm.put("rootId",String.valueOf(nvh.noteData.noteId));
        String dataStr = AccessNetwork.getPostDataString(dm);
        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
        HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
        dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name), encrptDataStr);
        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
        GetRootChildrenAccessNetwork getRootChildrenAccessNetwork = new GetRootChildrenAccessNetwork(nvh);
        getRootChildrenAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url), postParamStr);
    }

    //发出请求，获取一个卡片logic的子分支
    public void getLzOfABranch(NoteListInHomeAdapter.NoteViewHolder nvh){
        //加密数据
        HashMap<String,String> dm = new HashMap<String, String>();
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                HDApplication.hdApplication.getString(R.string.server_index_model_lunzheng));
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                HDApplication.hdApplication.getString(R.string.server_lunzheng_operation_tag_get_branch_children));
        // The note id is sent as rootId and the branch to expand as parentId.
        dm.put("rootId",String.valueOf(nvh.noteData.noteId));
        // parentId stays -1 when the current card's tree stack is empty. Otherwise it is the lzId
        // of the item at lzPosOfAdapter in the list on top of the stack, so that top entry must
        // already point at the branch being opened when this method runs. Example: a top list with
        // lzPosOfAdapter 2 sends the lzId of its third item.
        int parentLzId = -1;
        if(!HDApplication.currentNoteCardInHome.treeStack.empty()){
            NoteCardHeadAndLzList tmpLzlist = HDApplication.currentNoteCardInHome.treeStack.peek();
            parentLzId = tmpLzlist.lzs.get(tmpLzlist.lzPosOfAdapter).lzId;
        }
        dm.put("parentId",String.valueOf(parentLzId));
        String dataStr = AccessNetwork.getPostDataString(dm);
        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
        HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
        dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name), encrptDataStr);
        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
        GetBranchChildrenAccessNetwork getBranchChildrenAccessNetwork = new GetBranchChildrenAccessNetwork(nvh);
        getBranchChildrenAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url), postParamStr);
    }

    //发出请求，获取所有用户（除自己）的数据
    public void getAllUsersExceptMe(String meId){
        // With an id, the loading image is shown and the user list hidden until the reply arrives.
        // GetUsersAccessNetwork hides the image again and, on success, shows the list.
        if(meId!=null){
            ImageView ivUserListLoading = (ImageView)HDApplication.mainActivity.findViewById(R.id.ivUserListLoading);
            if(ivUserListLoading!=null){
                ivUserListLoading.setVisibility(View.VISIBLE);
            }
            if(HDApplication.userListRV!=null){
                HDApplication.userListRV.setVisibility(View.GONE);
            }
            //加密数据
            HashMap<String,String> dm = new HashMap<String, String>();
            dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                    HDApplication.hdApplication.getString(R.string.server_index_model_user));
            dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                    HDApplication.hdApplication.getString(R.string.server_user_operation_tag_user_list));
            dm.put("meId",meId);
            String dataStr = AccessNetwork.getPostDataString(dm);
            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr,HDApplication.hdContext);
            HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
            dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
            GetUsersAccessNetwork getUsersAccessNetwork = new GetUsersAccessNetwork();
            getUsersAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
        }else{//未登录情况，直接清空所有用户并提示
            // Without an id no request is made. The shared user list is emptied and, when the list
            // view exists, its adapter redraws it empty before the toast appears.
            HDApplication.usersAll.clear();
            if(HDApplication.userListRV!=null){
                HDApplication.userListRV.getAdapter().notifyDataSetChanged();
            }
            Toast.makeText(HDApplication.hdContext,"登录后才能看到藏品",Toast.LENGTH_SHORT).show();
        }

    }

    //发出请求，获取所有收藏的用户的数据
    public void getAllFavs(String meId){
        // Shows the loading image and hides both the empty tip and the favourites list. On success
        // GetFavsAccessNetwork then shows exactly one of the tip or the list.
        if(meId!=null){
            ImageView ivFavsLoading = (ImageView)HDApplication.mainActivity.findViewById(R.id.ivFavsLoading);
            if(ivFavsLoading!=null){
                ivFavsLoading.setVisibility(View.VISIBLE);
            }
            TextView tvEmptyFavsTip = (TextView)HDApplication.mainActivity.findViewById(R.id.tvEmptyFavsTip);
            if(tvEmptyFavsTip!=null){
                tvEmptyFavsTip.setVisibility(View.GONE);
            }
            if(HDApplication.favoritesRV!=null){
                HDApplication.favoritesRV.setVisibility(View.GONE);
            }
            //加密数据
            HashMap<String,String> dm = new HashMap<String, String>();
            dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                    HDApplication.hdApplication.getString(R.string.server_index_model_shoucang));
            dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                    HDApplication.hdApplication.getString(R.string.server_shoucang_operation_tag_get_all));
                dm.put("meId",meId);
            String dataStr = AccessNetwork.getPostDataString(dm);
            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr,HDApplication.hdContext);
            HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
            dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
            GetFavsAccessNetwork getFavsAccessNetwork = new GetFavsAccessNetwork();
            getFavsAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
        }else{//未登录
            // Without an id the favourites are cleared and redrawn when the list view exists.
            // Unlike the user list, no toast is shown.
            HDApplication.favorites.clear();
            if(HDApplication.favoritesRV!=null) {
                HDApplication.favoritesRV.getAdapter().notifyDataSetChanged();
            }
        }



    }

    //发出请求，获取钱包总额
    public void getQianbaoSum(){
        // Does nothing unless the me screen exists. The sum text view found there goes to the
        // task, which writes the amount into it.
        if(HDApplication.meFragmentActivity!=null){//me界面
            TextView tvQianbaoSum = (TextView)HDApplication.meFragmentActivity.findViewById(R.id.tvQianbaoSum);
            // Login is checked through CheckLogin, not through an id argument. The phone sent is
            // read from shared preferences under "phone" and is null when nothing is stored there.
            if(CheckLogin.hasLogined()){
                //加密数据
                HashMap<String,String> dm = new HashMap<String, String>();
                dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                        HDApplication.hdApplication.getString(R.string.server_index_model_user));
                dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                        HDApplication.hdApplication.getString(R.string.server_user_operation_tag_qianbao_sum));
                dm.put("phone",HDApplication.sharedPreferences.getString("phone",null));
                String dataStr = AccessNetwork.getPostDataString(dm);
                String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr,HDApplication.hdContext);
                HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
                dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
                String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                GetWalletAccessNetwork getWalletAccessNetwork = new GetWalletAccessNetwork(tvQianbaoSum);
                getWalletAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
            }
            else{
                // When logged out, the sum shows "0.00" and a toast appears, but both happen only
                // when the text view was found.
                if(tvQianbaoSum!=null){
                    tvQianbaoSum.setText("0.00");
                    Toast.makeText(HDApplication.hdContext,"登录后才能看到钱包金额",Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    //发出请求，获取赞赏给我的记录
    public void getDsToMe(){
        // While loading, the empty-tip frame is shown with its tip text hidden and the loading
        // image visible. GetDsToMeAccessNetwork hides the image and then either hides the frame or
        // shows the text. The request is sent whether or not the me screen exists.
        final FragmentActivity f = HDApplication.meFragmentActivity;
        if(f!=null){//如果是在me界面
            ImageView loading = (ImageView)f.findViewById(R.id.ivDsToMeLoading);
            TextView emptyTip = (TextView)f.findViewById(R.id.tvEmptyDsToMeTip);
            FrameLayout flEmptyDsToMeTip = (FrameLayout)f.findViewById(R.id.flEmptyDsToMeTip);
            flEmptyDsToMeTip.setVisibility(View.VISIBLE);
            emptyTip.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        }
        //加密数据
        HashMap<String,String> dm = new HashMap<String, String>();
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                HDApplication.hdApplication.getString(R.string.server_index_model_dashang));
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                HDApplication.hdApplication.getString(R.string.server_dashang_operation_tag_get_to_me));
        // The user id comes from HDApplication.uid, not from an argument.
        dm.put("uid",HDApplication.uid);
        String dataStr = AccessNetwork.getPostDataString(dm);
        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr,HDApplication.hdContext);
        HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
        dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
        GetDsToMeAccessNetwork getDsToMeAccessNetwork = new GetDsToMeAccessNetwork();
        getDsToMeAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
    }

    //发出请求，获取我赞赏给别人的记录
    public void getDsFromMe(){
        // Same loading layout as getDsToMe, applied to the frame, tip and loading image of the
        // list of records the user gave to others.
        final FragmentActivity f = HDApplication.meFragmentActivity;
        if(f!=null){//如果是在me界面
            ImageView loading = (ImageView)f.findViewById(R.id.ivDsFromMeLoading);
            TextView emptyTip = (TextView)f.findViewById(R.id.tvEmptyDsFromMeTip);
            FrameLayout flEmptyDsFromMeTip = (FrameLayout)f.findViewById(R.id.flEmptyDsFromMeTip);
            flEmptyDsFromMeTip.setVisibility(View.VISIBLE);
            emptyTip.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        }
        //加密数据
        HashMap<String,String> dm = new HashMap<String, String>();
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                HDApplication.hdApplication.getString(R.string.server_index_model_dashang));
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                HDApplication.hdApplication.getString(R.string.server_dashang_operation_tag_get_from_me));
        dm.put("uid",HDApplication.uid);
        String dataStr = AccessNetwork.getPostDataString(dm);
        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr,HDApplication.hdContext);
        HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
        dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
        GetDsFromMeAccessNetwork getDsFromMeAccessNetwork = new GetDsFromMeAccessNetwork();
        getDsFromMeAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
    }

    //发出请求，获取前N条消息
    public void getTopNMsgs(){
        // The flag is set before the request leaves, so it is already true while the reply is
        // still pending.
        HDApplication.hasGetTopNMsg = true;
        // Top request: getTopMsg "1", getNewMsg "0", minimum id -1. The reply task clears msgsList
        // before adding, so this call replaces the whole list.
        getMsgs(true,false,-1);
    }
    //发出请求，获取新消息
    public void getNewMsgs(){
        // New-message request: getTopMsg "0", getNewMsg "1", minimum id -1. The reply is added to
        // the existing list rather than replacing it.
        getMsgs(false,true,-1);
    }
    //发出请求，获取旧消息
    public void getOldMsgs(){
        // The reply task keeps msgsList sorted newest first, so the last item is the oldest one
        // shown and its msgId marks where older messages start. Example: with three messages held,
        // the third one's msgId is sent as minMsgIdOfClient. With an empty list no request is
        // sent.
        int size = HDApplication.msgsList.size();
        if(size>0){
            getMsgs(false,false,HDApplication.msgsList.get(size-1).msgId);
        }
    }

    //从服务器获取消息
    /**
     * isGetTopMsgs 是否获取最新消息
     * isGetNewMsgs 是否获取新消息
     * minMsgIdOfClient 客户端当前最小messageId
     * */
    private void getMsgs(boolean isGetTopMsgs,boolean isGetNewMsgs,int minMsgIdOfClient){
        // With a uid, the message loading image is shown when the message screen exists. The
        // request carries the user id, the count from msgNumToGet and the two flags as "1" or "0".
        if(HDApplication.uid!=null){
            if(HDApplication.msgFragmentActivity!=null) {//如果是在messeage界面
                ImageView loading = (ImageView) HDApplication.msgFragmentActivity.findViewById(R.id.ivMsgsLoading);
                loading.setVisibility(View.VISIBLE);
            }
            //加密数据
            HashMap<String,String> dm = new HashMap<String, String>();
            dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                    HDApplication.hdApplication.getString(R.string.server_index_model_msg));
            dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                    HDApplication.hdApplication.getString(R.string.server_msg_operation_tag_get_msgs));
            dm.put("meId",HDApplication.uid);
            dm.put("n",String.valueOf(HDApplication.msgNumToGet));
            if(isGetTopMsgs){
                dm.put("getTopMsg","1");
            }else{
                dm.put("getTopMsg","0");
            }
            if(isGetNewMsgs){
                dm.put("getNewMsg","1");
            }else{
                dm.put("getNewMsg","0");
            }
            // -1 is sent when the caller is fetching the top or the new messages; only getOldMsgs
            // passes a real message id.
            dm.put("minMsgIdOfClient",String.valueOf(minMsgIdOfClient));
            String dataStr = AccessNetwork.getPostDataString(dm);
            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
            HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
            dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
            // The task keeps only the top flag, because that is the one reply case that clears the
            // list before adding.
            GetMsgsAccessNetwork getMsgsAccessNetwork = new GetMsgsAccessNetwork(isGetTopMsgs);
            getMsgsAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
        }else{//未登录情况，直接清空所有消息
            // Without a uid the message list is emptied and redrawn when the list view exists, and
            // nothing is sent.
            HDApplication.msgsList.clear();
            if(HDApplication.msgRV!=null){
                HDApplication.msgRV.getAdapter().notifyDataSetChanged();
            }
        }
    }
    //发出请求，获取所有逻辑词汇
    public void getLogisticWords(){
        //加密数据
        HashMap<String,String> dm = new HashMap<String, String>();
        // The request carries only the model and operation tags. The reply replaces
        // HDApplication.logicWordArrayList.
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                HDApplication.hdApplication.getString(R.string.server_index_model_word));
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                HDApplication.hdApplication.getString(R.string.server_word_operation_tag_get));
        String dataStr = AccessNetwork.getPostDataString(dm);
        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
        HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
        dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
        GetWordsAccessNetwork getWordsAccessNetwork = new GetWordsAccessNetwork();
        getWordsAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
    }

    //发出请求，获取桌面上的花园
    public void getDeskGarden(String ownerId){
        // A null owner id sends nothing. Otherwise the loading image is shown and the garden frame
        // hidden. Both views go to the task so the reply can reverse this; they are null when
        // there is no room screen.
        if(ownerId!=null){//需要登录
            ImageView ivGardenLoading = null;
            FrameLayout flGardenWrapper = null;
            if(HDApplication.roomFragmentActivity!=null){
                ivGardenLoading = (ImageView)HDApplication.roomFragmentActivity.findViewById(R.id.ivGardenLoading);
                ivGardenLoading.setVisibility(View.VISIBLE);
                flGardenWrapper = (FrameLayout)HDApplication.roomFragmentActivity.findViewById(R.id.flGardenWrapper);
                flGardenWrapper.setVisibility(View.GONE);
            }
            //加密数据
            HashMap<String,String> dm = new HashMap<String, String>();
            dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                    HDApplication.hdApplication.getString(R.string.server_index_model_garden));
            dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                    HDApplication.hdApplication.getString(R.string.server_garden_operation_tag_get));
            dm.put("ownerId",ownerId);
            String dataStr = AccessNetwork.getPostDataString(dm);
            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr,HDApplication.hdContext);
            HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
            dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
            GetGardenAccessNetwork getGardenAccessNetwork = new GetGardenAccessNetwork(ivGardenLoading,flGardenWrapper);
            getGardenAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
        }
    }

    /*更新花园
     * isWater=true：浇水
     * isWater=false：触摸，同时发送触摸者id
     * */
    public void updateDeskGarden(boolean isWater){
        // Needs a garden already loaded, which getDeskGarden or an earlier update stores in
        // HDApplication.currentGarden; with none, nothing is sent. The loading image is shown
        // while the update runs.
        if(HDApplication.currentGarden!=null){
            ImageView ivGardenLoading = null;
            if(HDApplication.roomFragmentActivity!=null){
                ivGardenLoading = (ImageView)HDApplication.roomFragmentActivity.findViewById(R.id.ivGardenLoading);
                ivGardenLoading.setVisibility(View.VISIBLE);
            }
            Garden g = HDApplication.currentGarden;
            //加密数据
            HashMap<String,String> dm = new HashMap<String, String>();
            dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                    HDApplication.hdApplication.getString(R.string.server_index_model_garden));
            dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                    HDApplication.hdApplication.getString(R.string.server_garden_operation_tag_update));
            // The request sends the client copy of the current garden: its id, last waterer, water
            // value and three cup flags. The garden in the reply then replaces
            // HDApplication.currentGarden.
            dm.put("gardenId",String.valueOf(g.gardenId));
            dm.put("lastWatererId",String.valueOf(g.lastWatererId));
            // Watering sends isWater "true". A touch sends "false" plus the current user id as
            // toucherId, which is the only difference between the two actions on the client side.
            if(isWater){
                dm.put("isWater","true");
            }else{
                dm.put("isWater","false");
                dm.put("toucherId",HDApplication.uid);//触摸者id
            }
            dm.put("waterValue",String.valueOf(g.waterValue));
            // Each cup flag is sent as the text "true" or "false", never left out.
            if(g.isFullOfCup1){
                dm.put("isFullOfCup1","true");
            }
            else{
                dm.put("isFullOfCup1","false");
            }
            if(g.isFullOfCup2){
                dm.put("isFullOfCup2","true");
            }
            else{
                dm.put("isFullOfCup2","false");
            }
            if(g.isFullOfCup3){
                dm.put("isFullOfCup3","true");
            }
            else{
                dm.put("isFullOfCup3","false");
            }
            String dataStr = AccessNetwork.getPostDataString(dm);
            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
            HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
            dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
            UpdateGardenAccessNetwork updateGardenAccessNetwork = new UpdateGardenAccessNetwork(ivGardenLoading);
            updateGardenAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
        }
    }

    //发出请求，获取一个笔记的所有书评
    public void getRevsOfCurrentNote(){
        //加密数据
        HashMap<String,String> dm = new HashMap<String, String>();
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_model_tag),
                HDApplication.hdApplication.getString(R.string.server_index_model_review));
        dm.put(HDApplication.hdApplication.getString(R.string.server_index_tag_operation_type),
                HDApplication.hdApplication.getString(R.string.server_rev_operation_tag_get_revs));
        // The note id comes from HDApplication.currentNoteId.
        dm.put("noteId",HDApplication.currentNoteId);
        String dataStr = AccessNetwork.getPostDataString(dm);
        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr,HDApplication.hdContext);
        HashMap<String,String> dataMapPostParam = new HashMap<String, String>();
        dataMapPostParam.put(HDApplication.hdApplication.getString(R.string.server_index_action_param_name),encrptDataStr);
        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
        GetRevsAccessNetwork getRevsAccessNetwork = new GetRevsAccessNetwork();
        getRevsAccessNetwork.execute(HDApplication.hdApplication.getString(R.string.url),postParamStr);
    }

    //获取书籍信息
    private class GetBooksAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * Loading image captured when the request started. It is null if the room screen was
         * absent then, so it is checked before use.
         */
        ImageView ivBookcaseLoading;
        public GetBooksAccessNetwork(ImageView ivBookcaseLoading) {
            super();
            this.ivBookcaseLoading = ivBookcaseLoading;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on a worker thread. The reply string, or null, goes to onPostExecute, which
            // runs on the UI thread where views may be touched.
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Any exception in this block, such as a reply without a result key or a view that is
            // missing, is caught and ignored, so the screen stays as the request left it.
            try{
                if(ivBookcaseLoading!=null){
                    //隐藏书架正在加载的图片
                    ivBookcaseLoading.setVisibility(View.GONE);
                }
                // The empty-bookcase tip is looked up through roomFragmentActivity at reply time.
                TextView emptyBookcaseTip = (TextView)HDApplication.roomFragmentActivity.findViewById(R.id.tvNoBookTip);
                // A null or empty reply shows the no-response toast. A reply whose result is not
                // "success" changes nothing.
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        Book[] books = new JsonParsing().parseBooksJson(hm.get("books"));
                        // Only a non-empty reply clears and refills the bookcase, so the old books
                        // stay until the new ones are in hand. Each book's cover flag is reset so
                        // its cover loads again.
                        if (books.length > 0) {
                            HDApplication.booksForBookcase.clear();
                            for (int i = 0; i < books.length; i++) {
                                books[i].bookcoverLoaded = false;
                                HDApplication.booksForBookcase.add(books[i]);
                            }
                            //按最近阅读时间降序排列所有数据
                            Collections.sort(HDApplication.booksForBookcase, new Comparator<Book>() {
                                @Override
                                public int compare(Book b1, Book b2) {
                                    Date b1Date = JsonParsing.parseToDate(b1.lastReadDate);
                                    Date b2Date = JsonParsing.parseToDate(b2.lastReadDate);
                                    if (b1Date != null && b2Date != null) {
                                        return b2Date.compareTo(b1Date);
                                    }
                                    return 0;
                                }
                            });
                            // The tip is hidden only in the filled case; the empty case below
                            // shows it.
                            emptyBookcaseTip.setVisibility(View.GONE);
                        } else {
                            //隐藏书架需要加载时的图片
                            ((ImageView)HDApplication.roomFragmentActivity.findViewById(R.id.ivBookcaseLoading)).setVisibility(View.GONE);
                            //显示没有书的提示
                            emptyBookcaseTip.setVisibility(View.VISIBLE);
                            // With no books the bookcase is emptied, the desk reading view, note
                            // toolbar and menu tags are hidden, and the desk garden is shown in
                            // their place.
                            HDApplication.booksForBookcase.clear();
                            //隐藏桌面书籍阅读界面
                            ((LinearLayout)HDApplication.roomFragmentActivity.findViewById(R.id.llDeskRead)).setVisibility(View.GONE);
                            //显示桌面花园
                            DeskGarden.showGarden();
                            //隐藏noteToolbar
                            LinearLayout llNoteToolbar = (LinearLayout)HDApplication.roomFragmentActivity.findViewById(R.id.llNoteToolbar);
                            //隐藏菜单标签
                            FrameLayout flMenuItemsInBookdesk = (FrameLayout)HDApplication.roomFragmentActivity.findViewById(R.id.flMenuItemsInBookdesk);
                            flMenuItemsInBookdesk.setVisibility(View.GONE);
                            llNoteToolbar.setVisibility(View.GONE);
                        }
                        // Runs for both the filled and the empty case, so the bookcase always
                        // redraws from the updated list.
                        HDApplication.bookcaseRV.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){

            }

        }
    }

    //获取page信息，并且显示桌面阅读，隐藏桌面花园
    private class GetPageAccessNetwork extends AsyncTask<String, String, String> {
        public GetPageAccessNetwork() {
            super();
        }

        /**
         * Shows the page loading image before the request runs. Each outcome of onPostExecute
         * except a thrown exception hides it again; with a page image that happens only once the
         * bitmap is ready.
         */
        @Override
        protected void onPreExecute() {
            //显示桌面page的loading
            Miscellaneous.showPageInDeskLoading();
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        //标识是否按了下一页（如果不是，就是按了上一页）
                        //是"1"，说明是下一页；是"0"，说明是上一页
                        boolean pressNext = true;
                        // pressNext defaults to true and becomes false only when the reply's
                        // pressNext is exactly "0". It matters only when no page comes back.
                        if(hm.get("pressNext")!=null&&hm.get("pressNext").equals("0")){
                            pressNext = false;
                        }
                        String pageStr = hm.get("page");
                        LinearLayout llDeskRead = (LinearLayout)HDApplication.roomFragmentActivity.findViewById(R.id.llDeskRead);
                        FrameLayout flBookEmptyTip = (FrameLayout)HDApplication.roomFragmentActivity.findViewById(R.id.flBookEmptyTip);
                        TextView tvHiddenPageImgName = (TextView)HDApplication.roomFragmentActivity.findViewById(R.id.tvHiddenPageImgName);
                        final ImageView ivCurrentPageInBookdesk = (ImageView)HDApplication.roomFragmentActivity.findViewById(R.id.ivCurrentPageInBookdesk);
                        final FrameLayout flCurrentPageInBookdesk = (FrameLayout)HDApplication.roomFragmentActivity.findViewById(R.id.flCurrentPageInBookdesk);
                        // A page in the reply switches the desk from garden to reading view and
                        // enables both page buttons again, since a page was found in the asked
                        // direction.
                        if(pageStr!=null){
                            //隐藏空书提示
                            flBookEmptyTip.setVisibility(View.GONE);
                            //使上一页和下一页按钮有效
                            Miscellaneous.enablePrevPageBtn();
                            Miscellaneous.enableNextPageBtn();
                            //显示桌面阅读界面
                            llDeskRead.setVisibility(View.VISIBLE);
                            //隐藏桌面花园
                            DeskGarden.hiddenGarden();
                            Page page = new JsonParsing().parseToPage(pageStr);
                            // currentPageId is set before getNotesOfCurrentPage runs below,
                            // because that request sends HDApplication.currentPageId.
                            HDApplication.currentPageId = String.valueOf(page.pageId);
                            //将页面内容显示到桌面上
                            if (page.pageImg != null) {
                                //把图片名字放入tv
                                tvHiddenPageImgName.setText(page.pageImg);
                                // The image address is the server url, the page endpoint and the
                                // image name. Glide decodes it as a bitmap into a SimpleTarget, so
                                // the page view is filled, the loading image hidden and the page
                                // frame shown only when the bitmap is ready.
                                String pageImgPath = HDApplication.mainActivity.getString(R.string.url) + "Home/getPage?pageName=" + page.pageImg;
                                Glide.with(HDApplication.roomFragmentActivity).load(pageImgPath).asBitmap().into(
                                        new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                                ivCurrentPageInBookdesk.setImageBitmap(resource);
                                                Miscellaneous.hiddenPageInDeskLoading();
                                                flCurrentPageInBookdesk.setVisibility(View.VISIBLE);
                                            }
                                        }
                                );
                            }
                            else {
                                // Resource id 0 clears the image, so the previous page's picture
                                // does not stay on screen; no picture is loading either.
                                ivCurrentPageInBookdesk.setImageResource(0);
                                Miscellaneous.hiddenPageInDeskLoading();
                                flCurrentPageInBookdesk.setVisibility(View.GONE);
                            }
                            // Loads the notes of the page just shown, so the notes list follows
                            // each page change.
                            getNotesOfCurrentPage(HDApplication.currentPageId);
                        }
                        else{
                            // With no page, an emptyBook of "true" puts the desk into the
                            // empty-book state and clears currentPageId. Any other value means the
                            // end was reached in the pressed direction, so only that button is
                            // disabled. Example: pressing next at the end returns pressNext "1",
                            // which disables next while previous stays usable. Without an
                            // emptyBook key neither branch runs.
                            if(hm.get("emptyBook")!=null){
                                if(hm.get("emptyBook").equals("true")){//空书
                                    //显示空书信息
                                    flBookEmptyTip.setVisibility(View.VISIBLE);
                                    //隐藏花园
                                    DeskGarden.hiddenGarden();
                                    //隐藏桌面阅读界面
                                    llDeskRead.setVisibility(View.GONE);
                                    //使上一页和下一页按钮无效
                                    Miscellaneous.disablePrevPageBtn();
                                    Miscellaneous.disableNextPageBtn();
                                    HDApplication.currentPageId = null;
                                }else{//说明没有下一页或上一页了
                                    if(pressNext){
                                        Miscellaneous.disableNextPageBtn();
                                    }else{
                                        Miscellaneous.disablePrevPageBtn();
                                    }
                                }
                            }
                            // The loading image is hidden for every no-page outcome.
                            Miscellaneous.hiddenPageInDeskLoading();
                        }
                    } else {
                        // A failed or missing reply re-enables both buttons so the user can retry
                        // either direction, and hides the loading image.
                        Miscellaneous.enablePrevPageBtn();
                        Miscellaneous.enableNextPageBtn();
                        Miscellaneous.hiddenPageInDeskLoading();
                    }
                } else {
                    // No reply at all gets the same reset as a failed result, plus the no-response
                    // toast.
                    Miscellaneous.enablePrevPageBtn();
                    Miscellaneous.enableNextPageBtn();
                    Miscellaneous.hiddenPageInDeskLoading();
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                // An exception enables both buttons again but leaves the loading image as it was.
                Miscellaneous.enablePrevPageBtn();
                Miscellaneous.enableNextPageBtn();
            }

        }
    }

    //获取当前页面所有note信息
    private class GetNotesAccessNetwork extends AsyncTask<String, String, String> {
        public GetNotesAccessNetwork() {
            super();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                // The empty tip is looked up through the room screen at reply time.
                TextView tvNotesEmptyTip = (TextView)HDApplication.roomFragmentActivity.findViewById(R.id.tvNotesEmptyTip);
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        Note[] notes = new JsonParsing().parseNotesJson(hm.get("notes"));
                        // A non-empty reply replaces notesForAPage and sorts it by addDate, newest
                        // first. A pair with a date that does not parse compares as equal.
                        if (notes.length > 0) {
                            HDApplication.notesForAPage.clear();
                            for (int i = 0; i < notes.length; i++) {
                                HDApplication.notesForAPage.add(notes[i]);
                            }
                            //按数据添加时间降序排列所有数据
                            Collections.sort(HDApplication.notesForAPage, new Comparator<Note>() {
                                @Override
                                public int compare(Note b1, Note b2) {
                                    Date b1Date = JsonParsing.parseToDate(b1.addDate);
                                    Date b2Date = JsonParsing.parseToDate(b2.addDate);
                                    if (b1Date != null && b2Date != null) {
                                        return b2Date.compareTo(b1Date);
                                    }
                                    return 0;
                                }
                            });
                            tvNotesEmptyTip.setVisibility(View.GONE);
                        } else {//显示无note的提示
                            // An empty reply shows the tip and empties the list, so the previous
                            // page's notes disappear.
                            tvNotesEmptyTip.setVisibility(View.VISIBLE);
                            HDApplication.notesForAPage.clear();
                        }
                        // Notifies for both outcomes so the note list redraws either way.
                        HDApplication.noteListRV.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){

            }

        }
    }

    //获取一本书的所有note信息
    private class GetNotesOfABookAccessNetwork extends AsyncTask<String, String, String> {
        public GetNotesOfABookAccessNetwork() {
            super();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                TextView tvTipReadNotsForABook = (TextView)HDApplication.roomFragmentActivity.findViewById(R.id.tvTipReadNotsForABook);
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        Note[] notes = new JsonParsing().parseNotesJson(hm.get("notes"));
                        // The list is cleared before the length check, so both outcomes start from
                        // an empty list.
                        HDApplication.notesForABook.clear();
                        if (notes.length > 0) {
                            for (int i = 0; i < notes.length; i++) {
                                HDApplication.notesForABook.add(notes[i]);
                            }
                            //按数据添加时间降序排列所有数据
                            Collections.sort(HDApplication.notesForABook, new Comparator<Note>() {
                                @Override
                                public int compare(Note b1, Note b2) {
                                    Date b1Date = JsonParsing.parseToDate(b1.addDate);
                                    Date b2Date = JsonParsing.parseToDate(b2.addDate);
                                    if (b1Date != null && b2Date != null) {
                                        return b2Date.compareTo(b1Date);
                                    }
                                    return 0;
                                }
                            });
                            //隐藏底部菜单
                            HDApplication.bottomBar.setVisibility(View.GONE);
                            //显示笔记数据
                            HDApplication.notesForABookRV.setVisibility(View.VISIBLE);
                            //隐藏提示
                            tvTipReadNotsForABook.setVisibility(View.GONE);
                        } else {//显示无note的提示
                            //显示用户没有笔记的提示
                            HDApplication.notesForABook.clear();
                            // With no notes, the tip text is replaced by the no_notes string. The
                            // tip's visibility and the bottom bar are left as they were.
                            tvTipReadNotsForABook.setText(HDApplication.mainActivity.getString(R.string.no_notes));
                        }
                        HDApplication.notesForABookRV.getAdapter().notifyDataSetChanged();
                    } else {
                        // A result other than "success" shows a failure toast here; most other
                        // replies in this class change nothing in that case.
                        Toast.makeText(HDApplication.hdContext, "获取笔记失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){

            }

        }
    }

    //获取主页的所有Note
    private class GetNotesForHomeAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * True when the request asked for notes above the ones shown (pulling up), false for notes
         * below. It is taken from noteHomeGetBigger when the request was built.
         */
        boolean getBigger;
        public GetNotesForHomeAccessNetwork(boolean getBigger) {
            super();
            this.getBigger = getBigger;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            ((ImageView)HDApplication.homeFragmentActivity.findViewById(R.id.ivNoteInHomeLoading)).setVisibility(View.GONE);
            // The home loading image is hidden just above, outside the try, before the reply is
            // checked.
            try{
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        Note[] notes = new JsonParsing().parseNotesJson(hm.get("notes"));
                        // An empty notes array changes nothing: the boundaries, the fetched-id
                        // list and the pages stay as they were.
                        if (notes.length > 0) {
                            // The reply's boundaryId becomes the upper boundary when pulling up
                            // and the lower one when pulling down. The next getNotesForHome sends
                            // it back.
                            if(getBigger){
                                HDApplication.noteUpBoundaryId = hm.get("boundaryId");
                            }else{
                                HDApplication.noteDownBoundaryId = hm.get("boundaryId");
                            }
                            // Builds the comma-separated list of every note id fetched so far,
                            // adding a comma first only when the list is not empty. Example: "3,5"
                            // plus notes 7 and 8 gives "3,5,7,8"; an empty list plus the same
                            // notes gives "7,8".
                            if(!HDApplication.noteGettedIdsStr.equals("")){
                                HDApplication.noteGettedIdsStr+=",";
                            }
                            ArrayList<Note> tempAl = new ArrayList<Note>();
                            for (int i = 0; i < notes.length; i++) {
                                tempAl.add(notes[i]);
                                HDApplication.noteGettedIdsStr+=String.valueOf(notes[i].noteId);
                                if(i!=notes.length-1){
                                    HDApplication.noteGettedIdsStr+=",";
                                }
                            }
                            // allNotesData holds the home feed as pages of notes. The first reply
                            // becomes the only page, and its upper boundary is set from the notes
                            // themselves, replacing any value taken from the reply above.
                            int dataSize = HDApplication.allNotesData.size();
                            if(dataSize<1){
                                HDApplication.allNotesData.add(tempAl);
                                //放入上边界id
                                if(tempAl.size()>Integer.valueOf(HDApplication.noteHomeNumToGet)){//这时包含了上一页的一项
                                    HDApplication.noteUpBoundaryId = String.valueOf(tempAl.get(1).noteId);
                                }else{
                                    HDApplication.noteUpBoundaryId = String.valueOf(tempAl.get(0).noteId);
                                }
                            }else if(getBigger){//向上拉
                                //在末尾多添加一个原第一页的第一个内容
                                ArrayList<Note> tempNotes = HDApplication.allNotesData.get(0);
                                // Pulling up, the new page ends with a copy of the old first
                                // page's first note and is inserted at index 0, so neighbouring
                                // pages overlap by one note. Example: new notes A and B above an
                                // old first page starting with C become the page A, B, C.
                                tempAl.add(tempNotes.get(0));
                                HDApplication.allNotesData.add(0,tempAl);
                            }else{//向下拉
                                //在开头多添加一个原最后一页的最后一个内容
                                ArrayList<Note> tempNotes = HDApplication.allNotesData.get(dataSize-1);
                                // Pulling down, the new page starts with a copy of the old last
                                // page's last note and is appended at the end. Because of this
                                // overlap one note id can sit in two pages.
                                tempAl.add(0,tempNotes.get(tempNotes.size()-1));
                                HDApplication.allNotesData.add(tempAl);
                            }
                            //赋值给中间变量
                            HDApplication.ci.currentNotesData.clear();
                            for(int i=0;i<tempAl.size();i++){
                                HDApplication.ci.currentNotesData.add(tempAl.get(i));
                            }
                            //修改当前页的index
                            if(getBigger){
                                HDApplication.ci.index = 0;
                            }else{
                                HDApplication.ci.index = HDApplication.allNotesData.size()-1;
                            }
                            //给卡片数据赋值
                            HDApplication.lzsList.clear();
                            for(int i=0;i<HDApplication.ci.currentNotesData.size();i++){
                                HDApplication.lzsList.add(i,new ArrayList<LunZheng>());
                            }
                            HDApplication.noteListInHomeRV.getAdapter().notifyDataSetChanged();
                            //更新完毕，滑动至指定位置
                            if(getBigger){
                                // After pulling up, the list scrolls to its last item, the note
                                // copied from the old first page; after pulling down, it scrolls
                                // to the first item, the note copied from the old last page.
                                HDApplication.noteListInHomeRV.scrollToPosition(tempAl.size()-1);
                            }else{
                                HDApplication.noteListInHomeRV.scrollToPosition(0);
                            }
                        }
                    } else {
                       Toast.makeText(HDApplication.hdContext,"获取笔记失败",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){

            }
        }
    }

    //获取note逻辑树的根的孩子
    //并把一共多少条分支或者孩子的数量更新到对应的note上
    private class GetRootChildrenAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * The view holder is kept so the reply can update that card. The reply goes to the position
         * the holder shows when it arrives (notePosOfAdapter), which a reused view may have changed.
         */
        public NoteListInHomeAdapter.NoteViewHolder nvh;
        public GetRootChildrenAccessNetwork(NoteListInHomeAdapter.NoteViewHolder nvh) {
            super();
            this.nvh = nvh;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        LunZheng[] lzs = new JsonParsing().parseLzsJson(hm.get("lzs"));
                        if (lzs.length > 0) {

                            // The arguments are written into the list at the holder's current
                            // position and sorted by the date of their newest leaf, newest first.
                            // An empty reply clears that list. Either way the holder's inner list
                            // redraws.
                            HDApplication.lzsList.get(nvh.notePosOfAdapter).clear();
                            for (int i = 0; i < lzs.length; i++) {
                                HDApplication.lzsList.get(nvh.notePosOfAdapter).add(lzs[i]);
                            }
                            //按时间降序
                            Collections.sort(HDApplication.lzsList.get(nvh.notePosOfAdapter), new Comparator<LunZheng>() {
                                @Override
                                public int compare(LunZheng lz1, LunZheng lz2) {
                                    Date lz1Date = JsonParsing.parseToDate(lz1.newestDateOfLeafLz);
                                    Date lz2Date = JsonParsing.parseToDate(lz2.newestDateOfLeafLz);
                                    if (lz1Date != null && lz2Date != null) {
                                        return lz2Date.compareTo(lz1Date);
                                    }
                                    return 0;
                                }
                            });
                        } else {
                            HDApplication.lzsList.get(nvh.notePosOfAdapter).clear();
                        }
                        nvh.rvLogisticInHome.getAdapter().notifyDataSetChanged();
                        //更新一共多少条Lz或者孩子的数量
                        Note parentNote = new JsonParsing().parseToNote(new JSONObject(hm.get("parentNote")));
                        boolean changed=false;
                        Note tmpNote = null;
                        // Searches page by page until a match; the inner break ends that page and
                        // changed ends the outer loop, so only the first copy is updated.
                        // Neighbouring pages share one overlapping note, so the copy in the later
                        // page keeps its old values.
                        for(int i=0;i<HDApplication.allNotesData.size()&&!changed;i++){//拿到对应的note
                            ArrayList<Note> tmpNotes = HDApplication.allNotesData.get(i);
                            for(int j=0;j<tmpNotes.size();j++){
                                tmpNote = tmpNotes.get(j);
                                if(tmpNote.noteId == parentNote.noteId){
                                    tmpNote.newestLzerAvatar = parentNote.newestLzerAvatar;
                                    tmpNote.newestLzerNickname = parentNote.newestLzerNickname;
                                    tmpNote.newestIdOfLz = parentNote.newestIdOfLz;
                                    tmpNote.footprintNum = parentNote.footprintNum;
                                    tmpNote.lunzhengNum = parentNote.lunzhengNum;
                                    tmpNote.newestDateOfLz = parentNote.newestDateOfLz;
                                    tmpNote.newestLzerId = parentNote.newestLzerId;
                                    changed=true;
                                    break;
                                }
                            }
                        }
                        //显示最新回复者头像
                        if(changed){
                            //修改最新头像
                            if (tmpNote.newestLzerAvatar != null) {//有头像
                                // With an avatar name, Glide fetches the server's avatar endpoint
                                // as a bitmap and shows it in the holder's avatar view when ready.
                                // Without one, the view is cleared and hidden. If no note matched,
                                // the avatar is left alone.
                                String avaPath = "Home/getAvatar?avatarName=";
                                Glide.with(HDApplication.hdContext).load(HDApplication.mainActivity.getString(R.string.url) +
                                        avaPath + tmpNote.newestLzerAvatar).asBitmap()
                                        .into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                                nvh.civAvatarOfNewestLzer.setImageBitmap(resource);
                                                nvh.civAvatarOfNewestLzer.setVisibility(View.VISIBLE);
                                            }
                                        });
                            }
                            else{
                                nvh.civAvatarOfNewestLzer.setImageBitmap(null);
                                nvh.civAvatarOfNewestLzer.setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){

            }

        }
    }

    //获取分支的孩子
    private class GetBranchChildrenAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * Holder of the card being expanded. The reply writes into lzsList at the holder's
         * notePosOfAdapter as read at that moment.
         */
        public NoteListInHomeAdapter.NoteViewHolder nvh;
        public GetBranchChildrenAccessNetwork(NoteListInHomeAdapter.NoteViewHolder nvh) {
            super();
            this.nvh = nvh;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                // The inner list is made visible before the reply is checked, so it shows even
                // when the request fails.
                nvh.rvLogisticInHome.setVisibility(View.VISIBLE);
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        LunZheng[] lzs = new JsonParsing().parseLzsJson(hm.get("lzs"));
                        if (lzs.length > 0) {

                            // The fill, sort and clear rules are the same as for the root children
                            // and use the same per-card slot, so opening a branch replaces the
                            // list shown on the card.
                            HDApplication.lzsList.get(nvh.notePosOfAdapter).clear();
                            for (int i = 0; i < lzs.length; i++) {
                                HDApplication.lzsList.get(nvh.notePosOfAdapter).add(lzs[i]);
                            }
                            //按时间降序
                            Collections.sort(HDApplication.lzsList.get(nvh.notePosOfAdapter), new Comparator<LunZheng>() {
                                @Override
                                public int compare(LunZheng lz1, LunZheng lz2) {
                                    Date lz1Date = JsonParsing.parseToDate(lz1.newestDateOfLeafLz);
                                    Date lz2Date = JsonParsing.parseToDate(lz2.newestDateOfLeafLz);
                                    if (lz1Date != null && lz2Date != null) {
                                        return lz2Date.compareTo(lz1Date);
                                    }
                                    return 0;
                                }
                            });
                        } else {
                            HDApplication.lzsList.get(nvh.notePosOfAdapter).clear();
                        }
                        nvh.rvLogisticInHome.getAdapter().notifyDataSetChanged();
                        //更新一共多少条Lz或者孩子的数量
                        LunZheng parentLz = new JsonParsing().parseToLz(new JSONObject(hm.get("parentLz")));
                        if(!HDApplication.currentNoteCardInHome.treeStack.empty()){
                            NoteCardHeadAndLzList tmpNH = HDApplication.currentNoteCardInHome.treeStack.peek();
                            if(tmpNH!=null){
                                LunZheng tmpLz = tmpNH.lzs.get(tmpNH.lzPosOfAdapter);
                                //更新lz
                                tmpLz.newestAvatarOfLeafLzer = parentLz.newestAvatarOfLeafLzer;
                                tmpLz.newestNicknameOfLeafLzer = parentLz.newestNicknameOfLeafLzer;
                                tmpLz.isLeaf = parentLz.isLeaf;
                                tmpLz.childrenNum = parentLz.childrenNum;
                                tmpLz.footprintNum= parentLz.footprintNum;
                                tmpLz.newestDateOfLeafLz = parentLz.newestDateOfLeafLz;
                                tmpLz.newestIdOfLeafLz= parentLz.newestIdOfLeafLz;
                                tmpLz.newestIdOfLeafLzer = parentLz.newestIdOfLeafLzer;
                                //显示最新回复者头像
                                if(tmpLz.newestAvatarOfLeafLzer!=null){//有头像
                                    String avaPath = "Home/getAvatar?avatarName=";
                                    Glide.with(HDApplication.hdContext).load(HDApplication.mainActivity.getString(R.string.url)+
                                            avaPath + tmpLz.newestAvatarOfLeafLzer).asBitmap().into(
                                            new SimpleTarget<Bitmap>() {
                                                @Override
                                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                                    nvh.civAvatarOfNewestLzer.setImageBitmap(resource);
                                                    nvh.civAvatarOfNewestLzer.setVisibility(View.VISIBLE);
                                                }
                                            });
                                }else{//无头像时，只有叶子才隐藏头像
                                    if(tmpLz.isLeaf){
                                        nvh.civAvatarOfNewestLzer.setImageBitmap(null);
                                        nvh.civAvatarOfNewestLzer.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){

            }

        }
    }

    //获取所有用户除了自己
    private class GetUsersAccessNetwork extends AsyncTask<String, String, String> {
        public GetUsersAccessNetwork() {
            super();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                // The loading image is hidden first, for every outcome.
                ImageView ivUserListLoading = (ImageView)HDApplication.mainActivity.findViewById(R.id.ivUserListLoading);
                if(ivUserListLoading!=null){
                    ivUserListLoading.setVisibility(View.GONE);
                }
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        User[] users = new JsonParsing().parseUsersJson(hm.get("users"));
                        // A non-empty reply replaces usersAll, sorted by the time of each user's
                        // latest note, newest first. Users whose time does not parse compare as
                        // equal.
                        if (users.length > 0) {
                            HDApplication.usersAll.clear();
                            for (int i = 0; i < users.length; i++) {
                                HDApplication.usersAll.add(users[i]);
                            }
                            //按最新笔记降序排列所有数据
                            Collections.sort(HDApplication.usersAll, new Comparator<User>() {
                                @Override
                                public int compare(User u1, User u2) {
                                    Date u1Date = JsonParsing.parseToDate(u1.lastAddNoteTime);
                                    Date u2Date = JsonParsing.parseToDate(u2.lastAddNoteTime);
                                    if (u1Date != null && u2Date != null) {
                                        return u2Date.compareTo(u1Date);
                                    }
                                    return 0;
                                }
                            });
                        } else {
                            HDApplication.usersAll.clear();
                        }
                        // The list is redrawn and shown after any successful reply, reversing the
                        // hiding done by getAllUsersExceptMe. After a failed reply it stays
                        // hidden.
                        HDApplication.userListRV.getAdapter().notifyDataSetChanged();
                        HDApplication.userListRV.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){

            }

        }
    }
    //获取所有收藏
    private class GetFavsAccessNetwork extends AsyncTask<String, String, String> {
        public GetFavsAccessNetwork() {
            super();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                ImageView ivFavsLoading = (ImageView)HDApplication.mainActivity.findViewById(R.id.ivFavsLoading);
                if(ivFavsLoading!=null){
                    ivFavsLoading.setVisibility(View.GONE);
                }
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        // On success either the sorted favourites are shown with the tip hidden,
                        // or, when none came back, the tip is shown with the list hidden.
                        TextView tvEmptyFavsTip = (TextView)HDApplication.mainActivity.findViewById(R.id.tvEmptyFavsTip);
                        User[] users = new JsonParsing().parseUsersJson(hm.get("users"));
                        if (users.length > 0) {
                            HDApplication.favorites.clear();
                            for (int i = 0; i < users.length; i++) {
                                HDApplication.favorites.add(users[i]);
                            }
                            //按最新笔记降序排列所有数据
                            Collections.sort(HDApplication.favorites, new Comparator<User>() {
                                @Override
                                public int compare(User u1, User u2) {
                                    Date u1Date = JsonParsing.parseToDate(u1.lastAddNoteTime);
                                    Date u2Date = JsonParsing.parseToDate(u2.lastAddNoteTime);
                                    if (u1Date != null && u2Date != null) {
                                        return u2Date.compareTo(u1Date);
                                    }
                                    return 0;
                                }
                            });
                            tvEmptyFavsTip.setVisibility(View.GONE);
                            HDApplication.favoritesRV.setVisibility(View.VISIBLE);
                        } else {
                            HDApplication.favorites.clear();
                            tvEmptyFavsTip.setVisibility(View.VISIBLE);
                            HDApplication.favoritesRV.setVisibility(View.GONE);
                        }
                        HDApplication.favoritesRV.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){

            }

        }
    }

    //获取钱包总额
    private class GetWalletAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * Sum view found on the me screen when the request was made; it may be null.
         */
        private TextView tvQianbaoSum;

        public GetWalletAccessNetwork(TextView tvQianbaoSum) {
            this.tvQianbaoSum = tvQianbaoSum;
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only a successful reply changes the view, writing qianbaoSum as the server sent it.
            // An empty or failed reply leaves the old text and shows no toast.
            if (result != null && !result.equals("")) {
                try{
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        String qianbaoSum = hm.get("qianbaoSum");
                        if(tvQianbaoSum!=null){
                            tvQianbaoSum.setText(qianbaoSum);
                        }
                    }
                }catch (Exception e){

                }

            }
        }
    }


    //获取赞赏给我的消息
    private class GetDsToMeAccessNetwork extends AsyncTask<String, String, String> {
        public GetDsToMeAccessNetwork() {
            super();
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The me screen is read again at reply time, so the views changed here belong to the
            // me screen current at that moment, if there is one.
            final FragmentActivity f = HDApplication.meFragmentActivity;
            if(f!=null){//如果是在me界面
                ImageView loading = (ImageView)f.findViewById(R.id.ivDsToMeLoading);
                loading.setVisibility(View.GONE);
            }
            if (result != null && !result.equals("")) {
                try{
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        // The second argument to parseDashangsJson is true for records given to
                        // the user; the from-me task passes false.
                        Dashang[] dss = new JsonParsing().parseDashangsJson(hm.get("dsToMe"),true);
                        // Records replace dsToMeList, newest first by dsDate; then the list view
                        // is shown and the empty-tip frame hidden. With no records, the list view
                        // is hidden and the tip text inside the frame that is still visible is
                        // shown.
                        if (dss.length > 0) {
                            HDApplication.dsToMeList.clear();
                            for (int i = 0; i < dss.length; i++) {
                                HDApplication.dsToMeList.add(dss[i]);
                            }
                            //按打赏时间降序排列所有数据
                            Collections.sort(HDApplication.dsToMeList, new Comparator<Dashang>() {
                                @Override
                                public int compare(Dashang d1, Dashang d2) {
                                    Date d1Date = JsonParsing.parseToDate(d1.dsDate);
                                    Date d2Date = JsonParsing.parseToDate(d2.dsDate);
                                    if (d1Date != null && d2Date != null) {
                                        return d2Date.compareTo(d1Date);
                                    }
                                    return 0;
                                }
                            });
                            HDApplication.dashangToMeRV.setVisibility(View.VISIBLE);
                            if(f!=null) {//me界面
                                final FrameLayout flEmptyDsToMeTip = (FrameLayout) f.findViewById(R.id.flEmptyDsToMeTip);
                                flEmptyDsToMeTip.setVisibility(View.GONE);
                            }
                        } else {
                            HDApplication.dsToMeList.clear();
                            HDApplication.dashangToMeRV.setVisibility(View.GONE);
                            if(f!=null) {//me界面
                                final TextView emptyTip = (TextView)f.findViewById(R.id.tvEmptyDsToMeTip);
                                emptyTip.setVisibility(View.VISIBLE);
                            }
                        }
                        HDApplication.dashangToMeRV.getAdapter().notifyDataSetChanged();
                    }
                }catch (Exception e){

                }

            }
        }
    }
    //获取我赞赏给别人的消息
    private class GetDsFromMeAccessNetwork extends AsyncTask<String, String, String> {
        public GetDsFromMeAccessNetwork() {
            super();
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            final FragmentActivity f = HDApplication.meFragmentActivity;
            if(f!=null){//如果是在me界面
                ImageView loading = (ImageView)f.findViewById(R.id.ivDsFromMeLoading);
                loading.setVisibility(View.GONE);
            }
            if (result != null && !result.equals("")) {
                try{
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        // Reads the dsFromMe key and passes false, and otherwise follows the to-me
                        // task with its own list, list view and tip views.
                        Dashang[] dss = new JsonParsing().parseDashangsJson(hm.get("dsFromMe"),false);
                        if (dss.length > 0) {
                            HDApplication.dsFromMeList.clear();
                            for (int i = 0; i < dss.length; i++) {
                                HDApplication.dsFromMeList.add(dss[i]);
                            }
                            //按打赏时间降序排列所有数据
                            Collections.sort(HDApplication.dsFromMeList, new Comparator<Dashang>() {
                                @Override
                                public int compare(Dashang d1, Dashang d2) {
                                    Date d1Date = JsonParsing.parseToDate(d1.dsDate);
                                    Date d2Date = JsonParsing.parseToDate(d2.dsDate);
                                    if (d1Date != null && d2Date != null) {
                                        return d2Date.compareTo(d1Date);
                                    }
                                    return 0;
                                }
                            });
                            HDApplication.dashangFromMeRV.setVisibility(View.VISIBLE);
                            if(f!=null) {//me界面
                                final FrameLayout flEmptyDsFromMeTip = (FrameLayout) f.findViewById(R.id.flEmptyDsFromMeTip);
                                flEmptyDsFromMeTip.setVisibility(View.GONE);
                            }
                        } else {
                            HDApplication.dsFromMeList.clear();
                            HDApplication.dashangFromMeRV.setVisibility(View.GONE);
                            if(f!=null) {//me界面
                                final TextView emptyTip = (TextView)f.findViewById(R.id.tvEmptyDsFromMeTip);
                                emptyTip.setVisibility(View.VISIBLE);
                            }
                        }
                        HDApplication.dashangFromMeRV.getAdapter().notifyDataSetChanged();
                    }
                }catch (Exception e){

                }

            }
        }
    }

    //获取消息
    private class GetMsgsAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * True only for the top request, the one case where the existing messages are dropped
         * before adding.
         */
        boolean isGetTopMsgs;
        public GetMsgsAccessNetwork(boolean isGetTopMsgs) {
            super();
            this.isGetTopMsgs = isGetTopMsgs;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                // The message loading image is hidden whenever the message screen exists, before
                // the reply is checked.
                if(HDApplication.msgFragmentActivity!=null) {//如果是在messeage界面
                    ImageView ivMsgsLoading = (ImageView) HDApplication.msgFragmentActivity.findViewById(R.id.ivMsgsLoading);
                    ivMsgsLoading.setVisibility(View.GONE);
                }
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        Msg[] msgs = new JsonParsing().parseMsgsJson(hm.get("msgs"));
                        // An empty msgs array changes nothing, not even the badge.
                        if (msgs.length > 0) {
                            // For new and older messages the reply is added to the current list,
                            // and the whole list is sorted again newest first by msgDate, so the
                            // last item stays the oldest for getOldMsgs.
                            if(isGetTopMsgs){//获取顶部消息，先把原来的清空
                                HDApplication.msgsList.clear();
                            }
                            for (int i = 0; i < msgs.length; i++) {
                                HDApplication.msgsList.add(msgs[i]);
                            }
                            //按消息产生顺序降序排列所有数据
                            Collections.sort(HDApplication.msgsList, new Comparator<Msg>() {
                                @Override
                                public int compare(Msg m1, Msg m2) {
                                    Date m1Date = JsonParsing.parseToDate(m1.msgDate);
                                    Date m2Date = JsonParsing.parseToDate(m2.msgDate);
                                    if (m1Date != null && m2Date != null) {
                                        return m2Date.compareTo(m1Date);
                                    }
                                    return 0;
                                }
                            });
                            // newMsgsNum is parsed as an int from the reply. The badge is updated
                            // only when it is above zero, so a count of zero leaves any badge
                            // already shown.
                            int newMsgsNum = Integer.valueOf(hm.get("newMsgsNum"));
                            if(newMsgsNum>0){//更新消息数量
                                Miscellaneous.showMsgBadge(newMsgsNum);
                            }
                            if (HDApplication.msgRV != null) {
                                HDApplication.msgRV.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){

            }

        }
    }

    //获取逻辑词
    private class GetWordsAccessNetwork extends AsyncTask<String, String, String> {
        public GetWordsAccessNetwork() {
            super();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        LogicWord[] words = new JsonParsing().parseWordsJson(hm.get("words"));
                        if (words.length > 0) {
                            HDApplication.logicWordArrayList.clear();
                            for (int i = 0; i < words.length; i++) {
                                HDApplication.logicWordArrayList.add(words[i]);
                            }

                            //逻辑词按num降序排列所有数据
                            Collections.sort(HDApplication.logicWordArrayList, new Comparator<LogicWord>() {
                                @Override
                                public int compare(LogicWord w1, LogicWord w2) {
                                    int w1Num = w1.num;
                                    int w2Num = w2.num;
                                    int result=0;
                                    if(w1Num>w2Num)
                                        result=-1;
                                    if (w1Num<w2Num)
                                        result=1;
                                    return result;
                                }
                            });
                        }
                        else{
                            HDApplication.logicWordArrayList.clear();
                        }
                        // Redraws the home word list after either outcome.
                        HDApplication.wordListInHomeRV.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){

            }

        }
    }

    //更新花园
    private class UpdateGardenAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * Loading image shown by updateDeskGarden, or null when the room screen was absent.
         */
        ImageView ivGardenLoading;
        public UpdateGardenAccessNetwork(ImageView ivGardenLoading) {
            super();
            this.ivGardenLoading = ivGardenLoading;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if(ivGardenLoading!=null){
                    ivGardenLoading.setVisibility(View.GONE);
                }
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        Garden g = new JsonParsing().parseToGarden(hm.get("garden"));
                        // The server's now value is URL-decoded as UTF-8 here, while the get task
                        // passes it through JsonParsing.parseString. fillGarden receives it
                        // together with the new garden.
                        String now = URLDecoder.decode(hm.get("now"),"UTF-8");
                        // The returned garden replaces the shared current garden, so the next
                        // update sends its values.
                        HDApplication.currentGarden=g;
                        //显示花园
                        DeskGarden.fillGarden(g,now);
                        DeskGarden.showGarden();
                    } else {
                        Toast.makeText(HDApplication.hdContext, "读取默认桌面失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {

            }

        }
    }

    //获取花园
    private class GetGardenAccessNetwork extends AsyncTask<String, String, String> {
        ImageView ivGardenLoading;
        FrameLayout flGardenWrapper;
        public GetGardenAccessNetwork(ImageView ivGardenLoading,FrameLayout flGardenWrapper) {
            super();
            this.ivGardenLoading = ivGardenLoading;
            this.flGardenWrapper = flGardenWrapper;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if(ivGardenLoading!=null){
                    ivGardenLoading.setVisibility(View.GONE);
                }
                // The garden frame is shown again before the reply is checked, so it reappears
                // even when the request failed.
                if(flGardenWrapper!=null){//显示花园
                    flGardenWrapper.setVisibility(View.VISIBLE);
                }
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        Garden g = new JsonParsing().parseToGarden(hm.get("garden"));
                        String now = new JsonParsing().parseString(hm.get("now"));
                        // The fetched garden becomes HDApplication.currentGarden, which
                        // updateDeskGarden needs. fillGarden then draws it with the server time
                        // and showGarden makes it visible.
                        HDApplication.currentGarden=g;

                        //显示花园
                        DeskGarden.fillGarden(g,now);
                        DeskGarden.showGarden();
                    } else {
                        Toast.makeText(HDApplication.hdContext, "读取默认桌面失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {

            }

        }
    }

    /*获取一个笔记的所有书评*/
    private class GetRevsAccessNetwork extends AsyncTask<String, String, String> {
        public GetRevsAccessNetwork() {
            super();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    if (hm.get("result").equals("success")) {
                        Review[] revs = new JsonParsing().parseRevsJson(hm.get("revs"));
                        // A non-empty reply replaces revsForANote, sorted by addDate, newest
                        // first. An empty reply clears it.
                        if (revs.length > 0) {
                            HDApplication.revsForANote.clear();
                            for (int i = 0; i < revs.length; i++) {
                                HDApplication.revsForANote.add(revs[i]);
                            }
                            //按数据添加时间降序排列所有数据
                            Collections.sort(HDApplication.revsForANote, new Comparator<Review>() {
                                @Override
                                public int compare(Review b1, Review b2) {
                                    Date b1Date = JsonParsing.parseToDate(b1.addDate);
                                    Date b2Date = JsonParsing.parseToDate(b2.addDate);
                                    if (b1Date != null && b2Date != null) {
                                        return b2Date.compareTo(b1Date);
                                    }
                                    return 0;
                                }
                            });
                        } else {
                            HDApplication.revsForANote.clear();
                        }
                        TextView tvRevNumOfNote = (TextView)HDApplication.roomFragmentActivity.findViewById(R.id.tvRevNumOfNote);
                        // The review count shown is the length of this reply, 0 when none came
                        // back.
                        tvRevNumOfNote.setText(String.valueOf(revs.length));
                        HDApplication.revListRV.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(HDApplication.hdContext, "服务器无响应，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){

            }

        }
    }
}
