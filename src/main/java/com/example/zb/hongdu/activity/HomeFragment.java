package com.example.zb.hongdu.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.example.zb.hongdu.adapter.LogisticWordAdapter;
import com.example.zb.hongdu.adapter.NoteListInHomeAdapter;
import com.example.zb.hongdu.common.Data;
import com.example.zb.hongdu.model.Note;
import com.example.zb.hongdu.model.NoteCardHeadAndLzList;
import com.example.zb.hongdu.tool.AccessNetwork;
import com.example.zb.hongdu.tool.CardCompute;
import com.example.zb.hongdu.tool.CheckLogin;
import com.example.zb.hongdu.tool.Cryptography_Android;
import com.example.zb.hongdu.tool.JsonParsing;
import com.example.zb.hongdu.tool.Picture;
import com.example.zb.hongdu.tool.SelectPicPopupWindow;
import com.example.zb.hongdu.tool.Upload;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeFragment extends Fragment {

    /**
     * Keeps the public no-argument constructor that Android needs to re-create a fragment; no
     * arguments are read anywhere in this class.
     */
    public HomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Inflates the layout, sets up both horizontal lists, publishes them and the host activity to
     * HDApplication, starts the first fetch for a logged-in user and attaches every listener; the
     * listeners capture the view references found here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Loading image: made visible here at startup and before each notemark request, and hidden
        // in the onPostExecute of the three notemark tasks.
        final ImageView ivNoteInHomeLoading = (ImageView) rootView.findViewById(R.id.ivNoteInHomeLoading);

        FrameLayout flEditLz = (FrameLayout) rootView.findViewById(R.id.flEditLz); //评论输入窗口布局
        final FrameLayout flLzBottomPanel = (FrameLayout) rootView.findViewById(R.id.flLzBottomPanel); //评论输入窗口（发论证窗口）底部部分布局
        final LinearLayout llLzNewPanel = (LinearLayout) rootView.findViewById(R.id.llLzNewPanel); //发论证窗口布局
        final EditText etLzNewTxt = (EditText) rootView.findViewById(R.id.etLzNewTxt); //论证输入文本框
        final ImageView ivLzNewImg = (ImageView) rootView.findViewById(R.id.ivLzNewImg); //论证图片预览图
        final TextView tvLzNewOK =(TextView) rootView.findViewById(R.id.tvLzNewOK); //发论证窗口-完成-按钮
        final TextView tvLzNewCancel = (TextView) rootView.findViewById(R.id.tvLzNewCancel); //发论证窗口-取消-按钮
        final TextView tvLzNewAttachImg = (TextView) rootView.findViewById(R.id.tvLzNewAttachImg); //发论证窗口-添加图片-按钮
        final ImageView ivImgBigInHome = (ImageView) rootView.findViewById(R.id.ivImgBigInHome); //图片放大显示 imageview

        final TextView tvAddNotemarkInHome = (TextView) rootView.findViewById(R.id.tvAddNotemarkInHome); //添加书签 textview
        final TextView tvLookNotemarkInHome = (TextView) rootView.findViewById(R.id.tvLookNotemarkInHome); //查看书签 textview
        final TextView tvCancelNotemarkInHome = (TextView) rootView.findViewById(R.id.tvCancelNotemarkInHome); //取消书签 textview

        final RecyclerView noteListRV;
        noteListRV = (RecyclerView)rootView.findViewById(R.id.rvNoteListInHome);

        // Cards sit in one horizontal row, laid out left to right (the last argument false means
        // not reversed).
        LinearLayoutManager llm = new LinearLayoutManager(HDApplication.hdContext,LinearLayoutManager.HORIZONTAL,false);

        noteListRV.setLayoutManager(llm);

        final NoteListInHomeAdapter noteListInHomeAdapter = new NoteListInHomeAdapter();

        noteListRV.setAdapter(noteListInHomeAdapter);

        // Tells RecyclerView that adapter changes never change the list's own size, so item
        // updates need no relayout of the list itself.
        noteListRV.setHasFixedSize(true);

        // Published so the scroll listener, the look and cancel handlers and the tasks below reach
        // the list through HDApplication.noteListInHomeRV rather than this local.
        HDApplication.noteListInHomeRV = noteListRV;


        RecyclerView rvWordListInHome;
        rvWordListInHome = (RecyclerView)rootView.findViewById(R.id.rvWordListInHome);

        LinearLayoutManager llmWord = new LinearLayoutManager(HDApplication.hdContext,LinearLayoutManager.HORIZONTAL,false);

        rvWordListInHome.setLayoutManager(llmWord);

        LogisticWordAdapter logisticWordAdapter = new LogisticWordAdapter();

        rvWordListInHome.setAdapter(logisticWordAdapter);

        rvWordListInHome.setHasFixedSize(true);

        // Published the same way as the card list.
        HDApplication.wordListInHomeRV = rvWordListInHome;

        ivNoteInHomeLoading.setVisibility(View.VISIBLE);

        // Kept so the cancel handler and the upload task's image callback can find views by id
        // through the host activity.
        HDApplication.homeFragmentActivity = getActivity();

        Data data = new Data();

        // Top messages are requested only for a logged-in user; otherwise nothing is fetched at
        // startup.
        if(CheckLogin.hasLogined())
        {
            data.getTopNMsgs();
        }




        // All paging and current-card work happens in this listener; onScrolled only passes
        // through to the base class.
        noteListRV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView,dx,dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any exception in this handler, for example from an index outside allNotesData,
                // is caught and ignored, so the handler just stops at that point.
                try
                {
                    // Hidden on every state change, including the start of a drag, and shown again
                    // below only when scrolling stops in the notemark view.
                    tvCancelNotemarkInHome.setVisibility(View.GONE);

                    // This work runs once each time a fling or drag comes to rest, not on every
                    // scroll step.
                    if(newState == RecyclerView.SCROLL_STATE_IDLE)
                    {
                        // A new Data is made on each settle, and getNewMsgs is requested every
                        // time scrolling comes to rest.
                        Data data = new Data();

                        data.getNewMsgs();

                        // The rest of this block is keyed to this adapter position;
                        // findViewHolderForAdapterPosition returns null when no holder is bound
                        // there, and the treeStack access below then throws into the catch.
                        final int adapterPos = CardCompute.scrollToMaxVisibleCard(noteListRV);

                        //只要滚动结束，set HDApplication.currentNoteCardInHome
                        HDApplication.currentNoteCardInHome = (NoteListInHomeAdapter.NoteViewHolder) noteListRV.findViewHolderForAdapterPosition(adapterPos);

                        //最上层为notebranch多结论card，需手动获取lzs
                        if(HDApplication.currentNoteCardInHome.treeStack.empty())
                        {
                            // Only a card with nothing on treeStack gets its lz list fetched here;
                            // a card with entries on its stack keeps what it shows.
                            data.getLzOfANote(HDApplication.currentNoteCardInHome);
                        }

                        // In the notemark view no paging is done; only the cancel-notemark button
                        // is shown again.
                        if(HDApplication.isLookSq)
                        {
                            //显示取消书签按钮
                            tvCancelNotemarkInHome.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            // index is the position in allNotesData of the page copied into
                            // ci.currentNotesData; it is read once, so both end checks use the
                            // value from before this settle changed anything.
                            int index = HDApplication.ci.index;

                            // First card reached: move one page back.
                            if(adapterPos == 0)
                            {
                                // With no stored page before this one, Data is asked for more
                                // notes with noteHomeGetBigger set to the string "true"; the other
                                // end uses "false".
                                if(index < 1)
                                {
                                    HDApplication.noteHomeGetBigger = "true";
                                    data.getNotesForHome();

                                }
                                else
                                {
                                    // Otherwise the previous stored page replaces the current one
                                    // and the list jumps to its last card. Example: at index 2
                                    // with pages of 10 notes, page 1 is copied in and the list
                                    // lands on position 9.
                                    HDApplication.ci.currentNotesData.clear();
                                    HDApplication.ci.index = index -1;

                                    ArrayList<Note> dataPage = HDApplication.allNotesData.get(HDApplication.ci.index);
                                    for(int i = 0;i < dataPage.size();i++)
                                    {
                                        HDApplication.ci.currentNotesData.add(dataPage.get(i));
                                    }

                                    // lzsList holds one list per card position, so it is cleared
                                    // and refilled with one empty list per note of the new page
                                    // before the adapter is notified.
                                    HDApplication.lzsList.clear();

                                    for(int i = 0; i < HDApplication.ci.currentNotesData.size(); i++)
                                    {
                                        HDApplication.lzsList.add(i, new ArrayList<>());
                                    }

                                    HDApplication.noteListInHomeRV.getAdapter().notifyDataSetChanged();
                                    HDApplication.noteListInHomeRV.scrollToPosition(dataPage.size() - 1);
                                }
                            }

                            // Last card reached: move one page forward.
                            if(adapterPos == HDApplication.ci.currentNotesData.size() - 1)
                            {
                                // At the last stored page a fetch is started instead. Example:
                                // with 3 stored pages, index 1 shows page 2 from position 0, while
                                // index 2 calls getNotesForHome.
                                if(index == HDApplication.allNotesData.size() - 1)
                                {
                                    HDApplication.noteHomeGetBigger = "false";
                                    data.getNotesForHome();
                                }
                                else
                                {
                                    // Same swap as the backward case, taking the next stored page
                                    // and landing on its first card.
                                    HDApplication.ci.currentNotesData.clear();
                                    HDApplication.ci.index = index + 1;

                                    ArrayList<Note> dataPage = HDApplication.allNotesData.get(HDApplication.ci.index);

                                    for(int i = 0;i < dataPage.size();i++)
                                    {
                                        HDApplication.ci.currentNotesData.add(dataPage.get(i));
                                    }

                                    HDApplication.lzsList.clear();

                                    for(int i = 0; i < HDApplication.ci.currentNotesData.size(); i++)
                                    {
                                        HDApplication.lzsList.add(i, new ArrayList<>());
                                    }

                                    HDApplication.noteListInHomeRV.getAdapter().notifyDataSetChanged();
                                    HDApplication.noteListInHomeRV.scrollToPosition(0);
                                }
                            }




                        }



                    }

                }
                catch (Exception ex)
                {

                }
            }
        });

        //发布论证 完成 按钮
        tvLzNewOK.setOnClickListener(new View.OnClickListener() {
            // Sends a new lz for the current card. Both panel buttons are made unclickable until
            // SaveLzAccessNetwork re-enables them, so the panel cannot be saved again or closed
            // while the request runs.
            @Override
            public void onClick(View v) {

                String txt = etLzNewTxt.getText().toString();

                // Only the exact empty string is refused; text of spaces alone is sent.
                if(txt.equals(""))
                {
                    Toast.makeText(HDApplication.hdContext,"论证文字不能为空",Toast.LENGTH_LONG).show();
                }
                else
                {
                    tvLzNewOK.setClickable(false);
                    tvLzNewCancel.setClickable(false);

                    // Requires currentNoteCardInHome, which is set when card scrolling settles;
                    // heId and rootId are the owner id and note id of that card's note.
                    HashMap<String,String> dm;
                    dm = new HashMap<>();

                    dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_lunzheng));
                    dm.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_lunzheng_operation_tag_save));
                    dm.put("meId",HDApplication.uid);
                    dm.put("heId",String.valueOf(HDApplication.currentNoteCardInHome.noteData.ownerId));
                    dm.put("rootId",String.valueOf(HDApplication.currentNoteCardInHome.noteData.noteId));

                    // parentId stays -1 when treeStack is empty; otherwise it is the lzId of the
                    // lz at lzPosOfAdapter in the list on top of the stack. Example: a top entry
                    // with lzPosOfAdapter 2 sends lzs.get(2).lzId.
                    int parentLzId = -1;

                    if(!HDApplication.currentNoteCardInHome.treeStack.empty())
                    {
                        final NoteCardHeadAndLzList tmpLzlist = HDApplication.currentNoteCardInHome.treeStack.peek();
                        parentLzId = tmpLzlist.lzs.get(tmpLzlist.lzPosOfAdapter).lzId;
                    }

                    dm.put("parentId", String.valueOf(parentLzId));
                    dm.put("logicWordId", String.valueOf(HDApplication.currentLogicWordId));
                    dm.put("lzTxt", txt);
                    // tmpImgName holds the image name returned by the last successful upload in
                    // this panel, if any.
                    dm.put("lzImg", HDApplication.tmpImgName);



                    // The fields are joined into one post string and encrypted as a whole, and the
                    // ciphertext then becomes the only value of the action parameter, so the
                    // request carries a single encoded parameter.
                    String dataStr = AccessNetwork.getPostDataString(dm);


                    String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);

                    HashMap<String,String> dataMapPostParam = new HashMap<>();
                    dataMapPostParam.put(getString(R.string.server_index_action_param_name),encrptDataStr);

                    String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);

                    // Posted to the base url; the reply is handled in
                    // SaveLzAccessNetwork.onPostExecute.
                    SaveLzAccessNetwork saveLzAccessNetwork = new SaveLzAccessNetwork();
                    saveLzAccessNetwork.execute(getString(R.string.url), postParamStr);


                }
            }
        });

        //发布论证 取消 按钮
        tvLzNewCancel.setOnClickListener(new View.OnClickListener() {
            // Closes the new-lz panel. A pending uploaded image is deleted on the server first;
            // SaveLzAccessNetwork also calls this through performClick after a save, having
            // cleared tmpImgName so the saved image is kept.
            @Override
            public void onClick(View v) {

                if(HDApplication.tmpImgName != null) //如果有上次遗留的图片信息，则删除。
                {
                    // A no-argument Handler posts to the thread it was made on, here the main
                    // thread, so the delete is built in a later message and the slide-out
                    // animation below starts first.
                    Handler deleteHandler = new Handler();

                    deleteHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String,String> dm = new HashMap<>();
                            dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_lunzheng));
                            dm.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_lunzheng_operation_tag_delete_lzimg));
                            dm.put("lzImg",HDApplication.tmpImgName);

                            String dataStr = AccessNetwork.getPostDataString(dm);

                            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr,HDApplication.hdContext);

                            HashMap<String,String> dataMapPostParam = new HashMap<>();
                            dataMapPostParam.put(getString(R.string.server_index_action_param_name),encrptDataStr);

                            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);

                            DeleteLzImgAccessNetwork deleteLzImgAccessNetwork = new DeleteLzImgAccessNetwork();
                            // Unlike the other requests, this one goes to the base url plus
                            // "Home/DeleteImg".
                            deleteLzImgAccessNetwork.execute(getString(R.string.url) + "Home/DeleteImg", postParamStr);
                            // Cleared right after execute, since the task already holds the
                            // encoded name in its parameters.
                            HDApplication.tmpImgName = null;
                        }
                    });
                }

                // The word card is found through the stored host activity rather than rootView.
                CardView cardView = (CardView)HDApplication.homeFragmentActivity.findViewById(R.id.cvLzNewOfWord);
                cardView.setVisibility(View.GONE);

                // Slides the bottom panel down by the height of the new-lz panel over 500 ms; the
                // text, preview and edit layout are reset and the bottom bar shown only when the
                // animation ends.
                flLzBottomPanel.animate().translationY(llLzNewPanel.getHeight()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        etLzNewTxt.setText("");
                        // Resource id 0 removes the preview drawable.
                        ivLzNewImg.setImageResource(0);
                        flEditLz.setVisibility(View.GONE);

                        HDApplication.bottomBar.setVisibility(View.VISIBLE);
                    }
                }).setDuration(500).start();

            }
        });

        //论证添加图片按钮
        tvLzNewAttachImg.setOnClickListener(new View.OnClickListener() {
            // The chosen or captured image comes back to this fragment's onActivityResult with
            // request_code_uploadLzImg.
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), SelectPicPopupWindow.class);
                startActivityForResult(intent, HDApplication.request_code_uploadLzImg);
            }
        });

        //放大图片关闭按钮
        ivImgBigInHome.setOnClickListener(new View.OnClickListener() {
            // Tapping the enlarged image closes it: the drawable is dropped, the view hidden and
            // the bottom bar restored.
            @Override
            public void onClick(View v) {
                ivImgBigInHome.setImageResource(0);
                ivImgBigInHome.setVisibility(View.GONE);
                HDApplication.bottomBar.setVisibility(View.VISIBLE);
            }
        });

        //添加书签 按钮
        tvAddNotemarkInHome.setOnClickListener(new View.OnClickListener() {
            // Adds the current card's note as a notemark. A logged-out user gets a toast; with no
            // current card nothing happens. The button stays unclickable and the loading image
            // visible until SaveSqAccessNetwork finishes.
            @Override
            public void onClick(View v) {
                if(CheckLogin.hasLogined())
                {
                    if(HDApplication.currentNoteCardInHome != null)
                    {
                        tvAddNotemarkInHome.setClickable(false);
                        ivNoteInHomeLoading.setVisibility(View.VISIBLE);

                        HashMap<String,String> dm;
                        dm = new HashMap<>();

                        // Same encrypted, wrapped request as the lz save, with heId and noteId
                        // taken from the current card.
                        dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_notemark));
                        dm.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_notemark_operation_tag_save));
                        dm.put("meId",HDApplication.uid);
                        dm.put("heId",String.valueOf(HDApplication.currentNoteCardInHome.noteData.ownerId));
                        dm.put("noteId",String.valueOf(HDApplication.currentNoteCardInHome.noteData.noteId));

                        String dataStr = AccessNetwork.getPostDataString(dm);


                        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);

                        HashMap<String,String> dataMapPostParam = new HashMap<>();
                        dataMapPostParam.put(getString(R.string.server_index_action_param_name),encrptDataStr);

                        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);

                        SaveSqAccessNetwork saveSqAccessNetwork = new SaveSqAccessNetwork(tvAddNotemarkInHome,ivNoteInHomeLoading);
                        saveSqAccessNetwork.execute(getString(R.string.url), postParamStr);
                    }

                }
                else
                {
                    Toast.makeText(HDApplication.hdContext,getString(R.string.no_login_tip),Toast.LENGTH_SHORT).show();
                }

            }
        });

        //查询书签 按钮
        tvLookNotemarkInHome.setOnClickListener(new View.OnClickListener() {
            // Toggles the notemark view: opening saves the current card position and asks
            // GetSqAccessNetwork for the notemarks; closing restores the normal page.
            @Override
            public void onClick(View v) {

                if(!HDApplication.isLookSq)
                {
                    if(CheckLogin.hasLogined())
                    {
                        // -1 marks that there is no position to return to, as when no card is
                        // current.
                        HDApplication.cardAdapterPosBeforeLookSq = -1;

                        if(HDApplication.currentNoteCardInHome != null)
                        {
                            HDApplication.cardAdapterPosBeforeLookSq = HDApplication.currentNoteCardInHome.notePosOfAdapter;
                        }

                        ivNoteInHomeLoading.setVisibility(View.VISIBLE);

                        // Set before the reply, so a second tap while the request runs takes the
                        // closing branch below; GetSqAccessNetwork then decides the final value.
                        HDApplication.isLookSq = true;

                        HashMap<String,String> dm;
                        dm = new HashMap<>();

                        dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_notemark));
                        dm.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_notemark_operation_tag_get));
                        dm.put("meId",HDApplication.uid);

                        String dataStr = AccessNetwork.getPostDataString(dm);


                        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);

                        HashMap<String,String> dataMapPostParam = new HashMap<>();
                        dataMapPostParam.put(getString(R.string.server_index_action_param_name),encrptDataStr);

                        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);


                        GetSqAccessNetwork getSqAccessNetwork = new GetSqAccessNetwork(ivNoteInHomeLoading,tvAddNotemarkInHome,tvCancelNotemarkInHome,tvLookNotemarkInHome);
                        getSqAccessNetwork.execute(getString(R.string.url), postParamStr);
                    }
                    else
                    {
                        Toast.makeText(HDApplication.hdContext,getString(R.string.no_login_tip),Toast.LENGTH_SHORT).show();
                    }

                }
                else
                {
                    // Closing: button states revert, lzsList is resized to the current page, the
                    // current card's stack is emptied and the card dropped, then the adapter
                    // reloads and the saved position is restored.
                    tvAddNotemarkInHome.setVisibility(View.VISIBLE);
                    tvCancelNotemarkInHome.setVisibility(View.GONE);
                    tvLookNotemarkInHome.setText(getString(R.string.look_sq));

                    HDApplication.isLookSq = false;

                    HDApplication.lzsList.clear();

                    // Sized from ci.currentNotesData because the normal page is shown again, not
                    // sqNotes.
                    for(int i = 0; i < HDApplication.ci.currentNotesData.size(); i++)
                    {
                        HDApplication.lzsList.add(i, new ArrayList<>());
                    }

                    if(HDApplication.currentNoteCardInHome != null)
                    {
                        // Every entry is popped so that card's stack is empty; the reference then
                        // stays null until scrolling sets a new current card.
                        while(!HDApplication.currentNoteCardInHome.treeStack.empty())
                        {
                            HDApplication.currentNoteCardInHome.treeStack.pop();
                        }

                        HDApplication.currentNoteCardInHome = null;
                    }




                    HDApplication.noteListInHomeRV.getAdapter().notifyDataSetChanged();

                    // Example: opened while card 4 was current, the list scrolls back to position
                    // 4 after closing.
                    if(HDApplication.cardAdapterPosBeforeLookSq > -1)
                    {
                        HDApplication.noteListInHomeRV.scrollToPosition(HDApplication.cardAdapterPosBeforeLookSq);
                    }


                }
            }
        });

        //取消书签 按钮
        tvCancelNotemarkInHome.setOnClickListener(new View.OnClickListener() {
            // Removes the current card's notemark. Nothing happens without a current card or when
            // its notemarkId is 0 or less; the id is also handed to CancelSqAccessNetwork to find
            // the matching entry in sqNotes.
            @Override
            public void onClick(View v) {
                if(HDApplication.currentNoteCardInHome == null)
                {
                    return;
                }

                int notemarkId = HDApplication.currentNoteCardInHome.noteData.notemarkId;

                if(notemarkId > 0)
                {
                    tvCancelNotemarkInHome.setClickable(false);
                    ivNoteInHomeLoading.setVisibility(View.VISIBLE);
                    HashMap<String,String> dm;
                    dm = new HashMap<>();

                    dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_notemark));
                    dm.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_notemark_operation_tag_delete));
                    dm.put("meId",HDApplication.uid);
                    dm.put("heId",String.valueOf(HDApplication.currentNoteCardInHome.noteData.ownerId));
                    dm.put("noteId",String.valueOf(HDApplication.currentNoteCardInHome.noteData.noteId));
                    dm.put("notemarkId",String.valueOf(notemarkId));

                    String dataStr = AccessNetwork.getPostDataString(dm);


                    String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);

                    HashMap<String,String> dataMapPostParam = new HashMap<>();
                    dataMapPostParam.put(getString(R.string.server_index_action_param_name),encrptDataStr);

                    String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);


                    CancelSqAccessNetwork cancelSqAccessNetwork = new CancelSqAccessNetwork(tvCancelNotemarkInHome,notemarkId,ivNoteInHomeLoading,tvLookNotemarkInHome);
                    cancelSqAccessNetwork.execute(getString(R.string.url), postParamStr);


                }
            }
        });


        return rootView;
    }




    /**
     * Only resultCode 1 is handled, and it is checked before requestCode; every result, handled or
     * not, then goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = getActivity();

        switch (resultCode) {
            case 1: //选择图片后返回
            {

                if (data != null) {
                    Bitmap bitmap = null;

                    // The size limits are set only for request_code_uploadLzImg and stay 0 for any
                    // other request code.
                    Integer imgMaxWidth = 0;
                    Integer imgMaxHeight = 0;

                    switch (requestCode) {
                        case HDApplication.request_code_uploadLzImg:
                            // getDimension returns pixels as a float, truncated by the int cast.
                            imgMaxWidth = (int) getResources().getDimension(
                                    R.dimen.bookcover_max_width);
                            imgMaxHeight = (int) getResources().getDimension(
                                    R.dimen.bookcover_max_height);


                            break;

                    }

                    // A read failure on either path only shows a toast and leaves bitmap null,
                    // which skips the upload below.
                    Uri pickedImageUri = data.getData();

                    if (pickedImageUri != null) {
                        try {
                            bitmap = Picture.sendOriginalOrSampledPic(activity,
                                    pickedImageUri, null, true, imgMaxWidth,
                                    imgMaxHeight);
                        } catch (Exception ex) {
                            Toast.makeText(HDApplication.hdContext, "图片读取失败", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        try { //摄像头拍完后回来从这里取图片


                            bitmap = Picture.sendOriginalOrSampledPic(activity,
                                    HDApplication.photoCapturedUri,
                                    null, true,
                                    imgMaxWidth,
                                    imgMaxHeight);
                        } catch (Exception ex) {
                            Toast.makeText(HDApplication.hdContext, "图片读取失败", Toast.LENGTH_SHORT).show();
                        }


                    }
                    // The bitmap reaches the upload task through the static tmpBitmapInHome, which
                    // its doInBackground reads.
                    if (bitmap != null) {
                        tmpBitmapInHome = bitmap;

                        HashMap<String,String> dataMapUploadParam;
                        dataMapUploadParam = new HashMap<>();
                        SharedPreferences sp = HDApplication.sharedPreferences;
                        // getString with default null gives null when no phone was saved.
                        final String regPhone = sp.getString("phone",null);
                        dataMapUploadParam.put("phone",regPhone);

                        switch (requestCode)
                        {//根据requestCode决定是什么图片
                            case HDApplication.request_code_uploadLzImg:

                                dataMapUploadParam.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_lunzheng));
                                dataMapUploadParam.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_lunzheng_operation_tag_uploadimg));

                                // When an earlier upload in this panel left a name, it is sent as
                                // lzImg; with none, the key is left out.
                                if(HDApplication.tmpImgName != null)
                                {
                                    dataMapUploadParam.put("lzImg",HDApplication.tmpImgName);
                                }

                                String dataStr = AccessNetwork.getPostDataString(dataMapUploadParam);

                                // Unlike the other requests, the encrypted string is not wrapped;
                                // it is the task's only parameter and the URL is fixed inside the
                                // task.
                                String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);

                                UploadLzImgAccessNetwork uploadLzImgAccessNetwork = new UploadLzImgAccessNetwork();
                                uploadLzImgAccessNetwork.execute(encrptDataStr);


                                break;

                        }

                    }
                }

            }
            break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the last bitmap read in onActivityResult; it is replaced on each upload and not
     * cleared here.
     */
    private static Bitmap tmpBitmapInHome = null;


    /**
     * Uploads tmpBitmapInHome with the encrypted form data, shows percent progress, and on success
     * keeps the returned image name and loads it into the preview. Its fields look up views
     * through getActivity() at construction, so it must be created while the fragment is attached.
     */
    private class UploadLzImgAccessNetwork extends AsyncTask<String, Integer, String> {


        private final FragmentActivity fragmentActivity = HomeFragment.this.getActivity();

        private final ImageView ivLzNewImg = (ImageView)fragmentActivity.findViewById(R.id.ivLzNewImg);
        private final TextView tvUploadLzImgProgress = (TextView)fragmentActivity.findViewById(R.id.tvUploadLzImgProgress);

        @Override
        protected void onPreExecute() {

            tvUploadLzImgProgress.setVisibility(View.VISIBLE);

            tvUploadLzImgProgress.setText("0%");

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // "%%" prints a literal percent sign, so a value of 37 shows as "37%".
            tvUploadLzImgProgress.setText(String.format("%s%%", String.valueOf(values[0])));
        }

        @Override
        protected String doInBackground(String... params) {

            // Sends to the base url plus "Home/SaveImg". The runnable derives a percent from
            // HDApplication.progressValue and totalSize and publishes it; the float cast keeps the
            // division from truncating early. Example: 3,000 of 12,000 gives (int)(0.25 * 100) =
            // 25.
            return Upload.UploadFile(
                    getString(R.string.url) + "Home/SaveImg",
                    tmpBitmapInHome,
                    params[0],
                    new Runnable() {
                        @Override
                        public void run() {
                            int progress = (int)((float)HDApplication.progressValue/HDApplication.totalSize*100);

                            publishProgress(progress);
                        }
                    });
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // success starts true and is cleared by a null or empty reply, a result other than
            // "success", or any exception while parsing; exactly one toast reports the outcome.
            boolean success = true;
            tvUploadLzImgProgress.setVisibility(View.GONE);
            tvUploadLzImgProgress.setText("0%");

            if(result != null)
            {
                try
                {
                    if(result.equals(""))
                    {
                        success = false;
                    }
                    else
                    {
                        HashMap<String,String> hm = AccessNetwork.getHashMapFromString(result);

                        // A missing "result" key throws here, which the catch counts as a failure.
                        if (hm.get("result").equals("success"))
                        {
                            final String lzImgName = hm.get("msg");
                            // The lz save sends this name, the cancel button deletes it, and the
                            // next upload passes it as lzImg.
                            HDApplication.tmpImgName = lzImgName;
                            // The preview is fetched back from the server by this name, not shown
                            // from the local bitmap.
                            String lzImgPath = getString(R.string.url) + "Home/getLzImg?lzImgName=" + lzImgName;

                            // The preview frame becomes visible only when Glide delivers the
                            // bitmap, which can be after the success toast; forceLayout marks the
                            // panel for a new layout pass.
                            Glide.with(HomeFragment.this).
                                    load(lzImgPath).
                                    asBitmap().into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    ivLzNewImg.setImageBitmap(resource);
                                    FrameLayout fl = (FrameLayout)HDApplication.homeFragmentActivity.findViewById(R.id.flLzNewImg);
                                    fl.setVisibility(View.VISIBLE);

                                    LinearLayout linearLayout = (LinearLayout)HDApplication.homeFragmentActivity.findViewById(R.id.llLzNewPanel);
                                    linearLayout.forceLayout();


                                }
                            });
                        }
                        else
                        {
                            success = false;
                        }

                    }
                }
                catch (Exception ex)
                {
                    success = false;
                }
            }
            else
            {
                success = false;
            }


            if(success)
            {
                Toast.makeText(HDApplication.hdContext,"图片上传成功",Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(HDApplication.hdContext,"图片上传失败",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts a new lz; on success reloads the card's lz list, clears tmpImgName and closes the
     * panel through the cancel button.
     */
    private class SaveLzAccessNetwork extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            // doAccess gets the url and the encoded parameter string off the main thread; its
            // string reply goes to onPostExecute.
            return AccessNetwork.doAccess(params[0], params[1]);
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try
            {
                // The buttons are looked up through getActivity() when the reply arrives and are
                // re-enabled whatever the outcome.
                TextView tvLzNewOK =(TextView)getActivity().findViewById(R.id.tvLzNewOK); //发论证窗口-完成-按钮
                TextView tvLzNewCancel = (TextView)getActivity().findViewById(R.id.tvLzNewCancel); //发论证窗口-取消-按钮

                tvLzNewOK.setClickable(true);
                tvLzNewCancel.setClickable(true);


                // A null or empty reply gets its own toast, separate from a server failure.
                if(result != null && !result.equals(""))
                {
                    HashMap<String,String> hm = AccessNetwork.getHashMapFromString(result);

                    if(hm.get("result").equals("success"))
                    {

                        // An empty stack means the lz was added under the note, so the note's lz
                        // list is reloaded. Otherwise the open branch is reloaded. With no current
                        // card (dropped on a mode change) there is nothing to reload.
                        if(HDApplication.currentNoteCardInHome != null && HDApplication.currentNoteCardInHome.treeStack.empty())
                        {
                            Data data = new Data();

                            data.getLzOfANote(HDApplication.currentNoteCardInHome);
                        }
                        else if(HDApplication.currentNoteCardInHome != null)
                        {
                            Data data = new Data();

                            data.getLzOfABranch(HDApplication.currentNoteCardInHome);

                        }

                        Toast.makeText(HDApplication.hdContext,"保存成功",Toast.LENGTH_SHORT).show();

                        // Cleared before performClick so the cancel handler sends no delete for
                        // the image just saved with the lz.
                        HDApplication.tmpImgName = null;
                        tvLzNewCancel.performClick();
                    }
                    else
                    {
                        // The failure toast appends the server's msg field.
                        Toast.makeText(HDApplication.hdContext,"保存失败\n" + hm.get("msg"),Toast.LENGTH_LONG).show();
                    }

                }
                else
                {
                    Toast.makeText(HDApplication.hdContext,"服务器无响应，请稍后重试",Toast.LENGTH_SHORT).show();
                }
            }catch (Exception ex){}


        }
    }

    /**
     * Sends the image delete; the reply is not read.
     */
    private class DeleteLzImgAccessNetwork extends AsyncTask<String, String, String> {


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
        }
    }

    /**
     * Posts a notemark save using the button and loading image passed in by the click handler.
     */
    private class SaveSqAccessNetwork extends AsyncTask<String, String, String> {

        TextView tvAddNotemarkInHome;
        ImageView ivNoteInHomeLoading;

        public SaveSqAccessNetwork(TextView tvAddNotemarkInHome, ImageView ivNoteInHomeLoading){

            this.tvAddNotemarkInHome = tvAddNotemarkInHome;
            this.ivNoteInHomeLoading = ivNoteInHomeLoading;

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
            try
            {
                // Restored before the reply is checked, so an empty or failed response still
                // leaves the button usable and the loading image hidden.
                tvAddNotemarkInHome.setClickable(true);
                ivNoteInHomeLoading.setVisibility(View.GONE);

                if(result != null && !result.equals(""))
                {
                    HashMap<String,String> hm = AccessNetwork.getHashMapFromString(result);

                    if(hm.get("result").equals("success"))
                    {
                        Toast.makeText(HDApplication.hdContext,"书签添加成功",Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(HDApplication.hdContext,"书签添加失败\n" + hm.get("msg"),Toast.LENGTH_LONG).show();
                    }

                }
                else
                {
                    Toast.makeText(HDApplication.hdContext,"服务器无响应，请稍后重试",Toast.LENGTH_SHORT).show();
                }
            }catch (Exception ex){}



        }
    }

    /**
     * Fetches the user's notemarks and, when any exist, switches the card list to them.
     */
    private class GetSqAccessNetwork extends AsyncTask<String, String, String> {

        ImageView ivNoteInHomeLoading;
        TextView tvAddNotemarkInHome;
        TextView tvCancelNotemarkInHome;
        TextView tvLookNotemarkInHome;


        public GetSqAccessNetwork(ImageView ivNoteInHomeLoading, TextView tvAddNotemarkInHome, TextView tvCancelNotemarkInHome, TextView tvLookNotemarkInHome){

            this.ivNoteInHomeLoading = ivNoteInHomeLoading;
            this.tvAddNotemarkInHome = tvAddNotemarkInHome;
            this.tvCancelNotemarkInHome = tvCancelNotemarkInHome;
            this.tvLookNotemarkInHome = tvLookNotemarkInHome;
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
            // Reset before parsing, so any path that does not reach the notes branch, an exception
            // included, ends with the notemark view off while the buttons keep their normal state.
            HDApplication.isLookSq = false;
            try
            {
                ivNoteInHomeLoading.setVisibility(View.GONE);

                if(result != null && !result.equals(""))
                {

                    HashMap<String,String> hm = AccessNetwork.getHashMapFromString(result);

                    if(hm.get("result").equals("success"))
                    {
                        JsonParsing jp = new JsonParsing();

                        Note[] notes = jp.parseNotesJson(hm.get("notes"));

                        // Bookmark mode stays on only when there are bookmarks to show.
                        if(notes.length > 0)
                        {
                            HDApplication.isLookSq = true;

                            tvAddNotemarkInHome.setVisibility(View.GONE);

                            tvCancelNotemarkInHome.setVisibility(View.VISIBLE);

                            tvLookNotemarkInHome.setText(getString(R.string.close_look_sq));


                            HDApplication.sqNotes.clear();

                            // Notes are added in reverse of the parsed order. Example: a reply of
                            // [A, B, C] gives sqNotes [C, B, A], so C is at position 0.
                            for(int i = notes.length - 1; i > -1; i--)
                            {
                                HDApplication.sqNotes.add(notes[i]);
                            }

                            HDApplication.lzsList.clear();

                            // lzsList is resized to sqNotes, one empty list per notemark card,
                            // before the adapter is notified.
                            for(int i = 0; i < HDApplication.sqNotes.size(); i++)
                            {
                                HDApplication.lzsList.add(i, new ArrayList<>());
                            }

                            // The current card's stack is emptied and the card dropped, as when
                            // closing the view, and the list then jumps to the first notemark.
                            if(HDApplication.currentNoteCardInHome != null)
                            {
                                while(!HDApplication.currentNoteCardInHome.treeStack.empty())
                                {
                                    HDApplication.currentNoteCardInHome.treeStack.pop();
                                }
                                HDApplication.currentNoteCardInHome = null;
                            }


                            HDApplication.noteListInHomeRV.getAdapter().notifyDataSetChanged();

                            HDApplication.noteListInHomeRV.scrollToPosition(0);
                        }
                        else
                        {
                            Toast.makeText(HDApplication.hdContext,"您还没有添加书签",Toast.LENGTH_SHORT).show();
                        }

                    }
                    else
                    {
                        Toast.makeText(HDApplication.hdContext,"获取书签失败",Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(HDApplication.hdContext,"服务器无响应，请稍后重试",Toast.LENGTH_SHORT).show();
                }
            }catch (Exception ex){}


        }
    }

    /**
     * Deletes one notemark; on success the matching entry leaves sqNotes, and when none remain the
     * look button is clicked to leave the notemark view.
     */
    private class CancelSqAccessNetwork extends AsyncTask<String, String, String> {

        TextView tvCancelNotemarkInHome;
        int notemarkId;
        ImageView ivNoteInHomeLoading;
        TextView tvLookNotemarkInHome;

        public CancelSqAccessNetwork(TextView tvCancelNotemarkInHome, int notemarkId, ImageView ivNoteInHomeLoading, TextView tvLookNotemarkInHome){

            this.tvCancelNotemarkInHome = tvCancelNotemarkInHome;
            this.notemarkId = notemarkId;
            this.ivNoteInHomeLoading = ivNoteInHomeLoading;
            this.tvLookNotemarkInHome = tvLookNotemarkInHome;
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
            try
            {
                tvCancelNotemarkInHome.setClickable(true);
                ivNoteInHomeLoading.setVisibility(View.GONE);

                if(result != null && !result.equals(""))
                {
                    HashMap<String,String> hm = AccessNetwork.getHashMapFromString(result);

                    if(hm.get("result").equals("success"))
                    {
                        Toast.makeText(HDApplication.hdContext,"书签删除成功",Toast.LENGTH_SHORT).show();

                        // Only the first entry with the same notemarkId is removed; if none
                        // matches, sqNotes is unchanged but a non-empty list is still redrawn.
                        for (int i = 0; i < HDApplication.sqNotes.size(); i++) {
                            if(HDApplication.sqNotes.get(i).notemarkId == notemarkId)
                            {
                                HDApplication.sqNotes.remove(i);
                                break;
                            }
                        }

                        if(HDApplication.sqNotes.size() > 0)
                        {
                            HDApplication.noteListInHomeRV.getAdapter().notifyDataSetChanged();

                        }
                        else
                        {
                            // performClick runs the look handler; while isLookSq is true this
                            // takes its closing branch, which restores the normal page and the
                            // saved scroll position.
                            tvLookNotemarkInHome.performClick();
                        }

                    }
                    else
                    {
                        Toast.makeText(HDApplication.hdContext,"书签删除失败，请稍后重试",Toast.LENGTH_SHORT).show();
                    }

                }
                else
                {
                    Toast.makeText(HDApplication.hdContext,"服务器无响应，请稍后重试",Toast.LENGTH_SHORT).show();
                }
            }catch (Exception ex){}


        }
    }

}
