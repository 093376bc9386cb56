/*
 * Drives the room screen: a bookcase, a desk showing the current page and its notes, reviews,
 * overlay panels for new books, pages, notes, reviews and messages, dashang and shoucang actions
 * for another user's room, and garden cups. onCreateView resets shared HDApplication state, binds
 * six RecyclerViews, wires the listeners and posts the first bookcase and garden loads. Save,
 * delete and toggle requests serialize a HashMap with AccessNetwork.getPostDataString, encrypt it
 * with Cryptography_Android.MyEncrypt, wrap it under one action parameter and post it from a
 * private AsyncTask. Picked images pass through onActivityResult into tmpBitmapInRoom; upload
 * tasks keep the returned name in HDApplication.tmpImgName, which save handlers send and four
 * cancel handlers delete.
 */
package com.example.zb.hongdu.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.adapter.BookcaseAdapter;
import com.example.zb.hongdu.adapter.DeskMenuItemAdapter;
import com.example.zb.hongdu.adapter.NoteAdapter;
import com.example.zb.hongdu.adapter.NoteBrowseAdapter;
import com.example.zb.hongdu.adapter.NoteTypeButtonAdapter;
import com.example.zb.hongdu.adapter.RevListAdapter;
import com.example.zb.hongdu.common.Data;
import com.example.zb.hongdu.common.DeskGarden;
import com.example.zb.hongdu.common.Highlight;
import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.model.DeskMenuItem;
import com.example.zb.hongdu.model.Garden;
import com.example.zb.hongdu.model.NoteButton;
import com.example.zb.hongdu.tool.AccessNetwork;
import com.example.zb.hongdu.tool.CheckLogin;
import com.example.zb.hongdu.tool.Cryptography_Android;
import com.example.zb.hongdu.tool.DeleteDialog;
import com.example.zb.hongdu.tool.Picture;
import com.example.zb.hongdu.tool.SelectPicPopupWindow;
import com.example.zb.hongdu.tool.Upload;
import com.madrapps.pikolo.HSLColorPicker;
import com.madrapps.pikolo.listeners.SimpleColorSelectionListener;

import java.util.HashMap;

/**
 * The static fields below are shared by every instance of this fragment, so a value set while one
 * view exists is still there when the view is created again, until something resets it. The inner
 * AsyncTask classes are non-static, so each one holds this fragment and calls its getString,
 * getActivity and getResources when its callbacks run.
 */
public class RoomFragment extends Fragment {
    /**
     * Holds the most recent decoded and downscaled image from onActivityResult. It is assigned
     * just before an upload task is created, and every Upload*AccessNetwork reads it inside
     * doInBackground instead of receiving it as a parameter, so a task sends whatever bitmap this
     * field holds when its background work starts.
     */
    private static Bitmap tmpBitmapInRoom = null;
    /**
     * Set to true only by the note panel's look-page button, just before it simulates a click on
     * the desk page. When the large page view is later dismissed, the flag tells that handler to
     * skip Miscellaneous.showMyRoom, and the handler sets it back to false so the next ordinary
     * page view behaves normally.
     */
    private static boolean isLookingPageInNoteNew = false;
    // things for color picker
    private static int colorWhich = 0;
    /**
     * The four colors of a colored (bookType 1) cover: cover background, title background, title
     * text and author text. colorWhich, set to 0 through 3 by the four change buttons, picks which
     * of them the picker writes. setColorFieldsDefaultValue resets them from resources,
     * setColorFields overwrites them, and the save handler sends each as String.valueOf of the
     * packed ARGB int.
     */
    private static int bookcoverBg;
    private static int booknameBg;
    private static int booknameColor;
    private static int authorColor;

    /**
     * The framework re-creates fragments through this public no-argument constructor, so nothing
     * can be passed in here; this class keeps its state in static fields and in HDApplication
     * instead.
     */
    public RoomFragment() {
        // Required empty public constructor
    }

    /**
     * Nothing beyond the superclass call happens here; all view setup is done in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the whole screen in one pass: view lookups, clearing of shared book and note state,
     * six lists bound to adapters, default cover colors painted, every listener registered, the
     * activity recorded in HDApplication.roomFragmentActivity and finally a posted Runnable that
     * loads the bookcase and the garden. Listeners capture rootView and the looked-up views, while
     * a few handlers and the inner tasks search getActivity() or
     * HDApplication.roomFragmentActivity for the same ids.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the inflater only needs the container for layout parameters.
        final View rootView = inflater.inflate(R.layout.fragment_room, container,
                false);

        // Every view a listener touches is fetched once and kept in a final local, because the
        // anonymous listener classes below can only capture final locals; views looked up later
        // inside a handler are found again on each click.
        final TextView tvAddBook = (TextView) rootView.findViewById(R.id.tvAddBook);
        final TextView tvBookNewOK = (TextView) rootView.findViewById(R.id.tvBookNewOK);
        final TextView tvBookNewCancel = (TextView) rootView.findViewById(R.id.tvBookNewCancel);
        final ImageView ivUploadBookcover = (ImageView) rootView.findViewById(R.id.ivUploadBookcover);
        final ImageView ivUploadNewPage = (ImageView) rootView.findViewById(R.id.ivUploadNewPage);
        final TextView tvUseDefaultBookcover = (TextView) rootView.findViewById(R.id.tvUseDefaultBookcover);
        final FrameLayout flBookCoverInAdd = (FrameLayout) rootView.findViewById(R.id.flBookCoverInAdd);
        final FrameLayout flDefaultBookcoverInAdd = (FrameLayout) rootView.findViewById(R.id.flDefaultBookcoverInAdd);
        final RadioGroup rgBianOrZhuInNewBook = (RadioGroup) rootView.findViewById(R.id.rgBianOrZhuInNewBook);
        final AppCompatRadioButton rbZhuInNewBook = (AppCompatRadioButton) rootView.findViewById(R.id.rbZhuInNewBook);
        final AppCompatRadioButton rbBianInNewBook = (AppCompatRadioButton) rootView.findViewById(R.id.rbBianInNewBook);
        final TextView tvNameOfBookInAdd = (TextView) rootView.findViewById(R.id.tvNameOfBookInAdd);
        final TextView tvAuthorNameOfBookInAdd = (TextView) rootView.findViewById(R.id.tvAuthorNameOfBookInAdd);
        final EditText etBooknameInNewBook = (EditText) rootView.findViewById(R.id.etBooknameInNewBook);
        final EditText etAuthorInNewBook = (EditText) rootView.findViewById(R.id.etAuthorInNewBook);
        final TextView tvPageNewOK = (TextView) rootView.findViewById(R.id.tvPageNewOK);
        final TextView tvPageNewCancel = (TextView) rootView.findViewById(R.id.tvPageNewCancel);
        final HSLColorPicker cpColorPicker = (HSLColorPicker) rootView.findViewById(R.id.cpColorPicker);
        final TextView tvColorPickClose = (TextView) rootView.findViewById(R.id.tvColorPickClose);
        // direct controller for color picker
        final TextView tvChgBookcoverBg = (TextView) rootView.findViewById(R.id.tvChgBookcoverBg);
        final TextView tvChgBooknameBg = (TextView) rootView.findViewById(R.id.tvChgBooknameBg);
        final TextView tvChgBooknameColor = (TextView) rootView.findViewById(R.id.tvChgBooknameColor);
        final TextView tvChgAuthorColor = (TextView) rootView.findViewById(R.id.tvChgAuthorColor);
        final ImageView ivCurrentPageInBookdesk = (ImageView) rootView.findViewById(R.id.ivCurrentPageInBookdesk);
        final FrameLayout flPageBig = (FrameLayout) rootView.findViewById(R.id.flPageBig);
        final ImageView ivPageBig = (ImageView) rootView.findViewById(R.id.ivPageBig);
        final TextView tvCloseNoteToolbar = (TextView) rootView.findViewById(R.id.tvCloseNoteToolbar);
        final TextView tvNoteNewOK = (TextView) rootView.findViewById(R.id.tvNoteNewOK);
        final TextView tvNoteNewCancel = (TextView) rootView.findViewById(R.id.tvNoteNewCancel);
        final TextView tvNoteNewAttachImg = (TextView) rootView.findViewById(R.id.tvNoteNewAttachImg);
        final TextView tvNoteNewLookPage = (TextView) rootView.findViewById(R.id.tvNoteNewLookPage);
        final TextView tvNoteBigClose = (TextView) rootView.findViewById(R.id.tvNoteBigClose);
        final TextView tvNoteHiddenTxt = (TextView) rootView.findViewById(R.id.tvNoteHiddenTxt);
        final LinearLayout llRevNumOfNote = (LinearLayout) rootView.findViewById(R.id.llRevNumOfNote);
        // review related
        final TextView tvSaySomeToNote = (TextView) rootView.findViewById(R.id.tvSaySomeToNote);
        final TextView tvRevNewAttachImg = (TextView) rootView.findViewById(R.id.tvRevNewAttachImg);
        final TextView tvRevNewCancel = (TextView) rootView.findViewById(R.id.tvRevNewCancel);
        final TextView tvRevNewOK = (TextView) rootView.findViewById(R.id.tvRevNewOK);
        final TextView tvRevReadClose = (TextView) rootView.findViewById(R.id.tvRevReadClose);
        final ImageView ivRevImgBig = (ImageView) rootView.findViewById(R.id.ivRevImgBig);
        // read others rooms
        final TextView tvReturnToMyRoom = (TextView) rootView.findViewById(R.id.tvReturnToMyRoom);
        final TextView tvShoucang = (TextView) rootView.findViewById(R.id.tvShoucang);
        final TextView tvDashang = (TextView) rootView.findViewById(R.id.tvDashang);
        final TextView tvSendLy = (TextView) rootView.findViewById(R.id.tvSendLy);
        // dashang
        final EditText etDsSum = (EditText) rootView.findViewById(R.id.etDsSum);
        final TextView tvDsOk = (TextView) rootView.findViewById(R.id.tvDsOk);
        final TextView tvDsCancel = (TextView) rootView.findViewById(R.id.tvDsCancel);
        // send liuyan
        final EditText etSendMsg = (EditText) rootView.findViewById(R.id.etSendMsg);
        final TextView tvSendLyMsgOK = (TextView) rootView.findViewById(R.id.tvSendLyMsgOK);
        final TextView tvSendLyMsgCancel = (TextView) rootView.findViewById(R.id.tvSendLyMsgCancel);
        final TextView tvSendLyMsgAttachImg = (TextView) rootView.findViewById(R.id.tvSendLyMsgAttachImg);
        // read notes of a book
        final TextView tvCloseBrowseNotesOfABook = (TextView) rootView.findViewById(R.id.tvCloseBrowseNotesOfABook);
        final ImageView ivImgBig = (ImageView) rootView.findViewById(R.id.ivImgBig);
        final ImageView ivWatererAvatar = (ImageView) rootView.findViewById(R.id.ivWatererAvatar);
        final ImageView ivGardenLeaf = (ImageView) rootView.findViewById(R.id.ivGardenLeaf);
        final ImageView ivCup1 = (ImageView) rootView.findViewById(R.id.ivCup1);
        final ImageView ivCup2 = (ImageView) rootView.findViewById(R.id.ivCup2);
        final ImageView ivCup3 = (ImageView) rootView.findViewById(R.id.ivCup3);
        final CardView cvLeafTouch = (CardView) rootView.findViewById(R.id.cvLeafTouch);
        final TextView tvLeafTouchTip = (TextView) rootView.findViewById(R.id.tvLeafTouchTip);
        // set array
        HDApplication.booksForBookcase.clear();
        // Together with the bookcase list cleared just before, this empties the note list and
        // forgets the selected book and page, so a newly created view starts with nothing
        // selected. A null currentBookId makes the page save handler refuse to save and the
        // bookcase scroll listener skip re-highlighting, and a null currentPageId makes the note
        // save handler cancel.
        HDApplication.notesForAPage.clear();
        HDApplication.currentBookId = null;
        HDApplication.currentPageId = null;
        // set RecyclerView for bookcase
        final RecyclerView bookcaseRV = (RecyclerView) rootView.findViewById(R.id.rvBooklistInBookcase);
        // Each list is published through HDApplication so code outside this fragment can reach it
        // once the view exists; the same is done for the five other lists below. The close handler
        // for browsing a book's notes relies on this, refreshing notesForABookRV through
        // HDApplication rather than through a local.
        HDApplication.bookcaseRV = bookcaseRV;
        // Horizontal, non-reversed layout, so books scroll sideways. The scroll state of this list
        // also drives book highlighting in the listener registered further down.
        LinearLayoutManager llm = new LinearLayoutManager(HDApplication.hdContext, LinearLayoutManager.HORIZONTAL, false);
        bookcaseRV.setLayoutManager(llm);
        BookcaseAdapter bookcaseAdapter = new BookcaseAdapter();
        // set Adapter will automatically bind views with data
        bookcaseRV.setAdapter(bookcaseAdapter);
        // set RecyclerView for page notes
        final RecyclerView notesRV = (RecyclerView) rootView.findViewById(R.id.rvNotelistInBookdesk);
        HDApplication.noteListRV = notesRV;
        LinearLayoutManager llmNotes = new LinearLayoutManager(HDApplication.hdContext, LinearLayoutManager.VERTICAL, false);
        notesRV.setLayoutManager(llmNotes);
        NoteAdapter noteAdapter = new NoteAdapter();
        notesRV.setAdapter(noteAdapter);
        // set RecyclerView for buttons
        RecyclerView noteTypeButtonsRV = (RecyclerView) rootView.findViewById(R.id.rvNoteTypeButtonsInBookdesk);
        HDApplication.noteTypeButtonsRV = noteTypeButtonsRV;
        LinearLayoutManager llmNoteButtons = new LinearLayoutManager(HDApplication.hdContext, LinearLayoutManager.HORIZONTAL, false);
        noteTypeButtonsRV.setLayoutManager(llmNoteButtons);
        // Fills HDApplication.noteButtons with the eight note types before the adapter is created
        // and set, so the shared list already holds its entries when the RecyclerView first lays
        // out.
        setNoteButtonDatas();
        NoteTypeButtonAdapter noteTypeButtonAdapter = new NoteTypeButtonAdapter();
        noteTypeButtonsRV.setAdapter(noteTypeButtonAdapter);
        // set RecyclerView for review list
        RecyclerView revListRV = (RecyclerView) rootView.findViewById(R.id.rvRevList);
        HDApplication.revListRV = revListRV;
        LinearLayoutManager llmRevs = new LinearLayoutManager(HDApplication.hdContext, LinearLayoutManager.VERTICAL, false);
        revListRV.setLayoutManager(llmRevs);
        RevListAdapter revListAdapter = new RevListAdapter();
        revListRV.setAdapter(revListAdapter);
        // set RecyclerView for menu items in desk
        RecyclerView deskMenuItemsRV = (RecyclerView) rootView.findViewById(R.id.rvMenuItemsInBookdesk);
        HDApplication.menuItemsInDeskRV = deskMenuItemsRV;
        LinearLayoutManager llmDeskMenuItems = new LinearLayoutManager(HDApplication.hdContext, LinearLayoutManager.HORIZONTAL, false);
        deskMenuItemsRV.setLayoutManager(llmDeskMenuItems);
        // Same order as for the note buttons: HDApplication.DeskMenuItems receives its six entries
        // before DeskMenuItemAdapter is created and attached.
        setDeskMenuItemsData();
        DeskMenuItemAdapter deskMenuItemAdapter = new DeskMenuItemAdapter();
        deskMenuItemsRV.setAdapter(deskMenuItemAdapter);
        // set RecyclerView for notes of a book
        RecyclerView browseNotesOfABookRV = (RecyclerView) rootView.findViewById(R.id.rvBrowseNotesOfABook);
        HDApplication.notesForABookRV = browseNotesOfABookRV;
        LinearLayoutManager llmBrowseNotes = new LinearLayoutManager(HDApplication.hdContext,LinearLayoutManager.VERTICAL, false);
        browseNotesOfABookRV.setLayoutManager(llmBrowseNotes);
        NoteBrowseAdapter noteBrowseAdapter = new NoteBrowseAdapter();
        browseNotesOfABookRV.setAdapter(noteBrowseAdapter);
        // apply the default bookcover colors
        setDefaultBookcoverColor(rootView);
        // bind clicks to open "add book" panel
        tvAddBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding a book requires CheckLogin.hasLogined() to return true. isAddNewBook set
                // to true makes the save handler send the save operation instead of update, and
                // lets the cancel handler delete an uploaded cover. tmpImgName is nulled so a name
                // left from an earlier upload is neither sent nor deleted, and the default-cover
                // flag starts off.
                if(CheckLogin.hasLogined()) {
                    HDApplication.isAddNewBook = true;
                    HDApplication.isUsingDefaultBookcover =  false;
                    HDApplication.tmpImgName = null;
                    final FrameLayout flBookNewContainer = (FrameLayout) rootView.findViewById(R.id.flBookNewContainer);
                    // clear views
                    tvUseDefaultBookcover.setText(getString(R.string.use_default_bookcover));
                    // The form is put back into its uploaded-cover layout: the toggle label reset,
                    // both text fields emptied, the bian/zhu radio group and the colored preview
                    // hidden, the upload frame shown, and the preview colors reset through
                    // setDefaultBookcoverColor.
                    etBooknameInNewBook.setText(null);
                    etAuthorInNewBook.setText(null);
                    rgBianOrZhuInNewBook.setVisibility(View.GONE);
                    flDefaultBookcoverInAdd.setVisibility(View.GONE);
                    flBookCoverInAdd.setVisibility(View.VISIBLE);
                    setDefaultBookcoverColor(rootView);
                    // an uploaded cover is the default cover type
                    Miscellaneous.switchColorPickBtn(false);
                    // Puts the upload placeholder back into ivUploadBookcover, replacing any cover
                    // shown by an earlier upload. The view is found through getActivity() rather
                    // than rootView, under the same id as the ivUploadBookcover local above.
                    Glide
                            .with(RoomFragment.this)
                            .load(R.drawable.upload_bookcover)
                            .into(
                                    (ImageView)getActivity().findViewById(R.id.ivUploadBookcover)
                            );
                    Miscellaneous.hiddenMyRoom();
                    flBookNewContainer.setVisibility(View.VISIBLE);
                }
                else {
                    // Without a login nothing in the form is reset; only this long toast is shown.
                    Toast.makeText(
                            HDApplication.hdContext,
                            "登录后才能添加书籍，请到 我的资料 登录",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        });
        // bind clicks to close "add book" panel
        tvBookNewCancel.setOnClickListener(new View.OnClickListener() {
            // Closing the book form turns the default-cover flag off, shows the room, hides the
            // form and resets the preview colors before any delete is queued. An uploaded cover is
            // deleted only while adding; when isAddNewBook is false no delete request is sent for
            // tmpImgName. SaveBookAccessNetwork nulls tmpImgName before it performs this click, so
            // a successful save never deletes the cover it just stored.
            @Override
            public void onClick(View view) {
                // cancel disable button state trigger by tvUseDefaultBookcover
                HDApplication.isUsingDefaultBookcover = false;
                Miscellaneous.showMyRoom();
                final FrameLayout flBookNewContainer = (FrameLayout) rootView.findViewById(R.id.flBookNewContainer);
                flBookNewContainer.setVisibility(View.GONE);
                setDefaultBookcoverColor(rootView);
                // if there are somthing uploaded, delete it
                if(HDApplication.tmpImgName != null && HDApplication.isAddNewBook) {
                    // The request is queued on the main looper rather than built inline. The
                    // Runnable reads tmpImgName when it runs, not when it is posted, and the
                    // network call itself still happens on the AsyncTask's background thread.
                    Handler deleteHandler = new Handler();
                    deleteHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // prepare data
                            HashMap<String, String> dm = new HashMap<String, String>();
                            // Two-layer body: the model tag, the delete-bookcover operation and
                            // the cover name are serialized and encrypted, then the cipher text
                            // becomes the only value of the action parameter and is serialized
                            // again. Unlike the save requests, which post to the bare url, this
                            // goes to url + "Home/DeleteImg", and DeleteBookcoverAccessNetwork
                            // does not read the reply.
                            dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_book));
                            dm.put(getString(R.string.server_index_tag_operation_type),getString(R.string.server_book_operation_tag_delete_bookcover));
                            dm.put("bookcover", HDApplication.tmpImgName);
                            String dataStr = AccessNetwork.getPostDataString(dm);
                            // Encrypt
                            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                            // Prepare Post data to server
                            HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                            dataMapPostParam.put(getString(R.string.server_index_action_param_name), encrptDataStr);
                            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                            DeleteBookcoverAccessNetwork deleteBookcoverAccessNetwork = new DeleteBookcoverAccessNetwork();
                            deleteBookcoverAccessNetwork.execute(
                                    getString(R.string.url) + "Home/DeleteImg",
                                    postParamStr
                            );
                            // Cleared right after execute, since the task already holds
                            // postParamStr; a null name keeps the next save or cancel from reusing
                            // an image that is being deleted.
                            HDApplication.tmpImgName = null;
                        }
                    });
                }
            }
        });
        // for switch use/not use default cover
        tvUseDefaultBookcover.setOnClickListener(new View.OnClickListener() {
            // Toggles between an uploaded cover and a colored one. The flag decides what the save
            // handler sends: false requires an uploaded name and sends bookType 0, true sends
            // bookType 1 with the four colors and bian/zhu. Turning it off only swaps the frames
            // back; turning it on also fills the colored preview from the two text fields and
            // shows the radio group.
            @Override
            public void onClick(View view) {
                if(HDApplication.isUsingDefaultBookcover) {
                    HDApplication.isUsingDefaultBookcover = false;
                    Miscellaneous.switchColorPickBtn(false);
                    tvUseDefaultBookcover.setText(getString(R.string.use_default_bookcover));
                    flBookCoverInAdd.setVisibility(View.VISIBLE);
                    flDefaultBookcoverInAdd.setVisibility(View.GONE);
                    rgBianOrZhuInNewBook.setVisibility(View.GONE);
                }
                else {
                    HDApplication.isUsingDefaultBookcover = true;
                    Miscellaneous.switchColorPickBtn(true);
                    tvUseDefaultBookcover.setText(getString(R.string.not_use_default_bookcover));
                    rgBianOrZhuInNewBook.setVisibility(View.VISIBLE);
                    // For a new book, empty fields fall back to default strings so the preview
                    // never shows blank text; when editing, the texts are copied as they are.
                    // Example: an empty title and the author "Lu" with zhu checked give the
                    // default book name and "Lu" followed by the zhu string.
                    if(HDApplication.isAddNewBook) {
                        if(!etBooknameInNewBook.getText().toString().equals("")) {
                            tvNameOfBookInAdd.setText(etBooknameInNewBook.getText());
                        }
                        else {
                            tvNameOfBookInAdd.setText(getString(R.string.default_book_name));
                        }

                        if(!etAuthorInNewBook.getText().toString().equals("")) {
                            if(rbZhuInNewBook.isChecked()) {
                                tvAuthorNameOfBookInAdd.setText(etAuthorInNewBook.getText()+ getString(R.string.zhu));
                            }
                            else {
                                tvAuthorNameOfBookInAdd.setText(etAuthorInNewBook.getText()+ getString(R.string.bian));
                            }
                        }
                        else {
                            if(rbZhuInNewBook.isChecked()) {
                                tvAuthorNameOfBookInAdd.setText(getString(R.string.default_author_name_zhu));
                            }
                            else {
                                tvAuthorNameOfBookInAdd.setText(getString(R.string.default_author_name_bian));
                            }
                        }
                    }
                    else {
                        tvNameOfBookInAdd.setText(etBooknameInNewBook.getText());
                        if(rbZhuInNewBook.isChecked()) {
                            tvAuthorNameOfBookInAdd.setText(etAuthorInNewBook.getText()+ getString(R.string.zhu));
                        }
                        else {
                            tvAuthorNameOfBookInAdd.setText(etAuthorInNewBook.getText()+ getString(R.string.bian));
                        }
                    }

                    flBookCoverInAdd.setVisibility(View.GONE);
                    flDefaultBookcoverInAdd.setVisibility(View.VISIBLE);
                }
            }
        });
        // for switch 编/著
        rgBianOrZhuInNewBook.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
                // Rebuilds the author label whenever the radio choice changes, appending the zhu
                // or bian string to the current author text. Unlike the toggle above, an empty
                // author here yields just the suffix, not the default author string.
                if(rbZhuInNewBook.getId() == checkedId) {
                    tvAuthorNameOfBookInAdd.setText(etAuthorInNewBook.getText() + getString(R.string.zhu));
                }
                else {
                    tvAuthorNameOfBookInAdd.setText(etAuthorInNewBook.getText() + getString(R.string.bian));
                }
            }
        });
        // bind clicks to switch color picker state
        //       for color background
        tvChgBookcoverBg.setOnClickListener(new View.OnClickListener() {
            // Each of the four change buttons opens the picker through switchColorPicker and sets
            // colorWhich to the slot the following picker events write: 0 cover background, 1
            // title background, 2 title text, 3 author text. The picker can only be opened from
            // these four buttons, so a slot is always chosen first.
            @Override
            public void onClick(View view) {
                switchColorPicker(rootView, true);
                colorWhich = 0;
            }
        });
        //       for bookname background
        tvChgBooknameBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchColorPicker(rootView, true);
                colorWhich = 1;
            }
        });
        //       for  bookname color
        tvChgBooknameColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchColorPicker(rootView, true);
                colorWhich = 2;
            }
        });
        //       for  author color
        tvChgAuthorColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchColorPicker(rootView, true);
                colorWhich = 3;
            }
        });
        // bind color picker changes to certain views
        cpColorPicker.setColorSelectionListener(new SimpleColorSelectionListener() {
            @Override
            public void onColorSelected(int color) {
                // Each selected color is applied to the preview and stored in the matching static
                // field in the same step, so the colors the user sees are the ones the save
                // handler sends. A colorWhich outside 0 to 3 changes nothing.
                switch (colorWhich) {
                    // 0:book cover background; 1:bookname background; 2:bookname color; 3:author color
                    case 0:
                        flDefaultBookcoverInAdd.setBackgroundColor(color);
                        bookcoverBg = color;
                        break;
                    case 1:
                        tvNameOfBookInAdd.setBackgroundColor(color);
                        booknameBg = color;
                        break;
                    case 2:
                        tvNameOfBookInAdd.setTextColor(color);
                        booknameColor = color;
                        break;
                    case 3:
                        tvAuthorNameOfBookInAdd.setTextColor(color);
                        authorColor = color;
                        break;
                    default:
                        break;
                }
            }
        });
        // bind clicks to switch color picker state
        tvColorPickClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing hides the picker and brings back the text fields and the OK/Cancel
                // buttons that switchColorPicker(true) made invisible.
                switchColorPicker(rootView, false);
            }
        });
        // bind edit text to bookname
        etBooknameInNewBook.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Mirrors the title into the colored preview on every keystroke, even while that
                // preview is hidden, so switching to the default cover later already shows the
                // current text.
                tvNameOfBookInAdd.setText(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // bind edit text to author name
        etAuthorInNewBook.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Recomputes the author preview from the whole field rather than from
                // charSequence, adding the zhu or bian string according to the radio button
                // checked at that moment.
                if(rbZhuInNewBook.isChecked()) {
                    tvAuthorNameOfBookInAdd.setText(etAuthorInNewBook.getText() + getString(R.string.zhu));
                }
                else {
                    tvAuthorNameOfBookInAdd.setText(etAuthorInNewBook.getText() + getString(R.string.bian));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // bind clicks to close "add page" panel
        tvPageNewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the page form shows the room, hides the form and, unlike the book
                // cancel, deletes any uploaded page image whatever the mode, sending it under the
                // pageImg key with the page model tag. SavePageAccessNetwork nulls tmpImgName
                // before it performs this click, so a saved page keeps its image.
                Miscellaneous.showMyRoom();
                final FrameLayout flPageNewContainer = (FrameLayout) rootView.findViewById(R.id.flPageNewContainer);
                flPageNewContainer.setVisibility(View.GONE);
                // if there are somthing uploaded, delete it
                if(HDApplication.tmpImgName != null) {
                    Handler deleteHandler = new Handler();
                    deleteHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // prepare data
                            HashMap<String, String> dm = new HashMap<String, String>();
                            dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_page));
                            dm.put(getString(R.string.server_index_tag_operation_type),getString(R.string.server_page_operation_tag_delete_pageimg));
                            dm.put("pageImg", HDApplication.tmpImgName);
                            String dataStr = AccessNetwork.getPostDataString(dm);
                            // Encrypt
                            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                            // Prepare Post data to server
                            HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                            dataMapPostParam.put(getString(R.string.server_index_action_param_name), encrptDataStr);
                            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                            DeletePageImgAccessNetwork deletePageImgAccessNetwork = new DeletePageImgAccessNetwork();
                            deletePageImgAccessNetwork.execute(
                                    getString(R.string.url) + "Home/DeleteImg",
                                    postParamStr
                            );
                            HDApplication.tmpImgName = null;
                        }
                    });
                }
            }
        });
        // upload cover for new book
        ivUploadBookcover.setOnClickListener(new View.OnClickListener() {
            // The picker activity is started from the fragment, so its result is delivered to this
            // fragment's onActivityResult, where the request code chooses the size limits and the
            // upload task. Pages, note images, review images and message images use the same
            // pattern with their own request codes.
            @Override
            public void onClick(View view) {
                //选择弹窗（相册 or 拍照）
                Intent intent = new Intent(getActivity(), SelectPicPopupWindow.class);
                // start a new activity for picking image
                startActivityForResult(intent, HDApplication.request_code_uploadBookcover);
            }
        });
        // upload new page
        ivUploadNewPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //选择弹窗（相册 or 拍照）
                Intent intent = new Intent(getActivity(), SelectPicPopupWindow.class);
                // start a new activity for picking image
                startActivityForResult(intent, HDApplication.request_code_uploadBookPage);
            }
        });
        // bind clicks to save new book
        tvBookNewOK.setOnClickListener(new View.OnClickListener() {
            // Saving checks, in order, that a cover exists (uploaded or default), that the title
            // is not empty and that the author is not empty; each failure only shows a toast and
            // leaves the form open. A cover counts as present when the default-cover flag is on or
            // tmpImgName holds an uploaded name.
            @Override
            public void onClick(View view) {
                // a cover must be uploaded unless the default cover is used
                if(HDApplication.isUsingDefaultBookcover || HDApplication.tmpImgName != null) {
                    // check bookname & authorname
                    String bookname = etBooknameInNewBook.getText().toString();
                    String authorname = etAuthorInNewBook.getText().toString();
                    if(bookname.equals("")) {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "请输入书名",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        if(authorname.equals("")) {
                            Toast.makeText(
                                    HDApplication.hdContext,
                                    "请输入作者",
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        else {
                            // Both buttons stay disabled until SaveBookAccessNetwork.onPostExecute
                            // re-enables them, so a second tap cannot send a duplicate save or a
                            // cancel-delete while the first request is in flight.
                            tvBookNewOK.setClickable(false);
                            tvBookNewCancel.setClickable(false);
                            // prepare data
                            HashMap<String, String> dm = new HashMap<String, String>();
                            dm.put(
                                    getString(R.string.server_index_model_tag),
                                    getString(R.string.server_index_model_book)
                            );
                            // isAddNewBook, set to true by the add-book button, selects the save
                            // operation; otherwise the update operation is sent together with
                            // HDApplication.currentBookId.
                            if(HDApplication.isAddNewBook) {
                                dm.put(
                                        getString(R.string.server_index_tag_operation_type),
                                        getString(R.string.server_book_operation_tag_save_book)
                                );
                            }
                            else {
                                dm.put(
                                        getString(R.string.server_index_tag_operation_type),
                                        getString(R.string.server_book_operation_tag_update_book)
                                );
                                dm.put("bookId",HDApplication.currentBookId);
                            }
                            // The phone number comes from shared preferences; getString returns
                            // the passed default, null, when no phone is stored.
                            dm.put("phone", HDApplication.sharedPreferences.getString("phone",null));
                            // 0:with bookcover  1:with book color
                            if(!HDApplication.isUsingDefaultBookcover) {
                                dm.put("bookcover", HDApplication.tmpImgName);
                                dm.put("bookType","0");
                            }
                            else {
                                dm.put("bookType","1");
                                // Colors travel as decimal ARGB ints from String.valueOf; for
                                // example opaque black 0xFF000000 is sent as "-16777216" and
                                // opaque white 0xFFFFFFFF as "-1".
                                dm.put("bookCoverBg",String.valueOf(bookcoverBg));
                                dm.put("bookNameBg",String.valueOf(booknameBg));
                                dm.put("bookNameColor",String.valueOf(booknameColor));
                                dm.put("authorNameColor",String.valueOf(authorColor));

                                String bianOrZhu;
                                // A checked bian button maps to HDApplication.bookBian; any other
                                // state, including zhu checked, maps to HDApplication.bookZhu.
                                if(rbBianInNewBook.isChecked()) {
                                    bianOrZhu = HDApplication.bookBian;
                                }
                                else {
                                    bianOrZhu = HDApplication.bookZhu;
                                }
                                dm.put("bianOrZhu",bianOrZhu);
                            }
                            dm.put("bookname", bookname);
                            dm.put("bookAuthorName", authorname);
                            String dataStr = AccessNetwork.getPostDataString(dm);
                            // Encrypt
                            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                            // Prepare Post data to server
                            HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                            dataMapPostParam.put(
                                    getString(R.string.server_index_action_param_name),
                                    encrptDataStr
                            );
                            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                            // Do access network and wait result
                            SaveBookAccessNetwork saveBookAccessNetwork = new SaveBookAccessNetwork();
                            // Save requests post to the base url with no path, while image
                            // deletions post to Home/DeleteImg.
                            saveBookAccessNetwork.execute(
                                    getString(R.string.url),
                                    postParamStr
                            );
                        }
                    }
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "请上传书籍封面",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        });
        // bind clicks to save new page
        tvPageNewOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A page needs an uploaded image and a selected book. With an image but no book
                // the handler toasts and then performs the cancel click, which also deletes the
                // uploaded image because tmpImgName is still set at that point.
                if(HDApplication.tmpImgName != null) {
                    if(HDApplication.currentBookId != null) {
                        // Both buttons stay disabled until SavePageAccessNetwork.onPostExecute
                        // re-enables them, so the page cannot be saved twice while the request
                        // runs.
                        tvPageNewOK.setClickable(false);
                        tvPageNewCancel.setClickable(false);
                        // prepare data
                        HashMap<String, String> dm = new HashMap<String, String>();
                        dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_page));
                        dm.put(getString(R.string.server_index_tag_operation_type),getString(R.string.server_page_operation_tag_save_page));
                        dm.put("phone",HDApplication.sharedPreferences.getString("phone",null));
                        dm.put("bookId",HDApplication.currentBookId);
                        dm.put("pageImg",HDApplication.tmpImgName);
                        String dataStr = AccessNetwork.getPostDataString(dm);
                        // Encrypt
                        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                        // Prepare Post data to server
                        HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                        dataMapPostParam.put(getString(R.string.server_index_action_param_name), encrptDataStr);
                        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                        // Do access network and wait result
                        SavePageAccessNetwork savePageAccessNetwork = new SavePageAccessNetwork();
                        savePageAccessNetwork.execute(
                                getString(R.string.url),
                                postParamStr
                        );
                    }
                    else {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "您还没有选择书呢",
                                Toast.LENGTH_LONG
                        ).show();
                        tvPageNewCancel.performClick();
                    }
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "请上传书页封面",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        });
        // book change listener
        bookcaseRV.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        // Starting a drag calls Highlight.resetBookBgInBookcase; settling to idle
                        // calls highlightBookCurrentRead, but only when currentBookId is set, so
                        // nothing is re-highlighted while no book is open.
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                            Highlight.resetBookBgInBookcase();
                        }
                        if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if(HDApplication.currentBookId != null) {
                                Highlight.highlightBookCurrentRead();
                            }
                        }
                    }
                }
        );

        // page click listener
        ivCurrentPageInBookdesk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current page's image name is read from the hidden TextView
                // tvHiddenPageImgName rather than from shared state, so the big view shows
                // whatever name was last written there. The URL is built from
                // HDApplication.mainActivity's url string plus Home/getPage and loaded into
                // ivPageBig before the big frame is shown.
                TextView tvHiddenPageImgName = (TextView) rootView.findViewById(R.id.tvHiddenPageImgName);
                String pageImgName = tvHiddenPageImgName.getText().toString();
                String pageImgPath = HDApplication.mainActivity.getString(R.string.url)+"Home/getPage?pageName="+ pageImgName;
                Glide
                        .with(RoomFragment.this)
                        .load(pageImgPath)
                        .into(ivPageBig);
                flPageBig.setVisibility(View.VISIBLE);
                Miscellaneous.hiddenMyRoom();
            }
        });
        // delete page by long press
        ivCurrentPageInBookdesk.setOnLongClickListener(new View.OnLongClickListener() {
            // Deleting is offered only in the user's own room, when currentBookRoomId equals uid.
            // Returning true consumes the long press; in another room false is returned and the
            // gesture is left unhandled. delPage() builds the Runnable that DeleteDialog receives,
            // and that Runnable's checks run only when it is run.
            @Override
            public boolean onLongClick(View view) {
                // alert for deleting
                if(HDApplication.currentBookRoomId.equals(HDApplication.uid)) {
                    DeleteDialog deleteDialog = new DeleteDialog(HDApplication.hdContext, R.style.MyDialogStyle);
                    deleteDialog.showNormalDialog(
                            "确定要删除这页吗？",
                            delPage()
                    );
                    return true;
                }
                return false;
            }
        });
        flPageBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the big page returns to the room unless it was opened from the note
                // panel; in that case only the flag is cleared and showMyRoom is not called.
                flPageBig.setVisibility(View.GONE);
                if(isLookingPageInNoteNew) {
                    isLookingPageInNoteNew = false;
                }
                else {
                    Miscellaneous.showMyRoom();
                }
            }
        });
        // close toolbar in book desk
        tvCloseNoteToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Miscellaneous.showDeskToolbar();
            }
        });
        // Cancelling a note deletes any uploaded note image, then clears the chosen note type,
        // hides the panel, empties the text and removes the background image through
        // setImageResource(0). SaveNoteAccessNetwork nulls tmpImgName before it performs this
        // click, so a saved note keeps its image.
        tvNoteNewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // if there is anything uploaded, delete it
                if(HDApplication.tmpImgName != null) {
                    Handler deleteHandler = new Handler();
                    deleteHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // prepare data
                            HashMap<String, String> dm = new HashMap<String, String>();
                            dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_note));
                            dm.put(getString(R.string.server_index_tag_operation_type),getString(R.string.server_note_operation_tag_delete_noteimg));
                            dm.put("noteImg", HDApplication.tmpImgName);
                            String dataStr = AccessNetwork.getPostDataString(dm);
                            // Encrypt
                            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                            // Prepare Post data to server
                            HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                            dataMapPostParam.put(getString(R.string.server_index_action_param_name), encrptDataStr);
                            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                            DeleteNoteImgAccessNetwork deleteNoteImgAccessNetwork = new DeleteNoteImgAccessNetwork();
                            deleteNoteImgAccessNetwork.execute(
                                    getString(R.string.url) + "Home/DeleteImg",
                                    postParamStr
                            );
                            HDApplication.tmpImgName = null;
                        }
                    });
                }
                HDApplication.currentNotenewType = null;
                FrameLayout flNoteNew = (FrameLayout) rootView.findViewById(R.id.flNoteNew);
                flNoteNew.setVisibility(View.GONE);
                // clean etNoteNewTxt
                EditText etNoteNewTxt = (EditText) rootView.findViewById(R.id.etNoteNewTxt);
                etNoteNewTxt.setText(null);
                // clean bg image
                ((ImageView) rootView.findViewById(R.id.ivNoteNewBgImg)).setImageResource(0);
                Miscellaneous.showMyRoom();
            }
        });
        tvNoteNewOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs in this order: text not empty, then a current page, then a note
                // type. A missing page or type shows a toast and then performs the cancel click,
                // which closes the panel and deletes an uploaded image.
                EditText etNoteNewTxt = (EditText) rootView.findViewById(R.id.etNoteNewTxt);
                String txt = etNoteNewTxt.getText().toString();
                if(txt.equals("")) {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "笔记内容不能为空",
                            Toast.LENGTH_LONG
                    ).show();
                }
                else {
                    if(HDApplication.currentPageId != null) {
                        // currentNotenewType must be non-null and non-empty; an empty string is
                        // refused the same way as null.
                        if(HDApplication.currentNotenewType != null && !HDApplication.currentNotenewType.equals("")) {
                            tvNoteNewOK.setClickable(false);
                            tvNoteNewCancel.setClickable(false);
                            // prepare data
                            HashMap<String, String> dm = new HashMap<String, String>();
                            dm.put(getString(R.string.server_index_model_tag),getString(R.string.server_index_model_note));
                            dm.put(getString(R.string.server_index_tag_operation_type),getString(R.string.server_note_operation_tag_save_note));
                            dm.put("phone",HDApplication.sharedPreferences.getString("phone",null));
                            dm.put("pageId",HDApplication.currentPageId);
                            dm.put("noteText",txt);
                            // noteImg carries tmpImgName, which is still null when no image was
                            // attached to this note.
                            dm.put("noteImg",HDApplication.tmpImgName);
                            dm.put("noteType",HDApplication.currentNotenewType);
                            String dataStr = AccessNetwork.getPostDataString(dm);
                            // Encrypt
                            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                            // Prepare Post data to server
                            HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                            dataMapPostParam.put(getString(R.string.server_index_action_param_name), encrptDataStr);
                            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                            // Do access network and wait result
                            SaveNoteAccessNetwork saveNoteAccessNetwork = new SaveNoteAccessNetwork();
                            saveNoteAccessNetwork.execute(
                                    getString(R.string.url),
                                    postParamStr
                            );
                        }
                        else {
                            Toast.makeText(
                                    HDApplication.hdContext,
                                    "未知错误：笔记类型为空",
                                    Toast.LENGTH_LONG
                            ).show();
                            tvNoteNewCancel.performClick();
                        }
                    }
                    else {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "书页为空，请先添加书页",
                                Toast.LENGTH_LONG
                        ).show();
                        tvNoteNewCancel.performClick();
                    }
                }
            }
        });
        tvNoteNewAttachImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //选择弹窗（相册 or 拍照）
                Intent intent = new Intent(getActivity(), SelectPicPopupWindow.class);
                // start a new activity for picking image
                startActivityForResult(intent, HDApplication.request_code_uploadNoteImg);
            }
        });
        tvNoteNewLookPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before the simulated page click, so dismissing the big page
                // later leaves the note panel in front instead of returning to the room.
                isLookingPageInNoteNew = true;
                ivCurrentPageInBookdesk.performClick();
            }
        });
        // note - bind clicks to close note big
        tvNoteBigClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // currentNoteId is cleared as the big note closes, so a later review save finds no
                // note and only shows its error toast.
                HDApplication.currentNoteId = null;
                Miscellaneous.hiddenNoteBig();
                Miscellaneous.showMyRoom();
            }
        });
        // note - bind clicks to hidden txt on note big
        tvNoteHiddenTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tvNoteTxtBig = (TextView) rootView.findViewById(R.id.tvNoteTxtBig);
                // The button's own label holds the state: while it reads 隐藏文字 the text is hidden
                // and the label switches to 显示文字, otherwise the text is shown again. The same
                // literal must be used wherever the label is set, or the comparison no longer
                // matches.
                if(tvNoteHiddenTxt.getText().toString().equals("隐藏文字")) {
                    tvNoteTxtBig.setVisibility(View.GONE);
                    tvNoteHiddenTxt.setText("显示文字");
                }
                else {
                    tvNoteTxtBig.setVisibility(View.VISIBLE);
                    tvNoteHiddenTxt.setText("隐藏文字");
                }
            }
        });
        // open reviews of note big
        llRevNumOfNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the reviews hides the big note, shows the review panel and reports the
                // reviews of currentNoteId as read; SetRevsReadedAccessNetwork parses the reply
                // but acts on neither outcome.
                Miscellaneous.hiddenNoteBig();
                final FrameLayout flReviewPanel = (FrameLayout) rootView.findViewById(R.id.flReviewPanel);
                flReviewPanel.setVisibility(View.VISIBLE);
                // access to set reviews readed
                // prepare data
                HashMap<String, String> dm = new HashMap<String, String>();
                dm.put(getString(R.string.server_index_model_tag),getString(R.string.server_index_model_review));
                dm.put(getString(R.string.server_index_tag_operation_type),getString(R.string.server_rev_operation_tag_set_revs_readed));
                dm.put("phone",HDApplication.sharedPreferences.getString("phone",null));
                dm.put("noteId", HDApplication.currentNoteId);
                String dataStr = AccessNetwork.getPostDataString(dm);
                // Encrypt
                String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                // Prepare Post data to server
                HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                dataMapPostParam.put(getString(R.string.server_index_action_param_name),encrptDataStr);
                String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                // Do access network
                SetRevsReadedAccessNetwork setRevsReadedAccessNetwork = new SetRevsReadedAccessNetwork();
                setRevsReadedAccessNetwork.execute(
                        getString(R.string.url),
                        postParamStr
                );
            }
        });
        // note - bind clicks to say some words of note
        tvSaySomeToNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts writing a review: the read toolbar is hidden, the mask shown and the
                // bottom panel slid to translationY 0 over 500 ms. The review cancel handler later
                // slides it back down by the new-review panel's height.
                LinearLayout llRevReadToolbar = (LinearLayout) rootView.findViewById(R.id.llRevReadToolbar);
                llRevReadToolbar.setVisibility(View.GONE);
                TextView tvRevMask = (TextView) rootView.findViewById(R.id.tvRevMask);
                tvRevMask.setVisibility(View.VISIBLE);
                FrameLayout flRevBottomPanel = (FrameLayout) rootView.findViewById(R.id.flRevBottomPanel);
                flRevBottomPanel.animate().translationY(0).withEndAction(
                        new Runnable() {
                            @Override
                            public void run() {
                            }
                        }
                ).setDuration(500).start();
            }
        });
        // bind clicks to add pic to new review/message
        tvRevNewAttachImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //选择弹窗（相册 or 拍照）
                Intent intent = new Intent(getActivity(), SelectPicPopupWindow.class);
                // start a new activity for picking image
                startActivityForResult(intent, HDApplication.request_code_uploadRevImg);
            }
        });
        // bind clicks to close review/message panel
        tvRevNewCancel.setOnClickListener(new View.OnClickListener() {
            // Cancelling deletes any uploaded review image, clears the text, the image and the
            // mask, hides the image frame, then slides the bottom panel down by llRevNewPanel's
            // height; a panel 320 px tall gives translationY 320. The read toolbar reappears only
            // in the end action, after the 500 ms slide. SaveRevAccessNetwork nulls tmpImgName
            // before performing this click, so a saved review keeps its image.
            @Override
            public void onClick(View view) {
                // if there is anything uploaded, delete it
                if(HDApplication.tmpImgName != null) {
                    Handler deleteHandler = new Handler();
                    deleteHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // prepare data
                            HashMap<String, String> dm = new HashMap<String, String>();
                            dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_review));
                            dm.put(getString(R.string.server_index_tag_operation_type),getString(R.string.server_rev_operation_tag_delete_revimg));
                            dm.put("revImg", HDApplication.tmpImgName);
                            String dataStr = AccessNetwork.getPostDataString(dm);
                            // Encrypt
                            String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                            // Prepare Post data to server
                            HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                            dataMapPostParam.put(getString(R.string.server_index_action_param_name), encrptDataStr);
                            String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                            DeleteRevImgAccessNetwork deleteRevImgAccessNetwork = new DeleteRevImgAccessNetwork();
                            deleteRevImgAccessNetwork.execute(
                                    getString(R.string.url) + "Home/DeleteImg",
                                    postParamStr
                            );
                            HDApplication.tmpImgName = null;
                        }
                    });
                }

                // clean etRevNewTxt
                EditText etRevNewTxt = (EditText) rootView.findViewById(R.id.etRevNewTxt);
                etRevNewTxt.setText(null);
                // clean bg image
                ((ImageView) rootView.findViewById(R.id.ivRevNewImg)).setImageResource(0);
                ((TextView) rootView.findViewById(R.id.tvRevMask)).setVisibility(View.INVISIBLE);
                FrameLayout flRevNewImg = (FrameLayout) rootView.findViewById(R.id.flRevNewImg);
                flRevNewImg.setVisibility(View.GONE);
                LinearLayout llRevNewPanel = (LinearLayout) rootView.findViewById(R.id.llRevNewPanel);
                FrameLayout flRevBottomPanel = (FrameLayout) rootView.findViewById(R.id.flRevBottomPanel);
                flRevBottomPanel.animate().translationY(llRevNewPanel.getHeight()).withEndAction(
                        new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout llRevReadToolbar = (LinearLayout) rootView.findViewById(R.id.llRevReadToolbar);
                                llRevReadToolbar.setVisibility(View.VISIBLE);
                            }
                        }
                ).setDuration(500).start();
            }
        });
        // bind clicks to save new review/message
        tvRevNewOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A review needs text and a current note. Unlike the note handler, a missing note
                // only shows a toast and does not cancel the panel.
                EditText etRevNewTxt = (EditText) rootView.findViewById(R.id.etRevNewTxt);
                String txt = etRevNewTxt.getText().toString();
                if(txt.equals("")) {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "留言内容不能为空",
                            Toast.LENGTH_LONG
                    ).show();
                }
                else {
                    if(HDApplication.currentNoteId != null) {
                        // Both buttons stay disabled until SaveRevAccessNetwork.onPostExecute
                        // re-enables them.
                        tvRevNewOK.setClickable(false);
                        tvRevNewCancel.setClickable(false);
                        // prepare data
                        HashMap<String, String> dm = new HashMap<String, String>();
                        dm.put(getString(R.string.server_index_model_tag),getString(R.string.server_index_model_review));
                        dm.put(getString(R.string.server_index_tag_operation_type),getString(R.string.server_rev_operation_tag_save_rev));
                        dm.put("phone",HDApplication.sharedPreferences.getString("phone",null));
                        dm.put("noteId",HDApplication.currentNoteId);
                        dm.put("revText",txt);
                        dm.put("revImg",HDApplication.tmpImgName);
                        // heId is the owner of the room being viewed, taken from
                        // currentBookRoomId, so a review in another user's room is addressed to
                        // that user.
                        dm.put("heId",HDApplication.currentBookRoomId);
                        String dataStr = AccessNetwork.getPostDataString(dm);
                        // Encrypt
                        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                        // Prepare Post data to server
                        HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                        dataMapPostParam.put(getString(R.string.server_index_action_param_name), encrptDataStr);
                        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                        // Do access network and wait result
                        SaveRevAccessNetwork saveRevAccessNetwork = new SaveRevAccessNetwork();
                        saveRevAccessNetwork.execute(
                                getString(R.string.url),
                                postParamStr
                        );
                    }
                    else {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "未知错误：笔记为空",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
        });
        // bind clicks to close "review panel"
        tvRevReadClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Miscellaneous.showNoteBig();
                final FrameLayout flReviewPanel = (FrameLayout) rootView.findViewById(R.id.flReviewPanel);
                flReviewPanel.setVisibility(View.GONE);
            }
        });
        ivRevImgBig.setOnClickListener(new View.OnClickListener() {
            // Dismisses the enlarged review image by showing the list and bottom panel again and
            // clearing and hiding the image. The views are found through
            // HDApplication.roomFragmentActivity, which onCreateView assigns before it returns.
            @Override
            public void onClick(View view) {
                // hidden big img
                final FrameLayout flRevList = (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flRevList);
                final FrameLayout flRevBottomPanel = (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flRevBottomPanel);
                final ImageView ivRevImgBig = (ImageView) HDApplication.roomFragmentActivity.findViewById(R.id.ivRevImgBig);
                flRevBottomPanel.setVisibility(View.VISIBLE);
                flRevList.setVisibility(View.VISIBLE);
                ivRevImgBig.setImageResource(0);
                ivRevImgBig.setVisibility(View.GONE);
            }
        });
        // bind clicks to return to my room
        tvReturnToMyRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The room id is reset to the user's own uid before
                // Miscellaneous.stopReadingTheBook and Miscellaneous.switchRoom run, so both calls
                // already see the user's own id.
                HDApplication.currentBookRoomId = HDApplication.uid;
                Miscellaneous.stopReadingTheBook();
                Miscellaneous.switchRoom();
            }
        });
        // shoucang
        tvShoucang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading indicator shown here is hidden again by whichever task runs. The
                // button label decides the direction: while it reads 收藏 a save is sent with phone
                // and heId, otherwise a delete that also carries meId. The tasks flip the label
                // only on success, so a failed request leaves the label, and the next tap's
                // direction, unchanged.
                Miscellaneous.showOthersToolbarLoading();
                // prepare data
                HashMap<String, String> dm = new HashMap<String, String>();
                dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_shoucang));
                if(tvShoucang.getText().equals("收藏")) {
                    dm.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_shoucang_operation_tag_save));
                    dm.put("phone", HDApplication.sharedPreferences.getString("phone", null));
                    dm.put("heId", HDApplication.currentBookRoomId);
                    String dataStr = AccessNetwork.getPostDataString(dm);
                    // Encrypt
                    String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                    // Prepare Post data to server
                    HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                    dataMapPostParam.put(getString(R.string.server_index_action_param_name), encrptDataStr);
                    String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                    // Do access network and wait result
                    SaveShoucangAccessNetwork saveShoucangAccessNetwork = new SaveShoucangAccessNetwork();
                    saveShoucangAccessNetwork.execute(
                            getString(R.string.url),
                            postParamStr
                    );
                }
                else {
                    dm.put(getString(R.string.server_index_tag_operation_type), getString(R.string.server_shoucang_operation_tag_delete));
                    dm.put("phone", HDApplication.sharedPreferences.getString("phone", null));
                    dm.put("meId",HDApplication.uid);
                    dm.put("heId",HDApplication.currentBookRoomId);
                    String dataStr = AccessNetwork.getPostDataString(dm);
                    // Encrypt
                    String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                    // Prepare Post data to server
                    HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                    dataMapPostParam.put(getString(R.string.server_index_action_param_name), encrptDataStr);
                    String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                    // Do access network and wait result
                    DeleteShoucangAccessNetwork deleteShoucangAccessNetwork = new DeleteShoucangAccessNetwork();
                    deleteShoucangAccessNetwork.execute(
                            getString(R.string.url),
                            postParamStr
                    );
                }

            }
        });
        // dashang
        tvDashang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires a login. The target room's avatar comes from the server when
                // currentBookRoomAvatar is set and from the bundled default otherwise, then the
                // room is hidden and the panel shown.
                if(CheckLogin.hasLogined()) {
                    final FrameLayout flDashang = (FrameLayout) rootView.findViewById(R.id.flDashang);
                    // show avatar
                    if (HDApplication.currentBookRoomAvatar != null) {
                        // The avatar URL is the base url plus Home/getAvatar with the avatar name
                        // as avatarName.
                        Glide
                                .with(RoomFragment.this)
                                .load(getString(R.string.url) + "Home/getAvatar?avatarName=" + HDApplication.currentBookRoomAvatar)
                                .into(
                                        (ImageView) getActivity().findViewById(R.id.ivAvatarToBeDashang)
                                );
                    }
                    else {
                        Glide
                                .with(RoomFragment.this)
                                .load(R.drawable.default_avatar)
                                .into(
                                        (ImageView) getActivity().findViewById(R.id.ivAvatarToBeDashang)
                                );
                    }
                    Miscellaneous.hiddenMyRoom();
                    flDashang.setVisibility(View.VISIBLE);
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            R.string.no_login_tip,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        });
        // dashang cancel
        tvDsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the amount and closes the panel. SaveDashangAccessNetwork performs this
                // click after a successful reply to reset the form the same way.
                final FrameLayout flDashang = (FrameLayout) rootView.findViewById(R.id.flDashang);
                etDsSum.setText(null);
                flDashang.setVisibility(View.GONE);
                Miscellaneous.showMyRoom();
            }
        });
        // dashang sure
        tvDsOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The amount is parsed only after the empty check, and the text watcher below
                // keeps the field to at most two decimals. The accepted range is 0.05 to 500
                // inclusive: 0.04 is refused, and 500.00 passes because only values above 500
                // fail.
                String dsSumStr = etDsSum.getText().toString();
                if(dsSumStr.equals("")) {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "请输入打赏金额",
                            Toast.LENGTH_SHORT
                    ).show();
                }
                else {
                    // 判断数值（精确到分）
                    Double dsSum = Double.parseDouble(dsSumStr);
                    if(dsSum < 0.05) {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "打赏金额不得少于5分钱",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                    else if(dsSum > 500) {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "打赏金额不得超过500元",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                    else {
                        // Only the OK button is disabled; SaveDashangAccessNetwork re-enables it
                        // before reading the reply.
                        tvDsOk.setClickable(false);
                        // prepare data
                        HashMap<String, String> dm = new HashMap<String, String>();
                        dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_dashang));
                        dm.put(getString(R.string.server_index_tag_operation_type),getString(R.string.server_shoucang_operation_tag_save));
                        dm.put("phone",HDApplication.sharedPreferences.getString("phone",null));
                        dm.put("heId",HDApplication.currentBookRoomId);
                        // The typed string, not the parsed double, is sent, so "12.50" reaches the
                        // server as written.
                        dm.put("dsSum",dsSumStr);
                        String dataStr = AccessNetwork.getPostDataString(dm);
                        // Encrypt
                        String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                        // Prepare Post data to server
                        HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                        dataMapPostParam.put(getString(R.string.server_index_action_param_name), encrptDataStr);
                        String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                        // Do access network and wait result
                        SaveDashangAccessNetwork saveDashangAccessNetwork = new SaveDashangAccessNetwork();
                        saveDashangAccessNetwork.execute(
                                getString(R.string.url),
                                postParamStr
                        );
                    }
                }
            }
        });
        etDsSum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trims input beyond two decimals: for "3.456" the dot is at index 1, so 5 - 1 - 1
                // = 3 digits follow and the text is cut to subSequence(0, 4), "3.45", with the
                // cursor moved to the end. setText re-enters this watcher, and the shortened text
                // passes every check, so the recursion stops after one extra call.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        etDsSum.setText(s);
                        etDsSum.setSelection(s.length());
                    }
                }
                // A lone dot becomes "0." with the cursor placed after it at index 2.
                if (s.toString().trim().equals(".")) {
                    s = "0" + s;
                    etDsSum.setText(s);
                    etDsSum.setSelection(2);
                }

                // A leading zero may only be followed by a dot: "05" starts with 0, is longer than
                // one character and has "5" at index 1, so the field is reset to "0" with the
                // cursor after it. "0.5" is left alone.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        etDsSum.setText(s.subSequence(0, 1));
                        etDsSum.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // send liuyan
        tvSendLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the message panel requires a login and undoes the styling of an earlier
                // image: the text is cleared, the Palette tint applied by UploadLyImgAccessNetwork
                // is replaced by a transparent background at full alpha, and the preview image is
                // removed.
                if(CheckLogin.hasLogined()) {
                    final FrameLayout flSendMsg = (FrameLayout) rootView.findViewById(R.id.flSendMsg);
                    // clean views
                    etSendMsg.setText(null);
                    etSendMsg.setBackgroundColor(Color.TRANSPARENT);
                    etSendMsg.setAlpha(1.f);
                    ImageView ivLyNewImg = (ImageView) rootView.findViewById(R.id.ivLyNewImg);
                    ivLyNewImg.setImageResource(0);
                    Miscellaneous.hiddenMyRoom();
                    flSendMsg.setVisibility(View.VISIBLE);
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "登录后发消息，请到 我的资料 登录",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        });
        // cancel sendly
        tvSendLyMsgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FrameLayout flSendMsg = (FrameLayout) rootView.findViewById(R.id.flSendMsg);
                etSendMsg.setText(null);
                // Closing only forgets tmpImgName; no delete request is sent for an uploaded
                // message image, unlike the book, page, note and review cancel handlers.
                HDApplication.tmpImgName = null;
                Miscellaneous.showMyRoom();
                flSendMsg.setVisibility(View.GONE);
            }
        });
        // sendly
        tvSendLyMsgOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A message needs text. msgType is HDApplication.msgLy, meId is the user and heId
                // the owner of the room being viewed; lyImg stays null when nothing was attached.
                String txt = etSendMsg.getText().toString();
                if(txt.equals("")) {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "请输入消息内容",
                            Toast.LENGTH_SHORT
                    ).show();
                }
                else {
                    // Both buttons stay disabled until SaveLyAccessNetwork re-enables them in
                    // onPostExecute.
                    tvSendLyMsgOK.setClickable(false);
                    tvSendLyMsgCancel.setClickable(false);
                    // prepare data
                    HashMap<String, String> dm = new HashMap<String, String>();
                    dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_msg));
                    dm.put(getString(R.string.server_index_tag_operation_type),getString(R.string.server_msg_operation_tag_save_msg));
                    dm.put("msgType",String.valueOf(HDApplication.msgLy));
                    dm.put("meId",HDApplication.uid);
                    dm.put("heId",HDApplication.currentBookRoomId);
                    dm.put("lyText", txt);
                    dm.put("lyImg",HDApplication.tmpImgName);
                    String dataStr = AccessNetwork.getPostDataString(dm);
                    // Encrypt
                    String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                    // Prepare Post data to server
                    HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                    dataMapPostParam.put(getString(R.string.server_index_action_param_name), encrptDataStr);
                    String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                    // Do access network and wait result
                    SaveLyAccessNetwork saveLyAccessNetwork = new SaveLyAccessNetwork(
                            tvSendLyMsgOK,
                            tvSendLyMsgCancel
                    );
                    // The two buttons are handed to SaveLyAccessNetwork's constructor, so its
                    // callback re-enables them directly instead of searching the activity for
                    // them.
                    saveLyAccessNetwork.execute(
                            getString(R.string.url),
                            postParamStr
                    );
                }
            }
        });
        // addImg for ly msg
        tvSendLyMsgAttachImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //选择弹窗（相册 or 拍照）
                Intent intent = new Intent(getActivity(), SelectPicPopupWindow.class);
                // start a new activity for picking image
                startActivityForResult(intent, HDApplication.request_code_uploadMsgImg);
            }
        });
        // close browsing notes of a book
        tvCloseBrowseNotesOfABook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared list is emptied and the adapter notified before the panel is hidden,
                // so the RecyclerView does not keep rows for entries that no longer exist.
                HDApplication.notesForABook.clear();
                HDApplication.notesForABookRV.getAdapter().notifyDataSetChanged();
                LinearLayout llBrowseNotesOfABook = (LinearLayout) rootView.findViewById(R.id.llBrowseNotesOfABook);
                llBrowseNotesOfABook.setVisibility(View.GONE);
                Miscellaneous.showMyRoom();
            }
        });
        ivImgBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the enlarged image clears it with setImageResource(0) and hides it.
                ivImgBig.setImageResource(0);
                ivImgBig.setVisibility(View.GONE);
            }
        });
        ivCup1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each cup passes its index and its current full flag from
                // HDApplication.currentGarden; water() only shows a toast when the flag is false.
                water(1, HDApplication.currentGarden.isFullOfCup1);
            }
        });
        ivCup2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                water(2, HDApplication.currentGarden.isFullOfCup2);
            }
        });
        ivCup3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                water(3, HDApplication.currentGarden.isFullOfCup3);
            }
        });
        ivGardenLeaf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts leaf taps modulo 3: from 0, taps give 1, 2 and then 0, and only the tap
                // that lands on 0 calls DeskGarden.setTheCupFull. The counter lives in
                // HDApplication, so it carries over when the view is created again.
                HDApplication.numOfTouchLeaf ++;
                HDApplication.numOfTouchLeaf = HDApplication.numOfTouchLeaf % 3;
                switch (HDApplication.numOfTouchLeaf) {
                    case 0:
                        tvLeafTouchTip.setText("三摸");
                        DeskGarden.setTheCupFull();
                        break;
                    case 1:
                        tvLeafTouchTip.setText("一摸");
                        break;
                    case 2:
                        tvLeafTouchTip.setText("二摸");
                        break;
                    default:
                        break;
                }
                // The tip card is reset to full alpha before each fade, so quick repeated taps
                // restart the 500 ms fade; the end action sets it GONE.
                cvLeafTouch.setAlpha(1.0f);
                cvLeafTouch.setVisibility(View.VISIBLE);
                cvLeafTouch.animate().alpha(0.f).withEndAction(
                        new Runnable() {
                            @Override
                            public void run() {
                                cvLeafTouch.setVisibility(View.GONE);
                            }
                        }
                ).setDuration(500).start();
            }
        });
        ivWatererAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Garden g = HDApplication.currentGarden;
                // Jumps to the last waterer's room only when that id is positive and differs from
                // the owner of the room being viewed. currentBookRoomId is parsed with
                // Integer.valueOf and unboxed for the comparison, so lastWatererId 7 while viewing
                // room "7" does nothing.
                if(g.lastWatererId > 0 && g.lastWatererId != Integer.valueOf(HDApplication.currentBookRoomId)) {
                    Miscellaneous.switchToHisRoom(g.lastWatererId, g.lastWatererNickname, g.lastWatererAvatar);
                }
            }
        });
        // Recorded for the handlers and tasks that look up views through
        // HDApplication.roomFragmentActivity rather than through rootView.
        HDApplication.roomFragmentActivity = this.getActivity();
        // The initial loads are posted instead of run inline, so they start in a later turn of the
        // main looper, after this method has returned the view. The garden request uses
        // HDApplication.uid, so it is made for the user's own garden.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 获得书架
                tryToGetMyBooks(rootView);
                // 获得自己的水杯数据
                Data d = new Data();
                d.getDeskGarden(HDApplication.uid);
            }
        });
        return rootView;
    }

    // 将颜色变量设为默认值
    private static void setColorFieldsDefaultValue() {
        // Reads the four defaults from color resources through HDApplication.hdContext. Only the
        // fields are set here; setDefaultBookcoverColor applies them to the preview.
        bookcoverBg = ContextCompat.getColor(HDApplication.hdContext, R.color.bookcover_light);
        booknameBg = ContextCompat.getColor(HDApplication.hdContext, R.color.bookcover_dark);
        booknameColor = ContextCompat.getColor(HDApplication.hdContext, R.color.textColorPrimary);
        authorColor = ContextCompat.getColor(HDApplication.hdContext, R.color.textDark);
    }

    /**
     * Overwrites all four static cover colors in one call without repainting any view; these
     * values are what a following bookType 1 save sends unless the picker changes a slot in
     * between.
     */
    public static void setColorFields(int bcBg, int bnBg, int bnColor, int auColor) {
        bookcoverBg = bcBg;
        booknameBg = bnBg;
        booknameColor = bnColor;
        authorColor = auColor;
    }

    // 设置默认书封色调
    private void setDefaultBookcoverColor(View rootView) {
        // Resets the static colors and paints the colored preview with them, so preview and fields
        // agree. It runs when the view is created, when the add-book form opens and when it is
        // cancelled.
        FrameLayout flDefaultBookcoverInAdd = (FrameLayout) rootView.findViewById(R.id.flDefaultBookcoverInAdd);
        TextView tvNameOfBookInAdd = (TextView) rootView.findViewById(R.id.tvNameOfBookInAdd);
        TextView tvAuthorNameOfBookInAdd = (TextView) rootView.findViewById(R.id.tvAuthorNameOfBookInAdd);
        // 将颜色变量赋初值
        setColorFieldsDefaultValue();

        flDefaultBookcoverInAdd.setBackgroundColor(bookcoverBg);
        tvNameOfBookInAdd.setBackgroundColor(booknameBg);
        tvNameOfBookInAdd.setTextColor(booknameColor);
        tvAuthorNameOfBookInAdd.setTextColor(authorColor);
    }

    // void function: switch color picker display state
    private void switchColorPicker(View rootView, boolean showCp) {
        // true hides the colored preview and shows the picker, and sets the text fields and the
        // OK/Cancel buttons to INVISIBLE, which keeps their layout space while they cannot be used
        // during picking; false restores all of them.
        final FrameLayout flColorPicker = (FrameLayout) rootView.findViewById(R.id.flColorPicker);
        final LinearLayout llDefaultBookcover = (LinearLayout) rootView.findViewById(R.id.llDefaultBookcover);
        final EditText etBooknameInNewBook = (EditText) rootView.findViewById(R.id.etBooknameInNewBook);
        final EditText etAuthorInNewBook = (EditText) rootView.findViewById(R.id.etAuthorInNewBook);
        final TextView tvBookNewOK = (TextView) rootView.findViewById(R.id.tvBookNewOK);
        final TextView tvBookNewCancel = (TextView) rootView.findViewById(R.id.tvBookNewCancel);
        // start switch
        if(showCp) {
            llDefaultBookcover.setVisibility(View.GONE);
            flColorPicker.setVisibility(View.VISIBLE);
            // hidden other elements
            etAuthorInNewBook.setVisibility(View.INVISIBLE);
            etBooknameInNewBook.setVisibility(View.INVISIBLE);
            tvBookNewOK.setVisibility(View.INVISIBLE);
            tvBookNewCancel.setVisibility(View.INVISIBLE);
        }
        else {
            llDefaultBookcover.setVisibility(View.VISIBLE);
            flColorPicker.setVisibility(View.GONE);
            // re-display other elements
            etAuthorInNewBook.setVisibility(View.VISIBLE);
            etBooknameInNewBook.setVisibility(View.VISIBLE);
            tvBookNewOK.setVisibility(View.VISIBLE);
            tvBookNewCancel.setVisibility(View.VISIBLE);
        }
    }

    // function: retrieve book list from server
    private void tryToGetMyBooks(View rootview) {
        // A non-empty uid makes the user's own room current and requests the bookcase through
        // Data.getMyBooks; with no uid there is no bookcase to request, so the loading image is
        // hidden and the no-book tip shown.
        if (HDApplication.uid != null && !HDApplication.uid.equals("")) {
            HDApplication.currentBookRoomId = HDApplication.uid;
            // 获取书架
            Data d = new Data();
            d.getMyBooks(HDApplication.uid);
        } else {
            ((ImageView)rootview.findViewById(R.id.ivBookcaseLoading)).setVisibility(View.GONE);
            ((TextView)rootview.findViewById(R.id.tvNoBookTip)).setVisibility(View.VISIBLE);
        }
    }

    // void function: set the note type buttons
    public void setNoteButtonDatas() {
        // clean array first
        HDApplication.noteButtons.clear();
        // After the shared list is cleared, the eight note types are added in list order, each
        // with its label and a one-character type code: C, K, E, A, G, ?, S and T. Clearing first
        // keeps a second onCreateView from appending duplicates.
        NoteButton nb = new NoteButton();
        nb.text = "概念";
        nb.type = "C";
        HDApplication.noteButtons.add(nb);
        NoteButton nb1 = new NoteButton();
        nb1.text = "知识点";
        nb1.type = "K";
        HDApplication.noteButtons.add(nb1);
        NoteButton nb2 = new NoteButton();
        nb2.text = "摘录";
        nb2.type = "E";
        HDApplication.noteButtons.add(nb2);
        NoteButton nb3 = new NoteButton();
        nb3.text = "注释";
        nb3.type = "A";
        HDApplication.noteButtons.add(nb3);
        NoteButton nb4 = new NoteButton();
        nb4.text = "概括";
        nb4.type = "G";
        HDApplication.noteButtons.add(nb4);
        NoteButton nb5 = new NoteButton();
        nb5.text = "疑问";
        nb5.type = "?";
        HDApplication.noteButtons.add(nb5);
        NoteButton nb6 = new NoteButton();
        nb6.text = "感悟";
        nb6.type = "S";
        HDApplication.noteButtons.add(nb6);
        NoteButton nb7 = new NoteButton();
        nb7.text = "乱弹";
        nb7.type = "T";
        HDApplication.noteButtons.add(nb7);
    }

    // void function set menu items for bookdesk
    public void setDeskMenuItemsData() {
        // clean array first
        HDApplication.DeskMenuItems.clear();
        // After clearing, the six desk menu entries are added; each type equals its position in
        // the list, 0 through 5. Clearing first avoids duplicates when the view is created again.
        DeskMenuItem dmi = new DeskMenuItem();
        dmi.text = "上一页";
        dmi.type = 0;
        HDApplication.DeskMenuItems.add(dmi);
        DeskMenuItem dmi1 = new DeskMenuItem();
        dmi1.text = "下一页";
        dmi1.type = 1;
        HDApplication.DeskMenuItems.add(dmi1);
        DeskMenuItem dmi2 = new DeskMenuItem();
        dmi2.text = "做笔记";
        dmi2.type = 2;
        HDApplication.DeskMenuItems.add(dmi2);
        DeskMenuItem dmi3 = new DeskMenuItem();
        dmi3.text = "看笔记";
        dmi3.type = 3;
        HDApplication.DeskMenuItems.add(dmi3);
        DeskMenuItem dmi4 = new DeskMenuItem();
        dmi4.text = "加新页";
        dmi4.type = 4;
        HDApplication.DeskMenuItems.add(dmi4);
        DeskMenuItem dmi5 = new DeskMenuItem();
        dmi5.text = "书信息";
        dmi5.type = 5;
        HDApplication.DeskMenuItems.add(dmi5);
    }

    // 浇水
    public void water(int cupIndex, boolean isFull) {
        // A full cup is emptied, HDApplication.waterValueOfACup is added to the garden's
        // waterValue, the user is recorded as last waterer and the garden is pushed with
        // updateDeskGarden(true). The cup index only picks which flag to clear; the water is added
        // for any index. An empty cup only shows a toast.
        if(isFull) {
            // 设置水杯为空
            switch (cupIndex) {
                case 1:
                    HDApplication.currentGarden.isFullOfCup1 = false;
                    break;
                case 2:
                    HDApplication.currentGarden.isFullOfCup2 = false;
                    break;
                case 3:
                    HDApplication.currentGarden.isFullOfCup3 = false;
                    break;
            }
            // 加水
            HDApplication.currentGarden.waterValue += HDApplication.waterValueOfACup;
            // The water value is capped at 100: with waterValue 90 and a cup worth 20 the sum 110
            // becomes 100.
            if(HDApplication.currentGarden.waterValue > 100) {
                HDApplication.currentGarden.waterValue = 100;
            }
            // 设置添加者
            HDApplication.currentGarden.lastWatererId = Integer.valueOf(HDApplication.uid);

            // 同步到服务器
            Data d = new Data();
            // Before this push, lastWatererId is set from uid through Integer.valueOf, so uid must
            // hold a number.
            d.updateDeskGarden(true);
        }
        else {
            Toast.makeText(HDApplication.hdContext, "杯子是空的", Toast.LENGTH_SHORT).show();
        }
    }

    // 从相册或相机返回，压缩并上传图片
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode 1 is handled; any other result code goes straight to the superclass
        // call. The image is read from data.getData(), downscaled by
        // Picture.sendOriginalOrSampledPic within the limits chosen below, stored in
        // tmpBitmapInRoom and handed to the upload task for the request code.
        final Activity activity = this.getActivity();
        switch (resultCode) {
            case 1:
                if (data != null) {
                    // with max width & max height param
                    Integer imgMaxWidth = 0;
                    Integer imgMaxHeight = 0;
                    // The request code sent by the attach button chooses the size limit. An
                    // unknown code leaves both limits at 0.
                    switch (requestCode) {
                        case HDApplication.request_code_uploadBookcover:
                            // getDimension returns the dimension in pixels as a float; the cast
                            // truncates it to the int limit passed to Picture.
                            imgMaxWidth = (int) getResources().getDimension(R.dimen.bookcover_max_width);
                            imgMaxHeight = (int) getResources().getDimension(R.dimen.bookcover_max_height);
                            break;
                        case HDApplication.request_code_uploadBookPage:
                            imgMaxWidth = (int) getResources().getDimension(R.dimen.page_max_width);
                            imgMaxHeight = (int) getResources().getDimension(R.dimen.page_max_height);
                            break;
                        case HDApplication.request_code_uploadNoteImg:
                            imgMaxWidth = (int) getResources().getDimension(R.dimen.note_img_max_width);
                            imgMaxHeight = (int) getResources().getDimension(R.dimen.note_img_max_height);
                            break;
                        case HDApplication.request_code_uploadRevImg:
                            imgMaxWidth = (int) getResources().getDimension(R.dimen.note_img_max_width);
                            imgMaxHeight = (int) getResources().getDimension(R.dimen.note_img_max_height);
                            break;
                        case HDApplication.request_code_uploadMsgImg:
                            imgMaxWidth = (int) getResources().getDimension(R.dimen.msg_img_max_width);
                            imgMaxHeight = (int) getResources().getDimension(R.dimen.msg_img_max_height);
                            break;
                        default:
                            break;
                    }
                    // When the result carries no Uri, the image is read from
                    // HDApplication.photoCapturedUri instead.
                    Uri pickedImageUri = data.getData();
                    Bitmap bitmap = null;
                    if (pickedImageUri != null) {
                        try {
                            //这里的bitmap是原始图片经过压缩后的bitmap
                            bitmap = Picture.sendOriginalOrSampledPic(
                                    activity,
                                    pickedImageUri,
                                    null,
                                    true,
                                    imgMaxWidth,
                                    imgMaxHeight
                            );
                        } catch (Exception e) {
                            // A read failure only toasts and leaves bitmap null, so the upload
                            // step below is skipped.
                            Toast.makeText(HDApplication.hdContext, "图片读取失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        try {
                            bitmap = Picture.sendOriginalOrSampledPic(
                                    activity,
                                    HDApplication.photoCapturedUri,
                                    null,
                                    true,
                                    imgMaxWidth,
                                    imgMaxHeight
                            );
                        } catch (Exception e) {
                            Toast.makeText(HDApplication.hdContext, "图片读取失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // 上传图片
                    if (bitmap != null) {
                        // Stored before the task is created, because each upload task reads this
                        // static field in doInBackground instead of taking the bitmap as a
                        // parameter.
                        tmpBitmapInRoom = bitmap;
                        // Upload bitmap
                        HashMap<String, String> dataMapUploadParam = new HashMap<String, String>();
                        SharedPreferences sp = HDApplication.sharedPreferences;
                        String regPhone = sp.getString("phone", null);
                        dataMapUploadParam.put("phone", regPhone);
                        // Each known code adds its model tag and upload operation, plus the
                        // previous tmpImgName under that model's key when one exists, then
                        // encrypts the serialized map and passes the cipher text alone to the
                        // upload task; unlike the save requests it is not wrapped under the action
                        // parameter. An unknown code stores the bitmap but starts no upload.
                        switch (requestCode) {
                            case HDApplication.request_code_uploadBookcover:
                                // upload bookcover
                                dataMapUploadParam.put(
                                        getString(R.string.server_index_model_tag),
                                        getString(R.string.server_index_model_book)
                                );
                                dataMapUploadParam.put(
                                        getString(R.string.server_index_tag_operation_type),
                                        getString(R.string.server_book_operation_tag_modify_bookcover)
                                );
                                if(HDApplication.tmpImgName != null) {
                                    dataMapUploadParam.put("bookcover",HDApplication.tmpImgName);
                                }
                                String dataStr = AccessNetwork.getPostDataString(dataMapUploadParam);
                                // Encrypt
                                String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                                UploadBookcoverAccessNetwork uploadBookcoverAccessNetwork = new UploadBookcoverAccessNetwork();
                                uploadBookcoverAccessNetwork.execute(encrptDataStr);
                                break;
                            case HDApplication.request_code_uploadBookPage:
                                // upload page
                                dataMapUploadParam.put(
                                        getString(R.string.server_index_model_tag),
                                        getString(R.string.server_index_model_page)
                                );
                                dataMapUploadParam.put(
                                        getString(R.string.server_index_tag_operation_type),
                                        getString(R.string.server_page_operation_tag_upload_pageimg)
                                );
                                if (HDApplication.tmpImgName != null) {
                                    dataMapUploadParam.put("pageImg", HDApplication.tmpImgName);
                                }
                                String dataStr2 = AccessNetwork.getPostDataString(dataMapUploadParam);
                                // Encrypt
                                String encrptDataStr2 = Cryptography_Android.MyEncrypt(dataStr2, HDApplication.hdContext);
                                UploadPageAccessNetwork uploadPageAccessNetwork = new UploadPageAccessNetwork();
                                uploadPageAccessNetwork.execute(encrptDataStr2);
                                break;
                            case HDApplication.request_code_uploadNoteImg:
                                // upload noteimg
                                dataMapUploadParam.put(
                                        getString(R.string.server_index_model_tag),
                                        getString(R.string.server_index_model_note)
                                );
                                dataMapUploadParam.put(
                                        getString(R.string.server_index_tag_operation_type),
                                        getString(R.string.server_note_operation_tag_upload_noteimg)
                                );
                                if (HDApplication.tmpImgName != null) {
                                    dataMapUploadParam.put("noteImg", HDApplication.tmpImgName);
                                }
                                String dataStr3 = AccessNetwork.getPostDataString(dataMapUploadParam);
                                // Encrypt
                                String encrptDataStr3 = Cryptography_Android.MyEncrypt(dataStr3, HDApplication.hdContext);
                                UploadNoteImgAccessNetwork uploadNoteImgAccessNetwork = new UploadNoteImgAccessNetwork();
                                uploadNoteImgAccessNetwork.execute(encrptDataStr3);
                                break;
                            case HDApplication.request_code_uploadRevImg:
                                // upload revImg
                                dataMapUploadParam.put(
                                        getString(R.string.server_index_model_tag),
                                        getString(R.string.server_index_model_review)
                                );
                                dataMapUploadParam.put(
                                        getString(R.string.server_index_tag_operation_type),
                                        getString(R.string.server_rev_operation_tag_upload_revimg)
                                );
                                if (HDApplication.tmpImgName != null) {
                                    dataMapUploadParam.put("revImg", HDApplication.tmpImgName);
                                }
                                String dataStr4 = AccessNetwork.getPostDataString(dataMapUploadParam);
                                // Encrypt
                                String encrptDataStr4 = Cryptography_Android.MyEncrypt(dataStr4, HDApplication.hdContext);
                                UploadRevImgAccessNetwork uploadRevImgAccessNetwork = new UploadRevImgAccessNetwork();
                                uploadRevImgAccessNetwork.execute(encrptDataStr4);
                                break;
                            case HDApplication.request_code_uploadMsgImg:
                                // upload msg img
                                dataMapUploadParam.put(
                                        getString(R.string.server_index_model_tag),
                                        getString(R.string.server_index_model_msg)
                                );
                                dataMapUploadParam.put(
                                        getString(R.string.server_index_tag_operation_type),
                                        getString(R.string.server_msg_operation_tag_upload_msgimg)
                                );
                                if (HDApplication.tmpImgName != null) {
                                    dataMapUploadParam.put("lyImg", HDApplication.tmpImgName);
                                }
                                String dataStr6 = AccessNetwork.getPostDataString(dataMapUploadParam);
                                // Encrypt
                                String encrptDataStr6 = Cryptography_Android.MyEncrypt(dataStr6, HDApplication.hdContext);
                                UploadLyImgAccessNetwork uploadLyImgAccessNetwork = new UploadLyImgAccessNetwork();
                                uploadLyImgAccessNetwork.execute(encrptDataStr6);
                                break;
                        }

                    }
                }
                break;
            default:
                break;
        }
        // The superclass call runs for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }


    // running code for deleting the current page
    private Runnable delPage() {
        // Returns the delete action for DeleteDialog instead of running it, so the login check and
        // currentPageId are evaluated when the user confirms, not when the dialog opens. The
        // action parameter name here comes from HDApplication.mainActivity's resources, the other
        // strings from the fragment.
        return new Runnable() {
            @Override
            public void run() {
                if(CheckLogin.hasLogined()) {
                    // prepare data
                    HashMap<String, String> dm = new HashMap<String, String>();
                    dm.put(getString(R.string.server_index_model_tag), getString(R.string.server_index_model_page));
                    dm.put(getString(R.string.server_index_tag_operation_type),getString(R.string.server_page_operation_tag_delete_page));
                    dm.put("phone",HDApplication.sharedPreferences.getString("phone",null));
                    dm.put("pageId",HDApplication.currentPageId);
                    String dataStr = AccessNetwork.getPostDataString(dm);
                    // Encrypt
                    String encrptDataStr = Cryptography_Android.MyEncrypt(dataStr, HDApplication.hdContext);
                    // Prepare Post data to server
                    HashMap<String, String> dataMapPostParam = new HashMap<String, String>();
                    dataMapPostParam.put(HDApplication.mainActivity.getString(R.string.server_index_action_param_name), encrptDataStr);
                    String postParamStr = AccessNetwork.getPostDataString(dataMapPostParam);
                    DeletePageAccessNetwork deletePageAccessNetwork = new DeletePageAccessNetwork();
                    deletePageAccessNetwork.execute(
                            getString(R.string.url),
                            postParamStr
                    );
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "登录后才能删除书页，请到 我的资料 登录",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        };
    }


    // Class: Web access for deleting a page
    private class DeletePageAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * Posts the page delete built by delPage(). An empty or null reply shows nothing, and any
         * exception while reading the reply is caught and dropped.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the url and params[1] the already serialized body from execute;
            // doAccess runs on the background thread and its String is handed to onPostExecute on
            // the main thread.
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    String requestResult = hm.get("result");
                    if (requestResult.equals("success")) {
                        // get active bookdesk page
                        Data d = new Data();
                        // On a success reply the desk reloads through Data.getNewestPage for
                        // currentBookId, which still points at the book the removed page belonged
                        // to.
                        d.getNewestPage(HDApplication.currentBookId);

                        Toast.makeText(
                                HDApplication.hdContext,
                                "书页删除成功",
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "书页删除失败",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Marks the current note's reviews as read; the reply is parsed but neither outcome leads to
     * any action, and errors are caught and dropped.
     */
    private class SetRevsReadedAccessNetwork extends AsyncTask<String,String,String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && !result.equals("")) {
                    HashMap<String,String> hm = AccessNetwork.getHashMapFromString(result);
                    String requestResult = hm.get("result");
                    if (requestResult.equals("success")) {

                    }
                }
            }
            catch (Exception e){};
        }
    }

    /**
     * Keeps the two message buttons passed in by the send handler. onPostExecute re-enables them
     * before looking at the reply, so they are usable again after success, failure or no response.
     */
    private  class SaveLyAccessNetwork extends AsyncTask<String,String,String> {
        private TextView tvSendMsgOK;
        private TextView tvSendMsgCancel;
        public SaveLyAccessNetwork(TextView tvSendMsgOK, TextView tvSendMsgCancel) {
            this.tvSendMsgOK = tvSendMsgOK;
            this.tvSendMsgCancel = tvSendMsgCancel;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                tvSendMsgOK.setClickable(true);
                tvSendMsgCancel.setClickable(true);
                if (result != null && !result.equals("")) {
                    HashMap<String,String> hm = AccessNetwork.getHashMapFromString(result);
                    String requestResult = hm.get("result");
                    if (requestResult.equals("success")) {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "消息发送成功",
                                Toast.LENGTH_SHORT
                        ).show();
                        // refresh new messages
                        Data d = new Data();
                        // On success new messages are fetched through Data.getNewMsgs, tmpImgName
                        // is cleared, and the cancel click then empties the text and closes the
                        // panel.
                        d.getNewMsgs();

                        HDApplication.tmpImgName = null;
                        // reset send more message state
                        tvSendMsgCancel.performClick();
                    }
                    else {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "消息发送失败，请稍后重试",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "服务器无响应，请稍后重试",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
            catch (Exception e){};
        }
    }

    // Class: upload lyImg to server
    private class UploadLyImgAccessNetwork extends  AsyncTask<String, Integer, String> {
        /**
         * The fields are initialized when the task is constructed and call getActivity() then, so
         * the task must be created while the fragment is attached; onActivityResult creates it
         * right before execute.
         */
        private final FragmentActivity fragmentActivity = getActivity();
        private final TextView tvSendLyMsgAttachImg =  (TextView) fragmentActivity.findViewById(R.id.tvSendLyMsgAttachImg);
        private final ImageView ivLyNewImg = (ImageView) fragmentActivity.findViewById(R.id.ivLyNewImg);
        private final TextView tvUploadLyImgProgress = (TextView) fragmentActivity.findViewById(R.id.tvUploadLyImgProgress);

        @Override
        protected void onPreExecute() {
            // before do access network
            tvSendLyMsgAttachImg.setVisibility(View.GONE);
            tvUploadLyImgProgress.setVisibility(View.VISIBLE);
            tvUploadLyImgProgress.setText("0%");
            super.onPreExecute();
        }

        /**
         * Shows the percent published by doInBackground, so a value of 25 appears as "25%".
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // while the network access
            tvUploadLyImgProgress.setText(String.format("%s%%", String.valueOf(progress[0])));
        }

        /**
         * Upload.UploadFile receives the Home/SaveImg url, the shared bitmap, the encrypted field
         * string and a Runnable used to report progress; its reply string is passed on to
         * onPostExecute.
         */
        @Override
        protected String doInBackground(String... params) {
            // do in a background thread
            String responseStr = Upload.UploadFile(
                    getString(R.string.url)+"Home/SaveImg",
                    tmpBitmapInRoom,
                    params[0],
                    new Runnable() {
                        @Override
                        public void run() {
                            // Turns the shared upload counters into a percent; the float cast
                            // avoids integer division. With progressValue 512 and totalSize 2048,
                            // 512 / 2048 = 0.25, times 100 gives 25, whereas integer division
                            // would give 0 until the end.
                            int progressUnitVal = (int) (((float) HDApplication.progressValue / HDApplication.totalSize) * 100);
                            publishProgress(progressUnitVal);
                        }
                    });
            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress view is hidden and the attach button restored before the reply is
            // examined, so the controls come back whatever the outcome.
            super.onPostExecute(result);
            // after doing network access
            // 走到这里已经结束上传动作，下面的代码可以将进度显示view隐藏和显示上传按钮
            tvSendLyMsgAttachImg.setVisibility(View.VISIBLE);
            tvUploadLyImgProgress.setVisibility(View.GONE);
            tvUploadLyImgProgress.setText("0%");
            // success starts true and a null reply, an empty reply, a non-success result or an
            // exception while reading it turn it false. The toast reflects only the reply; Glide's
            // later load of the image is not waited for.
            boolean success = true;
            // doing something according to server responding
            if (result != null) {
                try {
                    if (!result.equals("")) {
                        // introduce a new hashmap
                        HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                        String requestResult = hm.get("result");
                        if (requestResult.equals("success")) {
                            //依照服务器返回的结果图片名称，然后显示这个图片
                            String lyImgName = hm.get("msg");
                            // The name returned in msg replaces tmpImgName, so the send handler
                            // posts it as lyImg.
                            HDApplication.tmpImgName = lyImgName;
                            String lyImgPath = getString(R.string.url) + "Home/getLyImg?lyImgName=" + lyImgName;
                            Glide
                                    .with(RoomFragment.this)
                                    .load(lyImgPath)
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            ivLyNewImg.setImageBitmap(resource);
                                            if (resource != null) {
                                                final EditText etSendMsg = (EditText) fragmentActivity.findViewById(R.id.etSendMsg);
                                                // Palette extracts colors from the loaded image
                                                // asynchronously; the dark muted color, or black
                                                // when none is found, becomes the message field's
                                                // background at alpha 0.8.
                                                Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                                    @Override
                                                    public void onGenerated(Palette palette) {
                                                        int bgColor = palette.getDarkMutedColor(ContextCompat.getColor(HDApplication.mainActivity, android.R.color.black));
                                                        etSendMsg.setBackgroundColor(bgColor);
                                                        etSendMsg.setAlpha(0.8f);
                                                    }
                                                });
                                            }
                                        }
                                    });
                        } else {
                            success = false;
                        }
                    }
                    else {
                        success = false;
                    }
                } catch (Exception e) {
                    success = false;
                }
            }
            else {
                success = false;
            }
            // data posted
            if(success) {
                Toast.makeText(
                        HDApplication.hdContext,
                        "图片上传成功",
                        Toast.LENGTH_SHORT
                ).show();
            }
            else {
                Toast.makeText(
                        HDApplication.hdContext,
                        "图片上传失败",
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    /**
     * Re-enables the dashang OK button, found through HDApplication.roomFragmentActivity, before
     * reading the reply. On failure the toast appends the server's msg value, and a null or empty
     * reply gets its own toast.
     */
    private class SaveDashangAccessNetwork extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                TextView tvDsOk = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvDsOk);
                tvDsOk.setClickable(true);
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    String requestResult = hm.get("result");
                    if (requestResult.equals("success")) {
                        // set my qianbaoSum
                        if(HDApplication.meFragmentActivity != null) {
                            // The returned qianbaoSum is written into the other screen only when
                            // HDApplication.meFragmentActivity is set.
                            TextView tvQianbaoSum = (TextView) HDApplication.meFragmentActivity.findViewById(R.id.tvQianbaoSum);
                            tvQianbaoSum.setText(hm.get("qianbaoSum"));
                        }
                        // cancel self & clean
                        TextView tvDsCancel = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvDsCancel);
                        // The cancel click clears the amount, hides the panel and shows the room,
                        // the same as a manual cancel.
                        tvDsCancel.performClick();

                        Toast.makeText(
                                HDApplication.hdContext,
                                "打赏成功",
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "打赏失败\n"+ hm.get("msg"),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "服务器无响应，请稍后重试",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
            catch (Exception e){};
        }
    }

    /**
     * Hides the loading indicator shown by the shoucang button before reading the reply. On
     * success the label goes back to 收藏, which makes the next tap send a save, and favorites are
     * reloaded through Data.getAllFavs.
     */
    private class DeleteShoucangAccessNetwork extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                Miscellaneous.hideOthersToolbarLoading();
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    String requestResult = hm.get("result");
                    if (requestResult.equals("success")) {
                        TextView tvShoucang = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvShoucang);
                        // change state
                        tvShoucang.setText("收藏");
                        // refresh fav books
                        Data d = new Data();
                        d.getAllFavs(HDApplication.uid);
                        Toast.makeText(
                                HDApplication.hdContext,
                                "取消收藏成功",
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "取消收藏失败，请稍后重试",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "服务器无响应，请稍后重试",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
            catch (Exception e){};
        }
    }

    /**
     * Counterpart of the delete task: on success the label becomes 取消收藏, so the next tap sends a
     * delete, and favorites are reloaded the same way.
     */
    private class SaveShoucangAccessNetwork extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                Miscellaneous.hideOthersToolbarLoading();
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    String requestResult = hm.get("result");
                    if (requestResult.equals("success")) {
                        TextView tvShoucang = (TextView) HDApplication.roomFragmentActivity.findViewById(R.id.tvShoucang);
                        // change state
                        tvShoucang.setText("取消收藏");
                        // refresh fav books
                        Data d = new Data();
                        d.getAllFavs(HDApplication.uid);

                        Toast.makeText(
                                HDApplication.hdContext,
                                "收藏成功",
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "收藏失败，请稍后重试",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "服务器无响应，请稍后重试",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
            catch (Exception e){};
        }
    }

    // Class: network access for saving a review
    private class SaveRevAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * Saves a review and re-enables its two buttons, found through getActivity(), before
         * reading the reply.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                final TextView tvRevNewOK = (TextView) getActivity().findViewById(R.id.tvRevNewOK);
                final TextView tvRevNewCancel = (TextView) getActivity().findViewById(R.id.tvRevNewCancel);
                tvRevNewOK.setClickable(true);
                tvRevNewCancel.setClickable(true);
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    String requestResult = hm.get("result");
                    if (requestResult.equals("success")) {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "保存成功",
                                Toast.LENGTH_SHORT
                        ).show();
                        // refresh reviews of the current note
                        Data d = new Data();
                        // On success the current note's reviews are reloaded, and tmpImgName is
                        // nulled before the cancel click because that cancel would otherwise ask
                        // the server to delete the image the new review now uses.
                        d.getRevsOfCurrentNote();

                        HDApplication.tmpImgName = null;
                        // reset send more message state
                        tvRevNewCancel.performClick();
                    } else {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "保存失败，请稍后重试",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "服务器无响应，请稍后重试",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
            catch (Exception e){};
        }
    }

    // Class: delete revImg
    private class DeleteRevImgAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * Posts the deletion of an abandoned review image; the reply is not read.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    // Class: upload revImg to server
    private class UploadRevImgAccessNetwork extends  AsyncTask<String, Integer, String> {
        /**
         * Uploads a review image, with its views resolved through getActivity() at construction.
         * Unlike the message upload, the attach button is not hidden while the transfer runs.
         */
        private final FragmentActivity fragmentActivity = getActivity();
        private final ImageView ivRevNewImg = (ImageView) fragmentActivity.findViewById(R.id.ivRevNewImg);
        private final TextView tvUploadRevImgProgress = (TextView) fragmentActivity.findViewById(R.id.tvUploadRevImgProgress);

        @Override
        protected void onPreExecute() {
            // before do access network
            tvUploadRevImgProgress.setVisibility(View.VISIBLE);
            tvUploadRevImgProgress.setText("0%");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // while the network access
            tvUploadRevImgProgress.setText(String.format("%s%%", String.valueOf(progress[0])));
        }

        /**
         * Same upload call as the other image tasks: Home/SaveImg, the shared bitmap, the
         * encrypted fields and a progress Runnable.
         */
        @Override
        protected String doInBackground(String... params) {
            // do in a background thread
            String responseStr = Upload.UploadFile(
                    getString(R.string.url)+"Home/SaveImg",
                    tmpBitmapInRoom,
                    params[0],
                    new Runnable() {
                        @Override
                        public void run() {
                            // Same percent conversion as the message upload: progressValue 300 of
                            // totalSize 1200 gives 25.
                            int progressUnitVal = (int) (((float) HDApplication.progressValue / HDApplication.totalSize) * 100);
                            publishProgress(progressUnitVal);
                        }
                    });
            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // after doing network access
            // 走到这里已经结束上传动作，下面的代码可以将进度显示view隐藏和显示上传按钮
            tvUploadRevImgProgress.setVisibility(View.GONE);
            tvUploadRevImgProgress.setText("0%");
            boolean success = true;
            // doing something according to server responding
            if (result != null) {
                try {
                    if (!result.equals("")) {
                        // introduce a new hashmap
                        HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                        String requestResult = hm.get("result");
                        if (requestResult.equals("success")) {
                            //依照服务器返回的结果图片名称，然后显示这个图片
                            String revImgName = hm.get("msg");
                            // The returned name becomes tmpImgName, which the review save sends as
                            // revImg and the review cancel deletes.
                            HDApplication.tmpImgName = revImgName;
                            String revImgPath = getString(R.string.url) + "Home/getRevImg?revImgName=" + revImgName;
                            Glide
                                    .with(RoomFragment.this)
                                    .load(revImgPath)
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            ivRevNewImg.setImageBitmap(resource);

                                            // Once the image is ready its frame is shown and
                                            // llRevNewPanel is flagged with forceLayout, since the
                                            // review cancel handler slides the bottom panel by
                                            // that panel's height.
                                            FrameLayout flRevNewImg = (FrameLayout) HDApplication.roomFragmentActivity.findViewById(R.id.flRevNewImg);
                                            flRevNewImg.setVisibility(View.VISIBLE);

                                            LinearLayout llRevNewPanel = (LinearLayout) HDApplication.roomFragmentActivity.findViewById(R.id.llRevNewPanel);
                                            llRevNewPanel.forceLayout();
                                        }
                                    });
                        } else {
                            success = false;
                        }
                    }
                    else {
                        success = false;
                    }
                } catch (Exception e) {
                    success = false;
                }
            }
            else {
                success = false;
            }
            // data posted
            if(success) {
                Toast.makeText(
                        HDApplication.hdContext,
                        "图片上传成功",
                        Toast.LENGTH_SHORT
                ).show();
            }
            else {
                Toast.makeText(
                        HDApplication.hdContext,
                        "图片上传失败",
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    // Class: Web access for saving a note
    private class SaveNoteAccessNetwork extends AsyncTask<String,String,String> {
        /**
         * Saves a note and re-enables its two buttons, found through getActivity(), before reading
         * the reply.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                final TextView tvNoteNewOK = (TextView) getActivity().findViewById(R.id.tvNoteNewOK);
                final TextView tvNoteNewCancel = (TextView) getActivity().findViewById(R.id.tvNoteNewCancel);
                tvNoteNewOK.setClickable(true);
                tvNoteNewCancel.setClickable(true);
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    String requestResult = hm.get("result");
                    if (requestResult.equals("success")) {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "保存成功，获得一杯水",
                                Toast.LENGTH_SHORT
                        ).show();
                        // refresh notes of the current page
                        Data d = new Data();
                        // On success the notes of currentPageId are reloaded, and tmpImgName is
                        // nulled before the cancel click so that cancel does not delete the image
                        // the saved note refers to.
                        d.getNotesOfCurrentPage(HDApplication.currentPageId);

                        HDApplication.tmpImgName = null;
                        // close the new note panel
                        tvNoteNewCancel.performClick();
                    } else {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "保存失败，请稍后重试",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "服务器无响应，请稍后重试",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
            catch (Exception e){};
        }
    }

    // Class: delete noteImg
    private class DeleteNoteImgAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * Posts the deletion of an abandoned note image; the reply is not read.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    // Class: upload noteImg to server
    private class UploadNoteImgAccessNetwork extends  AsyncTask<String, Integer, String> {
        /**
         * Uploads a note image, with its views resolved through getActivity() at construction;
         * like the review upload it only shows a percent label and hides no button.
         */
        private final FragmentActivity fragmentActivity = getActivity();
        private final ImageView ivNoteNewBgImg = (ImageView) fragmentActivity.findViewById(R.id.ivNoteNewBgImg);
        private final TextView tvUploadNoteImgProgress = (TextView) fragmentActivity.findViewById(R.id.tvUploadNoteImgProgress);

        @Override
        protected void onPreExecute() {
            // before do access network
            tvUploadNoteImgProgress.setVisibility(View.VISIBLE);
            tvUploadNoteImgProgress.setText("0%");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // while the network access
            tvUploadNoteImgProgress.setText(String.format("%s%%", String.valueOf(progress[0])));
        }

        @Override
        protected String doInBackground(String... params) {
            // do in a background thread
            String responseStr = Upload.UploadFile(
                    getString(R.string.url)+"Home/SaveImg",
                    tmpBitmapInRoom,
                    params[0],
                    new Runnable() {
                        @Override
                        public void run() {
                            // Same percent conversion as the other uploads, using
                            // HDApplication.progressValue and totalSize.
                            int progressUnitVal = (int) (((float) HDApplication.progressValue / HDApplication.totalSize) * 100);
                            publishProgress(progressUnitVal);
                        }
                    });
            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // after doing network access
            // 走到这里已经结束上传动作，下面的代码可以将进度显示view隐藏和显示上传按钮
            tvUploadNoteImgProgress.setVisibility(View.GONE);
            tvUploadNoteImgProgress.setText("0%");
            boolean success = true;
            // doing something according to server responding
            if (result != null) {
                try {
                    if (!result.equals("")) {
                        // introduce a new hashmap
                        HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                        String requestResult = hm.get("result");
                        if (requestResult.equals("success")) {
                            //依照服务器返回的结果图片名称，然后显示这个图片
                            String noteImgName = hm.get("msg");
                            // The returned name becomes tmpImgName, which the note save sends as
                            // noteImg and the note cancel deletes.
                            HDApplication.tmpImgName = noteImgName;
                            String noteImgPath = getString(R.string.url) + "Home/getNoteImg?noteImgName=" + noteImgName;
                            Glide
                                    .with(RoomFragment.this)
                                    .load(noteImgPath)
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                            ivNoteNewBgImg.setImageBitmap(resource);
                                            if (resource != null) {
                                                // The note text field, found through
                                                // HDApplication.roomFragmentActivity, is tinted with
                                                // the image's dark muted Palette color, or black, at
                                                // alpha 0.8.
                                                Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                                                    @Override
                                                    public void onGenerated(Palette palette) {
                                                        int bgColor = palette.getDarkMutedColor(ContextCompat.getColor(HDApplication.mainActivity, android.R.color.black));
                                                        EditText etNoteNewTxt = (EditText) HDApplication.roomFragmentActivity.findViewById(R.id.etNoteNewTxt);
                                                        etNoteNewTxt.setBackgroundColor(bgColor);
                                                        etNoteNewTxt.setAlpha(0.8f);
                                                    }
                                                });
                                            }
                                        }
                                    });
                        } else {
                            success = false;
                        }
                    }
                    else {
                        success = false;
                    }
                } catch (Exception e) {
                    success = false;
                }
            }
            else {
                success = false;
            }
            // data posted
            if(success) {
                Toast.makeText(
                        HDApplication.hdContext,
                        "图片上传成功",
                        Toast.LENGTH_SHORT
                ).show();
            }
            else {
                Toast.makeText(
                        HDApplication.hdContext,
                        "图片上传失败",
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    // Class: Web access for saving a page
    private class SavePageAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * Saves a page and re-enables its two buttons, found through getActivity(), before reading
         * the reply.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                final TextView tvPageNewOK = (TextView) getActivity().findViewById(R.id.tvPageNewOK);
                final TextView tvPageNewCancel = (TextView) getActivity().findViewById(R.id.tvPageNewCancel);
                tvPageNewOK.setClickable(true);
                tvPageNewCancel.setClickable(true);
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    String requestResult = hm.get("result");
                    if (requestResult.equals("success")) {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "保存成功",
                                Toast.LENGTH_SHORT
                        ).show();
                        // The name is cleared before the cancel click, so the saved page image
                        // is not deleted.
                        HDApplication.tmpImgName = null;
                        tvPageNewCancel.performClick();
                        // get and show the newest page
                        Data d = new Data();
                        // After the cancel click has closed the form, Data.getNewestPage is asked
                        // for currentBookId, the book the page was saved to.
                        d.getNewestPage(HDApplication.currentBookId);
                    } else {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "保存失败，请稍后重试",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "服务器无响应，请稍后重试",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
            catch (Exception e){};
        }
    }

    // Class: delete pageImg
    private class DeletePageImgAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * Posts the deletion of an abandoned page image; the reply is not read.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    // Class: upload Page to server
    private class UploadPageAccessNetwork extends  AsyncTask<String, Integer, String> {
        /**
         * Uploads a page image. The upload button is set INVISIBLE, keeping its layout space,
         * while the percent label runs, and is shown again in onPostExecute.
         */
        private final FragmentActivity fragmentActivity = getActivity();
        private final ImageView ivUploadNewPage = (ImageView) fragmentActivity.findViewById(R.id.ivUploadNewPage);
        private final TextView tvUploadNewPageProgress = (TextView) fragmentActivity.findViewById(R.id.tvUploadNewPageProgress);

        @Override
        protected void onPreExecute() {
            // before do access network
            ivUploadNewPage.setVisibility(View.INVISIBLE);
            tvUploadNewPageProgress.setVisibility(View.VISIBLE);
            tvUploadNewPageProgress.setText("0%");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // while the network access
            tvUploadNewPageProgress.setText(String.format("%s%%", String.valueOf(progress[0])));
        }

        /**
         * Same upload call as the other image tasks, reporting progress through the shared
         * counters.
         */
        @Override
        protected String doInBackground(String... params) {
            // do in a background thread
            String responseStr = Upload.UploadFile(
                    getString(R.string.url)+"Home/SaveImg",
                    tmpBitmapInRoom,
                    params[0],
                    new Runnable() {
                        @Override
                        public void run() {
                            int progressUnitVal = (int) (((float) HDApplication.progressValue / HDApplication.totalSize) * 100);
                            publishProgress(progressUnitVal);
                        }
                    });
            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // after doing network access

            // 走到这里已经结束上传动作，下面的代码可以将进度显示view隐藏和显示上传按钮
            ivUploadNewPage.setVisibility(View.VISIBLE);
            tvUploadNewPageProgress.setVisibility(View.GONE);
            tvUploadNewPageProgress.setText("0%");

            boolean success = true;
            // doing something according to server responding
            if (result != null) {
                try {
                    if (!result.equals("")) {
                        // introduce a new hashmap
                        HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                        String requestResult = hm.get("result");
                        if (requestResult.equals("success")) {
                            //依照服务器返回的结果图片名称，然后显示这个图片
                            String pageImgName = hm.get("msg");
                            // The returned name becomes tmpImgName for the page save, and the
                            // uploaded page is loaded into the upload button itself as a preview.
                            HDApplication.tmpImgName = pageImgName;
                            String pageImgPath = getString(R.string.url) + "Home/getPage?pageName=" + pageImgName;
                            Glide
                                    .with(RoomFragment.this)
                                    .load(pageImgPath)
                                    .into(ivUploadNewPage);
                        } else {
                            success = false;
                        }
                    }
                    else {
                        success = false;
                    }
                } catch (Exception e) {
                    success = false;
                }
            }
            else {
                success = false;
            }
            // data posted
            if(success) {
                Toast.makeText(
                        HDApplication.hdContext,
                        "书页上传成功",
                        Toast.LENGTH_SHORT
                ).show();
            }
            else {
                Toast.makeText(
                        HDApplication.hdContext,
                        "书页上传失败",
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }

    // Class: Web access for saving a book
    private class SaveBookAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * Saves or updates a book and re-enables its two buttons, found through getActivity(),
         * before reading the reply.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                final TextView tvBookNewOK = (TextView) getActivity().findViewById(R.id.tvBookNewOK);
                final TextView tvBookNewCancel = (TextView) getActivity().findViewById(R.id.tvBookNewCancel);
                tvBookNewOK.setClickable(true);
                tvBookNewCancel.setClickable(true);
                if (result != null && !result.equals("")) {
                    HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                    String requestResult = hm.get("result");
                    if (requestResult.equals("success")) {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "保存成功",
                                Toast.LENGTH_SHORT
                        ).show();

                        // tmpImgName is nulled before the cancel click, so closing the form sends
                        // no cover delete; the cancel also resets the default-cover flag and
                        // preview colors.
                        HDApplication.tmpImgName = null;
                        // close "new book" panel
                        tvBookNewCancel.performClick();

                        // get and refresh bookcase
                        Data d = new Data();
                        // The bookcase is reloaded through Data.getMyBooks for uid, so a new or
                        // edited book appears in the list.
                        d.getMyBooks(HDApplication.uid);
                    } else {
                        Toast.makeText(
                                HDApplication.hdContext,
                                "保存失败，请稍后重试",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                else {
                    Toast.makeText(
                            HDApplication.hdContext,
                            "服务器无响应，请稍后重试",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
            catch (Exception e){};
        }
    }

    // Class: delete bookcover
    private class DeleteBookcoverAccessNetwork extends AsyncTask<String, String, String> {
        /**
         * Posts the deletion of an abandoned cover; the reply is not read.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return AccessNetwork.doAccess(params[0],params[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    // Class: upload bookcover to server
    private class UploadBookcoverAccessNetwork extends  AsyncTask<String, Integer, String> {
        /**
         * Uploads a book cover. The upload button is set INVISIBLE during the transfer and shown
         * again in onPostExecute, where on success it displays the uploaded cover.
         */
        private final FragmentActivity fragmentActivity = getActivity();
        private final ImageView ivUploadBookcover = (ImageView) fragmentActivity.findViewById(R.id.ivUploadBookcover);
        private final TextView tvUploadBookcoverProgress = (TextView) fragmentActivity.findViewById(R.id.tvUploadBookcoverProgress);

        @Override
        protected void onPreExecute() {
            // before do access network
            ivUploadBookcover.setVisibility(View.INVISIBLE);
            tvUploadBookcoverProgress.setVisibility(View.VISIBLE);
            tvUploadBookcoverProgress.setText("0%");
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // while the network access
            tvUploadBookcoverProgress.setText(String.format("%s%%", String.valueOf(progress[0])));
        }

        /**
         * Same upload call as the other image tasks, sending the shared bitmap to Home/SaveImg.
         */
        @Override
        protected String doInBackground(String... params) {
            // do in a background thread
            String responseStr = Upload.UploadFile(
                    getString(R.string.url)+"Home/SaveImg",
                    tmpBitmapInRoom,
                    params[0],
                    new Runnable() {
                        @Override
                        public void run() {
                            // Same percent conversion as the other uploads: progressValue 1024 of
                            // totalSize 4096 gives 25.
                            int progressUnitVal = (int) (((float) HDApplication.progressValue / HDApplication.totalSize) * 100);
                            publishProgress(progressUnitVal);
                        }
                    });
            return responseStr;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // after doing network access

            // 走到这里已经结束上传动作，下面的代码可以将进度显示view隐藏和显示上传按钮
            ivUploadBookcover.setVisibility(View.VISIBLE);
            tvUploadBookcoverProgress.setVisibility(View.GONE);
            tvUploadBookcoverProgress.setText("0%");

            boolean success = true;
            // doing something according to server responding
            if (result != null) {
                try {
                    if (!result.equals("")) {
                        // introduce a new hashmap
                        HashMap<String, String> hm = AccessNetwork.getHashMapFromString(result);
                        String requestResult = hm.get("result");
                        if (requestResult.equals("success")) {
                            //显示上传到服务器的图片
                            String bookcoverName = hm.get("msg");
                            // The returned name becomes tmpImgName, which the book save requires
                            // unless the default cover is used, and which the book cancel deletes
                            // while adding.
                            HDApplication.tmpImgName = bookcoverName;
                            String bookcoverPath = getString(R.string.url) + "Home/getBookcover?bookcoverName=" + bookcoverName;
                            Glide
                                    .with(RoomFragment.this)
                                    .load(bookcoverPath)
                                    .into(ivUploadBookcover);
                        }
                        else {
                            success = false;
                        }
                    }
                    else {
                        success = false;
                    }
                } catch (Exception e) {
                    success = false;
                }
            }
            else {
                success = false;
            }
            // data posted
            if(success) {
                Toast.makeText(
                        HDApplication.hdContext,
                        "封面上传成功",
                        Toast.LENGTH_SHORT
                ).show();
            }
            else {
                Toast.makeText(
                        HDApplication.hdContext,
                        "封面上传失败",
                        Toast.LENGTH_SHORT
                ).show();
            }
        }
    }
}
