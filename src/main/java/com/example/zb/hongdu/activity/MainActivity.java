/*
 * Hosts the app's bottom-bar tabs and swaps one fragment per tab inside R.id.mainContainer. Each
 * fragment is created on first display, then hidden and shown instead of recreated. Picking a tab
 * also starts Data fetches for that tab, and most tabs need a login. onCreate publishes the
 * activity, the saved uid, the bottom bar and the screen metrics to HDApplication. It then posts
 * an update check that needs the write-storage permission. onRequestPermissionsResult handles the
 * permission answers for both the update check and a pending SMS request.
 */
package com.example.zb.hongdu.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.example.zb.hongdu.HDApplication;
import com.example.zb.hongdu.R;
import com.example.zb.hongdu.common.Data;
import com.example.zb.hongdu.common.Miscellaneous;
import com.example.zb.hongdu.tool.CheckLogin;
import com.example.zb.hongdu.tool.Permission;
import com.example.zb.hongdu.tool.SMS;
import com.example.zb.hongdu.tool.UpdateManager;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Created on first display and kept for the activity's life; currentFragment is the one now
     * shown, or null before any is.
     */
    private Fragment homeFragment;
    private Fragment roomFragment;
    private Fragment favoritesFragment;
    private Fragment walletFragment;
    private Fragment msgFragment;
    private Fragment meFragment;
    private Fragment currentFragment;

    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A recreated activity replaces the stored reference.
        HDApplication.setMainActivity(this);

        // Null when no uid was saved, which the tab handlers below rely on through CheckLogin.
        HDApplication.uid = HDApplication.sharedPreferences.getString(HDApplication.spUIDtag, null);

        HDApplication.bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        HDApplication.bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {

                // A fresh Data object per selection; each call below starts its own request.
                Data data = new Data();

                switch (tabId) {

                    case R.id.tab_home:
                        // The first home selection builds the starting fragment.
                        if (currentFragment == null) {
                            // With no saved state, initFragment sets currentFragment to
                            // homeFragment, so the next displayFragment(tab_home) calls
                            // switchContent(home, home), which does nothing.
                            MainActivity.this.initFragment(savedInstanceState);
                        }
                        MainActivity.this.displayFragment(HDApplication.tab_home);
                        // Logic words are fetched on every home selection, but notes only while
                        // ci.index is still -1.
                        data.getLogisticWords();
                        if(HDApplication.ci.index == -1) {
                            data.getNotesForHome();
                        }
                        // Polls for new messages only when logged in and after the first batch has
                        // arrived.
                        if(CheckLogin.hasLogined() && HDApplication.hasGetTopNMsg) {
                            data.getNewMsgs();
                        }
                        break;

                    case R.id.tab_room:

                        if(CheckLogin.hasLogined()) {
                            MainActivity.this.displayFragment(HDApplication.tab_room);
                            if(HDApplication.hasGetTopNMsg) {
                                data.getNewMsgs();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, R.string.no_login_tip, Toast.LENGTH_SHORT).show();
                        }

                        break;

                    case R.id.tab_favorites:

                        // Locked until roomFragment exists. Only displayFragment(tab_room),
                        // reached when logged in, or initFragment restoring the room tab creates
                        // it.
                        if(roomFragment == null) {
                            Toast.makeText(MainActivity.this, R.string.tip_of_tab_lock, Toast.LENGTH_SHORT).show();
                        } else if(CheckLogin.hasLogined()) {

                            MainActivity.this.displayFragment(HDApplication.tab_favorites);
                            // Refetched on every selection, so returning to this tab refreshes
                            // both lists.
                            data.getAllFavs(HDApplication.uid);
                            data.getAllUsersExceptMe(HDApplication.uid);
                            if(HDApplication.hasGetTopNMsg) {
                                data.getNewMsgs();
                            }
                        } else {
                            Toast.makeText(MainActivity.this, R.string.no_login_tip, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.tab_messages:

                        if(roomFragment == null) {
                            Toast.makeText(MainActivity.this, R.string.tip_of_tab_lock, Toast.LENGTH_SHORT).show();
                        } else if (CheckLogin.hasLogined()) {
                            // The unread badge is cleared before the tab is shown, then the
                            // message view is refreshed.
                            Miscellaneous.removeMsgBadge();
                            MainActivity.this.displayFragment(HDApplication.tab_messages);
                            Miscellaneous.refreshMsgTab(msgFragment.getView());
                        } else {
                            Toast.makeText(MainActivity.this, R.string.no_login_tip, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.tab_me:

                        // The me tab needs no login.
                        MainActivity.this.displayFragment(HDApplication.tab_me);
                        break;

                    // Any tab id not listed falls back to the home fragment.
                    default:
                        MainActivity.this.displayFragment(HDApplication.tab_home);
                        break;
                }
            }
        });


        // Pixel sizes and density are read once here for other code to use through HDApplication.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        HDApplication.screenWidthInPx = dm.widthPixels;
        HDApplication.screenHeightInPx = dm.heightPixels;
        HDApplication.screenDensity = dm.density;

        Handler autoUpdateHandler = new Handler();
        // post runs the check later on the main thread's queue, after onCreate has returned.
        autoUpdateHandler.post(new Runnable() {

            @Override
            public void run() {

                UpdateManager um = new UpdateManager(MainActivity.this);

                Boolean hasWriteStoragePermission = Permission.permissionChecker(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Without the permission, UpdateManager asks for it. A grant that comes back with
                // REQUEST_MOUNT_AND_WRITE starts checkUpdate from onRequestPermissionsResult.
                if(hasWriteStoragePermission) {
                    um.checkUpdate();
                } else {
                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    um.requestPermission(permissions);
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Creates the tab's fragment on first use and hands it to switchContent; an index with no case
     * does nothing.
     */
    private void displayFragment(int index) {
        switch (index) {
            case HDApplication.tab_home: {
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                }
                switchContent(currentFragment, homeFragment);
                break;
            }

            case HDApplication.tab_favorites: {
                if (favoritesFragment == null) {
                    favoritesFragment = new FavoritesFragment();
                }
                switchContent(currentFragment, favoritesFragment);
                break;
            }

            case HDApplication.tab_room: {
                if (roomFragment == null) {
                    roomFragment = new RoomFragment();
                }
                switchContent(currentFragment, roomFragment);
                break;
            }

            case HDApplication.tab_messages: {
                if (msgFragment == null) {
                    msgFragment = new MsgFragment();
                }
                switchContent(currentFragment, msgFragment);
                break;
            }

            case HDApplication.tab_me: {
                if (meFragment == null) {
                    meFragment = new MeFragment();
                }
                switchContent(currentFragment, meFragment);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Does nothing when the target is already current. currentFragment is updated before the
     * commit. A fragment not yet added is added over the hidden one, and later switches only hide
     * and show, so each tab keeps its views and state.
     */
    public void switchContent(Fragment from, Fragment to) {
        if (currentFragment != to) {
            currentFragment = to;
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                FragmentTransaction ft = fm.beginTransaction();
                if (ft != null) {
                    if (!to.isAdded()) {    // 先判断是否被add过
                        if (from != null) {
                            ft.hide(from).add(R.id.mainContainer, to).commit(); // 隐藏当前的fragment，add下一个到Activity中
                        } else {
                            ft.add(R.id.mainContainer, to).commit();
                        }
                    } else if (from != null) {
                        ft.hide(from).show(to).commit(); // 隐藏当前的fragment，显示下一个
                    } else {
                        ft.show(to).commit();
                    }
                }
            }
        }
    }

    /**
     * Picks the starting fragment and puts it in the container with replace. Later switches use
     * add, hide and show through switchContent.
     */
    private void initFragment(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (savedInstanceState == null) {
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
            }
            currentFragment = homeFragment;
        } else {
            // getInt returns 0 when the key is missing, and 0 is tab_home, so such a state opens
            // the home tab.
            switch (savedInstanceState.getInt("STATE_CURRENT_SELECTED_TAB")) {
                case HDApplication.tab_home: {
                    if (homeFragment == null) {
                        homeFragment = new HomeFragment();
                    }
                    currentFragment = homeFragment;
                    break;
                }

                case HDApplication.tab_favorites: {
                    if (favoritesFragment == null) {
                        favoritesFragment = new FavoritesFragment();
                    }
                    currentFragment = favoritesFragment;
                    break;
                }

                case HDApplication.tab_room: {
                    if (roomFragment == null) {
                        roomFragment = new RoomFragment();
                    }
                    currentFragment = roomFragment;
                    break;
                }

                case HDApplication.tab_messages: {
                    if (msgFragment == null) {
                        msgFragment = new MsgFragment();
                    }
                    currentFragment = msgFragment;
                    break;
                }

                case HDApplication.tab_me: {
                    if (meFragment == null) {
                        meFragment = new MeFragment();
                    }
                    currentFragment = meFragment;
                    break;
                }

                default:
                    break;
            }
        }

        if (ft != null) {
            ft.replace(R.id.mainContainer, currentFragment).commit();
        }
    }


    /**
     * A single result can reach both handlers: the waiting SMS first, then the update check if the
     * request code matches.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // The SMS permission request is answered here too: the SMS that asked handles it.
        if (SMS.waitingForPermission != null) {
            SMS.waitingForPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if(requestCode == HDApplication.REQUEST_MOUNT_AND_WRITE) {
            // verifyPermissions decides on grantResults; a refusal only shows a Snackbar, with no
            // retry.
            if (Permission.verifyPermissions(grantResults)) {
                UpdateManager um = new UpdateManager(this);
                um.checkUpdate();
            } else {
                Snackbar.make(getWindow().getDecorView(), R.string.permission_mount_write_storage_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


}
