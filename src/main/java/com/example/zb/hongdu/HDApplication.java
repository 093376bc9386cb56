/*
 * Holds the app's process-wide state as static fields, shared by activities, fragments, adapters
 * and the data layer. onCreate stores the instance, the application context and the "HDSP"
 * SharedPreferences. Android creates the Application before any activity, so these are set before
 * MainActivity.onCreate reads the saved uid from them. The rest is plain shared storage. Static
 * lists hold fetched records, RecyclerView fields hold the views that show them, and "current" ids
 * and flags hold what the user is looking at. Code that fills a list and code that displays it
 * meet only through these fields.
 */
package com.example.zb.hongdu;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.example.zb.hongdu.activity.MainActivity;
import com.example.zb.hongdu.adapter.NoteListInHomeAdapter;
import com.example.zb.hongdu.model.Book;
import com.example.zb.hongdu.model.Dashang;
import com.example.zb.hongdu.model.DeskMenuItem;
import com.example.zb.hongdu.model.Garden;
import com.example.zb.hongdu.model.LogicWord;
import com.example.zb.hongdu.model.LunZheng;
import com.example.zb.hongdu.model.Msg;
import com.example.zb.hongdu.model.Note;
import com.example.zb.hongdu.model.NoteButton;
import com.example.zb.hongdu.model.Review;
import com.example.zb.hongdu.model.User;
import com.roughike.bottombar.BottomBar;

import java.util.ArrayList;

public class HDApplication extends Application {

    //permission request code
    public static final int REQUEST_MOUNT_AND_WRITE = 1;

    /**
     * Null until initializeInstance runs in onCreate; the spXxxTag constants below are its keys.
     */
    public static SharedPreferences sharedPreferences;
    /**
     * Keys into sharedPreferences; MainActivity reads spUIDtag on every create to restore uid.
     */
    public static final String spPhoneTag = "phone";
    public static final String spPasswordTag = "password";
    public static final String spNicknameTag = "nickname";
    public static final String spUIDtag = "uid";
    public static final String spAvatarTag = "avatar";
    public static final String spLoginedTag = "logined";
    /**
     * Set by other code; null means no verification code is held. The code is good only for the
     * phone number it was texted to.
     */
    public static String verificationCode = null;
    /**
     * Read together with verificationCode: a code counts only for the phone stored here.
     */
    public static String verificationPhone = null;
    public static String folderNameOfTakePhoto = "hdPhotoTmp";
    public static String prefixOfPhotoName = "hd";



    /**
     * Each list is refilled in place rather than replaced. FavoritesFragment, for example, clears
     * favorites and usersAll before it asks Data for them again, so any holder of a reference sees
     * the new contents.
     */
    public static ArrayList<Book> booksForBookcase = new ArrayList<>();
    public static ArrayList<Note> notesForAPage = new ArrayList<>();
    public static ArrayList<Note> notesForABook = new ArrayList<>();
    public static ArrayList<DeskMenuItem> DeskMenuItems = new ArrayList<>();
    public static ArrayList<NoteButton> noteButtons = new ArrayList<>();
    public static ArrayList<Review> revsForANote = new ArrayList<>();
    public static ArrayList<User> usersAll = new ArrayList<>();
    public static ArrayList<User> favorites = new ArrayList<>();
    public static ArrayList<Dashang> dsToMeList = new ArrayList<>();
    public static ArrayList<Dashang> dsFromMeList = new ArrayList<>();
    public static ArrayList<Msg> msgsList = new ArrayList<>();
    /**
     * hasGetTopNMsg starts false, and MainActivity calls getNewMsgs only once it is true, so
     * incremental message polling waits for the first batch of up to msgNumToGet (30) messages.
     */
    public static int msgNumToGet = 30;
    public static boolean hasGetTopNMsg = false;


    public static ArrayList<LogicWord> logicWordArrayList = new ArrayList<>();

    public static ArrayList<ArrayList<Note>> allNotesData = new ArrayList<>();
    /**
     * ci.index of -1 means no home notes are loaded yet; MainActivity calls getNotesForHome on the
     * home tab only in that case.
     */
    public static CurrentNotesDataAndIndex ci = new CurrentNotesDataAndIndex();

    public static boolean isLookSq = false;
    public static int cardAdapterPosBeforeLookSq;
    public static ArrayList<Note> sqNotes = new ArrayList<>();


    public static ArrayList<ArrayList<LunZheng>> lzsList = new ArrayList<>();

    /**
     * Both boundaries start as "2147483647", the largest int, so the first read down (notes older
     * than this id) has no lower cutoff among int ids.
     */
    public static String noteUpBoundaryId = String.valueOf(Integer.MAX_VALUE); //用来控制读取向上滑动时拿取比哪个note更新的notes
    public static String noteDownBoundaryId = String.valueOf(Integer.MAX_VALUE); //用来控制读取向下滑动时拿取比哪个note古老的notes
    /**
     * String.valueOf(false) yields "false", the same text as falseStr below.
     */
    public static String noteHomeGetBigger = String.valueOf(false); //首次进入首页读取note时，为false
    public static String noteHomeNumToGet = "25"; //每次读取note的数量
    public static String noteGettedIdsStr = ""; //回拉时使用，用来控制显示card的数量


    public static boolean isAddNewBook = false;
    public static boolean isUsingDefaultBookcover = false;


    /**
     * Null when no uid is saved; MainActivity reloads it from sharedPreferences in each onCreate
     * and passes it to Data calls.
     */
    public static String uid = null;
    public static String currentBookId = null;
    public static String currentPageId = null;
    public static String currentNoteId = null;
    public static String currentNotenewType;
    public static int currentBookType = 0;

    public static String currentBookRoomId = null;
    public static String currentBookRoomNickname = null;
    public static String currentBookRoomAvatar = null;

    public static NoteListInHomeAdapter.NoteViewHolder currentNoteCardInHome = null;

    public static int currentLogicWordId = -1;

    /**
     * Same text as String.valueOf(true/false), so flags kept as strings, such as
     * noteHomeGetBigger, can be compared with these.
     */
    public static final String trueStr = "true";
    public static final String falseStr = "false";

    /**
     * 150 * 1024 = 153600 bytes for both limits.
     */
    public static int imgBoundaryToCompress = 150 * 1024;
    public static int imgMaxSize = 150 * 1024;

    /**
     * Whether a book is written (zhu, 著) or edited (bian, 编), kept as strings, "0" and "1".
     */
    public static final String bookZhu = "0";
    public static final String bookBian = "1";

    public static String imgMimeType = null;
    public static long progressValue = 0;
    public static long totalSize = 0;

    /**
     * Values 1 to 7, distinct from each other so one result handler can tell the uploads apart.
     */
    public static final int request_code_uploadAva = 1;
    public static final int request_code_uploadBookcover = 2;
    public static final int request_code_uploadBookPage = 3;
    public static final int request_code_uploadNoteImg = 4;
    public static final int request_code_uploadRevImg = 5;
    public static final int request_code_uploadMsgImg = 6;
    public static final int request_code_uploadLzImg = 7;

    public static String tmpImgName = null;

    public static Garden currentGarden = null;
    public static int waterValueOfACup = 30;
    public static int numOfTouchLeaf = 0;

    /**
     * Message type codes 1 to 13; the groups split by blank lines belong to the same numbering
     * and must not overlap.
     */
    public static final int msgEnter = 1; //用户进入应用后所有通知消息数量
    public static final int msgSc = 2; //新收藏
    public static final int msgCancelSc = 3; //新取消收藏
    public static final int msgDs = 4; //新打赏
    public static final int msgLz = 5; //新论证
    public static final int msgSq = 6; //新书签
    public static final int msgCancelSq = 7; //新取消书签
    public static final int msgNoteForbiddenInHome = 8; //新note被禁
    public static final int msgLzForbiddenInHome = 9; //新lz被禁

    public static final int msgLy = 10; //新回复
    public static final int msgRev = 11; //新评论

    public static final int msgFillACupWater = 12;
    public static final int msgWater = 13; //新浇水

    //index of tabs
    public static final int tab_home = 0;
    public static final int tab_room = 1;
    public static final int tab_favorites = 2;
    public static final int tab_messages = 3;
    public static final int tab_me = 5;

    public static MainActivity mainActivity = null;
    public static FragmentActivity homeFragmentActivity = null;
    public static FragmentActivity msgFragmentActivity = null;
    public static FragmentActivity meFragmentActivity = null;
    public static FragmentActivity roomFragmentActivity = null;

    /**
     * Filled from DisplayMetrics in MainActivity.onCreate; they stay 0 until then, and the density
     * is the dp-to-px factor.
     */
    public static int screenWidthInPx = 0;
    public static int screenHeightInPx = 0;
    public static float screenDensity = 0;

    /**
     * The application context, usable where no activity is at hand; FavoritesFragment builds its
     * LayoutManagers with it.
     */
    public static Context hdContext = null; //for tool class
    public static HDApplication hdApplication = null;

    public static RecyclerView bookcaseRV = null;
    public static RecyclerView notesForABookRV = null;
    public static RecyclerView dashangToMeRV = null;
    public static RecyclerView dashangFromMeRV = null;
    public static RecyclerView noteListRV = null;
    public static RecyclerView menuItemsInDeskRV = null;
    public static RecyclerView noteTypeButtonsRV = null;
    public static RecyclerView revListRV = null;
    public static RecyclerView userListRV = null;
    public static RecyclerView favoritesRV = null;
    public static RecyclerView msgRV = null;

    //TextViews for page flipping
    public static TextView tvPrevPage = null;
    public static TextView tvNextPage = null;
    public static TextView tvBrowseNotesOfABook = null;

    //底部bar
    public static BottomBar bottomBar = null;

    public static RecyclerView noteListInHomeRV = null;
    public static RecyclerView wordListInHomeRV = null;


    /**
     * Pairs a note list with an index whose value -1 marks "nothing loaded", the value
     * MainActivity checks before fetching home notes.
     */
    public static class CurrentNotesDataAndIndex {
        public ArrayList<Note> currentNotesData = new ArrayList<>();
        public int index = -1;//point to the element of which level notes will use as current notes
    }


    public static Uri photoCapturedUri = null;

    /**
     * Runs once per process before any activity; the instance is stored before initializeInstance
     * so static callers can reach it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        hdApplication = this;
        hdApplication.initializeInstance();

    }

    /**
     * Must finish before MainActivity.onCreate, which reads sharedPreferences; MODE_PRIVATE keeps
     * the "HDSP" file to this app.
     */
    private void initializeInstance(){
        HDApplication.hdContext = getApplicationContext();
        HDApplication.sharedPreferences = getSharedPreferences("HDSP", MODE_PRIVATE);

    }

    /**
     * The latest activity passed in is kept, so a recreated MainActivity replaces the destroyed one.
     */
    public static void setMainActivity(MainActivity act) {
        mainActivity = act;
    }



}
